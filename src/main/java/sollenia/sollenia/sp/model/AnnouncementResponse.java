/*
 * Response with a result code and, in msg, the announcement text; it has getters only.
 */
package sollenia.sollenia.sp.model;

/**
 * 公告响应模型；公告内容在 msg 中
 */
public class AnnouncementResponse {
    private int code;
    private String msg;

    public AnnouncementResponse() {}

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

/*
 * Response carrying only a result code and a message, with getters and no setters.
 */
package sollenia.sollenia.sp.model;

/**
 * 通用响应模型（仅 code 与 msg）
 */
public class BaseResponse {
    private int code;
    private String msg;

    public BaseResponse() {}

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

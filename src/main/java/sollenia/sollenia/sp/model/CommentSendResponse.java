/*
 * Response to sending a comment: code, message and the single CommentItem returned in data.
 */
package sollenia.sollenia.sp.model;

/**
 * 发送评论响应模型
 */
public class CommentSendResponse {
    private int code;
    private String msg;
    private CommentItem data;

    public CommentSendResponse() {}

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public CommentItem getData() {
        return data;
    }
}

/*
 * Response holding a code, a message and a list of CommentItem; getData returns null if no list
 * was filled.
 */
package sollenia.sollenia.sp.model;

import java.util.List;

/**
 * 评论列表响应模型
 */
public class CommentResponse {
    private int code;
    private String msg;
    private List<CommentItem> data;

    public CommentResponse() {}

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<CommentItem> getData() {
        return data;
    }
}

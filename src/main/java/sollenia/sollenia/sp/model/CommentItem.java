/*
 * Carries one comment: a numeric id, its text, the author's name, the author's portrait string and
 * a long timestamp, each with a plain getter and setter. The full constructor sets all five
 * fields; the no-argument one leaves strings null and numbers zero. Nothing here checks or
 * converts a value.
 */
package sollenia.sollenia.sp.model;

/**
 * 评论数据模型
 */
public class CommentItem {
    private int pl_id;
    private String pl_content;
    private String pl_user_name;
    private String pl_user_portrait;
    /**
     * Kept as a raw long; this class fixes no unit for it.
     */
    private long pl_add_time;

    public CommentItem() {
    }

    /**
     * Argument order follows field order; the name and portrait are both Strings, so swapping them
     * still compiles.
     */
    public CommentItem(int pl_id, String pl_content, String pl_user_name, String pl_user_portrait, long pl_add_time) {
        this.pl_id = pl_id;
        this.pl_content = pl_content;
        this.pl_user_name = pl_user_name;
        this.pl_user_portrait = pl_user_portrait;
        this.pl_add_time = pl_add_time;
    }

    public int getPl_id() {
        return pl_id;
    }

    public void setPl_id(int pl_id) {
        this.pl_id = pl_id;
    }

    public String getPl_content() {
        return pl_content;
    }

    public void setPl_content(String pl_content) {
        this.pl_content = pl_content;
    }

    public String getPl_user_name() {
        return pl_user_name;
    }

    public void setPl_user_name(String pl_user_name) {
        this.pl_user_name = pl_user_name;
    }

    public String getPl_user_portrait() {
        return pl_user_portrait;
    }

    public void setPl_user_portrait(String pl_user_portrait) {
        this.pl_user_portrait = pl_user_portrait;
    }

    public long getPl_add_time() {
        return pl_add_time;
    }

    public void setPl_add_time(long pl_add_time) {
        this.pl_add_time = pl_add_time;
    }
}

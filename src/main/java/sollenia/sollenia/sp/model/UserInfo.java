/*
 * Logged-in user as received and as stored by UserManager. The field names are also the JSON keys
 * that UserManager.updateSavedField writes by name, so renaming a field here breaks those updates.
 */
package sollenia.sollenia.sp.model;

/**
 * 用户信息模型，由 UserManager 保存
 */
public class UserInfo {
    private int user_id;
    private String user_name;
    private String nick_name;
    private String user_portrait;
    private String token;
    private boolean is_vip;
    // VIP 到期时间（秒）
    private long vip_end_time;

    public UserInfo() {}

    public int getUserId() {
        return user_id;
    }

    public String getUserName() {
        return user_name;
    }

    public String getNickName() {
        return nick_name;
    }

    public String getPortrait() {
        return user_portrait;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the stored flag only; it does not compare vip_end_time with the current time.
     */
    public boolean isVipMember() {
        return is_vip;
    }

    public long getVipEndTime() {
        return vip_end_time;
    }
}

/*
 * Keeps the logged-in user as one JSON string of UserInfo under a single key in private
 * SharedPreferences, reached through a lazily created singleton. saveUser writes the whole object.
 * The update methods patch single members of the stored JSON tree by their serialized names, and
 * logout removes the key. Every getter reads and parses the stored string again, so it sees the
 * latest write and falls back to null, 0 or false once nothing is stored.
 */
package sollenia.sollenia.sp.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import sollenia.sollenia.sp.model.UserInfo;

/**
 * 用户管理类：保存登录用户
 */
public class UserManager {
    private static final String PREFS_NAME = "user_prefs";
    private static final String KEY_USER = "user_info";

    private static UserManager instance;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private UserManager(Context context) {
        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold on to an Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first calls on different threads cannot build two instances; the
     * context passed in any later call is ignored.
     */
    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    public void saveUser(UserInfo userInfo) {
        prefs.edit().putString(KEY_USER, gson.toJson(userInfo)).apply();
    }

    // 修改资料后更新本地保存的昵称
    public void updateNickName(String nickName) {
        updateSavedField("nick_name", nickName);
    }

    // 上传头像后更新本地保存的头像路径
    public void updatePortrait(String portrait) {
        updateSavedField("user_portrait", portrait);
    }

    // 签到后按服务器返回的会员状态更新本地保存的用户
    public void updateVip(boolean isVip, long vipEndTime) {
        updateSavedField("is_vip", isVip);
        updateSavedField("vip_end_time", vipEndTime);
    }

    // 保存的用户是 UserInfo 的 JSON，字段名与 UserInfo 相同
    private void updateSavedField(String field, Object value) {
        // With no saved user the change is dropped rather than starting a new record.
        String json = prefs.getString(KEY_USER, null);
        if (json == null) {
            return;
        }
        JsonObject user = gson.fromJson(json, JsonObject.class);
        // add replaces the member of the same name and leaves the others as saved; for example
        // updateVip(true, 99) sets is_vip and then vip_end_time in two separate writes.
        user.add(field, gson.toJsonTree(value));
        prefs.edit().putString(KEY_USER, user.toString()).apply();
    }

    // 退出登录：清除保存的用户
    public void logout() {
        prefs.edit().remove(KEY_USER).apply();
    }

    public UserInfo getCurrentUser() {
        String json = prefs.getString(KEY_USER, null);
        return json == null ? null : gson.fromJson(json, UserInfo.class);
    }

    public boolean isLoggedIn() {
        // A stored user whose token is null or empty counts as logged out.
        return !TextUtils.isEmpty(getToken());
    }

    public String getToken() {
        UserInfo user = getCurrentUser();
        return user == null ? null : user.getToken();
    }

    public int getUserId() {
        UserInfo user = getCurrentUser();
        return user == null ? 0 : user.getUserId();
    }

    public String getUserName() {
        UserInfo user = getCurrentUser();
        return user == null ? null : user.getUserName();
    }

    public String getNickName() {
        UserInfo user = getCurrentUser();
        return user == null ? null : user.getNickName();
    }

    public boolean isVip() {
        UserInfo user = getCurrentUser();
        return user != null && user.isVipMember();
    }

    public long getVipEndTime() {
        UserInfo user = getCurrentUser();
        return user == null ? 0 : user.getVipEndTime();
    }
}

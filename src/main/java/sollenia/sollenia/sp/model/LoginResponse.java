/*
 * Response with a code, a message and, in data, the UserInfo that UserManager.saveUser can store.
 */
package sollenia.sollenia.sp.model;

/**
 * 登录、注册与 verify_token 的响应模型
 */
public class LoginResponse {
    private int code;
    private String msg;
    private UserInfo data;

    public LoginResponse() {}

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public UserInfo getData() {
        return data;
    }
}

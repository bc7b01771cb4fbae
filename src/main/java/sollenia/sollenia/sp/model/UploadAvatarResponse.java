/*
 * Response to an avatar upload, with the new portrait path nested in AvatarData.
 */
package sollenia.sollenia.sp.model;

/**
 * 上传头像响应模型
 */
public class UploadAvatarResponse {
    private int code;
    private String msg;
    private AvatarData data;

    public UploadAvatarResponse() {}

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public AvatarData getData() {
        return data;
    }

    public static class AvatarData {
        // 新头像的相对路径，与 UserInfo 的 user_portrait 相同
        private String user_portrait;

        public AvatarData() {}

        public String getPortrait() {
            // The value fits UserManager.updatePortrait, which stores it under the same
            // user_portrait key.
            return user_portrait;
        }
    }
}

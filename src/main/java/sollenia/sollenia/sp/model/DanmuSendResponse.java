/*
 * Result of sending one danmaku, mapped by Gson: a status code, a message and the stored entry's
 * id, time and type. Success means code equals 1, as in the list response.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

/**
 * 弹幕发送响应模型
 */
public class DanmuSendResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    @SerializedName("data")
    private DanmuSendData data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DanmuSendData getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 1;
    }

    /**
     * Only getters exist, so values come solely from deserialization; data stays null when absent.
     */
    public static class DanmuSendData {
        @SerializedName("dm_id")
        private int dmId;

        @SerializedName("dm_time")
        private float dmTime;

        @SerializedName("dm_type")
        private int dmType;

        public int getDmId() {
            return dmId;
        }

        public float getDmTime() {
            return dmTime;
        }

        public int getDmType() {
            return dmType;
        }
    }
}

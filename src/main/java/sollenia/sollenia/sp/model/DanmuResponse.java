/*
 * Envelope that Gson maps for a list of danmaku entries with a total count; isSuccess treats only
 * code 1 as success.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 弹幕列表响应模型
 */
public class DanmuResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    @SerializedName("data")
    private List<DanmuItem> data;

    @SerializedName("total")
    private int total;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Null when the JSON has no data key, so check before iterating.
     */
    public List<DanmuItem> getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }

    public boolean isSuccess() {
        return code == 1;
    }
}

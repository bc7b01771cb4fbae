/*
 * Holds one danmaku entry that Gson maps from JSON through @SerializedName keys, plus helpers that
 * turn stored values into display-ready forms. The color string falls back to white when null and
 * getColorInt parses it to an int, also falling back to white on a bad value. The time, stored as
 * float seconds, becomes whole milliseconds in getTimeMs. The type constants name the expected
 * dmType values, though no setter enforces them.
 */
package sollenia.sollenia.sp.model;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

/**
 * 弹幕数据模型
 */
public class DanmuItem {

    /** 滚动弹幕 */
    public static final int TYPE_SCROLL = 0;
    /** 顶部弹幕 */
    public static final int TYPE_TOP = 1;
    /** 底部弹幕 */
    public static final int TYPE_BOTTOM = 2;

    /**
     * The annotations, not the field names, decide the JSON mapping; renaming a field keeps it,
     * while changing a key string breaks it.
     */
    @SerializedName("dm_id")
    private int dmId;

    @SerializedName("dm_episode")
    private int dmEpisode;

    @SerializedName("dm_content")
    private String dmContent;

    @SerializedName("dm_time")
    private float dmTime;

    @SerializedName("dm_user_name")
    private String dmUserName;

    @SerializedName("dm_add_time")
    private long dmAddTime;

    @SerializedName("dm_color")
    private String dmColor;

    @SerializedName("dm_type")
    private int dmType;

    @SerializedName("dm_position")
    private float dmPosition;

    public DanmuItem() {
    }

    /**
     * Leaves id, episode, user name, add time and position at their defaults.
     */
    public DanmuItem(String content, float time, String color, int type) {
        this.dmContent = content;
        this.dmTime = time;
        this.dmColor = color;
        this.dmType = type;
    }

    public int getDmId() {
        return dmId;
    }

    public void setDmId(int dmId) {
        this.dmId = dmId;
    }

    public void setEpisode(int episode) {
        this.dmEpisode = episode;
    }

    public int getEpisode() {
        return dmEpisode;
    }

    public String getContent() {
        return dmContent;
    }

    public void setContent(String content) {
        this.dmContent = content;
    }

    public float getTime() {
        return dmTime;
    }

    public void setTime(float time) {
        this.dmTime = time;
    }

    public String getColor() {
        // A null color reads as white, so this getter never returns null.
        return dmColor != null ? dmColor : "#FFFFFF";
    }

    public void setColor(String color) {
        this.dmColor = color;
    }

    public int getType() {
        return dmType;
    }

    public void setType(int type) {
        this.dmType = type;
    }

    public String getUserName() {
        return dmUserName;
    }

    public void setUserName(String userName) {
        this.dmUserName = userName;
    }

    public long getAddTime() {
        return dmAddTime;
    }

    public void setAddTime(long addTime) {
        this.dmAddTime = addTime;
    }

    public float getPosition() {
        return dmPosition;
    }

    public void setPosition(float position) {
        this.dmPosition = position;
    }

    /**
     * 获取颜色对应的int值
     */
    public int getColorInt() {
        try {
            // parseColor throws IllegalArgumentException for text such as "abc"; any exception
            // maps to white.
            return Color.parseColor(getColor());
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    /**
     * 获取弹幕时间（毫秒）
     */
    public long getTimeMs() {
        // The cast truncates toward zero: 12.3456 seconds gives 12345 ms.
        return (long) (dmTime * 1000);
    }
}

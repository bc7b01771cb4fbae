/*
 * Holds the on-screen text display settings: visibility, density level, text-size level, alpha and
 * speed. They are persisted under five keys in a private SharedPreferences file. load builds a new
 * instance from the stored values, using the field defaults when a key is missing. Changes made
 * through setters or reset are written only when save is called. getMaxLines and getTextSizeScale
 * turn the level constants into the line count and scale factor.
 */
package sollenia.sollenia.sp.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class DanmuConfig {
    /**
     * Density levels, turned into a line count by getMaxLines.
     */
    public static final int DENSITY_LOW = 0;
    public static final int DENSITY_MEDIUM = 1;
    public static final int DENSITY_HIGH = 2;

    // 字体大小
    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_LARGE = 2;

    // SharedPreferences 键名
    private static final String PREF_NAME = "danmu_config";
    private static final String KEY_SHOW = "show";
    private static final String KEY_DENSITY = "density";
    private static final String KEY_TEXT_SIZE = "text_size";
    private static final String KEY_ALPHA = "alpha";
    private static final String KEY_SPEED = "speed";

    // 默认值
    private boolean show = true;
    private int density = DENSITY_MEDIUM;
    private int textSize = SIZE_MEDIUM;
    private int alpha = 255;  // 0-255
    /**
     * Multiplier with no range check anywhere in this class.
     */
    private float speed = 1.0f;

    // 从 SharedPreferences 加载配置
    public static DanmuConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        DanmuConfig config = new DanmuConfig();
        config.show = prefs.getBoolean(KEY_SHOW, true);
        config.density = prefs.getInt(KEY_DENSITY, DENSITY_MEDIUM);
        config.textSize = prefs.getInt(KEY_TEXT_SIZE, SIZE_MEDIUM);
        // No clamp on load, so a stored value outside 0–255 passes through unchanged.
        config.alpha = prefs.getInt(KEY_ALPHA, 255);
        config.speed = prefs.getFloat(KEY_SPEED, 1.0f);
        return config;
    }

    // 保存配置到 SharedPreferences
    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // All five keys go in one edit, and apply writes them asynchronously.
        prefs.edit()
                .putBoolean(KEY_SHOW, show)
                .putInt(KEY_DENSITY, density)
                .putInt(KEY_TEXT_SIZE, textSize)
                .putInt(KEY_ALPHA, alpha)
                .putFloat(KEY_SPEED, speed)
                .apply();
    }

    // 重置为默认值
    public void reset() {
        // Only changes the in-memory values; call save to persist them.
        show = true;
        density = DENSITY_MEDIUM;
        textSize = SIZE_MEDIUM;
        alpha = 255;
        speed = 1.0f;
    }

    // Getters and Setters
    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        // Clamped to 0–255, e.g. 300 becomes 255 and -5 becomes 0.
        this.alpha = Math.max(0, Math.min(255, alpha));
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getMaxLines() {
        // An unknown density, e.g. 7, gets 5 lines, the same as medium.
        switch (density) {
            case DENSITY_LOW: return 3;
            case DENSITY_MEDIUM: return 5;
            case DENSITY_HIGH: return 8;
            default: return 5;
        }
    }

    public float getTextSizeScale() {
        // An unknown size level gets scale 1.0, the same as medium.
        switch (textSize) {
            case SIZE_SMALL: return 0.8f;
            case SIZE_MEDIUM: return 1.0f;
            case SIZE_LARGE: return 1.2f;
            default: return 1.0f;
        }
    }

    // 获取透明度显示值（百分比）
    public int getAlphaPercent() {
        // Truncates, e.g. alpha 128 gives 12800/255 ≈ 50.2, which becomes 50.
        return (int)(alpha * 100f / 255f);
    }

    // 设置透明度显示值（百分比）
    public void setAlphaPercent(int percent) {
        // Truncated and not clamped: 50 gives 127.5, stored as 127, which reads back as 49
        // percent; 150 gives an alpha of 382.
        this.alpha = (int)(percent * 255f / 100f);
    }
}

/*
 * Supplies a fixed palette of eight hex color strings with Chinese display names. getAllColors and
 * getPresetColors build a new list on each call, in the same order with white first, and white is
 * also the default.
 */
package sollenia.sollenia.sp.manager;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DanmuColorPreset {

    // 预设8种颜色
    public static final String WHITE = "#FFFFFF";      // 白色
    public static final String RED = "#FE0302";        // 红色
    public static final String ORANGE = "#FF7204";     // 橙色
    public static final String YELLOW = "#FFFF00";     // 黄色
    public static final String GREEN = "#00CD00";      // 绿色
    public static final String CYAN = "#00FFFF";       // 青色
    public static final String BLUE = "#4266BE";       // 蓝色
    public static final String PURPLE = "#CC00FF";     // 紫色

    // 颜色项
    public static class ColorItem {
        public String colorValue;
        public String colorName;
        /**
         * Parsed once in the constructor from colorValue, as a packed ARGB int.
         */
        public int colorInt;

        public ColorItem(String colorValue, String colorName) {
            this.colorValue = colorValue;
            this.colorName = colorName;
            try {
                // parseColor throws on text it cannot read; for example "FFFFFF" without the
                // leading '#' is taken as a color name, is unknown, and falls back to white.
                this.colorInt = Color.parseColor(colorValue);
            } catch (Exception e) {
                this.colorInt = Color.WHITE;
            }
        }
    }

    // 获取所有预设颜色列表（带名称）
    public static List<ColorItem> getAllColors() {
        // A fresh list each call, so a caller can change it without affecting other callers.
        List<ColorItem> colors = new ArrayList<>();
        colors.add(new ColorItem(WHITE, "白色"));
        colors.add(new ColorItem(RED, "红色"));
        colors.add(new ColorItem(ORANGE, "橙色"));
        colors.add(new ColorItem(YELLOW, "黄色"));
        colors.add(new ColorItem(GREEN, "绿色"));
        colors.add(new ColorItem(CYAN, "青色"));
        colors.add(new ColorItem(BLUE, "蓝色"));
        colors.add(new ColorItem(PURPLE, "紫色"));
        return colors;
    }

    // 获取颜色值列表（仅颜色代码）
    public static List<String> getPresetColors() {
        // Same order as getAllColors, so index i in both lists refers to the same color.
        List<String> colors = new ArrayList<>();
        colors.add(WHITE);
        colors.add(RED);
        colors.add(ORANGE);
        colors.add(YELLOW);
        colors.add(GREEN);
        colors.add(CYAN);
        colors.add(BLUE);
        colors.add(PURPLE);
        return colors;
    }

    // 获取默认颜色
    public static String getDefaultColor() {
        return WHITE;
    }
}

// Stand-in for GSYVideoType of the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), which cannot
// be had here. It only keeps the show type and render type the app sets; nothing is rendered.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    /** Render through a TextureView (the only render type the app names). */
    public static final int TEXTURE = 0;

    private static int sShowType = 0;
    private static int sRenderType = TEXTURE;

    /** Scale mode of the picture; the app passes 0..4. */
    public static void setShowType(int type) {
        sShowType = type;
    }

    /** For tests: the last show type set. */
    public static int getShowType() {
        return sShowType;
    }

    public static void setRenderType(int type) {
        sRenderType = type;
    }

    /** For tests: the last render type set. */
    public static int getRenderType() {
        return sRenderType;
    }
}

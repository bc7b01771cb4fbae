// Stand-in for GSYVideoViewBridge of the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), which
// cannot be had here: what a player reports about the media it has prepared.
package com.shuyu.gsyvideoplayer.video.base;

public interface GSYVideoViewBridge {
    /** Width of the prepared video in pixels, 0 before it is prepared. */
    int getVideoWidth();

    /** Height of the prepared video in pixels, 0 before it is prepared. */
    int getVideoHeight();
}

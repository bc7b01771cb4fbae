// Stand-in for VideoAllCallBack of the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), which
// cannot be had here: the player events the app listens to. Each gets the URL, then the title and
// the player. All are called on the main thread.
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
    /** startPlayLogic has begun preparing the URL. */
    void onStartPrepared(String url, Object... objects);

    /** The URL is prepared and playback starts. */
    void onPrepared(String url, Object... objects);

    /** The start button was clicked while idle, failed or completed; playback starts again. */
    void onClickStartThumb(String url, Object... objects);

    /** The start button was clicked while paused; playback resumes. */
    void onClickResume(String url, Object... objects);

    /** The start button was clicked while playing; playback pauses. */
    void onClickStop(String url, Object... objects);

    /** Playback reached the end of the video. */
    void onAutoComplete(String url, Object... objects);

    /** The URL could not be played. */
    void onPlayError(String url, Object... objects);
}

// Stand-in for GSYVideoManager of the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), which
// cannot be had here. Nothing is decoded: it keeps the one player that plays at a time and the
// simulated media every URL is taken to be (duration and picture size, settable by tests).
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

import java.lang.ref.WeakReference;

public class GSYVideoManager implements GSYVideoViewBridge {
    /** Simulated length of every video, in ms. Tests may change it before playback starts. */
    public static long simulatedDurationMs = 600_000L;
    /** Simulated picture size of every video. Tests may change it (height > width: vertical). */
    public static int simulatedVideoWidth = 1280;
    public static int simulatedVideoHeight = 720;

    private static final GSYVideoManager INSTANCE = new GSYVideoManager();

    private WeakReference<GSYVideoPlayer> mCurrent;

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    /** Releases the player that is playing, if any. */
    public static void releaseAllVideos() {
        GSYVideoPlayer player = INSTANCE.getCurrentPlayer();
        INSTANCE.mCurrent = null;
        if (player != null) {
            player.release();
        }
    }

    /** The player that started preparing last and has not been released, or null. */
    public GSYVideoPlayer getCurrentPlayer() {
        return mCurrent == null ? null : mCurrent.get();
    }

    /** Called by a player that starts preparing; another player that was playing is released. */
    public void setCurrentPlayer(GSYVideoPlayer player) {
        GSYVideoPlayer previous = getCurrentPlayer();
        mCurrent = player == null ? null : new WeakReference<>(player);
        if (previous != null && previous != player) {
            previous.release();
        }
    }

    private boolean hasMedia() {
        GSYVideoPlayer player = getCurrentPlayer();
        return player != null && player.getDuration() > 0;
    }

    @Override
    public int getVideoWidth() {
        return hasMedia() ? simulatedVideoWidth : 0;
    }

    @Override
    public int getVideoHeight() {
        return hasMedia() ? simulatedVideoHeight : 0;
    }
}

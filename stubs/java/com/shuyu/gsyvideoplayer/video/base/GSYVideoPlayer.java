// Stand-in for GSYVideoPlayer (the player base view) of the GSYVideoPlayer library
// (com.shuyu.gsyvideoplayer), which cannot be had here. Nothing is decoded: playback is simulated.
// startPlayLogic prepares (posted on the main thread), then plays a video of
// GSYVideoManager.simulatedDurationMs; the position is computed on read from
// SystemClock.uptimeMillis times the speed, and a posted runnable (also checked on every read) completes it at the end.
// An empty URL fails to prepare (onPlayError).
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

public abstract class GSYVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPARING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    /** Whether this player shows fullscreen; subclasses set it. */
    protected boolean mIfCurrentIsFullscreen;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPreparedRunnable = this::onSimulatedPrepared;
    private final Runnable mCompletionRunnable = this::onCompletionDue;
    private final Runnable mSeekDoneRunnable = this::onSimulatedSeekDone;

    private String mUrl;
    private String mTitle;
    private int mState = CURRENT_STATE_NORMAL;
    private long mDuration;
    /** Position at mClockBase; while playing the position grows from there. */
    private long mPositionBase;
    private long mClockBase;
    private float mSpeed = 1f;
    private long mSeekOnStart = -1;
    private long mLastSeekOnStart;
    private boolean mPauseWhenPrepared;
    private VideoAllCallBack mVideoAllCallBack;

    public GSYVideoPlayer(Context context) {
        super(context);
        View.inflate(context, getLayoutId(), this);
        init(context);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, getLayoutId(), this);
        init(context);
    }

    /** The layout inflated into this player before init runs. */
    public abstract int getLayoutId();

    /** Called by the constructors once the layout is inflated. */
    protected void init(Context context) {
    }

    // ---- UI of each state, supplied by the subclass ----

    protected abstract void changeUiToNormal();

    protected abstract void changeUiToPreparingShow();

    protected abstract void changeUiToPlayingShow();

    protected abstract void changeUiToPlayingBufferingShow();

    protected abstract void changeUiToPauseShow();

    protected abstract void changeUiToCompleteShow();

    protected abstract void changeUiToError();

    protected abstract void onClickUiToggle(MotionEvent e);

    // ---- set up and start ----

    /** Sets the URL and title to play; the player goes back to the idle state. */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        cancelPending();
        mUrl = url;
        mTitle = title;
        mDuration = 0;
        mPositionBase = 0;
        mPauseWhenPrepared = false;
        setStateAndUi(CURRENT_STATE_NORMAL);
        return true;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    /** Position the next prepare starts from (used once). */
    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
        mLastSeekOnStart = seekOnStart;
    }

    /** Prepares the URL set up and plays it once prepared. */
    public void startPlayLogic() {
        startPrepare();
    }

    protected void startPrepare() {
        cancelPending();
        GSYVideoManager.instance().setCurrentPlayer(this);
        mDuration = 0;
        mPositionBase = 0;
        mPauseWhenPrepared = false;
        setStateAndUi(CURRENT_STATE_PREPARING);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onStartPrepared(mUrl, mTitle, this);
        }
        mHandler.post(mPreparedRunnable);
    }

    private void onSimulatedPrepared() {
        if (mState != CURRENT_STATE_PREPARING) {
            return;
        }
        if (mUrl == null || mUrl.trim().isEmpty()) {
            setStateAndUi(CURRENT_STATE_ERROR);
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onPlayError(mUrl, mTitle, this);
            }
            return;
        }
        mDuration = Math.max(1, GSYVideoManager.simulatedDurationMs);
        mPositionBase = mSeekOnStart > 0 ? Math.min(mSeekOnStart, mDuration) : 0;
        mSeekOnStart = -1;
        mClockBase = SystemClock.uptimeMillis();
        if (mPauseWhenPrepared) {
            mPauseWhenPrepared = false;
            setStateAndUi(CURRENT_STATE_PAUSE);
        } else {
            setStateAndUi(CURRENT_STATE_PLAYING);
            scheduleCompletion();
        }
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPrepared(mUrl, mTitle, this);
        }
    }

    // ---- pause, resume, speed, seek ----

    public void onVideoPause() {
        checkCompletion();
        if (mState == CURRENT_STATE_PREPARING) {
            mPauseWhenPrepared = true;
        } else if (mState == CURRENT_STATE_PLAYING || mState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            mPositionBase = computePosition();
            mHandler.removeCallbacks(mCompletionRunnable);
            mHandler.removeCallbacks(mSeekDoneRunnable);
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (mState == CURRENT_STATE_PREPARING) {
            mPauseWhenPrepared = false;
        } else if (mState == CURRENT_STATE_PAUSE) {
            mClockBase = SystemClock.uptimeMillis();
            setStateAndUi(CURRENT_STATE_PLAYING);
            scheduleCompletion();
        }
    }

    /** Playback speed (1 = normal); the position advances by elapsed time times this. */
    public void setSpeedPlaying(float speed, boolean soundTouch) {
        mPositionBase = computePosition();
        mClockBase = SystemClock.uptimeMillis();
        mSpeed = speed > 0 ? speed : 1f;
        scheduleCompletion();
    }

    /** For tests: the current playback speed. */
    public float getSpeed() {
        return mSpeed;
    }

    /**
     * Moves to the position. While playing, the player buffers briefly (posted) and then plays on
     * and reports onSeekComplete; while paused it stays paused. While preparing the position is kept
     * for the start.
     */
    public void seekTo(long position) {
        checkCompletion();
        if (mState == CURRENT_STATE_PREPARING) {
            mSeekOnStart = position;
            return;
        }
        if (mState != CURRENT_STATE_PLAYING && mState != CURRENT_STATE_PLAYING_BUFFERING_START
                && mState != CURRENT_STATE_PAUSE) {
            return;
        }
        mPositionBase = Math.max(0, Math.min(position, mDuration));
        mClockBase = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mCompletionRunnable);
        mHandler.removeCallbacks(mSeekDoneRunnable);
        if (mState != CURRENT_STATE_PAUSE) {
            setStateAndUi(CURRENT_STATE_PLAYING_BUFFERING_START);
        }
        mHandler.post(mSeekDoneRunnable);
    }

    private void onSimulatedSeekDone() {
        if (mState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            mClockBase = SystemClock.uptimeMillis();
            setStateAndUi(CURRENT_STATE_PLAYING);
            scheduleCompletion();
        }
        onSeekComplete();
    }

    /** Called on the main thread when a seek has finished. */
    public void onSeekComplete() {
    }

    /** The start button: starts when idle, pauses when playing, resumes when paused. */
    protected void clickStartIcon() {
        checkCompletion();
        switch (mState) {
            case CURRENT_STATE_PLAYING:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                onVideoPause();
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onClickStop(mUrl, mTitle, this);
                }
                break;
            case CURRENT_STATE_PAUSE:
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onClickResume(mUrl, mTitle, this);
                }
                onVideoResume();
                break;
            case CURRENT_STATE_PREPARING:
                break;
            default:
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onClickStartThumb(mUrl, mTitle, this);
                }
                startPlayLogic();
                break;
        }
    }

    /** Stops playback and forgets the prepared media; the URL stays set up. */
    public void release() {
        cancelPending();
        mState = CURRENT_STATE_NORMAL;
        mDuration = 0;
        mPositionBase = 0;
        mPauseWhenPrepared = false;
        if (GSYVideoManager.instance().getCurrentPlayer() == this) {
            GSYVideoManager.instance().setCurrentPlayer(null);
        }
    }

    // ---- reading the state ----

    public int getCurrentState() {
        checkCompletion();
        return mState;
    }

    /** True while preparing, playing, buffering or paused. */
    public boolean isInPlayingState() {
        int state = getCurrentState();
        return state == CURRENT_STATE_PREPARING || state == CURRENT_STATE_PLAYING
                || state == CURRENT_STATE_PLAYING_BUFFERING_START || state == CURRENT_STATE_PAUSE;
    }

    /** Position in ms while playing or paused, the duration once completed, otherwise 0. */
    public long getCurrentPositionWhenPlaying() {
        checkCompletion();
        switch (mState) {
            case CURRENT_STATE_PLAYING:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
            case CURRENT_STATE_PAUSE:
                return computePosition();
            case CURRENT_STATE_AUTO_COMPLETE:
                return mDuration;
            default:
                return 0;
        }
    }

    /** Duration in ms of the prepared video, 0 before it is prepared. */
    public long getDuration() {
        return mDuration;
    }

    public GSYVideoViewBridge getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /** Fullscreen is shown in place here, so there is no separate full-window player: null. */
    public GSYVideoPlayer getFullWindowPlayer() {
        return null;
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    /** For tests: the URL currently set up. */
    public String getPlayUrl() {
        return mUrl;
    }

    /** For tests: the title currently set up. */
    public String getPlayTitle() {
        return mTitle;
    }

    /** For tests: the last position passed to setSeekOnStart. */
    public long getSeekOnStart() {
        return mLastSeekOnStart;
    }

    // ---- internals ----

    private long computePosition() {
        if (mState != CURRENT_STATE_PLAYING) {
            return mPositionBase;
        }
        long elapsed = SystemClock.uptimeMillis() - mClockBase;
        return Math.min(mDuration, mPositionBase + (long) (elapsed * mSpeed));
    }

    private void checkCompletion() {
        if (mState == CURRENT_STATE_PLAYING && mDuration > 0 && computePosition() >= mDuration) {
            cancelPending();
            mPositionBase = mDuration;
            setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onAutoComplete(mUrl, mTitle, this);
            }
        }
    }

    private void onCompletionDue() {
        checkCompletion();
        if (mState == CURRENT_STATE_PLAYING) {
            scheduleCompletion();
        }
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletionRunnable);
        if (mState == CURRENT_STATE_PLAYING && mDuration > 0) {
            long remaining = mDuration - computePosition();
            mHandler.postDelayed(mCompletionRunnable, (long) Math.ceil(Math.max(0, remaining) / mSpeed));
        }
    }

    private void cancelPending() {
        mHandler.removeCallbacks(mPreparedRunnable);
        mHandler.removeCallbacks(mCompletionRunnable);
        mHandler.removeCallbacks(mSeekDoneRunnable);
    }

    private void setStateAndUi(int state) {
        mState = state;
        switch (state) {
            case CURRENT_STATE_PREPARING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_PAUSE:
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                changeUiToCompleteShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
            default:
                changeUiToNormal();
                break;
        }
    }
}

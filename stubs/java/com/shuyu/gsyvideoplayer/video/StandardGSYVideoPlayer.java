// Stand-in for StandardGSYVideoPlayer of the GSYVideoPlayer library (com.shuyu.gsyvideoplayer),
// which cannot be had here: the player view with its standard controls. The subclass's layout
// (getLayoutId) is inflated into it; it looks up the views named start, title, back and fullscreen
// by resource name, because the library cannot know the app's R class. Playback is simulated
// (see GSYVideoPlayer); nothing is decoded or drawn.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

public abstract class StandardGSYVideoPlayer extends GSYVideoPlayer {
    // Assigned in init, which runs inside the super constructor: no initializers here.
    protected ImageView mStartButton;
    protected ImageView mFullscreenButton;
    protected ImageView mBackButton;
    protected TextView mTitleTextView;
    private boolean mControlsHidden;
    private boolean mTopBarFromLayout;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        View start = findByName("start");
        mStartButton = start instanceof ImageView ? (ImageView) start : null;
        View fullscreen = findByName("fullscreen");
        mFullscreenButton = fullscreen instanceof ImageView ? (ImageView) fullscreen : null;
        View back = findByName("back");
        View title = findByName("title");
        mTopBarFromLayout = back instanceof ImageView && title instanceof TextView;
        if (back instanceof ImageView) {
            mBackButton = (ImageView) back;
        } else {
            // The app uses the back button without a null check: keep a hidden one.
            mBackButton = new ImageView(context);
            mBackButton.setVisibility(GONE);
            addView(mBackButton);
        }
        if (title instanceof TextView) {
            mTitleTextView = (TextView) title;
        } else {
            // The app uses the title view without a null check: keep a hidden one.
            mTitleTextView = new TextView(context);
            mTitleTextView.setVisibility(GONE);
            addView(mTitleTextView);
        }
        if (mStartButton != null) {
            mStartButton.setOnClickListener(v -> clickStartIcon());
        }
    }

    private View findByName(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id == 0 ? null : findViewById(id);
    }

    @Override
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        boolean result = super.setUp(url, cacheWithPlay, title);
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
        return result;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    /** Marks the start button as selected while playing (the subclass sets its images). */
    protected void updateStartImage() {
        if (mStartButton != null) {
            int state = getCurrentState();
            mStartButton.setSelected(state == CURRENT_STATE_PLAYING
                    || state == CURRENT_STATE_PLAYING_BUFFERING_START);
        }
    }

    /** Shows or hides the title, back and start controls. */
    @Override
    protected void onClickUiToggle(MotionEvent e) {
        mControlsHidden = !mControlsHidden;
        int visibility = mControlsHidden ? INVISIBLE : VISIBLE;
        if (mTopBarFromLayout) {
            mTitleTextView.setVisibility(visibility);
            mBackButton.setVisibility(visibility);
        }
        if (mStartButton != null) {
            mStartButton.setVisibility(visibility);
        }
    }

    /** For tests: whether onClickUiToggle has hidden the controls. */
    public boolean isControlsHidden() {
        return mControlsHidden;
    }

    private void refreshStartImage() {
        updateStartImage();
    }

    @Override
    protected void changeUiToNormal() {
        refreshStartImage();
    }

    @Override
    protected void changeUiToPreparingShow() {
        refreshStartImage();
    }

    @Override
    protected void changeUiToPlayingShow() {
        refreshStartImage();
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        refreshStartImage();
    }

    @Override
    protected void changeUiToPauseShow() {
        refreshStartImage();
    }

    @Override
    protected void changeUiToCompleteShow() {
        refreshStartImage();
    }

    @Override
    protected void changeUiToError() {
        refreshStartImage();
    }
}

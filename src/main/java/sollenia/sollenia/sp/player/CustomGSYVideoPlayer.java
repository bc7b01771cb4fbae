/*
 * Extends the GSY standard player with a custom control layout, a scrolling comment (danmaku)
 * overlay and a speed-up indicator, and sends each custom button press, unclaimed tap and long
 * press to one listener. Setup runs from init: the views are looked up, the loading animations are
 * loaded, the overlay is configured from a shared DanmuConfig and started, and a 100 ms loop feeds
 * it the playback position. Each UI state change from the base class starts or stops the loading
 * dots, then re-applies button visibility from the fullscreen and vertical flags and the stored
 * prev/next flags. The listener, the config, the show flag, the speed and long-press state and the
 * main-thread Handler are static, so all instances share them and the last listener set wins.
 */
package sollenia.sollenia.sp.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.manager.DanmuConfig;
import sollenia.sollenia.sp.model.DanmuItem;

/**
 * 自定义 GSY 播放器
 */
public class CustomGSYVideoPlayer extends StandardGSYVideoPlayer {
    private static final String TAG = "CustomGSYPlayer";

    // Control Buttons
    private ImageView btnCast, btnScale;
    private ImageView btnPrev, btnNext;
    private TextView btnEpisodes, btnSkipOpening, btnSkipEnding;
    private TextView tvScaleMode;
    private ImageView startCorner; // 暂停/播放图标（右下角）
    private ImageView start; // 暂停/播放图标（中央）
    private ImageView fullscreen; // 全屏按钮
    private LinearLayout layoutBottomBar; // 全屏时底部控制栏（第一行+第二行）
    private LinearLayout layoutBottomBarRow3; // 竖屏时第三行（右下角按钮）
    
    // 竖屏模式专用按钮
    private TextView btnDanmuSendPortrait; // 竖屏发弹幕按钮（第三行最左边）
    private TextView btnSkipOpeningPortrait; // 竖屏跳过片头按钮（第二行）
    private TextView btnSkipEndingPortrait; // 竖屏跳过片尾按钮（第二行）
    private TextView btnEpisodesPortrait; // 竖屏选剧集按钮（第二行）
    
    // 当前是否为竖屏模式（用于判断按钮显示）
    private boolean mIsVerticalMode = false;
    // Whether a previous / next episode exists, as last set by setEpisodeButtonsVisible.
    private boolean mHasPrev = true, mHasNext = true;

    // State
    private static boolean sIsSpeedUp = false;

    // 弹幕控件（新引擎）
    private SimpleDanmakuView mSimpleDanmakuView; // 弹幕View
    private ImageView btnDanmuToggle; // 弹幕显示开关
    private ImageView btnDanmuSetting; // 弹幕设置

    // 速度加速指示器相关
    private LinearLayout speedIndicatorLayout;
    private ImageView ivSpeedIcon;
    private TextView tvSpeedIndicator;
    private TextView btnDanmuSend; // 发送弹幕按钮

    // 弹幕状态
    private static boolean sDanmuShow = true;

    // 弹幕配置单例
    private static DanmuConfig sDanmuConfig;

    // 控制回调
    private static OnPlayerControlListener sControlListener;

    // 当前缩放模式文本
    private static String sScaleModeText = "原始比例";

    // 动画相关
    private Animation loadingAnim1, loadingAnim2, loadingAnim3;
    private View loadingDot1, loadingDot2, loadingDot3;

    // 弹幕系统是否已初始化
    private boolean mDanmakuPrepared = false;
    
    // Handler for speed indicator animation
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Repeating task that recolours the indicator text every 1200 ms; hideSpeedIndicator removes
     * the runnable held here, and the loop also stops by itself once sIsSpeedUp is false.
     */
    private static Runnable sSpeedAnimRunnable;
    
    // 长按检测相关
    private static final int LONG_PRESS_DELAY = 500; // 长按延迟时间（毫秒）
    /**
     * Distance from the down point beyond which a touch stops counting as a long press; it is
     * compared with the straight-line distance, so the allowed area is a circle of 30 px radius.
     */
    private static final float MOVE_THRESHOLD = 30f; // 移动阈值（像素）
    /**
     * Pending long-press check for the current gesture; each ACTION_DOWN replaces it, and move
     * past the threshold, up and cancel remove it from sHandler.
     */
    private static Runnable sLongPressRunnable;
    /**
     * Down position of the current gesture, used by ACTION_MOVE to measure how far the finger has
     * drifted.
     */
    private float mInitialTouchX;
    private float mInitialTouchY;
    /**
     * True from the moment onLongPressStart fires until onLongPressEnd is sent for that gesture.
     */
    private static boolean sIsLongPressing = false;

    // 缓存待添加的弹幕列表（当SimpleDanmakuView还未准备好时）
    private List<DanmuItem> mPendingDanmuList = null;

    public CustomGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGSYVideoPlayer(Context context) {
        super(context);
    }

    /**
     * Supplies the custom control layout for the base player; every findViewById in this class
     * looks for ids in it, and a missing id leaves that field null, which the null checks below
     * tolerate.
     */
    @Override
    public int getLayoutId() {
        return R.layout.layout_video_player_control;
    }

    /**
     * super.init must run first, because the lookups in initCustomViews need the inflated layout;
     * in the other order every field would stay null.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        initCustomViews();
    }

    /**
     * Finds the custom views, loads the animations, sets up the comment overlay and wires each
     * button to the shared listener; the listener is read at click time, so
     * setOnPlayerControlListener may be called after init.
     */
    private void initCustomViews() {
        // 初始化控制按钮
        btnCast = findViewById(R.id.btn_cast);
        btnScale = findViewById(R.id.btn_scale);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        btnEpisodes = findViewById(R.id.btn_episodes);
        btnSkipOpening = findViewById(R.id.btn_skip_opening);
        btnSkipEnding = findViewById(R.id.btn_skip_ending);
        startCorner = findViewById(R.id.starta); // 右下角暂停/播放图标
        start = findViewById(R.id.start); // 中央暂停/播放图标
        fullscreen = findViewById(R.id.fullscreen); // 全屏按钮
        layoutBottomBar = findViewById(R.id.layout_xiapaidibu); // 全屏时底部控制栏（第一行+第二行）
        layoutBottomBarRow3 = findViewById(R.id.layout_xiapaidibu_row3); // 竖屏时第三行（右下角按钮）
        
        // 初始化竖屏模式专用按钮
        btnDanmuSendPortrait = findViewById(R.id.btn_danmu_send_portrait); // 竖屏发弹幕按钮（第三行最左边）
        btnSkipOpeningPortrait = findViewById(R.id.btn_skip_opening_portrait); // 竖屏跳过片头按钮（第二行）
        btnSkipEndingPortrait = findViewById(R.id.btn_skip_ending_portrait); // 竖屏跳过片尾按钮（第二行）
        btnEpisodesPortrait = findViewById(R.id.btn_episodes_portrait); // 竖屏选剧集按钮（第二行）
        
        // 初始化加速指示器
        speedIndicatorLayout = findViewById(R.id.speed_indicator_layout);
        ivSpeedIcon = findViewById(R.id.iv_speed_icon);
        tvSpeedIndicator = findViewById(R.id.tv_speed_indicator);

        // 初始化加载动画圆点
        loadingDot1 = findViewById(R.id.loading_dot_1);
        loadingDot2 = findViewById(R.id.loading_dot_2);
        loadingDot3 = findViewById(R.id.loading_dot_3);

        // 初始化加载动画
        initLoadingAnimations();

        // 初始化弹幕控件
        initDanmaku();

        // 如果已经在3倍速状态，立即显示加速指示器
        if (speedIndicatorLayout != null && sIsSpeedUp) {
            speedIndicatorLayout.setVisibility(View.VISIBLE);
            startSpeedAnimation();
        }

        // 设置点击监听
        if (btnCast != null) {
            // Each lambda reads sControlListener when clicked rather than capturing it now, so a
            // listener set later still gets the press; with none set the click is ignored.
            btnCast.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onCastClick();
            });
        }

        if (btnScale != null) {
            btnScale.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onScaleClick();
            });
        }

        if (btnPrev != null) {
            btnPrev.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onPrevClick();
            });
        }

        if (btnNext != null) {
            btnNext.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onNextClick();
            });
        }

        if (btnEpisodes != null) {
            btnEpisodes.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onEpisodesClick();
            });
        }

        if (btnSkipOpening != null) {
            btnSkipOpening.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onSkipOpeningClick();
            });
        }

        if (btnSkipEnding != null) {
            btnSkipEnding.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onSkipEndingClick();
            });
        }
        
        // 竖屏模式专用按钮点击事件
        if (btnEpisodesPortrait != null) {
            // The portrait-row buttons raise the same callbacks as their first-row twins, so the
            // listener cannot tell which row was tapped.
            btnEpisodesPortrait.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onEpisodesClick();
            });
        }
        
        if (btnSkipOpeningPortrait != null) {
            btnSkipOpeningPortrait.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onSkipOpeningClick();
            });
        }
        
        if (btnSkipEndingPortrait != null) {
            btnSkipEndingPortrait.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onSkipEndingClick();
            });
        }
        
        if (btnDanmuSendPortrait != null) {
            btnDanmuSendPortrait.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onDanmuSendClick();
            });
        }
        
        // 右下角暂停/播放图标点击事件
        if (startCorner != null) {
            // Both play/pause icons go through the base player's clickStartIcon; their images are
            // refreshed afterwards by updatePlayPauseIcons on the resulting state change.
            startCorner.setOnClickListener(v -> clickStartIcon());
        }

        // 中央暂停/播放图标点击事件
        if (start != null) {
            start.setOnClickListener(v -> clickStartIcon());
        }

        initDanmaku();
    }

    /**
     * 初始化弹幕系统
     * 在 init() 中调用，确保弹幕控件在播放前准备好
     */
    private void initDanmaku() {
        // 查找弹幕View
        View danmakuView = findViewById(R.id.danmaku_view);
        // The instanceof check leaves mSimpleDanmakuView null if the id is missing or holds
        // another View type, and every danmaku method then treats the overlay as absent.
        if (danmakuView instanceof SimpleDanmakuView) {
            mSimpleDanmakuView = (SimpleDanmakuView) danmakuView;
        }

        btnDanmuToggle = findViewById(R.id.btn_danmu_toggle);
        btnDanmuSetting = findViewById(R.id.btn_danmu_setting);
        btnDanmuSend = findViewById(R.id.btn_danmu_send);

        Log.e(TAG, "【新弹幕引擎】初始化: found=" + (mSimpleDanmakuView != null));

        // 初始化弹幕开关状态
        if (sDanmuConfig == null) {
            // The config is loaded only on the first init and kept in a static field; later
            // instances reuse it, and updateDanmuConfig replaces it.
            sDanmuConfig = DanmuConfig.load(getContext());
        }
        // The show flag is re-read from the config on every init, so a toggle saved by toggleDanmu
        // carries over to new instances.
        sDanmuShow = sDanmuConfig.isShow();

        if (mSimpleDanmakuView != null) {
            mSimpleDanmakuView.setVisibility(VISIBLE);
            // 确保弹幕View在最上层，覆盖在播放器UI之上
            mSimpleDanmakuView.bringToFront();

            // The scroll-speed factor is reset to 3.5 on each init; setDanmakuSpeed can change it
            // afterwards.
            mSimpleDanmakuView.setSpeedFactor(3.5f);
            mSimpleDanmakuView.applyConfig(sDanmuConfig);
            
            // 启动弹幕绘制
            mSimpleDanmakuView.start();
            
            // 启动视频时间同步（弹幕View需要知道视频播放位置才能正确滚动）
            startVideoTimeUpdate();
            
            // 标记弹幕系统已准备好
            mDanmakuPrepared = true;
            Log.e(TAG, "【新弹幕引擎】已设置 mDanmakuPrepared=true, 当前实例=" + this);
            
            // 播放所有缓存的弹幕
            if (mPendingDanmuList != null && !mPendingDanmuList.isEmpty()) {
                // Cached items are added as history (isLive false), so they never switch the
                // overlay on; the cache is then dropped so they are not replayed.
                for (DanmuItem danmu : mPendingDanmuList) {
                    addDanmakuInternal(danmu, false);
                }
                mPendingDanmuList = null;
            }
            
            // Visibility follows the saved flag only after the cached items are added, so history
            // loaded while hidden stays hidden.
            if (!sDanmuShow) {
                mSimpleDanmakuView.hide();
            } else {
                mSimpleDanmakuView.show();
            }
        } else {
            Log.e(TAG, "【新弹幕引擎】SimpleDanmakuView未找到!");
        }

        // 初始化弹幕开关图标
        updateDanmuToggleIcon();

        // 设置按钮点击事件
        if (btnDanmuToggle != null) {
            // toggleDanmu flips the shared flag, updates the overlay and icon, and saves the
            // config.
            btnDanmuToggle.setOnClickListener(v -> toggleDanmu());
        }

        if (btnDanmuSetting != null) {
            btnDanmuSetting.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onDanmuSettingClick();
            });
        }

        if (btnDanmuSend != null) {
            btnDanmuSend.setOnClickListener(v -> {
                if (sControlListener != null)
                    sControlListener.onDanmuSendClick();
            });
        }
    }

    /**
     * Three separate animation instances, one per dot, so each dot runs its own bounce; with no
     * context they stay null and startLoadingAnimation skips them.
     */
    private void initLoadingAnimations() {
        Context context = getContext();
        if (context != null) {
            loadingAnim1 = AnimationUtils.loadAnimation(context, R.anim.loading_dot_bounce_1);
            loadingAnim2 = AnimationUtils.loadAnimation(context, R.anim.loading_dot_bounce_2);
            loadingAnim3 = AnimationUtils.loadAnimation(context, R.anim.loading_dot_bounce_3);
        }
    }

    /**
     * The dots start as soon as preparation begins; every UI state below except buffering stops
     * them again.
     */
    @Override
    public void startPrepare() {
        super.startPrepare();
        startLoadingAnimation();
    }

    private void startLoadingAnimation() {
        if (loadingDot1 != null && loadingAnim1 != null) {
            loadingDot1.startAnimation(loadingAnim1);
        }
        if (loadingDot2 != null && loadingAnim2 != null) {
            loadingDot2.startAnimation(loadingAnim2);
        }
        if (loadingDot3 != null && loadingAnim3 != null) {
            loadingDot3.startAnimation(loadingAnim3);
        }
    }

    /**
     * clearAnimation stops each dot at once and has no effect when nothing is running.
     */
    private void stopLoadingAnimation() {
        if (loadingDot1 != null) {
            loadingDot1.clearAnimation();
        }
        if (loadingDot2 != null) {
            loadingDot2.clearAnimation();
        }
        if (loadingDot3 != null) {
            loadingDot3.clearAnimation();
        }
    }

    // 设置控制回调
    public void setOnPlayerControlListener(OnPlayerControlListener listener) {
        // Stored statically, so it replaces the listener of every other instance and stays in
        // place until another one is set.
        sControlListener = listener;
    }

    // 设置缩放模式文本
    public void setScaleModeText(String text) {
        sScaleModeText = text;
    }

    /**
     * 切换画面缩放类型，切换后恢复播放位置和状态
     */
    public void changeScreenScaleType(int showType) {
        // The show type is a global GSY setting and is set before the pause, so the re-layout
        // posted below measures the render view with the new type.
        GSYVideoType.setShowType(showType);
        // 切换比例前保存状态. isInPlayingState also counts a paused video, so pause is excluded.
        boolean wasPlaying = isInPlayingState() && getCurrentState() != CURRENT_STATE_PAUSE;
        // Pausing also pauses the overlay through the onVideoPause override.
        onVideoPause();
        // Layout and redraw wait for the next pass of the main loop, and resume comes 100 ms after
        // that. Example: a playing video pauses now, re-lays out on the next pass and resumes
        // about 100 ms later; a paused video is only re-laid out and stays paused.
        post(() -> {
            requestLayout();
            invalidate();
            // 恢复播放和状态. Pause and resume keep the position; a paused video stays paused.
            postDelayed(() -> {
                if (wasPlaying) {
                    onVideoResume();
                }
            }, 100);
        });
    }

    /**
     * 显示加速指示器
     */
    public void showSpeedIndicator(String text) {
        // The flag is set even when the layout lacks the indicator, so instances created later
        // still show it.
        sIsSpeedUp = true;
        if (speedIndicatorLayout != null) {
            if (tvSpeedIndicator != null) {
                // The text is set before the animation starts because startSpeedAnimation reads it
                // back to colour its characters.
                tvSpeedIndicator.setText(text);
            }
            speedIndicatorLayout.setVisibility(View.VISIBLE);
            startSpeedAnimation();
        }
    }

    /**
     * 隐藏加速指示器
     */
    public void hideSpeedIndicator() {
        sIsSpeedUp = false;
        // Removing the repeat task and clearing sIsSpeedUp together stop the recolouring;
        // character tasks already queued check the flag and do nothing.
        if (sSpeedAnimRunnable != null) {
            sHandler.removeCallbacks(sSpeedAnimRunnable);
        }
        if (speedIndicatorLayout != null) {
            // clearAnimation drops the fill-after state of the enter animation before the layout
            // is hidden.
            speedIndicatorLayout.clearAnimation();
            speedIndicatorLayout.setVisibility(View.GONE);
        }
        if (ivSpeedIcon != null) {
            ivSpeedIcon.clearAnimation();
        }
    }

    /**
     * 加速指示器动画：入场缩放淡入、图标脉动、文字逐字变色
     */
    private void startSpeedAnimation() {
        if (speedIndicatorLayout == null || tvSpeedIndicator == null) {
            return;
        }
        // Resetting to plain text drops the spans from the previous round and keeps the caller's
        // text. The first 8 characters are coloured below.
        tvSpeedIndicator.setText(tvSpeedIndicator.getText().toString());

        // Enter effect: scale from 80% to 100% around the centre while fading in, both over 300
        // ms; fillAfter keeps the final full-size, opaque state.
        AnimationSet enterSet = new AnimationSet(true);
        ScaleAnimation enterScale = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        enterScale.setDuration(300);
        AlphaAnimation enterAlpha = new AlphaAnimation(0.0f, 1.0f);
        enterAlpha.setDuration(300);
        enterSet.addAnimation(enterScale);
        enterSet.addAnimation(enterAlpha);
        enterSet.setFillAfter(true);
        speedIndicatorLayout.startAnimation(enterSet);

        if (ivSpeedIcon != null) {
            AnimationSet iconSet = new AnimationSet(true);
            // Pulse: grow to 130% and back every 800 ms (400 ms each way with REVERSE), repeating
            // until hideSpeedIndicator clears it.
            ScaleAnimation pulse = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(400);
            pulse.setRepeatCount(Animation.INFINITE);
            pulse.setRepeatMode(Animation.REVERSE);
            iconSet.addAnimation(pulse);
            ivSpeedIcon.startAnimation(iconSet);
        }

        // Eight character tasks run 100 ms apart, at 0, 100 up to 700 ms. Each builds a
        // SpannableString from the current text, which copies the spans already set, so colours
        // pile up: by 700 ms characters 0 to 7 are all coloured. Indices at or past the text
        // length are skipped, so a 5-character text colours only 0 to 4.
        Random random = new Random();
        for (int i = 0; i < 8; i++) {
            final int index = i;
            sHandler.postDelayed(() -> highlightSpeedChar(index, random), i * 100);
        }

        // 每1.2秒重新播放一次逐字变色
        sSpeedAnimRunnable = () -> {
            if (sIsSpeedUp) {
                if (tvSpeedIndicator != null) {
                    tvSpeedIndicator.setText(tvSpeedIndicator.getText().toString());
                }
                for (int i = 0; i < 8; i++) {
                    final int index = i;
                    sHandler.postDelayed(() -> highlightSpeedChar(index, new Random()), i * 100);
                }
                sHandler.postDelayed(sSpeedAnimRunnable, 1200);
            }
        };
        sHandler.postDelayed(sSpeedAnimRunnable, 1200);
    }

    /**
     * 给加速指示器文字的第 index 个字符设置随机颜色
     */
    private void highlightSpeedChar(int index, Random random) {
        if (tvSpeedIndicator != null && sIsSpeedUp) {
            // Six fixed colours; each character gets one at random, so neighbouring characters may
            // share a colour.
            int[] colors = {
                    Color.rgb(147, 51, 234), Color.rgb(168, 85, 247),
                    Color.rgb(192, 132, 252), Color.rgb(236, 72, 153),
                    Color.rgb(251, 146, 60), Color.rgb(250, 204, 21)
            };
            int color = colors[random.nextInt(colors.length)];
            CharSequence text = tvSpeedIndicator.getText();
            // The length check covers texts shorter than eight characters; since index is below
            // the length, the span always covers exactly one character.
            if (text != null && index < text.length()) {
                SpannableString spannable = new SpannableString(text);
                spannable.setSpan(new ForegroundColorSpan(color), index,
                        Math.min(index + 1, spannable.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvSpeedIndicator.setText(spannable);
            }
        }
    }

    /**
     * Gives outside callers the base player's start-icon toggle.
     */
    public void togglePlayPause() {
        clickStartIcon();
    }

    /**
     * Shows or hides the controls through the base player's onClickUiToggle, with no source view.
     */
    public void toggleUiVisibility() {
        onClickUiToggle(null);
    }

    /**
     * 设置剧集相关按钮显示（仅全屏时显示）
     */
    public void setEpisodeButtonsVisible(boolean hasPrev, boolean hasNext) {
        // Reads mIfCurrentIsFullscreen, so it must be called after the fullscreen mode is set.
        // The flags are kept for updateFullscreenUI, which runs on every UI state change.
        mHasPrev = hasPrev;
        mHasNext = hasNext;
        // Prev and next depend on both their argument and fullscreen; the episode and skip buttons
        // below depend on fullscreen only, until the next updateFullscreenUI also hides them in
        // vertical mode.
        if (btnPrev != null)
            btnPrev.setVisibility(hasPrev && mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
        if (btnNext != null)
            btnNext.setVisibility(hasNext && mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
        if (btnEpisodes != null)
            btnEpisodes.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
        if (btnSkipOpening != null)
            btnSkipOpening.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
        if (btnSkipEnding != null)
            btnSkipEnding.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void changeUiToNormal() {
        // Each state override lets the base class update its views first and then re-applies this
        // class's visibility and icon rules, so the custom rules are applied last.
        super.changeUiToNormal();
        stopLoadingAnimation();
        updateFullscreenUI();
        updatePlayPauseIcons();
    }

    @Override
    protected void changeUiToPlayingShow() {
        super.changeUiToPlayingShow();
        stopLoadingAnimation();
        updateFullscreenUI();
        updatePlayPauseIcons();
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        // Buffering is the only state that starts the dots; in fullscreen it also refreshes the
        // start image, which runs updatePlayPauseIcons a second time.
        super.changeUiToPlayingBufferingShow();
        startLoadingAnimation();
        updateFullscreenUI();
        updatePlayPauseIcons();
        if (mIfCurrentIsFullscreen) {
            updateStartImage();
        }
    }

    // 额外更新底部图标
    @Override
    protected void updateStartImage() {
        // Runs after the base image update so both custom icons match the state it just showed.
        super.updateStartImage();
        updatePlayPauseIcons();
    }

    @Override
    protected void changeUiToPauseShow() {
        super.changeUiToPauseShow();
        stopLoadingAnimation();
        updateFullscreenUI();
        updatePlayPauseIcons();
    }

    @Override
    protected void changeUiToCompleteShow() {
        super.changeUiToCompleteShow();
        stopLoadingAnimation();
        updateFullscreenUI();
        updatePlayPauseIcons();
    }

    /**
     * 根据全屏/竖屏模式更新控制按钮和底部控制栏的显示
     */
    private void updateFullscreenUI() {
        // 上一集/下一集按钮
        if (btnPrev != null)
            btnPrev.setVisibility(mHasPrev && mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
        // Prev and next use the flags stored by setEpisodeButtonsVisible, so the last known
        // episode state survives every UI state change.
        if (btnNext != null)
            btnNext.setVisibility(mHasNext && mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
        
        // 弹幕控制按钮
        if (btnDanmuToggle != null)
            btnDanmuToggle.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
        if (btnDanmuSetting != null)
            btnDanmuSetting.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
        
        // 根据竖屏/横屏模式显示/隐藏按钮
        if (mIsVerticalMode) {
            // 竖屏模式：第一行按钮隐藏，显示第三行
            if (btnDanmuSend != null)
                btnDanmuSend.setVisibility(View.GONE); // 第一行发弹幕按钮隐藏
            if (btnSkipOpening != null)
                btnSkipOpening.setVisibility(View.GONE); // 第一行跳过片头按钮隐藏
            if (btnSkipEnding != null)
                btnSkipEnding.setVisibility(View.GONE); // 第一行跳过片尾按钮隐藏
            if (btnEpisodes != null)
                btnEpisodes.setVisibility(View.GONE); // 第一行选剧集按钮隐藏
            
            // 显示第三行（右下角按钮）
            if (layoutBottomBarRow3 != null)
                layoutBottomBarRow3.setVisibility(View.VISIBLE);
            // In vertical fullscreen the corner play icon and the fullscreen button sit in row 3,
            // so they are shown with it.
            if (startCorner != null)
                startCorner.setVisibility(View.VISIBLE); // 右下角播放按钮显示
            if (fullscreen != null)
                fullscreen.setVisibility(View.VISIBLE); // 全屏按钮显示
        } else {
            // 横屏模式：第一行按钮显示，隐藏第三行
            if (btnDanmuSend != null)
                btnDanmuSend.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
            if (btnSkipOpening != null)
                btnSkipOpening.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
            if (btnSkipEnding != null)
                btnSkipEnding.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
            if (btnEpisodes != null)
                btnEpisodes.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
            
            // 横屏模式下隐藏第三行（右下角按钮都隐藏）
            if (layoutBottomBarRow3 != null)
                layoutBottomBarRow3.setVisibility(View.GONE);
            // In landscape fullscreen these two are hidden; outside fullscreen they stay visible
            // while the first-row buttons and both bars are hidden.
            if (startCorner != null)
                startCorner.setVisibility(mIfCurrentIsFullscreen ? View.GONE : View.VISIBLE);
            if (fullscreen != null)
                fullscreen.setVisibility(mIfCurrentIsFullscreen ? View.GONE : View.VISIBLE);
        }
        
        // 缩放按钮
        if (btnScale != null)
            btnScale.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);

        // 控制底部控制栏（第一行+第二行）的显示/隐藏
        if (layoutBottomBar != null) {
            // Taken with the branches above, the three outcomes are: vertical fullscreen shows the
            // bar and row 3 and hides the first-row send, skip and episode buttons; landscape
            // fullscreen shows the bar and first row and hides row 3; not fullscreen hides both
            // bars and the first row but keeps the corner icon and fullscreen button.
            layoutBottomBar.setVisibility(mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 更新底部暂停/播放图标和图片区暂停图标状态
     */
    private void updatePlayPauseIcons() {
        // Playing and buffering-start both count as playing, so the pause image shows while the
        // video stalls; every other state, including preparing and paused, shows the play image.
        int currentState = getCurrentState();
        boolean isPlaying = (currentState == CURRENT_STATE_PLAYING
                || currentState == CURRENT_STATE_PLAYING_BUFFERING_START);

        int iconRes = isPlaying ? R.drawable.zanting : R.drawable.bofang;

        // 更新右下角播放图标
        if (startCorner != null) {
            startCorner.setImageResource(iconRes);
        }

        // 更新中央播放图标（始终显示）
        if (start != null) {
            start.setImageResource(iconRes);
            // The centre icon is forced visible after each state change, whatever the base class
            // set.
            start.setVisibility(View.VISIBLE);
        }

        // 横屏时，确保图片区的暂停图标显示
        if (layoutBottomBar != null && mIfCurrentIsFullscreen) {
            // updateStartImage reaches this method without going through updateFullscreenUI, so in
            // fullscreen the bar is re-shown here too.
            layoutBottomBar.setVisibility(View.VISIBLE);
        }
    }

    // 设置全屏模式（外部调用，支持传入是否为竖屏状态）
    public void setFullscreenMode(boolean isFullscreen, boolean isVerticalVideo) {
        // Writes the base class fullscreen flag directly, so call this before
        // setEpisodeButtonsVisible, which reads it. Vertical mode needs fullscreen: (false, true)
        // leaves it false.
        mIfCurrentIsFullscreen = isFullscreen;
        mIsVerticalMode = isFullscreen && isVerticalVideo;
        updateFullscreenUI();
        Log.d(TAG, "设置全屏模式: isFullscreen=" + isFullscreen + ", isVerticalVideo="
                + isVerticalVideo + ", mIsVerticalMode=" + mIsVerticalMode);
    }

    public void setFullscreenMode(boolean isFullscreen) {
        // Defaults to the landscape layout.
        setFullscreenMode(isFullscreen, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Long-press tracking sees every event before the children do, so a press that starts on a
        // child view can still become a long press.
        handleLongPressDetection(event);
        // handled is what the children and the base player returned; only an ACTION_UP that none
        // of them claimed can become onPlayerClick.
        boolean handled = super.dispatchTouchEvent(event);
        // 未被子控件处理的抬起事件视为点击播放器（长按结束时除外）
        if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
            if (sControlListener != null && !sIsLongPressing) {
                sControlListener.onPlayerClick();
            }
        }
        return handled;
    }

    /**
     * 长按检测（仅倍速，500ms + 30px阈值，准确判断轻微移动和长时间按住不动）
     */
    private void handleLongPressDetection(MotionEvent event) {
        // getAction keeps the pointer index bits, so multi-touch pointer down and up events match
        // none of the cases and are ignored.
        int action = event.getAction();
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialTouchX = event.getX();
                mInitialTouchY = event.getY();
                sIsLongPressing = false;
                
                // 启动长按检测（仅倍速）
                if (sLongPressRunnable != null) {
                    sHandler.removeCallbacks(sLongPressRunnable);
                }
                // At 500 ms the check starts a long press only when a listener exists and
                // isInPlayingState is true; otherwise the press stays an ordinary touch.
                sLongPressRunnable = () -> {
                    if (sControlListener != null && isInPlayingState()) {
                        sIsLongPressing = true;
                        sControlListener.onLongPressStart();
                    }
                };
                sHandler.postDelayed(sLongPressRunnable, LONG_PRESS_DELAY);
                break;
                
            case MotionEvent.ACTION_MOVE:
                // 计算移动距离
                float currentX = event.getX();
                float currentY = event.getY();
                float deltaX = currentX - mInitialTouchX;
                float deltaY = currentY - mInitialTouchY;
                // Straight-line distance from the down point. Example: a drift of 18 px and 24 px
                // gives 30 px, not above 30, so the long press stands; 21 px and 24 px give about
                // 31.9 px and cancel it.
                float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                
                // 移动超过阈值时取消长按并回到正常速度
                if (distance > MOVE_THRESHOLD) {
                    if (sLongPressRunnable != null) {
                        sHandler.removeCallbacks(sLongPressRunnable);
                    }
                    // 正在长按时通知外部长按结束
                    if (sIsLongPressing) {
                        // Once the speed-up has begun, drifting past the threshold ends it at once
                        // instead of waiting for the finger to lift.
                        if (sControlListener != null) {
                            sControlListener.onLongPressEnd();
                            sIsLongPressing = false;
                        }
                    }
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling before 500 ms removes the pending check, so a short tap
                // never starts a long press.
                if (sLongPressRunnable != null) {
                    sHandler.removeCallbacks(sLongPressRunnable);
                }
                if (sIsLongPressing) {
                    if (sControlListener != null) {
                        sControlListener.onLongPressEnd();
                        sIsLongPressing = false;
                    }
                }
                break;
        }
    }

    /**
     * 切换弹幕显示/隐藏
     */
    public void toggleDanmu() {
        // The flag is static, so the change affects every instance; it is also saved through the
        // config and read again on the next init.
        sDanmuShow = !sDanmuShow;
        if (mSimpleDanmakuView != null) {
            if (sDanmuShow) {
                mSimpleDanmakuView.show();
            } else {
                mSimpleDanmakuView.hide();
            }
        }
        updateDanmuToggleIcon();
        if (sDanmuConfig != null) {
            sDanmuConfig.setShow(sDanmuShow);
            sDanmuConfig.save(getContext());
        }
    }

    /**
     * 更新弹幕开关图标
     */
    private void updateDanmuToggleIcon() {
        if (btnDanmuToggle != null) {
            btnDanmuToggle.setImageResource(sDanmuShow ? R.drawable.ic_danmu_on : R.drawable.ic_danmu_off);
        }
    }

    /** 弹幕是否显示 */
    public boolean isDanmuShowing() {
        return sDanmuShow;
    }

    /** 获取 SimpleDanmakuView */
    public SimpleDanmakuView getSimpleDanmakuView() {
        return mSimpleDanmakuView;
    }

    /**
     * 添加单条弹幕
     * 在主线程中执行
     * 
     * @param isLiveDanmaku true=实时弹幕（打开弹幕开关）, false=历史弹幕（不打开弹幕开关）
     */
    public void addDanmaku(DanmuItem danmu, boolean isLiveDanmaku) {
        Log.e(TAG, "【新弹幕引擎】addDanmaku入口: isLive=" + isLiveDanmaku + ", content='"
                + danmu.getContent() + "', SimpleDanmakuView=" + (mSimpleDanmakuView != null) + ", 实例=" + this);
        // Unlike addDanmakuList, a single item is dropped, not cached, when the overlay is
        // missing.
        if (mSimpleDanmakuView == null) {
            Log.e(TAG, "【新弹幕引擎】SimpleDanmakuView为空");
            return;
        }
        
        // 确保在主线程执行
        post(() -> {
            Log.e(TAG, "【UI线程】准备执行: isLive=" + isLiveDanmaku + ", content='" + danmu.getContent() + "'");
            // The earlier null check ran on the caller's thread; addDanmakuInternal checks again
            // on the UI thread, since releaseDanmaku may clear the view in between.
            addDanmakuInternal(danmu, isLiveDanmaku);
        });
    }

    /**
     * 添加单条弹幕（内部方法）
     */
    private void addDanmakuInternal(DanmuItem danmu, boolean isLiveDanmaku) {
        Log.e(TAG, "【新弹幕引擎】addDanmakuInternal: content='" + danmu.getContent() + "', yPercent=" + danmu.getPosition());
        
        if (mSimpleDanmakuView == null) {
            Log.e(TAG, "【新弹幕引擎】SimpleDanmakuView为空");
            return;
        }
        
        // 如果是实时弹幕，且开关关闭，自动打开
        if (isLiveDanmaku && !sDanmuShow) {
            // This switch changes only the flag, overlay and icon; the config is not saved, so the
            // next init returns to the saved state.
            sDanmuShow = true;
            mSimpleDanmakuView.show();
            updateDanmuToggleIcon();
        }
        
        // Y位置根据 yPercent 计算
        float yPercent = danmu.getPosition();
        
        // The position is passed on as the vertical percentage without any scaling here.
        mSimpleDanmakuView.addDanmaku(danmu, yPercent);
        Log.e(TAG, "【新弹幕引擎】弹幕已添加");
    }

    /**
     * 批量添加弹幕列表
     */
    public void addDanmakuList(List<DanmuItem> danmuList) {
        if (danmuList == null || danmuList.isEmpty()) {
            return;
        }
        
        Log.e(TAG, "【新弹幕引擎】收到弹幕列表: " + danmuList.size() + " 条, SimpleDanmakuView=" + (mSimpleDanmakuView != null));
        
        if (mSimpleDanmakuView == null) {
            // 缓存弹幕列表，等待SimpleDanmakuView准备好后再添加
            mPendingDanmuList = new ArrayList<>(danmuList);
            Log.e(TAG, "【新弹幕引擎】SimpleDanmakuView未准备好，缓存弹幕等待添加");
            return;
        }
        
        // History danmaku list, do not open danmu switch
        for (DanmuItem danmu : danmuList) {
            addDanmakuInternal(danmu, false);
        }
    }

    /**
     * 暂停弹幕
     */
    public void pauseDanmaku() {
        if (mSimpleDanmakuView != null) {
            mSimpleDanmakuView.pause();
        }
    }

    /**
     * 恢复弹幕
     */
    public void resumeDanmaku() {
        // The overlay is re-shown only when the shared flag allows, so a hidden overlay stays
        // hidden after resume.
        if (mSimpleDanmakuView != null) {
            mSimpleDanmakuView.resume();
            if (sDanmuShow) {
                mSimpleDanmakuView.show();
            }
        }
    }

    /**
     * 跳转到指定时间
     * 简化方案：不做处理，弹幕自然滚动
     */
    public void seekDanmaku(long positionMs) {
        Log.e(TAG, "【新弹幕引擎】seek操作已简化，弹幕自然滚动");
    }

    /**
     * 释放弹幕资源
     */
    public void releaseDanmaku() {
        // With the field null, the position loop from startVideoTimeUpdate stops on its next run,
        // later single adds are dropped and later lists are cached.
        if (mSimpleDanmakuView != null) {
            mSimpleDanmakuView.clear();
            mSimpleDanmakuView = null;
        }
    }

    /**
     * 更新弹幕配置
     */
    public void updateDanmuConfig(DanmuConfig config) {
        // This replaces the config shared by all instances. It is not saved here, nor applied to
        // the show state.
        sDanmuConfig = config;
        if (mSimpleDanmakuView != null) {
            mSimpleDanmakuView.applyConfig(config);
        }
        Log.e(TAG, "【新弹幕引擎】配置更新");
    }

    /**
     * 获取弹幕配置
     */
    public static DanmuConfig getDanmuConfig() {
        // Null until the first instance has run initDanmaku, so callers must handle null.
        return sDanmuConfig;
    }

    /**
     * Seek 完成回调
     */
    @Override
    public void onSeekComplete() {
        super.onSeekComplete();
        Log.e(TAG, "【新弹幕引擎】onSeekComplete: 弹幕继续滚动");
    }

    /**
     * 播放暂停回调
     */
    @Override
    public void onVideoPause() {
        // The overlay pauses with the video, including the pause inside changeScreenScaleType.
        super.onVideoPause();
        pauseDanmaku();
        Log.e(TAG, "【新弹幕引擎】视频暂停，暂停弹幕");
    }

    /**
     * 恢复播放回调
     */
    @Override
    public void onVideoResume() {
        super.onVideoResume();
        resumeDanmaku();
        // 恢复时重新启动弹幕绘制
        if (mSimpleDanmakuView != null) {
            // After resume the overlay is resumed, restarted and given a newly posted position
            // loop.
            mSimpleDanmakuView.start();
            // 恢复时间同步
            startVideoTimeUpdate();
        }
        Log.e(TAG, "【新弹幕引擎】视频恢复，恢复弹幕");
    }

    /**
     * 启动视频时间同步，让弹幕View知道视频播放位置
     * 在弹幕View存在期间持续运行
     */
    private void startVideoTimeUpdate() {
        // Each run pushes the current playback position to the overlay on the UI thread and
        // re-posts itself after 100 ms; the loop ends only when mSimpleDanmakuView is null.
        post(new Runnable() {
            @Override
            public void run() {
                // 检查弹幕View是否还存在
                if (mSimpleDanmakuView != null) {
                    long currentPos = getCurrentPositionWhenPlaying();
                    // 确保位置有效（不为负数）
                    if (currentPos < 0) {
                        currentPos = 0;
                    }
                    mSimpleDanmakuView.seekTo(currentPos);
                    // 每100ms更新一次，形成持续循环
                    postDelayed(this, 100);
                }
            }
        });
        Log.e(TAG, "【新弹幕引擎】启动视频时间更新（持续运行）");
    }

    /**
     * 设置弹幕滚动速度
     * @param speed 速度倍率
     */
    public void setDanmakuSpeed(float speed) {
        // Applies only to the current overlay; the next init resets the factor to 3.5.
        if (mSimpleDanmakuView != null) {
            mSimpleDanmakuView.setSpeedFactor(speed);
        }
        Log.e(TAG, "【新弹幕引擎】弹幕速度已设置为: " + speed);
    }

    /**
     * 设置播放倍速
     */
    @Override
    public void setSpeedPlaying(float speed, boolean soundTouch) {
        super.setSpeedPlaying(speed, soundTouch);
        Log.e(TAG, "【新弹幕引擎】倍速变化: " + speed + "x");
    }

    /**
     * 清空所有弹幕
     */
    public void clearDanmaku() {
        // Items are removed and the overlay is restarted, and a cached list is emptied as well, so
        // pending history from the previous episode is not replayed later.
        if (mSimpleDanmakuView != null) {
            mSimpleDanmakuView.clearDanmaku();
            // clearDanmaku 停止了时间更新，重新启动以显示下一集的弹幕
            mSimpleDanmakuView.start();
        }
        if (mPendingDanmuList != null) {
            mPendingDanmuList.clear();
        }
        Log.e(TAG, "【新弹幕引擎】已清空所有弹幕");
    }

    // 控制回调接口
    public interface OnPlayerControlListener {
        /**
         * All callbacks arrive on the main thread: clicks come from view listeners, onPlayerClick
         * and onLongPressEnd from touch dispatch, and onLongPressStart from the main-looper
         * Handler.
         */
        void onCastClick();

        void onScaleClick();

        void onPrevClick();

        void onNextClick();

        void onEpisodesClick();

        void onSkipOpeningClick();

        void onSkipEndingClick();

        void onDanmuSettingClick();

        void onDanmuSendClick();
        
        /**
         * Fired for an ACTION_UP that no child view and not the base player handled.
         */
        void onPlayerClick();
        
        /**
         * 长按开始（用于倍速播放）
         */
        void onLongPressStart();
        
        /**
         * 长按结束（用于恢复播放速度）
         */
        void onLongPressEnd();
    }
}

package sollenia.sollenia.sp.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import io.dcloud.ads.core.v2.feed.DCFeedAd;
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAd;
import io.dcloud.ads.core.v2.reward.DCRewardAd;
import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.CaiNiXiHuanAdapter;
import sollenia.sollenia.sp.adapter.CommentAdapter;
import sollenia.sollenia.sp.adapter.DownloadSelectAdapter;
import sollenia.sollenia.sp.adapter.EpisodeAdapter;
import sollenia.sollenia.sp.adapter.EpisodeGridAdapter;
import sollenia.sollenia.sp.adapter.PlaySourceAdapter;
import sollenia.sollenia.sp.adapter.PlaySourceGridAdapter;
import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.VideoDetailData;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.model.VodUrlWithPlayer;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;

public class VideoPlayerActivity extends AppCompatActivity {
    private static final float ADJUST_STEP = 0.01F;
    private static final float ADJUST_THRESHOLD = 25.0F;
    private static final long CACHE_EXPIRE_TIME = 86400L;
    private static final String CACHE_KEY_PREFIX = "CAI_NI_XI_HUAN_";
    private static final String KEY_LAST_INTERSTITIAL_TIME = "last_interstitial_time";
    private static final int MAX_RETRY_COUNT = 2;
    private static final String PREFS_AD_TIME = "ad_time_prefs";
    private static final int REQUEST_DOWNLOAD_PERMISSIONS = 1001;
    private static final String TAG = "VideoPlayerActivity";
    private static final float TRIAL_PERCENT = 0.2F;

    private CustomGSYVideoPlayer gsyVideoPlayer;
    private OrientationUtils orientationUtils; // GSY自带的横竖屏工具类
    private GSYVideoOptionBuilder gsyVideoOptionBuilder; // GSY配置构建器
    private PlayHistoryDao playHistoryDao;
    private PlayHistory cachedPlayHistory = null;
    private int qp = 1;
    private boolean isScaleModePanelVisible = false; // 缩放面板是否可见
    private int videoId;
    private AppDatabase appDatabase;
    private FavoriteDao favoriteDao;
    private String currentVideoUrl;
    private Handler handler;
    private Dialog scaleModeDialog; // 缩放模式对话框
    private VideoDetailData currentVideoDetailData;
    private int currentPlaySourceIndex = 0;
    private int currentResizeMode = 0;
    private List<VodUrlWithPlayer> playSources = new ArrayList<>();
    private PlaySourceGridAdapter playSourceGridAdapter;

    private AdConfigManager adConfigManager;
    private AudioManager audioManager;
    private Runnable batteryTimeRunnable;
    private FrameLayout bofang;
    private ImageView btnBack;
    private ImageView btnNextEpisode;
    private ImageView btnPrevEpisode;
    private TextView btnSendComment;
    private CaiNiXiHuanAdapter caiNiXiHuanAdapter;
    private LinearLayout caiNiXiHuanLayout;
    private Runnable checkSkipRunnable;
    private CommentAdapter commentAdapter;
    private FrameLayout commentLayout;
    private ImageView danmuKaiGuanIcon;
    private DownloadSelectAdapter downloadSelectAdapter;
    private Dialog downloadSelectDialog;
    private DCInterstitialAd entryInterstitialAd;
    private DCRewardAd entryRewardAd;
    private EpisodeAdapter episodeAdapter;
    private Dialog episodeDialog;
    private Dialog episodeDialogq;
    private EpisodeGridAdapter episodeGridAdapter;
    private EpisodeGridAdapter episodeGridAdapterBottom;
    private PopupWindow episodePopupWindow;
    private EditText etCommentInput;
    private FrameLayout favoriteLayout;
    private FrameLayout feedAdContainerGr;
    private DCFeedAd feedAdGr;
    private View feedAdViewGr;
    private GestureDetector gestureDetector;
    private Runnable hideControlsRunnable;
    private Runnable hideTimeDisplayRunnable;
    private ImageView ivFavorite;
    private ImageView iv_video_bg;
    private float lastTouchY;
    private LinearLayout layoutBatteryTime;
    private FrameLayout loadingLayout;
    private Runnable longPressRunnable;
    private TextView nianfen;
    private PlaySourceAdapter playSourceAdapter;
    private Dialog playSourceDialog;
    private ImageView quanping;
    private RecyclerView recyclerViewCaiNiXiHuan;
    private RecyclerView recyclerViewComments;
    private RecyclerView recyclerViewEpisodeGrid;
    private RecyclerView recyclerViewEpisodeGridBottom;
    private RecyclerView recyclerViewEpisodes;
    private RecyclerView recyclerViewPlaySourceGrid;
    private RecyclerView recyclerViewPlaySources;
    private View scaleModePanel;
    private float screenWidth;
    private SeekBar seekBar;
    private Dialog skipSettingDialog;
    private Runnable speedUpAnimationRunnable;
    private FrameLayout touping;
    private Runnable trialCheckRunnable;
    private TextView tvBatteryLevel;
    private TextView tvCurrentTime;
    private TextView tvFavorite;
    private TextView tvRefreshCaiNiXiHuan;
    private TextView tvReverseOrder;
    private TextView tvSelectEpisode;
    private TextView tvSelectedCount;
    private TextView tvTabComment;
    private TextView tvTabVideo;
    private TextView tvTimeDisplay;
    private TextView tvTitle;
    private TextView tvTrialCountdown;
    private TextView tvVideoRemarks;
    private TextView tvVideoScore;
    private TextView tvVideoTitle;
    private TextView tvVodArea;
    private Runnable updateProgressRunnable;
    private LinearLayout videoDetailLayout;
    private Dialog videoInfoDialog;
    private LinearLayout xiangqing;
    private int currentCommentPage = 1;
    private boolean isLoadingComments = false;
    private List<String> currentEpisodes = new ArrayList<>();
    private List<VideoModel> caiNiXiHuanList = new ArrayList<>();
    private int skipOpeningSeconds = 0;
    private int skipEndingSeconds = 0;
    private boolean hasSkippedOpening = false;
    private boolean isReverseOrder = false;
    private boolean isSpeedUpMode = false;
    private boolean isLongPressDetected = false;
    private boolean isScrolling = false;
    private int currentEpisodeIndex = 0;
    private int originalEpisodeIndex = 0;
    private boolean isVip = false;
    private boolean hasCheckedVip = false;
    private long trialDuration = 0L;
    private boolean hasShownTrialHint = false;
    /**
     * A Handler made with no arguments binds to the looper of the constructing thread, which is
     * the main thread for an activity.
     */
    private Handler trialCheckHandler = new Handler();
    private Handler batteryTimeHandler = new Handler();
    private float initialTouchX = 0.0F;
    private float initialTouchY = 0.0F;
    /**
     * resizeModeValues and resizeModeNames are parallel arrays indexed by currentResizeMode (0 to
     * 4) and must stay the same length and order. Index 3 ("填充") maps to player value 4 and index
     * 4 ("拉伸全屏") to value 3, so the index and the value passed to changeScreenScaleType differ for
     * those two.
     */
    private int[] resizeModeValues = {0, 1, 2, 4, 3};
    private String[] resizeModeNames = {"默认比例", "16:9", "4:3", "填充", "拉伸全屏"};
    private float brightnessAccumulator = 0.0F;
    private float volumeAccumulator = 0.0F;
    private long playbackPosition = 0L;
    private int currentWindow = 0;
    private boolean playWhenReady = true;
    private String currentPlayerType = "exo";
    private boolean isPrepared = false;
    private boolean isVerticalVideo = false;
    private boolean isFavorite = false;
    private long tempPlaybackPosition = 0L;
    private int tempCurrentWindow = 0;
    private boolean tempPlayWhenReady = true;
    private String coverImageUrl = "";
    private int playErrorRetryCount = 0;
    private boolean isRestoringHistory = false;
    private boolean isEntryRewardAdLoaded = false;
    private boolean isEntryInterstitialAdLoaded = false;
    private boolean isEpisodesLoaded = false;
    private boolean needRestoreProgress = false;
    private long restorePosition = 0L;
    private boolean isPlayingDownloaded = false;
    private String downloadedVideoUrl = "";
    private int mOriginalScreenOrientation = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved night mode is applied before super.onCreate so the activity is built with the
        // right theme from the start; setting it later can make AppCompat recreate the activity.
        applyThemeSetting();
        super.onCreate(savedInstanceState);
        // 设置状态栏样式
        setStatusBarTransparent();
        // The layout must be set before initViews() and the other setup calls below look up views.
        setContentView(R.layout.activity_video_player);
        // 兜底校验：未登录则跳转登录页
        if (!UserManager.getInstance(this).isLoggedIn()) {
            Toast.makeText(this, "请先登录后使用", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        // 确保新视频播放时，状态是干净的
        isLongPressDetected = false;
        isScrolling = false;
        longPressRunnable = null;


        // 音频管理器
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 屏幕宽度（用于区分左右滑动）
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // 初始化数据库和DAO
        appDatabase = AppDatabase.getDatabase(this);
        playHistoryDao = appDatabase.playHistoryDao();
        favoriteDao = appDatabase.favoriteDao(); // 初始化收藏DAO
        // The render type is set before initViews() so the player built there uses a TextureView
        // surface.
        GSYVideoType.setRenderType(GSYVideoType.TEXTURE);
        // 初始化视图
        initViews();
        // 初始化缩放面板
        initScaleModePanel();
        // 设置手势监听
        setupGestureDetector();
        // 设置按钮点击事件
        setupControlButtons();
        // 获取视频ID
        getVideoIdFromIntent();
        // 加载跳过设置
        loadSkipSettings();
        // 检查VIP状态
        checkVipStatus();

        adConfigManager = AdConfigManager.getInstance(this);
        // 检查会员并展示广告
        checkMemberAndShowAd();

        // 加载信息流广告
        loadFeedAdGr();

        // 1. 如果是下载播放，投递到主线程初始化播放器
        if (isPlayingDownloaded && downloadedVideoUrl != null && !downloadedVideoUrl.isEmpty()) {
            // post() defers player setup to a later turn of the message loop, so the rest of
            // onCreate, including loadVideoDetails, runs first.
            handler.post(() -> {
                initializePlayerForDownloaded();
            });
        }


        // 2. 准备选集弹窗
        prepareEpisodePopupAsync();

        // 加载视频详情
        loadVideoDetails();
        updateStatusBarForCurrentMode();
    }
    /**
     * 设置状态栏颜色及外观
     */
    private void setStatusBarTransparent() {
        // 设置状态栏颜色与视频黑色背景一致
        getWindow().setStatusBarColor(Color.BLACK);
        // 设置浅色状态栏外观
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // The insets controller can be null before the decor view is attached. In that case
            // neither the layout fitting nor the light appearance is applied on API 30+.
            if (getWindow().getDecorView().getWindowInsetsController() != null) {
                // 内容适配系统栏
                getWindow().setDecorFitsSystemWindows(true);
                setStatusBarAppearanceLight(true);
            }
        } else {
            // This replaces the whole system UI flag set with only the light-status-bar flag, so
            // any other flags are cleared.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    private void initScaleModePanel() {
        LayoutInflater inflater = getLayoutInflater();
        // It is inflated with no parent, so the root's layout params are ignored. The dialog
        // window size set below decides the panel size.
        scaleModePanel = inflater.inflate(R.layout.layout_scale_mode_panel, null);

        // 初始化按钮点击事件
        setupScaleModeClickListeners();

        // 关闭按钮点击事件
        ImageView btnClose = scaleModePanel.findViewById(R.id.btn_close_scale_popup);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> {

                hideScaleModePanel();
            });
        }

        // 弹窗样式配置：右上角，半屏宽
        scaleModeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        scaleModeDialog.setContentView(scaleModePanel);
        // A transparent window background keeps the translucent theme from drawing a default
        // dialog frame behind the panel.
        scaleModeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The panel takes half the current display width, for example 1080 px wide gives a 540 px
        // panel. It is measured once here, so it does not change after rotation.
        int panelWidth = (int) (metrics.widthPixels * 0.5);
        scaleModeDialog.getWindow().setLayout(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // Together with MATCH_PARENT height, this pins the panel to the right edge at full height.
        scaleModeDialog.getWindow().setGravity(Gravity.TOP | Gravity.END);
        scaleModeDialog.setCanceledOnTouchOutside(true);

        // 弹窗消失时更新状态
        scaleModeDialog.setOnDismissListener(dialog -> {

            isScaleModePanelVisible = false;
        });
    }

// 辅助方法：设置缩放模式按钮点击事件


    private void setupScaleModeClickListeners() {
        // 默认比例
        scaleModePanel.findViewById(R.id.scale_mode_original).setOnClickListener(v -> {
            setScaleMode(0);

            hideScaleModePanel();
        });

// 16:9
        scaleModePanel.findViewById(R.id.scale_mode_16_9).setOnClickListener(v -> {
            setScaleMode(1);

            hideScaleModePanel();
        });

// 4:3
        scaleModePanel.findViewById(R.id.scale_mode_4_3).setOnClickListener(v -> {
            setScaleMode(2);

            hideScaleModePanel();
        });

// 填充
        scaleModePanel.findViewById(R.id.scale_mode_full).setOnClickListener(v -> {
            setScaleMode(3);

            hideScaleModePanel();
        });

// 拉伸
        scaleModePanel.findViewById(R.id.scale_mode_origin).setOnClickListener(v -> {
            setScaleMode(4);

            hideScaleModePanel();
        });
    }

    // 方法：设置缩放模式
    private void setScaleMode(int modeIndex) {
        // Only resizeModeValues.length is checked, so resizeModeNames must have at least as many
        // entries. An out-of-range index is ignored without any message.
        if (modeIndex >= 0 && modeIndex < resizeModeValues.length) {
            currentResizeMode = modeIndex;

            // 更新播放器缩放模式
            gsyVideoPlayer.setScaleModeText(resizeModeNames[modeIndex]);
            gsyVideoPlayer.changeScreenScaleType(resizeModeValues[modeIndex]);

            // 更新弹窗选项状态
            updateScaleModeCheckState();

            // 显示提示信息
            Toast.makeText(this, "缩放模式: " + resizeModeNames[currentResizeMode], Toast.LENGTH_SHORT).show();
        }
    }

    // 方法：显示缩放模式弹窗
    private void showScaleModePanel() {
        // The flag keeps repeated taps from calling show() again on a dialog that is already open.
        if (scaleModeDialog != null && !isScaleModePanelVisible) {
            updateScaleModeCheckState();
            scaleModeDialog.show();
            isScaleModePanelVisible = true;
        }
    }

    // 方法：更新缩放模式选中状态
    private void updateScaleModeCheckState() {
        if (scaleModePanel == null) return;

        // 获取所有TextView引用
        TextView tvOriginal = scaleModePanel.findViewById(R.id.tv_original);
        TextView tv16_9 = scaleModePanel.findViewById(R.id.tv_16_9);
        TextView tv4_3 = scaleModePanel.findViewById(R.id.tv_4_3);
        TextView tvFull = scaleModePanel.findViewById(R.id.tv_full);
        TextView tvOrigin = scaleModePanel.findViewById(R.id.tv_origin);

        // 重置所有选项颜色
        if (tvOriginal != null) tvOriginal.setTextColor(Color.WHITE);
        if (tv16_9 != null) tv16_9.setTextColor(Color.WHITE);
        if (tv4_3 != null) tv4_3.setTextColor(Color.WHITE);
        if (tvFull != null) tvFull.setTextColor(Color.WHITE);
        if (tvOrigin != null) tvOrigin.setTextColor(Color.WHITE);

        // 设置选中项颜色
        int selectedColor = Color.parseColor("#4CAF50");
        // The switch uses the panel index, not the player value, so case 3 is "填充" even though the
        // player receives 4 for it.
        switch (currentResizeMode) {
            case 0: // 默认比例
                if (tvOriginal != null) tvOriginal.setTextColor(selectedColor);
                break;
            case 1: // 16:9
                if (tv16_9 != null) tv16_9.setTextColor(selectedColor);
                break;
            case 2: // 4:3
                if (tv4_3 != null) tv4_3.setTextColor(selectedColor);
                break;
            case 3: // 填充
                if (tvFull != null) tvFull.setTextColor(selectedColor);
                break;
            case 4: // 拉伸全屏
                if (tvOrigin != null) tvOrigin.setTextColor(selectedColor);
                break;
        }
    }

    // 方法：隐藏缩放模式弹窗
    private void hideScaleModePanel() {
        // dismiss() is only called while the flag says the dialog is open.
        if (scaleModeDialog != null && isScaleModePanelVisible) {
            scaleModeDialog.dismiss();
            isScaleModePanelVisible = false;
        }
    }
    /**
     * 设置状态栏外观
     * @param isLight true：浅色状态栏外观（深色图标）；false：取消浅色状态栏外观
     */
    private void setStatusBarAppearanceLight(boolean isLight) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            View decorView = getWindow().getDecorView();
            if (decorView.getWindowInsetsController() != null) {
                if (isLight) {
                    // The second argument is the mask, so only the light-status-bar bit changes
                    // and other appearance bits are kept.
                    decorView.getWindowInsetsController().setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                } else {
                    // Passing 0 for the masked bit clears light status bars and leaves other
                    // appearance bits alone.
                    decorView.getWindowInsetsController().setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                }
            }
        } else {
            int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            // The current flags are read first so only the light-status-bar bit is added or
            // removed. For example, with the light bit already set, isLight=false clears just that
            // bit.
            int newSystemUiVisibility = isLight
                    ? (systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                    : (systemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().getDecorView().setSystemUiVisibility(newSystemUiVisibility);
        }
    }

    /**
     * 从SharedPreferences读取保存的主题设置并应用
     */
    private void applyThemeSetting() {
        SharedPreferences prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        // A missing key falls back to "light". Any value other than "dark" selects day mode.
        String savedTheme = prefs.getString("theme_mode", "light");

        if ("dark".equals(savedTheme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}

/*
 * Runs the playback screen for one video at a time. onCreate checks login, binds views and
 * gestures, reads the intent, starts the entry ads and calls loadVideoDetails. The detail response
 * fills the info panel and picks a play source: the one named in saved history, else the first.
 * Its '#'-separated episode string goes to loadEpisodes, which picks an entry and starts it
 * through the parse API; that API may swap the URL and chooses the player kernel before
 * GSYVideoPlayer opens it. Most methods share currentEpisodes, the display index
 * currentEpisodeIndex, its natural-order twin originalEpisodeIndex, currentPlaySourceIndex into
 * playSources, and currentVideoUrl, which also tells a late parse answer whether it is still
 * wanted. After the player reports prepared, a main-looper handler runs the once-a-second progress
 * and opening/ending-skip loops, and a second handler runs the trial countdown for non-VIP users;
 * onDestroy removes pending main-handler work and the trial check.
 */
package sollenia.sollenia.sp.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.orhanobut.hawk.Hawk;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.v2.feed.DCFeedAd;
import io.dcloud.ads.core.v2.feed.DCFeedAdListener;
import io.dcloud.ads.core.v2.feed.DCFeedAdLoadListener;
import io.dcloud.ads.core.v2.feed.DCFeedAdLoader;
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAd;
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAdListener;
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAdLoadListener;
import io.dcloud.ads.core.v2.reward.DCRewardAd;
import io.dcloud.ads.core.v2.reward.DCRewardAdListener;
import io.dcloud.ads.core.v2.reward.DCRewardAdLoadListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import jp.wasabeef.glide.transformations.BlurTransformation;
import org.json.JSONArray;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.CaiNiXiHuanAdapter;
import sollenia.sollenia.sp.adapter.CommentAdapter;
import sollenia.sollenia.sp.adapter.DownloadSelectAdapter;
import sollenia.sollenia.sp.adapter.EpisodeAdapter;
import sollenia.sollenia.sp.adapter.EpisodeGridAdapter;
import sollenia.sollenia.sp.adapter.PlaySourceAdapter;
import sollenia.sollenia.sp.adapter.PlaySourceGridAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.dialog.DanmuSendDialog;
import sollenia.sollenia.sp.dialog.DanmuSettingDialog;
import sollenia.sollenia.sp.dialog.LoginDialog;
import sollenia.sollenia.sp.download.VideoDownloadManager;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.manager.DanmuConfig;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.manager.VipStatusManager;
import sollenia.sollenia.sp.model.CommentItem;
import sollenia.sollenia.sp.model.CommentResponse;
import sollenia.sollenia.sp.model.CommentSendResponse;
import sollenia.sollenia.sp.model.DanmuItem;
import sollenia.sollenia.sp.model.DanmuResponse;
import sollenia.sollenia.sp.model.DownloadTask;
import sollenia.sollenia.sp.model.Favorite;
import sollenia.sollenia.sp.model.ParseVideoResponse;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.SignInResponse;
import sollenia.sollenia.sp.model.UserInfo;
import sollenia.sollenia.sp.model.VideoDetailData;
import sollenia.sollenia.sp.model.VideoDetailResponse;
import sollenia.sollenia.sp.model.VideoListResponse;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.model.VodUrlWithPlayer;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;
import sollenia.sollenia.sp.player.GSYPlayerManager;

/**
 * Player screen that combines playback with the detail, recommendation ("猜你喜欢") and comment tabs,
 * and turns raw touches on the player into seek, brightness, volume and hold-to-speed-up gestures.
 *
 * 视频播放页面
 *
 * Plays an episode list from several play sources. It also handles danmu, opening/ending skip
 * settings, and multi-episode download selection.
 *
 * Video player screen with a comment list and ads. On entry a logged-in non-VIP user gets a reward
 * video whose reward calls the sign-in API for membership. A VIP gets an interstitial at most once
 * every two hours. A logged-out user gets no entry ad.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * Fraction applied per fired gesture step. Screen brightness moves by 0.01 of its 0..1 range.
     * Volume moves by 1% of the stream maximum, truncated, with a floor of one level.
     */
    private static final float ADJUST_STEP = 0.01F;
    /**
     * Pixels of vertical drag that must pile up in brightnessAccumulator or volumeAccumulator
     * before one step fires. Each fired step leaves 70% of the pile, so a steady drag fires again
     * sooner. Example: 30 px fires a step and leaves 21 px, so 4 more px fire the next one.
     */
    private static final float ADJUST_THRESHOLD = 25.0F;
    private static final long CACHE_EXPIRE_TIME = 86400L;
    /**
     * Prefix of the Hawk keys under which recommendation lists are cached;
     * loadCaiNiXiHuanByTypeAndYear appends the type id and the year.
     */
    private static final String CACHE_KEY_PREFIX = "CAI_NI_XI_HUAN_";
    /**
     * Key in PREFS_AD_TIME for the wall-clock milliseconds of the last interstitial shown. The
     * show callback writes it and the two-hour check in showInterstitialAdIfNeeded reads it.
     */
    private static final String KEY_LAST_INTERSTITIAL_TIME = "last_interstitial_time";
    /**
     * Restarts of the same URL allowed after playback errors. The error after the last allowed
     * restart resets the count and hands over to autoSwitchSourceOnError.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * SharedPreferences file that holds only the interstitial timestamp.
     */
    private static final String PREFS_AD_TIME = "ad_time_prefs";
    /**
     * Request code that ties the permission dialog opened by requestDownloadPermissions to its
     * answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_DOWNLOAD_PERMISSIONS = 1001;
    private static final String TAG = "VideoPlayerActivity";
    private static final float TRIAL_PERCENT = 0.2F;

    // UI组件声明
    // GSY播放器
    // 播放器
    private CustomGSYVideoPlayer gsyVideoPlayer;
    private OrientationUtils orientationUtils; // GSY自带的横竖屏工具类
    private GSYVideoOptionBuilder gsyVideoOptionBuilder; // GSY配置构建器
    /**
     * Play-history DAO. Every call made to it in this class runs on a worker thread, never on the
     * main thread.
     */
    private PlayHistoryDao playHistoryDao;
    /**
     * History row for videoId, read by queryPlayHistory on a worker thread. displayVideoDetails
     * and loadEpisodes use it to choose the source, the episode and the start position.
     * loadVideoDetails clears it before each new read.
     */
    private PlayHistory cachedPlayHistory = null;
    /**
     * Holds 1 while the player is inline under the detail panels and 2 while toggleFullScreen has
     * it fullscreen. The status bar look and the back key both depend on it.
     */
    private int screenMode = 1;
    private boolean isScaleModePanelVisible = false; // 缩放面板是否可见
    // 数据相关
    private int videoId; // 视频ID
    /**
     * Also used for runInTransaction, so savePlayHistory can delete and insert as one unit.
     */
    private AppDatabase appDatabase;
    // 收藏相关
    private FavoriteDao favoriteDao;
    /**
     * Last URL handed to a parse request or to the player. It serves as the token that lets late
     * parse answers be dropped. It is also the URL saved into history and passed to the cast
     * screen.
     */
    private String currentVideoUrl;
    // 控制相关
    private Handler handler; // 定时检查Handler
    private Dialog scaleModeDialog; // 缩放模式对话框
    // 视频数据
    private VideoDetailData currentVideoDetailData; // 完整的视频数据
    // 当前选中的播放源索引
    private int currentPlaySourceIndex = 0;
    /**
     * Index into resizeModeNames and resizeModeValues, not the scale value handed to the player; 0
     * is the default ratio.
     */
    private int currentResizeMode = 0;
    // 播放源相关
    private List<VodUrlWithPlayer> playSources = new ArrayList<>();
    /**
     * Adapter of the bottom source-picker dialog, refilled with source names each time the dialog
     * opens.
     */
    private PlaySourceGridAdapter playSourceGridAdapter;

    // 广告配置管理
    private AdConfigManager adConfigManager;
    private AudioManager audioManager;
    /**
     * Battery and clock refresh task, built on the first fullscreen entry and reused after that.
     * It reposts itself every 60 s on batteryTimeHandler until hideBatteryAndTime or onDestroy
     * removes it.
     */
    private Runnable batteryTimeRunnable;
    /**
     * Frame around the player. toggleFullScreen resizes it between 190 dp and the full window, and
     * the trial countdown label is added to it.
     */
    private FrameLayout bofang;
    private ImageView btnBack;
    private ImageView btnNextEpisode;
    private ImageView btnPrevEpisode;
    private TextView btnSendComment;
    private CaiNiXiHuanAdapter caiNiXiHuanAdapter;
    private LinearLayout caiNiXiHuanLayout;
    private Runnable checkSkipRunnable; // 检查跳过逻辑的Runnable
    private CommentAdapter commentAdapter;
    private FrameLayout commentLayout;      // 评论布局
    private ImageView danmuKaiGuanIcon;
    /**
     * Grid adapter of the download picker. It tracks the chosen positions and receives the
     * positions already downloaded or downloading.
     */
    private DownloadSelectAdapter downloadSelectAdapter;
    private Dialog downloadSelectDialog;
    // 进入时插屏广告
    private DCInterstitialAd entryInterstitialAd;
    // 进入时激励视频广告
    private DCRewardAd entryRewardAd;
    // 选集相关
    private EpisodeAdapter episodeAdapter;
    // 选集弹窗（底部）
    private Dialog episodeDialog;
    private Dialog episodeSideDialog; // 选集弹窗（右侧）
    private EpisodeGridAdapter episodeGridAdapter;
    /**
     * Adapter of the bottom episode dialog. It is kept apart from episodeGridAdapter, which serves
     * the right-side dialog, though both show currentEpisodes.
     */
    private EpisodeGridAdapter episodeGridAdapterBottom;
    private PopupWindow episodePopupWindow;
    private EditText etCommentInput;
    private FrameLayout favoriteLayout;
    // 信息流广告
    private FrameLayout feedAdContainerGr;
    /**
     * First ad from the native feed load. It is rendered into feedAdContainerGr once the ad SDK
     * reports render success.
     */
    private DCFeedAd feedAdGr;
    private View feedAdViewGr;
    /**
     * Detects taps, double taps and scrolls on the player. The player's touch listener passes it
     * each event the listener receives, before running its own long-press tracking.
     */
    private GestureDetector gestureDetector;
    private Runnable hideControlsRunnable;
    private Runnable hideTimeDisplayRunnable;
    private ImageView ivFavorite;
    private ImageView iv_video_bg;
    /**
     * Y of the previous vertical-scroll event, set on ACTION_DOWN. Each scroll step therefore
     * measures only the movement since the last event.
     */
    private float lastTouchY;
    // 电量和时间显示相关变量
    private LinearLayout layoutBatteryTime;
    private FrameLayout loadingLayout;
    /**
     * Pending long-press action. A fresh one is posted 500 ms after each ACTION_DOWN. It is
     * cancelled by a move beyond 30 px, by finger up or cancel, and by startPlayWithUrl.
     */
    private Runnable longPressRunnable;
    private TextView nianfen;
    // 适配器
    private PlaySourceAdapter playSourceAdapter;
    private Dialog playSourceDialog;
    private ImageView quanping;
    private RecyclerView recyclerViewCaiNiXiHuan;
    private RecyclerView recyclerViewComments;
    // 选集弹窗控件
    private RecyclerView recyclerViewEpisodeGrid;
    private RecyclerView recyclerViewEpisodeGridBottom;
    private RecyclerView recyclerViewEpisodes;
    private RecyclerView recyclerViewPlaySourceGrid;
    private RecyclerView recyclerViewPlaySources;
    private View scaleModePanel;
    /**
     * Display width in pixels, read in onCreate. A vertical drag left of its midpoint sets
     * brightness; a drag at or right of it sets volume.
     */
    private float screenWidth;
    private SeekBar seekBar;
    // 片头片尾跳过功能相关变量
    private Dialog skipSettingDialog; // 跳过设置弹窗
    private Runnable speedUpAnimationRunnable;
    private FrameLayout touping;
    private Runnable trialCheckRunnable; // VIP试看检查Runnable
    private TextView tvBatteryLevel;
    private TextView tvCurrentTime;
    private TextView tvFavorite;
    private TextView tvRefreshCaiNiXiHuan;
    private TextView tvReverseOrder;
    private TextView tvSelectEpisode;
    private TextView tvSelectedCount;
    private TextView tvTabComment; // 评论tab
    private TextView tvTabVideo;   // 视频tab
    private TextView tvTimeDisplay;
    private TextView tvTitle;
    private TextView tvTrialCountdown; // 试看倒计时TextView
    private TextView tvVideoRemarks;
    private TextView tvVideoScore;
    private TextView tvVideoTitle;
    private TextView tvVodArea;
    private Runnable updateProgressRunnable; // 播放进度更新任务
    private LinearLayout videoDetailLayout; // 视频详情布局
    private Dialog videoInfoDialog;
    private LinearLayout xiangqing;
    /**
     * Next page to request. It starts at 1, which tells loadComments to replace the list rather
     * than append. It rises only after a page returns comments.
     */
    private int currentCommentPage = 1; // 当前评论页码
    /**
     * Set while a page request is in flight, so the scroll listener cannot start a second one.
     */
    private boolean isLoadingComments = false; // 是否正在加载评论
    // 选集相关
    // 选集功能相关变量
    private List<String> currentEpisodes = new ArrayList<>(); // 当前视频的剧集列表
    /**
     * Backing list of the recommendation grid. It is cleared and refilled in place rather than
     * replaced, because the adapter was built on it.
     */
    private List<VideoModel> caiNiXiHuanList = new ArrayList<>();
    private int skipOpeningSeconds = 0; // 跳过片头秒数（默认0秒，不跳过）
    private int skipEndingSeconds = 0;  // 跳过片尾秒数（默认0秒，不跳过）
    /**
     * Cleared whenever a new episode starts, on each prepare, and after the skip settings are
     * saved, so the opening skip can act once more.
     */
    private boolean hasSkippedOpening = false; // 标记是否已经跳过过片头
    private boolean isReverseOrder = false; // 倒序状态
    /**
     * True from startSpeedUp until resetSpeed. The scroll and finger-up handlers read it to drop
     * 3x speed.
     */
    private boolean isSpeedUpMode = false;
    private boolean isLongPressDetected = false; // 标记是否检测到长按
    private boolean isScrolling = false; // 标记是否处于滑动状态
    // 当前选中的剧集索引（显示索引，用于UI显示）
    private int currentEpisodeIndex = 0; // 当前剧集索引
    /**
     * Natural-order twin of currentEpisodeIndex. It equals currentEpisodeIndex in normal order and
     * is size - 1 - currentEpisodeIndex when isReverseOrder is set. Example: 10 entries, reversed,
     * display 2 is original 7. History, danmu loading and sent danmu all use this value, so it
     * must move whenever the display index does.
     */
    private int originalEpisodeIndex = 0; // 原始索引（正序排列）
    // VIP权限相关变量
    private boolean isVip = false; // 是否VIP用户
    private boolean hasCheckedVip = false; // 是否已检查VIP状态
    /**
     * Trial limit in ms, one fifth of the duration, computed by startTrialMonitoring; it stays 0
     * until then.
     */
    private long trialDuration = 0; // 试看时长（毫秒）
    private boolean hasShownTrialHint = false; // 是否已显示试看提示
    /**
     * Handler for the trial checks. It is created during construction on the main thread, so it
     * posts to the main looper. Because it is separate from handler, onDestroy stops the trial
     * check through stopTrialMonitoring.
     */
    private Handler trialCheckHandler = new Handler(); // VIP试看检查Handler
    // 电池和时间显示
    private Handler batteryTimeHandler = new Handler();
    // 记录第一个手指按下时的坐标，用于判断移动距离
    private float initialTouchX = 0.0F;
    /**
     * Start Y of the gesture. Together with initialTouchX it gives the straight-line travel that
     * is tested against the 30 px slop.
     */
    private float initialTouchY = 0.0F;
    /**
     * Player scale-type values in the same order as resizeModeNames. The two arrays must stay
     * aligned, since setScaleMode reads both by one index. Positions 3 and 4 carry the values 4
     * and 3.
     */
    private int[] resizeModeValues = {0, 1, 2, 4, 3};
    private String[] resizeModeNames = {"默认比例", "16:9", "4:3", "填充", "拉伸全屏"};
    /**
     * Drag pixels not yet turned into a brightness step; reset to 0 when the finger lifts.
     */
    private float brightnessAccumulator = 0.0F;
    /**
     * Drag pixels not yet turned into a volume step; reset to 0 when the finger lifts.
     */
    private float volumeAccumulator = 0.0F;
    // 播放相关
    private long playbackPosition = 0L;
    private int currentWindow = 0;
    private boolean playWhenReady = true;
    // 当前播放器类型
    private String currentPlayerType = "exo"; // 默认ExoPlayer
    /**
     * Set on the first prepare; onResume resumes the player only once this is true.
     */
    private boolean isPrepared = false;
    /**
     * Whether the current video is taller than wide, from the player's reported frame size.
     * enterFullScreen keeps portrait for such videos and otherwise turns to sensor landscape.
     */
    private boolean isVerticalVideo = false;
    private boolean isFavorite = false;
    private long tempPlaybackPosition = 0L;
    private int tempCurrentWindow = 0;
    private boolean tempPlayWhenReady = true;
    /**
     * Cover URL of the current video, stored with history, favorites and download tasks.
     */
    private String coverImageUrl = "";
    /**
     * Errors seen since the last successful prepare; onPrepared resets it to 0.
     */
    private int playErrorRetryCount = 0;
    // 历史恢复标志和缓存
    private boolean isRestoringHistory = false;
    /**
     * Set by the reward-ad load callback and cleared when the ad closes or fails to show.
     * showEntryRewardAd shows nothing while it is false.
     */
    private boolean isEntryRewardAdLoaded = false;
    private boolean isEntryInterstitialAdLoaded = false;
    // 选集数据是否已完全加载
    private boolean isEpisodesLoaded = false;
    // 播放历史恢复进度相关
    private boolean needRestoreProgress = false; // 标记是否需要恢复进度
    /**
     * Position in ms that the next onPrepared seeks to when needRestoreProgress is set; both are
     * cleared after that seek.
     */
    private long restorePosition = 0L;
    // 是否从下载列表跳转过来
    // 播放下载视频相关
    private boolean isPlayingDownloaded = false;
    private String downloadedVideoUrl = "";
    /**
     * Requested orientation saved by enterFullScreen for exitFullScreen to restore. Its default,
     * UNSPECIFIED, is -1, which exitFullScreen turns into a request for UNSPECIFIED.
     */
    private int mOriginalScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * The setup order matters. getVideoIdFromIntent must run before the download check and
     * loadVideoDetails, because it sets videoId, the download flag, the local URL and the starting
     * episode index. The handler exists only after initViews. Detail loading comes last because
     * its callback uses the adapters and views bound earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set before super.onCreate, so the first configuration of this activity
        // already carries the saved theme.
        applyThemeSetting();
        super.onCreate(savedInstanceState);
        // 设置状态栏样式
        setStatusBarTransparent();
        setContentView(R.layout.activity_video_player);
        // 兜底校验：未登录则跳转登录页
        if (!UserManager.getInstance(this).isLoggedIn()) {
            Toast.makeText(this, "请先登录后使用", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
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
        // GSYVideoPlayer reads this global render type when it builds its render view, so it is
        // set before any playback starts here.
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

        // The ad manager must exist before checkMemberAndShowAd and loadFeedAdGr, which read ad
        // ids from it.
        adConfigManager = AdConfigManager.getInstance(this);
        // 检查会员并展示广告
        checkMemberAndShowAd();

        // 加载信息流广告
        loadFeedAdGr();

        // 1. 如果是下载播放，投递到主线程初始化播放器
        if (isPlayingDownloaded && downloadedVideoUrl != null && !downloadedVideoUrl.isEmpty()) {
            // Posted rather than called, so the local file starts after onCreate returns. It
            // cannot move earlier in onCreate because handler is created inside initViews.
            handler.post(() -> {
                initializePlayerForDownloaded();
            });
        }


        // 2. 准备选集弹窗
        prepareEpisodePopupAsync();

        // 加载视频详情
        loadVideoDetails();
        // screenMode is 1 here, so this clears the light status-bar appearance that
        // setStatusBarTransparent just set.
        updateStatusBarForCurrentMode();
    }
    /**
     * 设置状态栏颜色及外观
     */
    private void setStatusBarTransparent() {
        // 设置状态栏颜色与视频黑色背景一致
        getWindow().setStatusBarColor(Color.BLACK);
        // 设置浅色状态栏外观
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Acts only when the decor view has an insets controller. Content then fits the system
            // bars and the status bar gets the light appearance.
            if (getWindow().getDecorView().getWindowInsetsController() != null) {
                // 内容适配系统栏
                getWindow().setDecorFitsSystemWindows(true);
                setStatusBarAppearanceLight(true);
            }
        } else {
            // Below API 30 this single flag replaces all other system UI flags on the decor view.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    /**
     * Builds the scale panel once. It inflates the layout, wires the options, and wraps it in a
     * translucent full-screen-themed Dialog sized to half the display width at full height, in the
     * top-end corner. The dismiss listener is needed because an outside tap or the back key closes
     * the dialog without going through hideScaleModePanel; without it isScaleModePanelVisible
     * would stay true.
     */
    private void initScaleModePanel() {
        LayoutInflater inflater = getLayoutInflater();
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
        // A zero color is fully transparent, so only the panel's own layout is drawn.
        scaleModeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The width is taken once, at build time. Example: a 1080 px wide display gives a 540 px
        // panel.
        int panelWidth = (int) (metrics.widthPixels * 0.5);
        scaleModeDialog.getWindow().setLayout(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT);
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
            // Index 3 names "填充", but resizeModeValues sends 4 to the player. The option below
            // passes index 4, which sends 3.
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
        // Ignores indexes outside the arrays. Otherwise it stores the index, shows the name on the
        // player, hands the mapped value to the player and refreshes the highlight. Example:
        // modeIndex 2 shows "4:3" and passes 2.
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
        // Refreshes the highlight before showing, since currentResizeMode may have changed while
        // the panel was hidden. The flag stops a second show of an open dialog.
        if (scaleModeDialog != null && !isScaleModePanelVisible) {
            updateScaleModeCheckState();
            scaleModeDialog.show();
            isScaleModePanelVisible = true;
        }
    }

    // 方法：更新缩放模式选中状态
    private void updateScaleModeCheckState() {
        // Resets all five labels to white, then paints the one for currentResizeMode green. The
        // switch is on the index, so it matches the names, not the player values. Missing views
        // are skipped.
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
        // Dismisses only if the flag says the panel is up; the dismiss listener clears the flag as
        // well.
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
        // On API 30 and up, the mask limits the change to the light-status-bar bit and leaves the
        // other appearance bits alone. Below that, it reads the current flags and sets or clears
        // just that one bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decorView = getWindow().getDecorView();
            if (decorView.getWindowInsetsController() != null) {
                if (isLight) {
                    decorView.getWindowInsetsController().setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                } else {
                    decorView.getWindowInsetsController().setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                }
            }
        } else {
            int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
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
        // Only the stored value "dark" selects night mode; a missing key or any other value
        // selects day mode. The setting applies to the whole process through AppCompat.
        SharedPreferences prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        String savedTheme = prefs.getString("theme_mode", "light");

        if ("dark".equals(savedTheme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    // 绑定视图
    private void initViews() {
        // Binds views by id and wires their listeners, then builds the main handler and the
        // runnables that other methods post. The episode, recommendation and comment lists, the
        // tab labels, the send button, the time label and the cast frame are used without null
        // checks, so the layout must contain them.
        gsyVideoPlayer = findViewById(R.id.gsy_player_view);
        tvVideoTitle = findViewById(R.id.tv_video_title);
        tvVideoScore = findViewById(R.id.tv_video_score);
        tvVideoRemarks = findViewById(R.id.tv_video_remarks);
        touping = findViewById(R.id.touping);
        tvVodArea = findViewById(R.id.tv_vod_area);
        nianfen = findViewById(R.id.nianfen);
        recyclerViewPlaySources = findViewById(R.id.recycler_view_play_sources);
        recyclerViewEpisodes = findViewById(R.id.recycler_view_episodes);
        recyclerViewCaiNiXiHuan = findViewById(R.id.recycler_view_cainixihuan);
        tvRefreshCaiNiXiHuan = findViewById(R.id.tv_refresh_cainixihuan);
        caiNiXiHuanLayout = findViewById(R.id.cainixihuan_layout);
        tvTimeDisplay = findViewById(R.id.tv_time_display);
        tvSelectEpisode = findViewById(R.id.tv_select_episode);
        loadingLayout = findViewById(R.id.loading_layout);

        layoutBatteryTime = findViewById(R.id.layout_battery_time);
        tvBatteryLevel = findViewById(R.id.tv_battery_level);
        tvCurrentTime = findViewById(R.id.tv_current_time);

        // 初始化标题控件
        if (gsyVideoPlayer != null) {
            // Episode titles are written into this player-owned title view, while tvVideoTitle
            // keeps the bare video name.
            tvTitle = gsyVideoPlayer.getTitleTextView();
        }

        // 反馈布局
        FrameLayout userFeedbackLayout = findViewById(R.id.user_feedback_layoutaa);
        if (userFeedbackLayout != null) {
            userFeedbackLayout.setOnClickListener(v -> {
                Intent intent = new Intent(VideoPlayerActivity.this, FeedbackActivity.class);
                startActivity(intent);
            });
        }

        // 初始化收藏相关视图
        favoriteLayout = findViewById(R.id.favorite_layout);
        ivFavorite = findViewById(R.id.iv_favorite);
        tvFavorite = findViewById(R.id.tv_favorite);

        // 设置收藏点击事件
        if (favoriteLayout != null) {
            favoriteLayout.setOnClickListener(v -> toggleFavorite());
        }

        // 信息弹窗
        TextView tvVideoType = findViewById(R.id.tv_video_type);
        if (tvVideoType != null) {
            tvVideoType.setOnClickListener(v -> showVideoInfoDialog());
        }

        FrameLayout xiazai = findViewById(R.id.xiazai);
        if (xiazai != null) {
            xiazai.setOnClickListener(v -> startDownloadCurrentVideo());
        }

        // 初始化 RecyclerView
        recyclerViewEpisodes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        feedAdContainerGr = findViewById(R.id.feed_ad_container_gr);
        // Three columns, each item one span wide, which is what the default span lookup gives as
        // well.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerViewCaiNiXiHuan.setLayoutManager(gridLayoutManager);

        caiNiXiHuanAdapter = new CaiNiXiHuanAdapter(this, caiNiXiHuanList);
        caiNiXiHuanAdapter.setOnVideoItemClickListener(videoId -> {
            // 离开当前视频：保存播放记录（新视频开始播放前不再定时保存），评论从第一页重新加载，清空弹幕
            savePlayHistory();
            handler.removeCallbacks(updateProgressRunnable);
            currentCommentPage = 1;
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.clearDanmaku();
            }
            // videoId must change before loadVideoDetails, which reads it for the history query,
            // the detail request and the later comment requests. History was saved above while the
            // id and the episode list still described the old video.
            this.videoId = videoId;
            // 加载新视频的详情
            loadVideoDetails();
        });
        recyclerViewCaiNiXiHuan.setAdapter(caiNiXiHuanAdapter);

        // A refresh served from the Hawk cache draws a new random set of up to 18 without a
        // network call.
        tvRefreshCaiNiXiHuan.setOnClickListener(v -> loadCaiNiXiHuanData());

        tvReverseOrder = findViewById(R.id.tv_reverse_order);

        // 弹幕相关控件初始化
        LinearLayout danmuLayout = findViewById(R.id.danmu);
        FrameLayout danmuSwitchLayout = findViewById(R.id.danmukaiguan);
        danmuKaiGuanIcon = findViewById(R.id.danmukaiguanb);

        tvTabVideo = findViewById(R.id.tv_tab_video);
        tvTabComment = findViewById(R.id.tv_tab_comment);
        videoDetailLayout = findViewById(R.id.xiangqing);
        commentLayout = findViewById(R.id.comment_layout);
        recyclerViewComments = findViewById(R.id.recycler_view_comments);
        etCommentInput = findViewById(R.id.et_comment_input);
        btnSendComment = findViewById(R.id.btn_send_comment);

        // 设置评论RecyclerView
        commentAdapter = new CommentAdapter(this);
        recyclerViewComments.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewComments.setAdapter(commentAdapter);
        // 滑到底部时加载下一页评论
        recyclerViewComments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 with no room left to scroll down means a downward scroll reached the end.
                // Repeats while a page is loading are dropped by isLoadingComments.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadComments();
            }
        });

        // 设置标签栏点击事件
        tvTabVideo.setOnClickListener(v -> switchToVideoTab());
        tvTabComment.setOnClickListener(v -> switchToCommentTab());
        btnSendComment.setOnClickListener(v -> sendComment());

        // 弹幕发送按钮点击事件
        if (danmuLayout != null) {
            danmuLayout.setOnClickListener(v -> showDanmuSendDialog());
        }

        // 弹幕开关按钮点击事件
        if (danmuSwitchLayout != null) {
            danmuSwitchLayout.setOnClickListener(v -> {
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.toggleDanmu();
                    updateDanmuIcon();
                }
            });
        }

        // 初始化 Handler + Runnable
        handler = new Handler(Looper.getMainLooper());
        hideControlsRunnable = () -> {
            // 隐藏控制栏的逻辑（如果有）
        };
        // Shared by the seek readout and the brightness and volume tips. Callers remove it before
        // reposting, so the latest text gets the full delay.
        hideTimeDisplayRunnable = () -> tvTimeDisplay.setVisibility(View.GONE);
        speedUpAnimationRunnable = () -> {
            if (isSpeedUpMode) {
                animateSpeedUpIndicator();
                handler.postDelayed(speedUpAnimationRunnable, 1000);
            }
        };

        // Runs each second while the player is in a playing state and stops reposting itself
        // otherwise; startProgressUpdate starts it again. It saves when the position falls in the
        // first second of a 10 s window. Example: 20,450 ms leaves a remainder of 450, so it
        // saves; 21,450 ms leaves 1,450, so it does not.
        updateProgressRunnable = () -> {
            if (gsyVideoPlayer == null) return;
            if (gsyVideoPlayer.isInPlayingState()) {
                int currentPosition = (int) gsyVideoPlayer.getCurrentPositionWhenPlaying();
                int saveInterval = 10000; // 每10秒保存一次
                if (currentPosition % saveInterval < 1000) {
                    savePlayHistory();
                }
                handler.postDelayed(updateProgressRunnable, 1000);
            }
        };

        // 投屏
        touping.setOnClickListener(v -> {
            // Local playback is paused before the cast screen opens. That screen gets the current
            // URL, the shown title, a copy of the episode list and the display index.
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.onVideoPause();
            }
            Intent intent = new Intent(VideoPlayerActivity.this, CastDeviceActivity.class);
            intent.putExtra("VIDEO_URL", currentVideoUrl);
            intent.putExtra("VIDEO_TITLE", tvVideoTitle.getText().toString());
            intent.putStringArrayListExtra("VIDEO_PLAYLIST", new ArrayList<>(currentEpisodes));
            intent.putExtra("CURRENT_EPISODE_INDEX", currentEpisodeIndex);
            startActivity(intent);
        });

        // Starts with the detail tab shown and the comment tab hidden.
        switchToVideoTab();
    }

    /**
     * Uses the stored detail when present. Otherwise it fetches the detail, keeps it in
     * currentVideoDetailData, and then loads the recommendations by its type and year. An id of -1
     * does nothing.
     */
    private void loadCaiNiXiHuanData() {
        if (videoId == -1) return;
        if (currentVideoDetailData != null) {
            loadCaiNiXiHuanByTypeAndYear(currentVideoDetailData.getTypeId(), currentVideoDetailData.getVodYear());
        } else {
            ApiClient.getApiService().getVideoDetail(videoId).enqueue(new Callback<VideoDetailResponse>() {
                @Override
                public void onResponse(Call<VideoDetailResponse> call, Response<VideoDetailResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                        VideoDetailData videoDetailData = response.body().getData();
                        currentVideoDetailData = videoDetailData;
                        loadCaiNiXiHuanByTypeAndYear(videoDetailData.getTypeId(), videoDetailData.getVodYear());
                    } else {
                        Toast.makeText(VideoPlayerActivity.this, "无法获取视频信息", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<VideoDetailResponse> call, Throwable t) {
                    Toast.makeText(VideoPlayerActivity.this, "网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Builds the cache key from type and year, serves from Hawk if the key exists, and otherwise
     * fetches and caches the list. Either way it shows up to 18 random items. Example: typeId 5
     * and year "y" give the key "CAI_NI_XI_HUAN_5_y"; a null year becomes the text "null" in the
     * key.
     */
    private void loadCaiNiXiHuanByTypeAndYear(int typeId, String year) {
        // 生成缓存Key（唯一标识，避免重复）
        String cacheKey = CACHE_KEY_PREFIX + typeId + "_" + year;

        // 1. 先检查缓存是否存在
        if (Hawk.contains(cacheKey)) {
            List<VideoModel> cachedList = Hawk.get(cacheKey);
            Log.d("CaiNiXiHuanCache", "使用缓存数据，Key：" + cacheKey);

            // 后续逻辑复用（随机取18条、更新数据、显示布局）
            List<VideoModel> randomVideoList = getRandomSubList(cachedList, 18);
            // Refilled in place because the adapter holds this same list.
            caiNiXiHuanList.clear();
            caiNiXiHuanList.addAll(randomVideoList);
            caiNiXiHuanAdapter.updateData(caiNiXiHuanList);
            caiNiXiHuanLayout.setVisibility(View.VISIBLE);
            recyclerViewCaiNiXiHuan.setVisibility(View.VISIBLE);

            return; // 缓存数据加载完成，直接返回，不请求接口
        }

        // 2. 缓存不存在，请求接口
        ApiClient.getApiService().getCaiNiXiHuanData(typeId, year).enqueue(new Callback<VideoListResponse>() {
            @Override
            public void onResponse(Call<VideoListResponse> call, Response<VideoListResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    // The whole server list is cached, not the 18 shown, so later refreshes can
                    // draw a different sample.
                    List<VideoModel> videoModels = response.body().getVideoList();
                    // 3. 将接口数据存入缓存
                    Hawk.put(cacheKey, videoModels);
                    Log.d("CaiNiXiHuanCache", "缓存数据成功，Key：" + cacheKey + "，共" + videoModels.size() + "条");

                    // 后续逻辑复用
                    List<VideoModel> randomVideoList = getRandomSubList(videoModels, 18);
                    caiNiXiHuanList.clear();
                    caiNiXiHuanList.addAll(randomVideoList);
                    caiNiXiHuanAdapter.updateData(caiNiXiHuanList);
                    caiNiXiHuanLayout.setVisibility(View.VISIBLE);
                    recyclerViewCaiNiXiHuan.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(VideoPlayerActivity.this, "猜你喜欢数据加载失败", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<VideoListResponse> call, Throwable t) {
                Toast.makeText(VideoPlayerActivity.this, "网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A list of at most maxCount comes back as the same object, unshuffled. A longer one is
     * copied, shuffled and cut, so the caller's list is never reordered. Example: 40 items give 18
     * random ones; 12 items give all 12 in server order.
     */
    private List<VideoModel> getRandomSubList(List<VideoModel> originalList, int maxCount) {
        // 如果数据不超过 maxCount 条，直接返回原始列表
        if (originalList.size() <= maxCount) {
            return originalList;
        }

        // 数据超过 maxCount 条，随机打乱后取前 maxCount 条
        List<VideoModel> newList = new ArrayList<>(originalList);
        Collections.shuffle(newList);
        return newList.subList(0, Math.min(maxCount, newList.size()));
    }

    /**
     * Builds the gesture detector and the player's touch listener. A double tap toggles play and a
     * confirmed single tap toggles the controls. Scrolls seek or adjust. The touch listener adds a
     * 500 ms hold that plays at 3x until the finger lifts or moves.
     */
    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.togglePlayPause();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.toggleUiVisibility();
                }
                return true;
            }

            // Each scroll event is classed on its own by its larger axis, so one drag can seek
            // first and later adjust brightness or volume.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // 滑动操作会自然打断长按状态，但此处增加额外保护
                isScrolling = true;

                // 水平滑动判断
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    // 使用 getCurrentPositionWhenPlaying() 方法，确保在播放时获取准确时间
                    long currentPosition = 0;
                    long duration = 0;

                    if (gsyVideoPlayer != null) {
                        currentPosition = gsyVideoPlayer.getCurrentPositionWhenPlaying();
                        duration = gsyVideoPlayer.getDuration();
                    }

                    // An unknown duration means no seeking, but the event is still consumed.
                    if (duration <= 0) return true;

                    // Each horizontal scroll event moves by a fixed 1 s, so the seek distance
                    // follows the number of events, not the length of the drag.
                    long seekStep = 1000;
                    long newPosition;

                    // distanceX > 0 是向左滑动，时间减少
                    if (distanceX > 0) {
                        // The detector's distanceX is previous X minus current X, so a positive
                        // value means the finger moved left. Example: at 65,000 ms of 120,000, one
                        // leftward event seeks to 64,000 and shows "01:04 / 02:00".
                        newPosition = Math.max(0, currentPosition - seekStep);
                    } else { // 向右滑动
                        newPosition = Math.min(duration, currentPosition + seekStep);
                    }

                    if (gsyVideoPlayer != null) {
                        gsyVideoPlayer.seekTo(newPosition);
                    }

                    String currentTimeStr = formatTime(newPosition);
                    String totalTimeStr = formatTime(duration);
                    tvTimeDisplay.setText(currentTimeStr + " / " + totalTimeStr);
                    tvTimeDisplay.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(hideTimeDisplayRunnable);
                    // The readout hides 1 s after the last seek event.
                    handler.postDelayed(hideTimeDisplayRunnable, 1000);

                    if (isSpeedUpMode) {
                        // 滑动打断长按加速，复用resetSpeed的逻辑
                        resetSpeed();
                    }

                } else { // 垂直滑动
                    // 标记正在滑动
                    isScrolling = true;

                    float currentX = e2.getX();
                    float currentY = e2.getY();
                    // Positive when the finger moved up since the previous event, which raises
                    // brightness or volume.
                    float deltaY = lastTouchY - currentY;

                    // Example: on a 1080 px wide screen, x below 540 adjusts brightness and 540 or
                    // more adjusts volume.
                    if (currentX < screenWidth / 2) {
                        adjustScreenBrightness(deltaY);
                    } else {
                        adjustMediaVolume(deltaY);
                    }

                    lastTouchY = currentY;

                    if (isSpeedUpMode) {
                        // 滑动打断长按加速，复用resetSpeed的逻辑
                        resetSpeed();
                    }
                }
                return true;
            }
        });

        // Each event that reaches this listener goes to the gesture detector first. Returning true
        // means the player view's own onTouchEvent is skipped for those events.
        gsyVideoPlayer.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 记录初始信息，为新的手势做准备
                    isScrolling = false;
                    isLongPressDetected = false;
                    initialTouchX = event.getX();
                    initialTouchY = event.getY();
                    lastTouchY = event.getY();

                    // 取消任何未完成的旧任务
                    if (longPressRunnable != null) {
                        handler.removeCallbacks(longPressRunnable);
                    }

                    // 重新定义加速长按逻辑
                    longPressRunnable = () -> {
                        // 进入此逻辑需满足：非滑动状态，并且播放器存在
                        if (!isScrolling && gsyVideoPlayer != null) {
                            // Fires 500 ms after the finger went down. The flags are read at that
                            // moment, so a scroll seen in between keeps normal speed.
                            startSpeedUp(); // 启动加速UI和逻辑
                            isLongPressDetected = true;
                        }
                    };

                    // 进入长按时间设置为 500ms
                    handler.postDelayed(longPressRunnable, 500);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 增加一个滑动判定阈值，防止极微小抖动被误判
                    float moveSlop = 30; // 30像素
                    // Example: dx 20 and dy 25 give sqrt(1025), about 32 px, which is above the 30
                    // px slop. The long press is cancelled and any running 3x speed is dropped.
                    float dx = event.getX() - initialTouchX;
                    float dy = event.getY() - initialTouchY;
                    if (longPressRunnable != null && Math.sqrt(dx * dx + dy * dy) > moveSlop) {
                        isScrolling = true; // 滑动状态优先于长按状态
                        handler.removeCallbacks(longPressRunnable); // 识别到移动，终止长按检测
                        if (isSpeedUpMode) {
                            resetSpeed(); // 如果已经进入加速状态，立刻取消
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 清理所有可能存在的待执行任务
                    if (longPressRunnable != null) {
                        handler.removeCallbacks(longPressRunnable);
                    }

                    // 延迟150毫秒重置isScrolling，防止快速点击被误判为滑动
                    handler.postDelayed(() -> isScrolling = false, 150);

                    // The accumulators restart per gesture, so drag left over from one swipe
                    // cannot trigger a step in the next.
                    brightnessAccumulator = 0;
                    volumeAccumulator = 0;

                    // 根据长按状态决定后续操作
                    if (isLongPressDetected) {
                        // 如果是长按加速，就恢复正常速度
                        resetSpeed();
                        isLongPressDetected = false;
                    } else if (isSpeedUpMode) {
                        // 如果手指松开时，仍在加速模式（例如，通过滑动打断），也要恢复
                        resetSpeed();
                    }
                    break;
            }
            return true;
        });
    }

    /**
     * Changes only this window's brightness, not the system setting. After the threshold it moves
     * one 0.01 step in the drag's direction from the current level, clamps to 0..1, shows a
     * percent tip and keeps 70% of the pile. Any exception ends in a toast.
     */
    private void adjustScreenBrightness(float deltaY) {
        try {
            brightnessAccumulator += deltaY;
            if (Math.abs(brightnessAccumulator) < ADJUST_THRESHOLD) return;

            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            float adjustment = brightnessAccumulator > 0 ? ADJUST_STEP : -ADJUST_STEP;
            // 亮度限制在 0~1 之间
            // -1 means the window still follows the system brightness, so the first step starts
            // from the system level instead of from -1.
            float current = lp.screenBrightness < 0
                    ? Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f
                    : lp.screenBrightness;
            // Example: a system level of 128 of 255 gives 0.502, and an upward step makes 0.512.
            lp.screenBrightness = Math.max(0, Math.min(1, current + adjustment));
            window.setAttributes(lp);

            // %.0f rounds, so 0.512 shows as "亮度：51%".
            String brightnessText = String.format("亮度：%.0f%%", lp.screenBrightness * 100);
            showAdjustTip(brightnessText);
            // Keeping part of the pile makes a continued drag fire again after less travel.
            brightnessAccumulator *= 0.7f;
        } catch (Exception e) {
            Toast.makeText(this, "亮度调节失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After the threshold it moves the music stream one step in the drag's direction, clamped to
     * 0..max, with flags 0 so no system volume UI appears. Example: a max of 15 gives 0.15,
     * truncated to 0 and raised to 1, so each step is one level.
     */
    private void adjustMediaVolume(float deltaY) {
        if (audioManager == null) return;

        volumeAccumulator += deltaY;
        if (Math.abs(volumeAccumulator) < ADJUST_THRESHOLD) return;

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int step = (int) (maxVolume * ADJUST_STEP);
        if (step < 1) step = 1;

        int adjustment = (volumeAccumulator > 0 ? 1 : -1) * step;
        int newVolume = Math.max(0, Math.min(maxVolume, currentVolume + adjustment));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        // Example: 8 of 15 gives 53.3, truncated to 53, shown as "音量：53%".
        int volumePercent = (int) ((newVolume / (float) maxVolume) * 100);
        String volumeText = String.format("音量：%d%%", volumePercent);
        showAdjustTip(volumeText);

        volumeAccumulator *= 0.7f;
    }

    /**
     * Shares tvTimeDisplay with the seek readout. The semi-transparent background is set here, and
     * the tip hides 1.5 s after the last update.
     */
    private void showAdjustTip(String text) {
        tvTimeDisplay.setText(text);
        tvTimeDisplay.setVisibility(View.VISIBLE);
        tvTimeDisplay.setBackgroundColor(Color.argb(150, 0, 0, 0)); // 半透明背景
        handler.removeCallbacks(hideTimeDisplayRunnable);
        handler.postDelayed(hideTimeDisplayRunnable, 1500);
    }

    private void toggleControlPanel() {
        if (gsyVideoPlayer != null) {
            gsyVideoPlayer.toggleUiVisibility();
        }
    }

    /**
     * Binds the fullscreen button, the episode picker, the order toggle and the source switcher.
     * Each view is optional and is wired only when the layout has it.
     */
    private void setupControlButtons() {
        quanping = findViewById(R.id.quanping);
        iv_video_bg = findViewById(R.id.iv_video_bg);
        bofang = findViewById(R.id.bofang);
        xiangqing = findViewById(R.id.xiangqing);

        if (quanping != null) {
            quanping.setOnClickListener(v -> {
                if (gsyVideoPlayer != null) {
                    toggleFullScreen();
                }
            });
        }

        if (tvSelectEpisode != null) {
            tvSelectEpisode.setOnClickListener(v -> {
                Log.d(TAG, "点击");
                showEpisodeGridPopup();
            });
        }

        if (tvReverseOrder != null) {
            // The label names the order a tap switches to. updateEpisodeList runs only once
            // loadEpisodes has built episodeAdapter; before that, only the flag flips.
            tvReverseOrder.setOnClickListener(v -> {
                isReverseOrder = !isReverseOrder;
                if (isReverseOrder) {
                    tvReverseOrder.setText("正序");
                } else {
                    tvReverseOrder.setText("倒序");
                }
                if (episodeAdapter != null) {
                    updateEpisodeList();
                }
            });
        }

        // 初始化切换源按钮点击事件
        FrameLayout switchSourceLayout = findViewById(R.id.switch_source_layout);
        if (switchSourceLayout != null) {
            switchSourceLayout.setOnClickListener(v -> {
                showPlaySourceDialog();
            });
        }
    }

    /**
     * Toggles between inline (screenMode == 1) and fullscreen (screenMode == 2). Inline, the player
     * frame is 190dp high and the details panel is shown.
     */
    private void toggleFullScreen() {
        // Mutates the frame's existing layout params and reapplies them, so its other params stay
        // as they were.
        ViewGroup.LayoutParams layoutParams = bofang.getLayoutParams();
        if (screenMode == 1) {
            refreshVideoOrientation();
            Log.d("FullScreen", "全屏切换前: isVerticalVideo=" + isVerticalVideo);
            enterFullScreen();
            xiangqing.setVisibility(View.GONE);
            Log.d(TAG, "1=qp=" + screenMode);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bofang.setLayoutParams(layoutParams);
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.setFullscreenMode(true, isVerticalVideo);
            }
            // 进入全屏时调整试看倒计时位置到右上角
            adjustTrialCountdownPosition(true);
            // 显示电量和时间
            showBatteryAndTime();
            // screenMode must change before the final updateStatusBarForCurrentMode call below. The
            // call inside enterFullScreen still sees screenMode == 1, so the call after this branch is
            // what applies the fullscreen appearance.
            screenMode = 2;

        } else {
            Log.d(TAG, "qp=" + screenMode);
            exitFullScreen();
            xiangqing.setVisibility(View.VISIBLE);
            // Portrait is requested after exitFullScreen restored the saved orientation, so inline
            // mode ends in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // 190 dp in pixels; at density 2.75 that is 523 px.
            layoutParams.height = dp2px(this, 190);
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bofang.setLayoutParams(layoutParams);
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.setFullscreenMode(false, isVerticalVideo);
            }
            // 退出全屏时调整试看倒计时位置到底部
            adjustTrialCountdownPosition(false);
            // 隐藏电量和时间
            hideBatteryAndTime();
            screenMode = 1;
            // Reapplies whichever tab was showing, or the detail tab if neither was, so the tab
            // colors and panels agree once the details return.
            if (videoDetailLayout != null && videoDetailLayout.getVisibility() == View.VISIBLE) {
                switchToVideoTab();
            } else if (commentLayout != null && commentLayout.getVisibility() == View.VISIBLE) {
                switchToCommentTab();
            } else {
                switchToVideoTab();
            }
        }
        updateEpisodeButtonVisibility();
        updateStatusBarForCurrentMode();
    }

    /**
     * Fullscreen gets the light status-bar appearance (dark icons) and inline clears it.
     * onConfigurationChanged calls this as well.
     */
    private void updateStatusBarForCurrentMode() {
        if (screenMode == 2) {
            setStatusBarAppearanceLight(true);
        } else {
            setStatusBarAppearanceLight(false);
        }
    }

    /**
     * Back leaves fullscreen first; only when inline does it finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (screenMode == 2) {
            toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the current frame size from the player manager. If either side is still 0, the
     * previous guess is kept.
     */
    private void refreshVideoOrientation() {
        if (gsyVideoPlayer != null) {
            int videoWidth = gsyVideoPlayer.getGSYVideoManager().getVideoWidth();
            int videoHeight = gsyVideoPlayer.getGSYVideoManager().getVideoHeight();
            
            if (videoWidth > 0 && videoHeight > 0) {
                isVerticalVideo = videoHeight > videoWidth;
                Log.d("FullScreen", "实时检测视频分辨率: " + videoWidth + "x" + videoHeight + ", 竖屏视频: " + isVerticalVideo);
            } else {
                // 如果视频信息未就绪，保持当前判断
                Log.d("FullScreen", "视频分辨率未就绪: " + videoWidth + "x" + videoHeight + ", 保持当前判断: " + isVerticalVideo);
            }
        }
    }

    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Picks portrait for tall video and sensor landscape otherwise, removes the content padding,
     * hides the system bars, and lets content extend into a display cutout on the short edges. API
     * 30 and up use the insets controller, with bars shown by swipe. Older versions use the
     * immersive-sticky flags plus the window fullscreen flags.
     */
    private void enterFullScreen() {
        Window window = getWindow();
        if (window == null) return;

        refreshVideoOrientation();

        // Saved before the request below overwrites it; exitFullScreen restores this value.
        mOriginalScreenOrientation = getRequestedOrientation();

        if (isVerticalVideo) {
            // 竖屏视频，强制竖屏全屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.d("FullScreen", "竖屏视频，使用竖屏全屏模式");
        } else {
            // 横屏视频，使用横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.d("FullScreen", "横屏视频，使用横屏全屏模式");
        }

        // 移除根内容的 padding，让内容占满全屏
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setPadding(0, 0, 0, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 (API 30) 及以上：使用新 API，隐藏状态栏和导航栏
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            // 使用 WindowManager.LayoutParams 设置全屏模式
            window.setDecorFitsSystemWindows(false);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        } else {
            // Android 10 (API 29) 及以下：使用传统 API
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.getDecorView().setSystemUiVisibility(uiOptions);
            
            // 强制全屏标志
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            
            // 关键：设置刘海屏模式为 SHORT_EDGES，允许内容延伸到刘海区域
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
        }

        Log.d(TAG, "进入全屏");
        
        // 更新状态栏颜色
        updateStatusBarForCurrentMode();
    }

    /**
     * Mirrors enterFullScreen. It restores the orientation, clears the fullscreen window flags,
     * shows the bars with default behavior, resets the cutout mode to default, paints the status
     * bar black, and asks the content view to take insets and lay out again.
     */
    private void exitFullScreen() {
        Window window = getWindow();
        if (window == null) return;

        // 恢复屏幕方向
        if (mOriginalScreenOrientation != -1) {
            setRequestedOrientation(mOriginalScreenOrientation);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        View decorView = window.getDecorView();
        View content = findViewById(android.R.id.content);

        // 清除全屏相关标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 及以上：恢复新 API
            window.setDecorFitsSystemWindows(true);
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                // 显示状态栏和导航栏
                controller.show(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
            }
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            window.setAttributes(attributes);
        } else {
            // Android 10 及以下：恢复传统设置
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
            
            // 恢复刘海屏模式为 DEFAULT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                window.setAttributes(attributes);
            }
        }

        // 恢复状态栏颜色
        window.setStatusBarColor(Color.BLACK);

        // 重置 content 的 padding 和 insets
        if (content != null) {
            content.setPadding(0, 0, 0, 0);
            // Makes the content view receive the system-bar insets again now that the window fits
            // them.
            content.requestApplyInsets();
            content.requestLayout();
        }

        Log.d(TAG, "退出全屏");
        
        // 更新状态栏颜色
        updateStatusBarForCurrentMode();
    }



    private void applyCurrentScaleMode() {
        if (currentResizeMode >= 0 && currentResizeMode < resizeModeValues.length) {
            gsyVideoPlayer.changeScreenScaleType(resizeModeValues[currentResizeMode]);
        }
    }

    /**
     * Rounds to nearest by adding 0.5 before truncation. Example: 190 dp at density 2.75 is 522.5,
     * and adding 0.5 gives 523 px.
     */
    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void updateControlButtons() {
        if (btnPrevEpisode != null && btnNextEpisode != null) {
            btnPrevEpisode.setEnabled(currentEpisodeIndex > 0);
            btnNextEpisode.setEnabled(currentEpisodeIndex < currentEpisodes.size() - 1);
        }
    }

    /**
     * Plays the entry at currentEpisodeIndex through the parse API. It resets the trial state,
     * writes "title - name" to the player, clears danmu, rearms the opening skip and starts the
     * parse. An index outside the list, or an entry with no '$', leaves the old video playing.
     * Callers set both indexes before calling.
     */
    private void playCurrentEpisode() {
        // 重置试看状态
        stopTrialMonitoring();
        hasShownTrialHint = false;

        if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
            String episodeUrl = currentEpisodes.get(currentEpisodeIndex);
            // '$' is a regex metacharacter and is escaped. Example: "E3$u3" splits into "E3" and
            // "u3".
            String[] parts = episodeUrl.split("\\$");
            if (parts.length >= 2) {
                String name = parts[0];
                String url = parts[1];
                String fullTitle = tvVideoTitle.getText().toString() + " - " + name;
                tvTitle.setText(fullTitle);

                // 清空弹幕
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.clearDanmaku();
                }
                hasSkippedOpening = false;
                
                // 播放视频
                playVideoDirectly(url, fullTitle);

                if (episodeAdapter != null) {
                    episodeAdapter.notifyDataSetChanged();
                }
                scrollEpisodeListToCenter(currentEpisodeIndex);
            }
        }
    }

    /**
     * Sends the source's parse code and the episode URL to the parse API. On code 1 it plays the
     * URL chosen by getFinalPlayUrl with the kernel named by nh. On any other answer or a network
     * failure, it plays the original URL with the "exo" kernel. It ends in playWithGSY, which
     * reuses the wired player, unlike playVideo.
     */
    private void playVideoDirectly(String videoUrl, String finalTitle) {
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        currentVideoUrl = videoUrl;
        showLoading();

        // An out-of-range source index or a null code sends an empty code.
        String playerCode = "";
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            playerCode = playSources.get(currentPlaySourceIndex).getCode();
        }
        if (playerCode == null) {
            playerCode = "";
        }

        ApiClient.getApiService().parseVideo(playerCode, videoUrl).enqueue(new Callback<ParseVideoResponse>() {
            @Override
            public void onResponse(Call<ParseVideoResponse> call, Response<ParseVideoResponse> response) {
                // Another episode was chosen meanwhile: this late answer must not replace it.
                if (!videoUrl.equals(currentVideoUrl)) return;
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    ParseVideoResponse body = response.body();
                    String finalUrl = body.getFinalPlayUrl(videoUrl);
                    // The kernel is chosen before setUp, so the new URL opens with it.
                    GSYPlayerManager.initWithNhParam(body.getNh());
                    
                    playWithGSY(finalUrl, finalTitle);
                } else {
                    GSYPlayerManager.initWithNhParam("exo");
                    playWithGSY(videoUrl, finalTitle);
                }
            }

            @Override
            public void onFailure(Call<ParseVideoResponse> call, Throwable t) {
                if (!videoUrl.equals(currentVideoUrl)) return;
                GSYPlayerManager.initWithNhParam("exo");
                playWithGSY(videoUrl, finalTitle);
            }
        });
    }

    /**
     * Hands the URL straight to the already-wired player with caching on, hides the loader, shows
     * the prev and next buttons by display index, and saves history unless a restore is in
     * progress. Example: with 5 entries at index 4, prev shows and next hides.
     */
    private void playWithGSY(String playUrl, String title) {
        currentVideoUrl = playUrl;
        
        // 隐藏加载动画
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }

        if (gsyVideoPlayer != null) {
            Log.e(TAG, "【切换剧集】当前全屏状态: " + gsyVideoPlayer.isIfCurrentIsFullscreen());
            
            if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
                Log.e(TAG, "【切换剧集】全屏模式下切换视频 - 使用原播放器实例");
                // 使用 true 保持缓存
                gsyVideoPlayer.setUp(playUrl, true, title);
                // 开始播放
                gsyVideoPlayer.startPlayLogic();
            } else {
                Log.e(TAG, "【切换剧集】普通模式下切换视频");
                // 使用 true 保持缓存
                gsyVideoPlayer.setUp(playUrl, true, title);
                // 开始播放
                gsyVideoPlayer.startPlayLogic();
            }
        }

        // 更新按钮状态
        boolean hasPrev = currentEpisodeIndex > 0;
        boolean hasNext = currentEpisodeIndex < currentEpisodes.size() - 1;
        gsyVideoPlayer.setEpisodeButtonsVisible(hasPrev, hasNext);
        Log.e(TAG, "【切换剧集】更新按钮状态 - hasPrev: " + hasPrev + ", hasNext: " + hasNext + ", currentIndex: " + currentEpisodeIndex);

        // 保存历史记录（正在恢复历史记录时不保存）
        if (playHistoryDao != null && !isFinishing() && !isRestoringHistory) {
            savePlayHistory();
        }
    }

    /**
     * Moves one entry up the shown list and recomputes the natural-order index. Example: 10
     * entries, reversed, going from display 3 to 2 gives original 7. At display 0 it only shows a
     * toast.
     */
    private void playPreviousEpisode() {
        Log.e(TAG, "【上一集】点击上一集按钮 - 当前显示索引: " + currentEpisodeIndex + ", 原始索引: " + originalEpisodeIndex);
        
        if (currentEpisodeIndex > 0) {
            currentEpisodeIndex--;
            if (isReverseOrder) {
                originalEpisodeIndex = currentEpisodes.size() - 1 - currentEpisodeIndex;
            } else {
                originalEpisodeIndex = currentEpisodeIndex;
            }
            
            Log.e(TAG, "【上一集】切换到显示索引: " + currentEpisodeIndex + ", 原始索引: " + originalEpisodeIndex);
            playCurrentEpisode();
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(currentEpisodeIndex);
            }
            boolean hasPrev = currentEpisodeIndex > 0;
            boolean hasNext = currentEpisodeIndex < currentEpisodes.size() - 1;
            gsyVideoPlayer.setEpisodeButtonsVisible(hasPrev, hasNext);
            Toast.makeText(this, "正在播放上一集", Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TAG, "【上一集】已经是第一集");
            Toast.makeText(this, "已经是第一集了", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves one entry down the shown list; with isReverseOrder set, that is a lower natural
     * episode. At the last entry it only shows a toast.
     */
    private void playNextEpisode() {
        Log.e(TAG, "【下一集】点击下一集按钮 - 当前显示索引: " + currentEpisodeIndex + ", 原始索引: " + originalEpisodeIndex);
        
        if (currentEpisodeIndex < currentEpisodes.size() - 1) {
            currentEpisodeIndex++;
            if (isReverseOrder) {
                originalEpisodeIndex = currentEpisodes.size() - 1 - currentEpisodeIndex;
            } else {
                originalEpisodeIndex = currentEpisodeIndex;
            }
            
            Log.e(TAG, "【下一集】切换到显示索引: " + currentEpisodeIndex + ", 原始索引: " + originalEpisodeIndex);
            playCurrentEpisode();
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(currentEpisodeIndex);
            }
            boolean hasPrev = currentEpisodeIndex > 0;
            boolean hasNext = currentEpisodeIndex < currentEpisodes.size() - 1;
            gsyVideoPlayer.setEpisodeButtonsVisible(hasPrev, hasNext);
            Toast.makeText(this, "正在播放下一集", Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TAG, "【下一集】已经是最后一集");
            Toast.makeText(this, "已经是最后一集了", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Target of the player's own episodes button. It opens the right-side grid, while the button
     * below the player opens the bottom grid.
     */
    private void showEpisodeGridDialog() {
        Log.e(TAG, "【选集】点击选集按钮");
        showEpisodeSideGridPopup();
    }

    /**
     * Places the item so its left edge sits at half the screen width minus 60 px, which centres a
     * 120 px item. Example: a 1080 px wide screen gives an offset of 480 px. A null view or a
     * negative position does nothing.
     */
    private void scrollEpisodeListToCenter(int position) {
        if (recyclerViewEpisodes == null || position < 0) return;

        RecyclerView.LayoutManager layoutManager = recyclerViewEpisodes.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            // 计算屏幕宽度的一半减去item宽度的一半，实现居中
            int itemWidth = 120; // item的宽度
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int offset = (screenWidth / 2) - (itemWidth / 2);

            linearLayoutManager.scrollToPositionWithOffset(position, offset);
        }
    }
    // 从Intent获取视频ID及下载相关参数
    private void getVideoIdFromIntent() {
        // Reads video_id, defaulting to -1, and from_download. The download URL and episode_index
        // are read only on the download path, so otherwise the index stays 0.
        Intent intent = getIntent();
        if (intent != null) {
            videoId = intent.getIntExtra("video_id", -1);

            // 检查是否是播放下载视频
            isPlayingDownloaded = intent.getBooleanExtra("from_download", false);
            if (isPlayingDownloaded) {
                downloadedVideoUrl = intent.getStringExtra("download_url");
                currentEpisodeIndex = intent.getIntExtra("episode_index", 0);
            }
        }
    }

    // 加载视频详情
    private void loadVideoDetails() {
        // Clears the lists and the history cache, starts a worker thread for the history read, and
        // requests the detail. On success the main thread waits for that read and shows the
        // details, which start playback. It then queues the recommendations 500 ms later and
        // checks the favorite state off the main thread. On the downloaded path the loading frame
        // stays hidden because the local file is already playing.
        if (videoId == -1) {
            Toast.makeText(this, "视频ID错误", Toast.LENGTH_SHORT).show();
            return;
        }

        // 播放下载视频时不显示加载容器
        if (!isPlayingDownloaded) {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }

        // 重置选集加载标志
        isEpisodesLoaded = false;
        // Cleared before the request, so a failed load leaves no episodes or sources from the
        // previous video for history saves to use.
        currentEpisodes.clear();
        playSources.clear();
        cachedPlayHistory = null;

        // 在后台异步查询播放历史
        Thread historyQuery = new Thread(this::queryPlayHistory);
        historyQuery.start();

        Call<VideoDetailResponse> call = ApiClient.getApiService().getVideoDetail(videoId);
        call.enqueue(new Callback<VideoDetailResponse>() {
            @Override
            public void onResponse(Call<VideoDetailResponse> call, Response<VideoDetailResponse> response) {
                // 隐藏加载容器
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    VideoDetailResponse detailResponse = response.body();
                    // The details pick the episode from the history, so the read must be done.
                    try {
                        // join blocks the main thread until the history read ends. An interrupt is
                        // ignored, and the details are shown with whatever was read.
                        historyQuery.join();
                    } catch (InterruptedException ignored) {
                    }
                    displayVideoDetails(detailResponse.getData());
                    handler.postDelayed(() -> {
                        loadCaiNiXiHuanData();
                    }, 500);
                    // 检查收藏状态
                    new Thread(() -> checkFavoriteStatus()).start(); // 在后台线程检查
                } else {
                    Toast.makeText(VideoPlayerActivity.this, "视频详情加载失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<VideoDetailResponse> call, Throwable t) {
                // 隐藏加载容器
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                Toast.makeText(VideoPlayerActivity.this, "网络请求失败: " + t.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    // 显示视频详情
    private void displayVideoDetails(VideoDetailData videoData) {
        // Fills the info views and the blurred background, stores the sources and builds the
        // horizontal source list. It then picks the source named in the history row, else the
        // first, and loads its episodes, which starts playback. Example: history source "B" among
        // "A" and "B" selects index 1. A null or empty source list leaves playback unstarted.
        this.currentVideoDetailData = videoData;
        // 更新标题
        tvVideoTitle.setText(videoData.getVodName());
        // 更新评分
        tvVideoScore.setText(videoData.getVodScore() + "分");

        // glide-transformations blur with radius 85 and sampling 5.
        BlurTransformation blurTransformation = new BlurTransformation(85, 5);
        Glide.with(this).load(videoData.getVodPic()).
                transform(blurTransformation).into(iv_video_bg);


        // 设置vod_remarks（如果不为空）和地区
        String vodRemarks = videoData.getVodRemarks();
        // Long remarks are cut to 5 characters plus "...". Example: "ABCDEFG" shows as "ABCDE...";
        // "ABC" shows unchanged.
        if (vodRemarks != null && !vodRemarks.isEmpty()) {
            // 截取前5个字符
            String truncatedRemarks = vodRemarks.length() > 5 ? vodRemarks.substring(0, 5) + "..." : vodRemarks;
            tvVideoRemarks.setText(truncatedRemarks);
            tvVideoRemarks.setVisibility(View.VISIBLE);
        } else {
            tvVideoRemarks.setVisibility(View.GONE);
        }
        tvVodArea.setText(videoData.getVodArea() != null ? videoData.getVodArea() : "未知地区");
        // 设置vod_year
        String vodYear = videoData.getVodYear();
        if (vodYear != null && !vodYear.isEmpty()) {
            nianfen.setText(vodYear);
            nianfen.setVisibility(View.VISIBLE);
        } else {
            nianfen.setVisibility(View.GONE);
        }
        tvTitle.setText(videoData.getVodName());
        coverImageUrl = videoData.getVodPic();

        // 获取播放链接列表
        List<VodUrlWithPlayer> vodUrlWithPlayerList = videoData.getVodUrlWithPlayer();
        // Replaces the list object, so any earlier index into playSources must be reset, which the
        // branches below do.
        playSources = vodUrlWithPlayerList;

        if (vodUrlWithPlayerList != null && !vodUrlWithPlayerList.isEmpty()) {
            List<String> sourceNames = new ArrayList<>();
            for (VodUrlWithPlayer source : vodUrlWithPlayerList) {
                sourceNames.add(source.getName());
            }

            // 设置播放源适配器
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewPlaySources.setLayoutManager(layoutManager);
            playSourceAdapter = new PlaySourceAdapter(this, sourceNames);
            // A tapped source reloads its episode list. loadEpisodes then picks which entry to
            // play by its own rules, so the current episode is not carried over.
            recyclerViewPlaySources.setAdapter(playSourceAdapter);

            // 设置播放源点击监听器
            playSourceAdapter.setOnPlaySourceClickListener(position -> {
                // 保存当前选中的播放源索引
                currentPlaySourceIndex = position;
                // 加载选中播放源的选集列表
                loadEpisodes(playSources.get(position).getUrl());
            });

            if (cachedPlayHistory != null) {
                int targetIndex = -1;
                for (int i = 0; i < vodUrlWithPlayerList.size(); i++) {
                    if (vodUrlWithPlayerList.get(i).getName().equals(cachedPlayHistory.getCurrentSource())) {
                        targetIndex = i;
                        break;
                    }
                }

                if (targetIndex != -1) {
                    currentPlaySourceIndex = targetIndex;
                    playSourceAdapter.setSelectedPosition(targetIndex);
                    loadEpisodes(vodUrlWithPlayerList.get(targetIndex).getUrl());
                } else {
                    currentPlaySourceIndex = 0;
                    playSourceAdapter.setSelectedPosition(0);
                    loadEpisodes(vodUrlWithPlayerList.get(0).getUrl());
                }
            } else {
                currentPlaySourceIndex = 0;
                playSourceAdapter.setSelectedPosition(0);
                loadEpisodes(vodUrlWithPlayerList.get(0).getUrl());
            }
        }
    }


    // 异步查询播放历史
    private void queryPlayHistory() {
        // A non-positive id leaves the cache null, as does any exception, and no history is then
        // applied.
        if (videoId <= 0) return;

        // The DAO read runs on the calling thread, which loadVideoDetails starts and joins before
        // it reads the result.
        try {
            cachedPlayHistory = playHistoryDao.getPlayHistoryByVideoId(videoId);
        } catch (Exception e) {
            e.printStackTrace();
            cachedPlayHistory = null;
        }
    }

    // 更新选集列表
    private void updateEpisodeList() {
        // Turning reverse on copies the list, reverses it and maps the natural index to its
        // mirrored position. Turning it off rebuilds natural order from the source string instead
        // of reversing again. Example: 10 entries with original index 2 give display 7 when
        // reversed and 2 when not. The adapter then gets the list and the selection.
        if (currentEpisodes.isEmpty()) {
            return;
        }

        List<String> mutableEpisodes = new ArrayList<>(currentEpisodes);
        if (isReverseOrder) {
            Collections.reverse(mutableEpisodes);
            currentEpisodes = mutableEpisodes;
            currentEpisodeIndex = mutableEpisodes.size() - 1 - originalEpisodeIndex;
        } else {
            currentEpisodeIndex = originalEpisodeIndex;
            // 重新加载当前播放源的剧集列表
            loadEpisodesFromCurrentSource();
        }

        episodeAdapter.updateEpisodes(currentEpisodes);
        episodeAdapter.setSelectedPosition(currentEpisodeIndex);
    }

    // 从当前播放源重新加载剧集
    private void loadEpisodesFromCurrentSource() {
        // 获取当前播放源的URL
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            // Refills currentEpisodes in place by splitting the source's string on '#'. Example:
            // "E1$u1#E2$u2" gives "E1$u1" and "E2$u2". A bad index or a null string leaves the
            // list untouched.
            String playUrl = playSources.get(currentPlaySourceIndex).getUrl();
            if (playUrl != null) {
                String[] episodes = playUrl.split("#");
                currentEpisodes.clear();
                currentEpisodes.addAll(Arrays.asList(episodes));
            }
        }
    }
    // 加载选集列表并开始播放
    private void loadEpisodes(String url) {
        // Splits the source string into entries, builds a new adapter, and decides what to play.
        // The choices are a pending restore, the history episode (except for downloads), the first
        // episode, or, for a download, nothing new. It then centres the list and refreshes the
        // grid dialog data. A null string yields an empty list, so nothing plays.
        currentEpisodes.clear();
        if (url != null) {
            String[] episodes = url.split("#");
            currentEpisodes.addAll(Arrays.asList(episodes));
        }

        // 重新创建适配器并立即设置到RecyclerView
        episodeAdapter = new EpisodeAdapter(this, currentEpisodes);
        recyclerViewEpisodes.setAdapter(episodeAdapter);

        // List taps play through playVideo, which re-wires the player, while the grid dialogs use
        // playCurrentEpisode.
        episodeAdapter.setOnEpisodeClickListener((position, episodeUrl) -> {
            // 设置显示索引
            currentEpisodeIndex = position;

            // 更新原始索引
            if (isReverseOrder) {
                originalEpisodeIndex = currentEpisodes.size() - 1 - currentEpisodeIndex;
            } else {
                originalEpisodeIndex = position;
            }

            // 详细日志：记录切换episode的过程
            Log.e(TAG, "【切集】用户点击: 显示Index=" + currentEpisodeIndex + ", 原始Index=" + originalEpisodeIndex + ", episodeUrl=" + episodeUrl);
            Log.d("EpisodeSwitch", "切换到第 " + (position + 1) + " 集, 显示Index=" + currentEpisodeIndex + ", 原始Index=" + originalEpisodeIndex);


            // 先清理旧的弹幕
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.clearDanmaku();
            }

            // 更新标题显示
            String[] parts = currentEpisodes.get(position).split("\\$");
            if (parts.length >= 2) {
                String episodeName = parts[0];
                String videoTitle = tvVideoTitle.getText().toString();
                tvTitle.setText(videoTitle + " - " + episodeName);
            }

            // 播放视频
            playVideo(episodeUrl);

            // 更新控制按钮状态（上一集/下一集按钮）
            updateControlButtons();

            // 更新选集列表的选中状态
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(currentEpisodeIndex);
            }
        });


        // 重要：只有在数据完全加载后才设置标志
        isEpisodesLoaded = true;

        // 如果正在恢复历史并且当前索引有效
        if (isRestoringHistory && currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
            // Restore branch: the current index is kept, and playbackPosition is sought to once
            // the player reports prepared.
            originalEpisodeIndex = currentEpisodeIndex;
            restorePosition = playbackPosition;
            needRestoreProgress = true;

            // 通知适配器更新选择
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(currentEpisodeIndex);
            }

            String[] parts = currentEpisodes.get(currentEpisodeIndex).split("\\$");
            if (parts.length >= 2) {
                String episodeName = parts[0];
                String videoTitle = tvVideoTitle.getText().toString();
                tvTitle.setText(videoTitle + " - " + episodeName);
                playVideo(parts[1]);
            }
        } else if (cachedPlayHistory != null && !isPlayingDownloaded) {
            // 如果有缓存的播放历史，也要处理
            int historyEpisode = cachedPlayHistory.getCurrentEpisode();
            if (historyEpisode >= 0 && historyEpisode < currentEpisodes.size()) {
                currentEpisodeIndex = historyEpisode;
                originalEpisodeIndex = currentEpisodeIndex;
                restorePosition = cachedPlayHistory.getPlayPosition();
                needRestoreProgress = true;

                // 通知适配器更新选择
                if (episodeAdapter != null) {
                    episodeAdapter.setSelectedPosition(currentEpisodeIndex);
                }

                String[] parts = currentEpisodes.get(currentEpisodeIndex).split("\\$");
                if (parts.length >= 2) {
                    String episodeName = parts[0];
                    String videoTitle = tvVideoTitle.getText().toString();
                    tvTitle.setText(videoTitle + " - " + episodeName);
                    playVideo(parts[1]);
                }
            } else {
                // 历史记录中的集数无效，播放第一集
                currentEpisodeIndex = 0;
                originalEpisodeIndex = currentEpisodeIndex;
                playFirstEpisode();
            }
        } else if (!isPlayingDownloaded)  {
            // 通过视频详情页跳转的普通流程 - 确保从第1集开始播放
            currentEpisodeIndex = 0;
            originalEpisodeIndex = currentEpisodeIndex;

            // 播放第一集
            playFirstEpisode();
        } else {
            // 播放下载视频时不重置原始索引
            originalEpisodeIndex = currentEpisodeIndex;
            // The local file is already playing; only the list selection moves to the intent's
            // index.
            episodeAdapter.setSelectedPosition(currentEpisodeIndex);

        }

        updateControlButtons();

        // 设置选集列表居中显示当前选中项（在数据加载完成后）
        recyclerViewEpisodes.post(() -> {
            // Posted so the RecyclerView has laid out its items before the offset scroll.
            if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
                scrollEpisodeListToCenter(currentEpisodeIndex);
            }
        });

        // 预先准备遮罩列表数据
        prepareEpisodePopupAsync();


    }

    // 提取播放第一集的逻辑
    private void playFirstEpisode() {
        // Plays entry 0 through playVideo; an empty list or an entry without '$' plays nothing.
        if (!currentEpisodes.isEmpty()) {
            currentEpisodeIndex = 0;

            String[] parts = currentEpisodes.get(0).split("\\$");
            if (parts.length >= 2) {
                String episodeName = parts[0];
                String videoTitle = tvVideoTitle.getText().toString();
                tvTitle.setText(videoTitle + " - " + episodeName);
                playVideo(parts[1]);
            }
        }
    }

    // 异步准备遮罩列表数据
    private void prepareEpisodePopupAsync() {
        // 投递到主线程执行
        new Handler(Looper.getMainLooper()).post(() -> {
            if (episodePopupWindow == null) {
                createEpisodePopup();
            }
            // Runs after the posting call returns, then pushes the current list and display index
            // into the side-grid adapter if that adapter has been built.
            if (episodeGridAdapter != null) {
                episodeGridAdapter.updateEpisodes(currentEpisodes);
                if (currentEpisodeIndex >= 0) {
                    episodeGridAdapter.setSelectedPosition(currentEpisodeIndex);
                }
            }
        });
    }

    // 先调用解析接口，再播放视频
    private void playVideo(String videoUrl) {
        // Works like playVideoDirectly, but records the chosen kernel in currentPlayerType and
        // starts through startPlayWithUrl, which re-wires and restarts the player. An nh of "ijk"
        // in any letter case selects ijk; anything else, null included, selects exo.
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        currentVideoUrl = videoUrl;
        showLoading();

        // 获取当前播放源的code
        String code = "";
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            code = playSources.get(currentPlaySourceIndex).getCode();
            if (code == null) {
                code = "";
            }
        }

        // 调用解析接口
        Call<ParseVideoResponse> call = ApiClient.getApiService().parseVideo(code, videoUrl);
        call.enqueue(new Callback<ParseVideoResponse>() {
            @Override
            public void onResponse(Call<ParseVideoResponse> call, Response<ParseVideoResponse> response) {
                // Another episode was chosen meanwhile: this late answer must not replace it.
                if (!videoUrl.equals(currentVideoUrl)) return;
                String playUrl;
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    ParseVideoResponse parseResponse = response.body();
                    Log.d(TAG, "原始nh字段值: [" + parseResponse.getNh() + "], lx: " + parseResponse.getLx());
                    String originalNh = parseResponse.getNh(); // 获取原始nh字段值

                    playUrl = parseResponse.getFinalPlayUrl(videoUrl);
                    // 使用原始nh值判断播放器内核
                    if ("ijk".equalsIgnoreCase(originalNh)) {
                        currentPlayerType = "ijk";
                    } else {
                        currentPlayerType = "exo"; // 默认使用exo
                    }
                    // 传递原始nh参数给GSYPlayerManager，让它自己处理
                    GSYPlayerManager.initWithNhParam(originalNh);

                    Log.d("VideoPlayer", "解析结果: lx=" + parseResponse.getLx() +
                            ", nh=" + parseResponse.getNh() +
                            ", playUrl=" + playUrl);
                    Log.d(TAG, "当前播放器内核: " + currentPlayerType + ", nh参数: " + originalNh);
                    // 开始播放
                    startPlayWithUrl(playUrl);
                } else {
                    Log.w("VideoPlayer", "解析接口返回失败，使用原始URL播放");
                    currentPlayerType = "exo";
                    GSYPlayerManager.initWithNhParam("exo");
                    Log.d(TAG, "解析失败，使用默认播放器内核: " + currentPlayerType);
                    // 解析失败，使用原始URL播放
                    startPlayWithUrl(videoUrl);
                }
            }

            @Override
            public void onFailure(Call<ParseVideoResponse> call, Throwable t) {
                if (!videoUrl.equals(currentVideoUrl)) return;
                Log.e("VideoPlayer", "解析接口请求失败: " + t.getMessage());
                currentPlayerType = "exo";
                GSYPlayerManager.initWithNhParam("exo");
                Log.d(TAG, "网络失败，使用默认播放器内核: " + currentPlayerType);
                // 网络请求失败，使用原始URL播放
                startPlayWithUrl(videoUrl);
            }
        });
    }

    // 提取出实际的GSY播放器启动逻辑
    private void startPlayWithUrl(String playUrl) {
        // Final step of the playVideo path. It stores the URL, clamps a negative position to 0,
        // re-wires and starts the player, clears long-press state left from the previous video,
        // and saves history unless a restore is in progress.
        currentVideoUrl = playUrl;
        // 播放位置不能为负数
        if (playbackPosition < 0) {
            playbackPosition = 0;
        }
        playWhenReady = true;
        // 直接初始化GSY播放器
        initializeGSYPlayer();
        // 重置长按检测标志
        isLongPressDetected = false;
        isScrolling = false;

        if (longPressRunnable != null) {
            handler.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }

        // 更新播放/暂停按钮状态，此时gsyVideoPlayer可能已经初始化
        updateControlButtons();

        // 只保存播放历史，不重复查询
        if (playHistoryDao != null && !isFinishing() && !isRestoringHistory) {
            savePlayHistory();
        }
    }

    /**
     * Wires the back and fullscreen buttons, the control callbacks and the playback callbacks,
     * then sets up currentVideoUrl with caching and starts it. It runs for every playVideo start
     * and for downloaded files. The click listeners are replaced each time rather than added.
     */
    private void initializeGSYPlayer() {
        if (gsyVideoPlayer == null) {
            gsyVideoPlayer = findViewById(R.id.gsy_player_view);
        }

        gsyVideoPlayer.getBackButton().setOnClickListener(view -> {
            // In fullscreen the back button clicks the fullscreen button, whose listener is
            // toggleFullScreen, so it returns inline instead of closing the screen.
            if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
                gsyVideoPlayer.getFullscreenButton().performClick();
            } else {
                finish();
            }
        });

        if (gsyVideoPlayer.getFullscreenButton() != null) {
            gsyVideoPlayer.getFullscreenButton().setOnClickListener(v -> toggleFullScreen());
        }
        // Keeps the player's scale label in step with the current mode after each re-wire.
        gsyVideoPlayer.setScaleModeText(resizeModeNames[currentResizeMode]);

        gsyVideoPlayer.setOnPlayerControlListener(new CustomGSYVideoPlayer.OnPlayerControlListener() {
            @Override
            public void onCastClick() {
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.onVideoPause();
                }
                Intent intent = new Intent(VideoPlayerActivity.this, CastDeviceActivity.class);
                intent.putExtra("VIDEO_URL", currentVideoUrl);
                intent.putExtra("VIDEO_TITLE", currentVideoDetailData != null ? currentVideoDetailData.getVodName() : "");
                intent.putStringArrayListExtra("VIDEO_PLAYLIST", new ArrayList<>(currentEpisodes));
                intent.putExtra("CURRENT_EPISODE_INDEX", currentEpisodeIndex);
                startActivity(intent);
            }

            @Override
            public void onScaleClick() {
                if (isScaleModePanelVisible) {
                    hideScaleModePanel();
                } else {
                    showScaleModePanel();
                }
            }

            @Override
            public void onPlayerClick() {
                if (isScaleModePanelVisible) {
                    hideScaleModePanel();
                }
            }

            @Override
            public void onPrevClick() {
                playPreviousEpisode();
            }

            @Override
            public void onNextClick() {
                playNextEpisode();
            }

            @Override
            public void onEpisodesClick() {
                showEpisodeGridDialog();
            }

            @Override
            public void onLongPressStart() {
                startSpeedUp();
            }

            @Override
            public void onLongPressEnd() {
                resetSpeed();
            }

            @Override
            public void onDanmuSettingClick() {
                showDanmuSettingDialog();
            }

            @Override
            public void onDanmuSendClick() {
                showDanmuSendDialog();
            }
            
            @Override
            public void onSkipOpeningClick() {
                showSkipSettingDialog(true);
            }
            
            @Override
            public void onSkipEndingClick() {
                showSkipSettingDialog(false);
            }
        });

        gsyVideoPlayer.setVideoAllCallBack(new com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack() {
            // After prepare it resets the error count, starts the trial for non-VIP users, and
            // reads the frame size, checking once more 500 ms later if it is still 0. It then
            // seeks to a pending restore, shows the prev and next buttons, loads danmu, and starts
            // the progress and skip loops.
            @Override
            public void onPrepared(String url, Object... objects) {
                super.onPrepared(url, objects);
                playErrorRetryCount = 0;
                isPrepared = true;
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (!isVip) {
                    startTrialMonitoring();
                }

                // 获取视频分辨率，判断是否为竖屏视频
                int videoWidth = gsyVideoPlayer.getGSYVideoManager().getVideoWidth();
                int videoHeight = gsyVideoPlayer.getGSYVideoManager().getVideoHeight();

                if (videoWidth > 0 && videoHeight > 0) {
                    isVerticalVideo = videoHeight > videoWidth;
                    Log.d("VideoPlayer", "视频分辨率(onPrepared): " + videoWidth + "x" + videoHeight + ", 竖屏视频: " + isVerticalVideo);
                } else {
                    Log.d("VideoPlayer", "视频分辨率未就绪(onPrepared): " + videoWidth + "x" + videoHeight + "，延迟重新检测");
                    // 如果分辨率为0，延迟重新获取（500ms延迟）
                    handler.postDelayed(() -> {
                        if (gsyVideoPlayer != null) {
                            int w = gsyVideoPlayer.getGSYVideoManager().getVideoWidth();
                            int h = gsyVideoPlayer.getGSYVideoManager().getVideoHeight();
                            if (w > 0 && h > 0) {
                                isVerticalVideo = h > w;
                                Log.d("VideoPlayer", "视频分辨率(延迟获取): " + w + "x" + h + ", 竖屏视频: " + isVerticalVideo);
                            }
                        }
                    }, 500);
                }

                // 恢复播放进度
                if (needRestoreProgress && restorePosition > 0) {
                    gsyVideoPlayer.seekTo(restorePosition);
                    needRestoreProgress = false;
                    restorePosition = 0;
                }

                // 更新剧集按钮可见性
                gsyVideoPlayer.setEpisodeButtonsVisible(currentEpisodeIndex > 0, currentEpisodeIndex < currentEpisodes.size() - 1);

                // 记录当前播放内核（用于调试）
                Log.d(TAG, "GSYVideoPlayer准备完成，当前内核: " + GSYPlayerManager.getCurrentPlayerType());

                loadDanmuList();
                updateDanmuIcon();
                startProgressUpdate();
                hasSkippedOpening = false;
                startSkipCheck();
            }

            // Advances by display index, so in reverse order the next entry is a lower natural
            // episode. Example: 10 entries, reversed, display 0 (original 9) moves to display 1
            // (original 8). After the last entry it only shows a toast.
            @Override
            public void onAutoComplete(String url, Object... objects) {
                super.onAutoComplete(url, objects);
                // 播放完成后自动播放下一集
                if (currentEpisodeIndex < currentEpisodes.size() - 1) {
                    currentEpisodeIndex++;
                    originalEpisodeIndex = isReverseOrder ? currentEpisodes.size() - 1 - currentEpisodeIndex : currentEpisodeIndex;
                    playCurrentEpisode();
                    if (episodeAdapter != null) {
                        episodeAdapter.setSelectedPosition(currentEpisodeIndex);
                    }
                    Toast.makeText(VideoPlayerActivity.this, "正在播放下一集", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(VideoPlayerActivity.this, "已播放完所有剧集", Toast.LENGTH_SHORT).show();
                }
            }

            // Restarts the same URL after 1 s, up to MAX_RETRY_COUNT times; the next error resets
            // the count and tries another source. Example: errors 1 and 2 restart, and error 3
            // gives 3 > 2 and switches.
            @Override
            public void onPlayError(String url, Object... objects) {
                super.onPlayError(url, objects);
                Log.e("VideoPlayer", "GSY播放错误: " + url);
                playErrorRetryCount++;
                if (playErrorRetryCount <= MAX_RETRY_COUNT) {
                    Toast.makeText(VideoPlayerActivity.this, "播放出错，正在重试...", Toast.LENGTH_SHORT).show();
                    handler.postDelayed(() -> {
                        if (gsyVideoPlayer != null) {
                            gsyVideoPlayer.startPlayLogic();
                        }
                    }, 1000);
                } else {
                    playErrorRetryCount = 0;
                    autoSwitchSourceOnError();
                }
            }

            @Override
            public void onStartPrepared(String url, Object... objects) {
                super.onStartPrepared(url, objects);
            }

            @Override
            public void onClickStartThumb(String url, Object... objects) {
                super.onClickStartThumb(url, objects);
            }

            // Resuming from the player's own button restarts danmu and the progress loop, which
            // stopped itself while paused.
            @Override
            public void onClickResume(String url, Object... objects) {
                super.onClickResume(url, objects);
                // 点击继续播放时恢复弹幕和进度保存
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.resumeDanmaku();
                    startProgressUpdate();
                }
            }

            @Override
            public void onClickStop(String url, Object... objects) {
                super.onClickStop(url, objects);
                // 点击暂停时暂停弹幕
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.pauseDanmaku();
                }
            }
        });

        // On the downloaded-video path this runs before the details arrive, so the title is empty.
        String videoTitle = currentVideoDetailData != null ? currentVideoDetailData.getVodName() : "";
        // Example: the name "Show" and the entry "E2$u2" give "Show - E2"; an entry without '$'
        // adds its whole text.
        if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
            String[] parts = currentEpisodes.get(currentEpisodeIndex).split("\\$");
            if (parts.length > 0) {
                videoTitle += " - " + parts[0];
            }
        }
        gsyVideoPlayer.setUp(currentVideoUrl, true, videoTitle);
        gsyVideoPlayer.startPlayLogic();
    }

    /**
     * Plays the intent's local URL with the exo kernel and does not call the parse API.
     */
    private void initializePlayerForDownloaded() {
        // 播放已下载的视频
        if (isPlayingDownloaded && downloadedVideoUrl != null && !downloadedVideoUrl.isEmpty()) {
            currentVideoUrl = downloadedVideoUrl;
            // 初始化播放器
            GSYPlayerManager.initWithNhParam("exo");
            initializeGSYPlayer();
        }
    }

    // 格式化时间显示
    private String formatTime(long milliseconds) {
        // Minutes are not wrapped into hours. Example: 3,725,000 ms is 3,725 s, shown as "62:05".
        long seconds = milliseconds / 1000;
        long mins = seconds / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d", mins, secs);
    }

    /**
     * Sets 3x speed and 3x danmu speed on the player that is on screen and shows the indicator.
     * The touch listener and the player's own long-press callback both call it.
     */
    private void startSpeedUp() {
        isSpeedUpMode = true;
        
        if (gsyVideoPlayer != null) {
            // 长按3倍速播放
            CustomGSYVideoPlayer player = getActivePlayer();
            if (player != null) {
                player.setSpeedPlaying(3.0f, true);
                player.setDanmakuSpeed(3.0f);
                player.showSpeedIndicator("3.0x 快进中");
            }
        }
    }

    /**
     * When the player reports fullscreen, it asks for the full-window instance and returns it if
     * that is a CustomGSYVideoPlayer. Otherwise it returns the inline player.
     */
    private CustomGSYVideoPlayer getActivePlayer() {
        if (gsyVideoPlayer == null) {
            return null;
        }
        
        if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
            com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer fullScreenPlayer = gsyVideoPlayer.getFullWindowPlayer();
            if (fullScreenPlayer instanceof CustomGSYVideoPlayer) {
                return (CustomGSYVideoPlayer) fullScreenPlayer;
            }
        }
        return gsyVideoPlayer;
    }

    private void animateSpeedUpIndicator() {
        tvTimeDisplay.setText("3.0倍速快进中");
        tvTimeDisplay.setVisibility(View.VISIBLE);
        tvTimeDisplay.setBackgroundColor(0);
        java.util.Random random = new java.util.Random();
        Handler handler = new Handler(Looper.getMainLooper());
        android.view.animation.AlphaAnimation blink = new android.view.animation.AlphaAnimation(0.3f, 1.0f);
        blink.setDuration(500);
        blink.setRepeatCount(1);
        blink.setRepeatMode(android.view.animation.Animation.REVERSE);
        tvTimeDisplay.startAnimation(blink);
        for (int i = 0; i < 8; i++) {
            final int index = i;
            handler.postDelayed(() -> {
                int color = generateBeautifulRandomColor(random);
                android.text.SpannableString spannable = new android.text.SpannableString(tvTimeDisplay.getText());
                android.text.style.ForegroundColorSpan colorSpan = new android.text.style.ForegroundColorSpan(color);
                int endIndex = Math.min(index + 1, spannable.length());
                if (index < spannable.length()) {
                    spannable.setSpan(colorSpan, index, endIndex, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvTimeDisplay.setText(spannable);
            }, i * 150);
        }
    }

    private int generateBeautifulRandomColor(java.util.Random random) {
        int r = random.nextInt(180) + 75;
        int g = random.nextInt(180) + 75;
        int b = random.nextInt(180) + 75;
        return Color.rgb(r, g, b);
    }

    /**
     * Undoes startSpeedUp on the on-screen player and hides tvTimeDisplay, along with any seek or
     * adjust readout it was showing.
     */
    private void resetSpeed() {
        isSpeedUpMode = false;
        handler.removeCallbacks(speedUpAnimationRunnable);
        
        if (gsyVideoPlayer != null) {
            // 松开长按后恢复正常速度
            CustomGSYVideoPlayer player = getActivePlayer();
            if (player != null) {
                player.setSpeedPlaying(1.0f, true);
                player.setDanmakuSpeed(1.0f);
                player.hideSpeedIndicator();
            }
            
            tvTimeDisplay.setVisibility(View.GONE);
        }
    }

    /**
     * Moves to the next source, wrapping around, and tries to continue the same episode at the
     * same position.
     */
    private void switchToNextSource() {
        if (playSources == null || playSources.isEmpty()) {
            Toast.makeText(this, "没有可用的播放源", Toast.LENGTH_SHORT).show();
            return;
        }
        if (playSources.size() == 1) {
            Toast.makeText(this, "只有一个播放源", Toast.LENGTH_SHORT).show();
            return;
        }
        // The position and episode index are captured first, because loadEpisodes resets the index
        // and may start another entry.
        long currentPosition = gsyVideoPlayer != null ? gsyVideoPlayer.getCurrentPositionWhenPlaying() : 0;
        int savedEpisodeIndex = currentEpisodeIndex;
        // Example: 3 sources at index 2 wrap to 0.
        currentPlaySourceIndex = (currentPlaySourceIndex + 1) % playSources.size();
        if (playSourceAdapter != null) {
            playSourceAdapter.setSelectedPosition(currentPlaySourceIndex);
        }
        if (recyclerViewPlaySources != null) {
            recyclerViewPlaySources.smoothScrollToPosition(currentPlaySourceIndex);
        }
        String newSourceName = playSources.get(currentPlaySourceIndex).getName();
        Toast.makeText(this, "切换到: " + newSourceName, Toast.LENGTH_SHORT).show();
        loadEpisodes(playSources.get(currentPlaySourceIndex).getUrl());
        // 800 ms later the captured entry plays from the captured position, if the new list has
        // that index.
        handler.postDelayed(() -> {
            if (savedEpisodeIndex >= 0 && savedEpisodeIndex < currentEpisodes.size()) {
                currentEpisodeIndex = savedEpisodeIndex;
                if (episodeAdapter != null) {
                    episodeAdapter.setSelectedPosition(savedEpisodeIndex);
                }
                restorePosition = currentPosition;
                needRestoreProgress = true;
                playCurrentEpisode();
            }
        }, 800);
    }

    /**
     * Switches after 1 s only when more than one source exists; otherwise playback stays stopped
     * and a toast says so.
     */
    private void autoSwitchSourceOnError() {
        if (playSources != null && playSources.size() > 1) {
            Toast.makeText(this, "播放失败，正在切换播放源...", Toast.LENGTH_SHORT).show();
            handler.postDelayed(() -> switchToNextSource(), 1000);
        } else {
            Toast.makeText(this, "播放失败，没有其他播放源可切换", Toast.LENGTH_SHORT).show();
        }
    }

    // 播放开始或继续时启动每10秒保存一次播放记录的任务
    private void startProgressUpdate() {
        // Removing before posting keeps a single progress loop, even when resume and prepare both
        // call this.
        handler.removeCallbacks(updateProgressRunnable);
        handler.postDelayed(updateProgressRunnable, 1000);
    }

    /**
     * Needs a valid id and loaded episodes and sources. It skips the first natural episode before
     * 15 s. Otherwise it replaces the video's history row with the current URL, source name,
     * natural index and position, in one transaction on a new thread. Example: original index 0 at
     * 12,000 ms is not saved; index 0 at 16,000 ms is.
     */
    private void savePlayHistory() {
        if (videoId <= 0 || currentEpisodes.isEmpty() || playSources.isEmpty()) {
            return;
        }

        // 获取当前播放位置
        long currentPosition = gsyVideoPlayer != null ? gsyVideoPlayer.getCurrentPositionWhenPlaying() : 0;
        
        // 调试日志：显示当前使用的是原始Index
        Log.e(TAG, "【保存历史】开始: videoId=" + videoId + ", originalEpisodeIndex=" + originalEpisodeIndex + " (显示Index=" + currentEpisodeIndex + "), position=" + currentPosition + "ms, url=" + currentVideoUrl);
        Log.d("PlayHistory", "保存播放历史: videoId=" + videoId + ", originalEpisodeIndex=" + originalEpisodeIndex + ", position=" + currentPosition);
        
        // 如果是第一集且播放时间小于15秒，不保存
        if (originalEpisodeIndex == 0 && currentPosition < 15000) {
            Log.d("PlayHistory", "跳过保存：第一集且播放时间<15秒");
            return;
        }

        // 获取当前播放源名称
        String sourceName = "";
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            sourceName = playSources.get(currentPlaySourceIndex).getName();
        }

        // 获取当前剧集标题
        String episodeTitle = "";
        if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
            String[] parts = currentEpisodes.get(currentEpisodeIndex).split("\\$");
            if (parts.length >= 2) {
                episodeTitle = parts[1];
            }
        }

        // 从TextView获取标题
        String videoTitle = tvVideoTitle.getText().toString();
        
        // 创建播放历史记录
        PlayHistory history = new PlayHistory(
            videoId,
            videoTitle,
            currentVideoUrl,
            sourceName,
            originalEpisodeIndex,  // 保存原始Index到数据库
            currentPosition
        );
        
        // 调试日志：显示实际保存到数据库的数据
        Log.e(TAG, "【保存历史】PlayHistory对象: videoId=" + videoId + ", episodeIndex=" + originalEpisodeIndex + " (显示Index=" + currentEpisodeIndex + "), url=" + currentVideoUrl);
        history.setCoverImage(coverImageUrl);

        // 保存到数据库（异步）. Delete and insert run in one transaction, so a failed insert keeps the
        // old record.
        new Thread(() -> {
            try {
                appDatabase.runInTransaction(() -> {
                    playHistoryDao.deleteByVideoId(history.getVideoId());
                    playHistoryDao.insert(history);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * 切换收藏状态
     */
    private void toggleFavorite() {
        // Needs loaded details. A worker thread deletes or inserts the favorite row depending on
        // isFavorite, then the UI thread flips the flag, restyles and shows a toast. Any exception
        // gives a failure toast and leaves the flag as it was.
        if (videoId <= 0 || currentVideoDetailData == null) {
            Toast.makeText(this, "视频信息加载中，请稍后", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                if (isFavorite) {
                    // 取消收藏
                    favoriteDao.deleteByVideoId(videoId);
                    runOnUiThread(() -> {
                        isFavorite = false;
                        updateFavoriteUI();
                        Toast.makeText(VideoPlayerActivity.this, "已取消收藏", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    // 添加收藏
                    Favorite favorite = new Favorite(
                            videoId,
                            tvVideoTitle.getText().toString(),
                            coverImageUrl,  // 使用完整封面URL
                            currentVideoDetailData.getVodRemarks(),
                            currentVideoDetailData.getVodScore()
                    );
                    favoriteDao.insert(favorite);
                    runOnUiThread(() -> {
                        isFavorite = true;
                        updateFavoriteUI();
                        Toast.makeText(VideoPlayerActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(VideoPlayerActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * 更新弹幕图标状态
     */
    private void updateDanmuIcon() {
        // The icon reflects the player's danmu visibility, so callers run this after anything that
        // toggles danmu.
        if (danmuKaiGuanIcon != null && gsyVideoPlayer != null) {
            boolean isShowing = gsyVideoPlayer.isDanmuShowing();
            danmuKaiGuanIcon.setImageResource(
                    isShowing ? R.drawable.danmuk : R.drawable.danmuguanbi
            );
        }
    }

    /**
     * Reads the night bits of the current configuration, which follow the mode set in
     * applyThemeSetting.
     */
    private boolean isDarkModeEnabled() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Favorited shows the filled heart with red text. Otherwise it shows the outline heart, with
     * white text in night mode and dark grey text in day mode.
     */
    private void updateFavoriteUI() {
        if (ivFavorite != null && tvFavorite != null) {

            if (isFavorite) {
                // 已收藏：显示红色爱心和"已收藏"文字
                ivFavorite.setImageResource(R.drawable.shouc_red);
                tvFavorite.setText("已收藏");
                tvFavorite.setTextColor(Color.parseColor("#FF4444")); // 红色

            } else {
                // 未收藏：显示空心爱心和"收藏"文字
                ivFavorite.setImageResource(R.drawable.shouc);
                tvFavorite.setText("收藏");
                if (isDarkModeEnabled()) {tvFavorite.setTextColor(Color.parseColor("#ffffff")); // 白色
                } else {
                    tvFavorite.setTextColor(Color.parseColor("#404040")); // 深灰色
                }
            }
        }
    }

    /**
     * Reads the favorite flag on a worker thread and applies it on the UI thread. Errors are only
     * printed, which leaves the flag unchanged.
     */
    private void checkFavoriteStatus() {
        if (videoId <= 0) return;

        new Thread(() -> {
            try {
                boolean favorite = favoriteDao.isFavorite(videoId);
                runOnUiThread(() -> {
                    isFavorite = favorite;
                    updateFavoriteUI();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Toggles the bottom grid, building it on first use. It closes the side grid first, so at most
     * one of them is open.
     */
    private void showEpisodeGridPopup() {
        Log.d(TAG, "开始执行底部弹窗");

        if (episodeDialog == null) {
            createEpisodePopup();
        }

        if (episodeGridAdapterBottom != null) {
            episodeGridAdapterBottom.updateEpisodes(currentEpisodes);
            episodeGridAdapterBottom.setSelectedPosition(currentEpisodeIndex);
        }

        if (episodeDialog.isShowing()) {
            episodeDialog.dismiss();
        } else {
            if (episodeSideDialog != null && episodeSideDialog.isShowing()) {
                episodeSideDialog.dismiss();
            }
            episodeDialog.show();
        }
    }

    /**
     * Toggles the right-side grid the same way, closing the bottom grid first.
     */
    private void showEpisodeSideGridPopup() {
        Log.d(TAG, "开始执行右侧弹窗");
        if (episodeSideDialog == null) {
            createEpisodeSidePopup();
        }
        // 更新适配器数据
        if (episodeGridAdapter != null) {
            episodeGridAdapter.updateEpisodes(currentEpisodes);
            episodeGridAdapter.setSelectedPosition(currentEpisodeIndex);
        }

        if (episodeSideDialog.isShowing()) {
            episodeSideDialog.dismiss();
        } else {
            if (episodeDialog != null && episodeDialog.isShowing()) {
                episodeDialog.dismiss();
            }
            episodeSideDialog.show();
        }
    }

    /**
     * 创建右侧选集弹窗
     */
    private void createEpisodeSidePopup() {
        // Four-column grid in a transparent full-screen-themed Dialog, 60% of the display width at
        // full height, in the top-end corner. A tap sets both indexes, plays through
        // playCurrentEpisode, syncs the inline list and closes the dialog.
        View view = getLayoutInflater().inflate(R.layout.popup_episodeq_grid, null);

        // 初始化RecyclerView
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerViewEpisodeGrid = view.findViewById(R.id.recycler_view_episodeq_grid);
        recyclerViewEpisodeGrid.setLayoutManager(layoutManager);

        episodeGridAdapter = new EpisodeGridAdapter(this, new ArrayList<>());
        episodeGridAdapter.setOnEpisodeClickListener((position, episodeName) -> {
            currentEpisodeIndex = position;
            if (isReverseOrder) {
                // Example: 10 entries, reversed, a tap on position 2 means natural episode 7.
                originalEpisodeIndex = currentEpisodes.size() - 1 - currentEpisodeIndex;
            } else {
                originalEpisodeIndex = position;
            }
            playCurrentEpisode();
            updateControlButtons();

            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(position);
            }

            episodeGridAdapter.setSelectedPosition(position);

            if (episodeSideDialog != null && episodeSideDialog.isShowing()) {
                episodeSideDialog.dismiss();
            }
        });
        recyclerViewEpisodeGrid.setAdapter(episodeGridAdapter);
        // 关闭按钮
        ImageView btnClose = view.findViewById(R.id.btn_closeq_popup);
        btnClose.setOnClickListener(v -> {
            if (episodeSideDialog != null && episodeSideDialog.isShowing()) {
                episodeSideDialog.dismiss();
            }
        });

        episodeSideDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        episodeSideDialog.setContentView(view);
        episodeSideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 设置弹窗大小 - 宽度占屏幕60%，高度全屏
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = (int) (metrics.widthPixels * 0.6); // 60%屏幕宽度
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        episodeSideDialog.getWindow().setLayout(width, height);
        episodeSideDialog.getWindow().setGravity(Gravity.END | Gravity.TOP); // 靠右上显示
        episodeSideDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 创建选集弹窗
     */
    private void createEpisodePopup() {
        // Three-column grid in a bottom Dialog at 70% of the display height, with its own view
        // pool. Taps act like those of the side grid.
        View view = getLayoutInflater().inflate(R.layout.popup_episode_grid, null);

        // 初始化RecyclerView
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerViewEpisodeGridBottom = view.findViewById(R.id.recycler_view_episode_grid);
        recyclerViewEpisodeGridBottom.setLayoutManager(layoutManager);
        recyclerViewEpisodeGridBottom.setRecycledViewPool(new RecyclerView.RecycledViewPool());

        episodeGridAdapterBottom = new EpisodeGridAdapter(this, new ArrayList<>());
        episodeGridAdapterBottom.setOnEpisodeClickListener((position, episodeName) -> {
            currentEpisodeIndex = position;
            if (isReverseOrder) {
                originalEpisodeIndex = currentEpisodes.size() - 1 - currentEpisodeIndex;
            } else {
                originalEpisodeIndex = position;
            }
            playCurrentEpisode();
            updateControlButtons();

            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(position);
            }

            episodeGridAdapterBottom.setSelectedPosition(position);

            if (episodeDialog != null && episodeDialog.isShowing()) {
                episodeDialog.dismiss();
            }
        });
        recyclerViewEpisodeGridBottom.setAdapter(episodeGridAdapterBottom);
        // 关闭按钮
        ImageView btnClose = view.findViewById(R.id.btn_close_popup);
        btnClose.setOnClickListener(v -> {
            if (episodeDialog != null && episodeDialog.isShowing()) {
                episodeDialog.dismiss();
            }
        });

        episodeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        episodeDialog.setContentView(view);
        episodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
        episodeDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );

        episodeDialog.getWindow().setGravity(Gravity.BOTTOM);
        episodeDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 创建播放源选择弹窗
     */
    private void createPlaySourceDialog() {
        // Vertical source list in a bottom Dialog at half the display height. A tap selects the
        // source in both adapters and reloads its episodes. Playback then restarts by
        // loadEpisodes' rules rather than keeping the episode, unlike switchToNextSource.
        View view = getLayoutInflater().inflate(R.layout.popup_play_source, null);

        // 初始化RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewPlaySourceGrid = view.findViewById(R.id.recycler_view_play_source_grid);
        recyclerViewPlaySourceGrid.setLayoutManager(layoutManager);

        playSourceGridAdapter = new PlaySourceGridAdapter(this, new ArrayList<>());
        playSourceGridAdapter.setOnPlaySourceClickListener(position -> {
            Log.e(TAG, "【Activity回调】播放源点击, position=" + position);

            currentPlaySourceIndex = position;
            if (playSourceAdapter != null) {
                playSourceAdapter.setSelectedPosition(position);
            }

            String sourceName = playSources.get(position).getName();
            Toast.makeText(this, "切换到: " + sourceName, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "【Activity回调】切换到: " + sourceName);

            loadEpisodes(playSources.get(position).getUrl());

            if (playSourceDialog != null && playSourceDialog.isShowing()) {
                playSourceDialog.dismiss();
            }
        });
        recyclerViewPlaySourceGrid.setAdapter(playSourceGridAdapter);

        // 关闭按钮
        ImageView btnClose = view.findViewById(R.id.btn_close_play_source_popup);
        btnClose.setOnClickListener(v -> {
            if (playSourceDialog != null && playSourceDialog.isShowing()) {
                playSourceDialog.dismiss();
            }
        });

        playSourceDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        playSourceDialog.setContentView(view);
        playSourceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.5);
        playSourceDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );

        playSourceDialog.getWindow().setGravity(Gravity.BOTTOM);
        playSourceDialog.setCanceledOnTouchOutside(true);
    }
    /**
     * 显示播放源选择弹窗
     */
    private void showPlaySourceDialog() {
        if (playSources == null || playSources.isEmpty()) {
            Toast.makeText(this, "没有可用的播放源", Toast.LENGTH_SHORT).show();
            return;
        }

        if (playSourceDialog == null) {
            createPlaySourceDialog();
        }

        // 更新播放源列表
        if (playSourceGridAdapter != null) {
            // Names are rebuilt from playSources on every show, since the details may have changed
            // after the dialog was built.
            List<String> sourceNames = new ArrayList<>();
            for (VodUrlWithPlayer source : playSources) {
                sourceNames.add(source.getName());
            }
            playSourceGridAdapter.updatePlaySources(sourceNames);
            playSourceGridAdapter.setSelectedPosition(currentPlaySourceIndex);
        }

        if (playSourceDialog != null && !playSourceDialog.isShowing()) {
            playSourceDialog.show();
        }
    }
    /**
     * 显示视频信息弹窗
     */
    private void showVideoInfoDialog() {
        // Needs loaded details. The dialog is built once and its content refreshed on each show.
        if (currentVideoDetailData == null) {
            Toast.makeText(this, "视频信息加载中，请稍后", Toast.LENGTH_SHORT).show();
            return;
        }

        if (videoInfoDialog == null) {
            createVideoInfoDialog();
        }

        // 更新弹窗内容
        updateVideoInfoDialog();

        if (videoInfoDialog != null && !videoInfoDialog.isShowing()) {
            videoInfoDialog.show();
        }
    }

    /**
     * 创建视频信息弹窗
     */
    private void createVideoInfoDialog() {
        // Bottom Dialog at 70% of the display height with a transparent background; the close icon
        // and outside taps dismiss it.
        View view = getLayoutInflater().inflate(R.layout.popup_video_info, null);

        // 关闭按钮
        ImageView btnClose = view.findViewById(R.id.btn_close_info);
        btnClose.setOnClickListener(v -> {
            if (videoInfoDialog != null && videoInfoDialog.isShowing()) {
                videoInfoDialog.dismiss();
            }
        });

        videoInfoDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        videoInfoDialog.setContentView(view);
        videoInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 设置弹窗高度为屏幕的70%
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
        videoInfoDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );

        videoInfoDialog.getWindow().setGravity(Gravity.BOTTOM);
        videoInfoDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 更新视频信息弹窗内容
     */
    private void updateVideoInfoDialog() {
        // Finds the views through the dialog window's decor view and fills them from
        // currentVideoDetailData. Empty fields hide their row, the name falls back to "未知" and the
        // summary to "暂无简介".
        if (videoInfoDialog == null || currentVideoDetailData == null) return;

        View view = videoInfoDialog.getWindow().getDecorView();

        // 封面图
        ImageView ivCover = view.findViewById(R.id.iv_info_cover);
        if (ivCover != null && currentVideoDetailData.getVodPic() != null) {
            Glide.with(this)
                    .load(currentVideoDetailData.getVodPic())
                    .placeholder(R.drawable.fengmian)
                    .into(ivCover);
        }

        // 片名
        TextView tvName = view.findViewById(R.id.tv_info_name);
        if (tvName != null) {
            tvName.setText(currentVideoDetailData.getVodName() != null ? currentVideoDetailData.getVodName() : "未知");
        }

        // 评分
        TextView tvScore = view.findViewById(R.id.tv_info_score);
        if (tvScore != null) {
            String score = currentVideoDetailData.getVodScore();
            if (score != null && !score.isEmpty()) {
                tvScore.setText("评分: " + score);
                tvScore.setVisibility(View.VISIBLE);
            } else {
                tvScore.setVisibility(View.GONE);
            }
        }

        // 备注
        TextView tvRemarks = view.findViewById(R.id.tv_info_remarks);
        if (tvRemarks != null) {
            String remarks = currentVideoDetailData.getVodRemarks();
            if (remarks != null && !remarks.isEmpty()) {
                tvRemarks.setText(remarks);
                tvRemarks.setVisibility(View.VISIBLE);
            } else {
                tvRemarks.setVisibility(View.GONE);
            }
        }

        // 年份/地区
        TextView tvYearArea = view.findViewById(R.id.tv_info_year_area);
        if (tvYearArea != null) {
            // Example: year "Y" and area "A" give "Y / A"; only the area gives "A"; neither hides
            // the row.
            StringBuilder sb = new StringBuilder();
            if (currentVideoDetailData.getVodYear() != null && !currentVideoDetailData.getVodYear().isEmpty()) {
                sb.append(currentVideoDetailData.getVodYear());
            }
            if (currentVideoDetailData.getVodArea() != null && !currentVideoDetailData.getVodArea().isEmpty()) {
                if (sb.length() > 0) sb.append(" / ");
                sb.append(currentVideoDetailData.getVodArea());
            }
            if (sb.length() > 0) {
                tvYearArea.setText(sb.toString());
                tvYearArea.setVisibility(View.VISIBLE);
            } else {
                tvYearArea.setVisibility(View.GONE);
            }
        }

        // 导演
        TextView tvDirector = view.findViewById(R.id.tv_info_director);
        if (tvDirector != null) {
            String director = currentVideoDetailData.getVodDirector();
            if (director != null && !director.isEmpty()) {
                tvDirector.setText("导演: " + director);
                tvDirector.setVisibility(View.VISIBLE);
            } else {
                tvDirector.setVisibility(View.GONE);
            }
        }

        // 主演（无主演时标签和内容都隐藏）
        TextView tvActorLabel = view.findViewById(R.id.tv_info_actor_label);
        TextView tvActor = view.findViewById(R.id.tv_info_actor);
        if (tvActor != null && tvActorLabel != null) {
            String actor = currentVideoDetailData.getVodActor();
            if (actor != null && !actor.isEmpty()) {
                tvActor.setText(actor);
                tvActor.setVisibility(View.VISIBLE);
                tvActorLabel.setVisibility(View.VISIBLE);
            } else {
                tvActor.setVisibility(View.GONE);
                tvActorLabel.setVisibility(View.GONE);
            }
        }

        // 简介（去除HTML标签）
        TextView tvContent = view.findViewById(R.id.tv_info_content);
        if (tvContent != null) {
            String content = currentVideoDetailData.getVodContent();
            if (content != null && !content.isEmpty()) {
                // Strips anything shaped like a tag, but HTML entities stay as typed. Example:
                // "<p>Hi &amp; bye</p>" becomes "Hi &amp; bye".
                String cleanContent = content.replaceAll("<[^>]*>", "").trim();
                tvContent.setText(cleanContent);
            } else {
                tvContent.setText("暂无简介");
            }
        }
    }


    /**
     * Stops the trial check, the battery refresh, this player and all GSY videos. It then drops
     * every pending main-handler task, including the progress, skip and retry tasks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopTrialMonitoring();

        if (batteryTimeRunnable != null) {
            batteryTimeHandler.removeCallbacks(batteryTimeRunnable);
        }

        if (gsyVideoPlayer != null) {
            gsyVideoPlayer.release();
        }

        GSYVideoManager.releaseAllVideos();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        stopSkipCheck();
    }

    /**
     * Captures the position and play state, saves history and pauses. The skip loop stops so no
     * seek happens in the background; the progress loop stops itself once the player is no longer
     * playing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (gsyVideoPlayer != null) {
            playbackPosition = gsyVideoPlayer.getCurrentPositionWhenPlaying();
            playWhenReady = gsyVideoPlayer.isInPlayingState();

            // 保存播放记录
            savePlayHistory();

            // 暂停播放器
            gsyVideoPlayer.onVideoPause();
        }
        stopSkipCheck();
    }
    /**
     * Saves again and pauses. The save replaces the history row, so it only refreshes the
     * position.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (gsyVideoPlayer != null) {
            // 保存播放记录并暂停
            savePlayHistory();
            gsyVideoPlayer.onVideoPause();
        }
    }

    /**
     * Resumes only a prepared player, and restarts the skip and progress loops if it is playing
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (gsyVideoPlayer != null && isPrepared) {
            gsyVideoPlayer.onVideoResume();
            if (gsyVideoPlayer.isInPlayingState()) {
                startSkipCheck();
                startProgressUpdate();
            }
        }

        // 两个标签同时显示时，强制切回视频标签
        if (videoDetailLayout != null && commentLayout != null
                && videoDetailLayout.getVisibility() == View.VISIBLE
                && commentLayout.getVisibility() == View.VISIBLE) {
            switchToVideoTab();
            Log.d("TabSwitch", "onResume: 发现两个标签都显示，强制切换到视频标签");
        }
    }

    /**
     * 根据 screenMode 显示或隐藏上一集/下一集按钮
     */
    private void updateEpisodeButtonVisibility() {
        if (btnPrevEpisode != null && btnNextEpisode != null) {
            // Only a screenMode of 2 shows both buttons. Any other value, including the default 1,
            // hides them.
            if (screenMode == 2) {
                btnPrevEpisode.setVisibility(View.VISIBLE);
                btnNextEpisode.setVisibility(View.VISIBLE);
            } else {
                btnPrevEpisode.setVisibility(View.GONE);
                btnNextEpisode.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only when the system delivers the change here instead of recreating the activity; it
     * reapplies the status-bar look for screenMode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateStatusBarForCurrentMode();
    }

    /**
     * Checks permissions first. A missing one starts the request, and the download continues from
     * onRequestPermissionsResult.
     */
    private void startDownloadCurrentVideo() {
        // 检查权限
        if (!checkDownloadPermissions()) {
            requestDownloadPermissions();
            return;
        }

        performDownload();
    }

    /**
     * 检查下载权限
     */
    private boolean checkDownloadPermissions() {
        // Android 13+ 检查通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        // Android 9及以下检查存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        // Reached with nothing missing; on API 29 to 32 neither check applies, so it always
        // returns true there.
        return true;
    }

    /**
     * 申请下载所需权限
     */
    private void requestDownloadPermissions() {
        // Asks only for what is still missing; if nothing is missing, it downloads at once.
        List<String> permissions = new ArrayList<>();

        // Android 13+ 申请通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // Android 9及以下申请存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (!permissions.isEmpty()) {
            // The request code must match the check in onRequestPermissionsResult, or the result
            // is ignored and the download never starts.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_DOWNLOAD_PERMISSIONS);
        } else {
            // 所有权限已授予，直接下载
            performDownload();
        }
    }

    /**
     * Handles only the download request code. If all are granted it downloads. A denied
     * notification permission on API 33 and up still downloads, with a toast. Any other denial
     * only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_DOWNLOAD_PERMISSIONS) {
            boolean allGranted = true;
            boolean notificationDenied = false;

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                        notificationDenied = true;
                    }
                }
            }

            if (allGranted) {
                performDownload();
            } else if (notificationDenied && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(this, "通知权限被拒绝，下载进度将不会在通知栏显示", Toast.LENGTH_SHORT).show();
                performDownload();
            } else {
                Toast.makeText(this, "需要存储权限才能下载视频", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 执行下载操作 - 弹出剧集选择框
     */
    private void performDownload() {
        // Needs loaded details and at least one episode, then opens the picker.
        if (videoId <= 0 || currentVideoDetailData == null) {
            Toast.makeText(this, "视频信息加载中，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentEpisodes.isEmpty()) {
            Toast.makeText(this, "无法获取剧集信息", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示剧集选择弹出框
        showDownloadSelectDialog();
    }

    /**
     * Refreshes the picker with the current list and marks each entry whose raw URL is already
     * downloaded or downloading. It then resets the count label before showing.
     */
    private void showDownloadSelectDialog() {
        if (downloadSelectDialog == null) {
            createDownloadSelectDialog();
        }

        // 更新适配器数据
        if (downloadSelectAdapter != null) {
            downloadSelectAdapter.updateEpisodes(currentEpisodes);

            // 重新检查已下载状态
            VideoDownloadManager downloadManager = VideoDownloadManager.getInstance(this);
            Set<Integer> downloadedSet = new HashSet<>();
            for (int i = 0; i < currentEpisodes.size(); i++) {
                String[] parts = currentEpisodes.get(i).split("\\$");
                if (parts.length >= 2) {
                    String episodeUrl = parts[1];
                    if (downloadManager.isDownloaded(episodeUrl) || downloadManager.isDownloading(episodeUrl)) {
                        downloadedSet.add(i);
                    }
                }
            }
            downloadSelectAdapter.setDownloadedPositions(downloadedSet);
        }

        // 重置选择数量
        if (tvSelectedCount != null) {
            tvSelectedCount.setText("已选择 0 集");
        }

        downloadSelectDialog.show();
    }

    /**
     * Builds the picker once. It has a four-column grid, a live count label, a select-all toggle,
     * close and view-downloads buttons, and a start button that needs at least one selection. The
     * dialog sits at the bottom at 70% of the display height.
     */
    private void createDownloadSelectDialog() {
        View view = getLayoutInflater().inflate(R.layout.popup_download_select, null);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_download_select);
        // 4列
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));

        downloadSelectAdapter = new DownloadSelectAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(downloadSelectAdapter);

        tvSelectedCount = view.findViewById(R.id.tv_selected_count);

        downloadSelectAdapter.setOnSelectionChangedListener(count -> {
            tvSelectedCount.setText("已选择 " + count + " 集");
        });

        TextView tvSelectAll = view.findViewById(R.id.tv_select_all);
        // A one-element array lets the lambda flip the toggle. The dialog is reused, so the flag is
        // reset each time it shows, as the selection is.
        boolean[] isSelectMode = {false};

        tvSelectAll.setOnClickListener(v -> {
            isSelectMode[0] = !isSelectMode[0];
            downloadSelectAdapter.selectAll(isSelectMode[0]);
            tvSelectAll.setText(isSelectMode[0] ? "取消全选" : "全选");
        });

        ImageView btnClose = view.findViewById(R.id.btn_close_download_popup);
        btnClose.setOnClickListener(v -> downloadSelectDialog.dismiss());

        TextView btnViewDownloads = view.findViewById(R.id.btn_view_downloads);
        btnViewDownloads.setOnClickListener(v -> {
            downloadSelectDialog.dismiss();
            Intent intent = new Intent(this, DownloadManageActivity.class);
            startActivity(intent);
        });

        TextView btnStartDownload = view.findViewById(R.id.btn_start_download);
        btnStartDownload.setOnClickListener(v -> {
            List<Integer> selected = downloadSelectAdapter.getSelectedPositions();
            if (selected.isEmpty()) {
                Toast.makeText(this, "请选择要下载的剧集", Toast.LENGTH_SHORT).show();
                return;
            }
            downloadSelectDialog.dismiss();
            startBatchDownload(selected);
        });

        downloadSelectDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        downloadSelectDialog.setContentView(view);
        downloadSelectDialog.setOnShowListener(d -> {
            isSelectMode[0] = false;
            tvSelectAll.setText("全选");
        });

        Window window = downloadSelectDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = (int) (metrics.heightPixels * 0.7);
        window.setLayout(width, height);
        window.setGravity(Gravity.BOTTOM);

        downloadSelectDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 批量下载选中的剧集
     */
    private void startBatchDownload(List<Integer> selectedPositions) {
        // Starts one parse request per selected entry, all in parallel, so tasks are created in
        // whatever order the answers arrive. A code-1 answer that is not direct play and has a
        // play URL supplies the download URL; every other outcome downloads the raw URL.
        // Out-of-range positions and entries without a URL are skipped, though the toast counts
        // every selection.
        if (selectedPositions == null || selectedPositions.isEmpty()) {
            return;
        }

        // 获取当前选中的播放源代码
        String playerCode = "";
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            playerCode = playSources.get(currentPlaySourceIndex).getCode();
        }
        if (playerCode == null) playerCode = "";

        Toast.makeText(this, "正在添加 " + selectedPositions.size() + " 个下载任务...", Toast.LENGTH_SHORT).show();

        for (int position : selectedPositions) {
            if (position < 0 || position >= currentEpisodes.size()) continue;

            String episode = currentEpisodes.get(position);
            String[] parts = episode.split("\\$");
            if (parts.length < 2) continue;

            final String episodeName = parts[0];
            final String originalEpisodeUrl = parts[1];

            if (originalEpisodeUrl == null || originalEpisodeUrl.isEmpty()) continue;

            // 请求解析接口获取真实下载地址
            ApiClient.getApiService().parseVideo(playerCode, originalEpisodeUrl)
                    .enqueue(new Callback<ParseVideoResponse>() {
                        @Override
                        public void onResponse(Call<ParseVideoResponse> call, Response<ParseVideoResponse> response) {
                            String downloadUrl = originalEpisodeUrl; // 默认使用原始地址

                            if (response.isSuccessful() && response.body() != null) {
                                ParseVideoResponse parseResponse = response.body();
                                if (parseResponse.getCode() == 1) {
                                    // 检查是否需要直连（isDirectPlay 为 true 表示直连）
                                    if (!parseResponse.isDirectPlay() && parseResponse.getData() != null
                                            && parseResponse.getData().getPlayUrl() != null) {
                                        // 解析成功且返回了可用的播放地址，使用返回的地址
                                        downloadUrl = parseResponse.getData().getPlayUrl();
                                        Log.d("Download", "使用解析后的下载地址: " + downloadUrl);
                                    } else {
                                        // 直连或者没有返回有效地址，使用原始地址
                                        Log.d("Download", "直连下载: " + downloadUrl);
                                    }
                                } else {
                                    Log.w("Download", "解析接口返回失败，使用原始地址下载");
                                }
                            } else {
                                Log.w("Download", "解析接口返回失败，使用原始地址下载");
                            }

                            // 创建下载任务并启动
                            createAndStartDownloadTask(position, episodeName, downloadUrl);
                        }

                        @Override
                        public void onFailure(Call<ParseVideoResponse> call, Throwable t) {
                            Log.e("Download", "解析接口请求失败，使用原始地址下载: " + t.getMessage());
                            // 解析失败，使用原始地址下载
                            createAndStartDownloadTask(position, episodeName, originalEpisodeUrl);
                        }
                    });
        }
    }

    /**
     * 创建下载任务并启动下载
     */
    private void createAndStartDownloadTask(int episodeIndex, String episodeName, String downloadUrl) {
        // Skips URLs already downloaded or in progress. Otherwise it builds a task with status 0,
        // the creation time, and a content id from the video id and episode index, and hands it to
        // the download manager.
        VideoDownloadManager downloadManager = VideoDownloadManager.getInstance(this);

        // 检查是否已下载
        if (downloadManager.isDownloaded(downloadUrl) || downloadManager.isDownloading(downloadUrl)) {
            Log.d("Download", "该视频已下载或正在下载: " + episodeName);
            return;
        }

        // 创建下载任务
        DownloadTask task = new DownloadTask();
        task.setVideoId(videoId);
        task.setVideoName(currentVideoDetailData.getVodName());
        task.setEpisodeName(episodeName);
        task.setEpisodeIndex(episodeIndex);
        task.setDownloadUrl(downloadUrl);
        task.setCoverImage(coverImageUrl);
        task.setStatus(0);
        task.setCreateTime(System.currentTimeMillis());
        task.setContentId(DownloadTask.generateContentId(videoId, episodeIndex));

        // 开始下载
        downloadManager.startDownload(task);
        Log.d("Download", "添加下载任务: " + episodeName);
    }

    private void showDownloadAddedDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示")
                .setMessage("添加下载成功，是否查看？")
                .setCancelable(false)
                .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(VideoPlayerActivity.this, DownloadManageActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog.create().show();
    }

    /**
     * 加载弹幕列表
     */
    private void loadDanmuList() {
        // Fetches danmu for videoId and the natural episode index. A non-empty list is added to
        // the player and the danmu clock is set to 0. An error, a code other than 1 or an empty
        // list adds nothing.
        if (videoId <= 0) return;

        // Danmu is fetched for the episode's original (正序) index, as play history stores it.
        Call<DanmuResponse> call = ApiClient.getApiService().getDanmuList(videoId, originalEpisodeIndex);
        call.enqueue(new Callback<DanmuResponse>() {
            @Override
            public void onResponse(Call<DanmuResponse> call, Response<DanmuResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    DanmuResponse danmuResponse = response.body();
                    if (danmuResponse.getCode() == 1 && danmuResponse.getData() != null) {
                        List<DanmuItem> danmuList = danmuResponse.getData();
                        if (gsyVideoPlayer != null && !danmuList.isEmpty()) {
                            gsyVideoPlayer.addDanmakuList(danmuList);
                            // 同步弹幕时间到0
                            gsyVideoPlayer.seekDanmaku(0L);
                            Log.d("Danmu", "加载弹幕成功: " + danmuList.size() + " 条，已同步时间到0");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<DanmuResponse> call, Throwable t) {
                Log.e("Danmu", "加载弹幕失败: " + t.getMessage());
            }
        });
    }

    /**
     * 显示弹幕设置弹窗
     */
    private void showDanmuSettingDialog() {
        // Loads the shared danmu config if it is absent, then opens the settings dialog. A changed
        // config is applied, and danmu visibility is toggled to match its show flag.
        if (CustomGSYVideoPlayer.getDanmuConfig() == null) {
            // 弹幕配置尚未加载时先加载
            DanmuConfig.load(this);
        }

        DanmuSettingDialog settingDialog = new DanmuSettingDialog(this);
        settingDialog.setOnConfigChangedListener(config -> {
            // 应用新配置
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.updateDanmuConfig(config);
                if (config.isShow() != gsyVideoPlayer.isDanmuShowing()) gsyVideoPlayer.toggleDanmu();
                updateDanmuIcon();
            }
        });
        settingDialog.show();
    }

    /**
     * Opens the send dialog with the current time in seconds. On send the time is read again,
     * since playback may have moved on, clamped to 0, tagged with the natural episode and shown at
     * once as live danmu.
     */
    private void showDanmuSendDialog() {
        // 获取当前播放时间（秒）
        float currentTime = gsyVideoPlayer != null ? gsyVideoPlayer.getCurrentPositionWhenPlaying() / 1000f : 0;

        DanmuSendDialog sendDialog = new DanmuSendDialog(this, videoId, originalEpisodeIndex, currentTime);
        sendDialog.setOnDanmuSendListener(danmuItem -> {
            // 本地显示弹幕（实时）- 使用addDanmaku实时模式
            Log.e(TAG, "【发送回调】弹幕: content='" + danmuItem.getContent()
                    + "', position=" + danmuItem.getPosition() + ", episode=" + originalEpisodeIndex);

            if (gsyVideoPlayer != null) {
                // 设置当前播放时间和剧集
                float time = gsyVideoPlayer.getCurrentPositionWhenPlaying() / 1000f;
                if (time < 0) time = 0;
                danmuItem.setTime(time);
                danmuItem.setEpisode(originalEpisodeIndex);

                Log.e(TAG, "【调用addDanmaku】isLive=true, content='" + danmuItem.getContent()
                        + "', time=" + time + "s, episode=" + originalEpisodeIndex);

                // 使用addDanmaku实时发射
                gsyVideoPlayer.addDanmaku(danmuItem, true);
            }
        });
        sendDialog.setOnNeedLoginListener(() -> {
            // 需要登录，显示登录弹窗
            showLoginDialog();
        });
        sendDialog.show();
    }

    /**
     * 显示登录弹窗
     */
    private void showLoginDialog() {
        // Opens the login dialog; success only shows a toast here.
        LoginDialog loginDialog = new LoginDialog(this);
        loginDialog.setOnLoginSuccessListener(user -> {
            Toast.makeText(this, "登录成功，可以发送弹幕了", Toast.LENGTH_SHORT).show();
        });
        loginDialog.show();
    }

    /**
     * One dialog serves both settings. It shows the matching section and seeds its seek bar and
     * label from the stored seconds.
     */
    private void showSkipSettingDialog(boolean isOpening) {
        if (skipSettingDialog == null) {
            createSkipSettingDialog();
        }

        // 更新标题
        TextView tvTitle = skipSettingDialog.findViewById(R.id.tv_skip_title);
        if (tvTitle != null) {
            tvTitle.setText(isOpening ? "片头跳过设置" : "片尾跳过设置");
        }

        // 显示对应的设置布局
        LinearLayout openingLayout = skipSettingDialog.findViewById(R.id.layout_opening_setting);
        LinearLayout endingLayout = skipSettingDialog.findViewById(R.id.layout_ending_setting);

        SeekBar openingSeekBar = skipSettingDialog.findViewById(R.id.seekbar_opening);
        SeekBar endingSeekBar = skipSettingDialog.findViewById(R.id.seekbar_ending);
        TextView openingTime = skipSettingDialog.findViewById(R.id.tv_opening_time);
        TextView endingTime = skipSettingDialog.findViewById(R.id.tv_ending_time);

        if (isOpening) {
            if (openingLayout != null) openingLayout.setVisibility(View.VISIBLE);
            if (endingLayout != null) endingLayout.setVisibility(View.GONE);

            if (openingSeekBar != null) {
                openingSeekBar.setProgress(skipOpeningSeconds);
            }
            if (openingTime != null) {
                openingTime.setText(skipOpeningSeconds + " 秒");
            }
        } else {
            if (openingLayout != null) openingLayout.setVisibility(View.GONE);
            if (endingLayout != null) endingLayout.setVisibility(View.VISIBLE);

            if (endingSeekBar != null) {
                endingSeekBar.setProgress(skipEndingSeconds);
            }
            if (endingTime != null) {
                endingTime.setText(skipEndingSeconds + " 秒");
            }
        }

        skipSettingDialog.show();
    }

    /**
     * 创建跳过设置弹窗
     */
    private void createSkipSettingDialog() {
        // Builds the dialog once, at 70% of the display width and full height, in the top-end
        // corner. The seek bars update their labels while dragged. Save stores both values in
        // memory and in skip_settings, rearms the opening skip and restarts the check loop.
        View dialogView = getLayoutInflater().inflate(R.layout.popup_skip_setting, null);
        skipSettingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        skipSettingDialog.setContentView(dialogView);
        
        // 设置对话框样式
        Window window = skipSettingDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        skipSettingDialog.setCanceledOnTouchOutside(true);
        
        // 设置对话框尺寸和位置（竖屏时占屏幕70%宽度，靠右显示）
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = (int) (dm.widthPixels * 0.7); // 竖屏宽度为屏幕宽度的70%
        window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT); // 高度占满屏幕
        window.setGravity(Gravity.TOP | Gravity.END); // 靠右显示
        
        // 初始化控件
        SeekBar seekbarOpening = dialogView.findViewById(R.id.seekbar_opening);
        SeekBar seekbarEnding = dialogView.findViewById(R.id.seekbar_ending);
        TextView tvOpeningTime = dialogView.findViewById(R.id.tv_opening_time);
        TextView tvEndingTime = dialogView.findViewById(R.id.tv_ending_time);
        Button btnSave = dialogView.findViewById(R.id.btn_save_skip);
        ImageView btnClose = dialogView.findViewById(R.id.btn_close_skip_popup);
        
        // 拖动条监听
        seekbarOpening.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvOpeningTime.setText(progress + " 秒");
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        seekbarEnding.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvEndingTime.setText(progress + " 秒");
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        // 保存按钮
        btnSave.setOnClickListener(v -> {
            skipOpeningSeconds = seekbarOpening.getProgress();
            skipEndingSeconds = seekbarEnding.getProgress();
            
            // 保存到SharedPreferences
            SharedPreferences prefs = getSharedPreferences("skip_settings", MODE_PRIVATE);
            prefs.edit()
                .putInt("skip_opening", skipOpeningSeconds)
                .putInt("skip_ending", skipEndingSeconds)
                .apply();
            
            Toast.makeText(VideoPlayerActivity.this, "设置已保存", Toast.LENGTH_SHORT).show();
            skipSettingDialog.dismiss();
            
            // 重置标志并启动检查
            hasSkippedOpening = false;
            startSkipCheck();
        });
        
        // 关闭按钮
        btnClose.setOnClickListener(v -> {
            skipSettingDialog.dismiss();
        });
    }
    
    /**
     * 加载跳过设置
     */
    private void loadSkipSettings() {
        // Defaults of 0 turn both skips off.
        SharedPreferences prefs = getSharedPreferences("skip_settings", MODE_PRIVATE);
        skipOpeningSeconds = prefs.getInt("skip_opening", 0);
        skipEndingSeconds = prefs.getInt("skip_ending", 0);
    }
    
    /**
     * 检查用户VIP状态
     */
    private void checkVipStatus() {
        // Reads the cached VIP flag from UserManager; logged-out users count as non-VIP. It is
        // called again after the sign-in reward so the flag catches up.
        UserManager userManager = UserManager.getInstance(this);
        
        if (!userManager.isLoggedIn()) {
            // 未登录，默认非VIP
            isVip = false;
            hasCheckedVip = true;
            Log.d("ggaa6665585222", "【VIP检查】未登录，默认非 VIP");
            return;
        }
        
        isVip = userManager.isVip();
        hasCheckedVip = true;
        
        // 非VIP用户显示试看提示
        if (!isVip) {
            showTrialHint();
        }
    }
    
    /**
     * 显示试看提示
     */
    private void showTrialHint() {
        // Logs the trial length once per flag; trialDuration is still 0 when this runs from
        // onCreate.
        if (hasShownTrialHint) {
            return; // 已显示过提示，不再显示
        }
        
        hasShownTrialHint = true;
        
        Log.d("ggaa6665585222", "【VIP试看】显示试看提示 - 试看" + (int) (trialDuration / 1000) + "秒");
    }
    
    /**
     * 开始VIP试看监控
     */
    private void startTrialMonitoring() {
        // 只对非VIP用户监控
        if (isVip || trialCheckRunnable != null) {
            // A VIP flag or an active check ends the call here, so only one check chain is started
            // by this method at a time.
            return;
        }
        
        // Needs the player. The steps below wait for a known duration, set the limit, show the
        // countdown and then check once a second.
        if (gsyVideoPlayer == null) {
            return;
        }
        
        // 获取视频总时长
        long totalDuration = gsyVideoPlayer.getDuration();
        // The duration is unknown until the media loads, so this retries every 500 ms.
        if (totalDuration <= 0) {
            // 视频加载中，稍后再试
            trialCheckHandler.postDelayed(() -> startTrialMonitoring(), 500);
            return;
        }
        
        // 计算试看时长（总时长的1/5）
        trialDuration = (long) (totalDuration * 0.2f);
        
        // Example: 3,000,000 ms of video gives a 600,000 ms limit.
        Log.d("ggaa6665585222", "【VIP试看】开始监控试看时长 - 总时长: " + totalDuration + "ms, 试看时长: " + trialDuration + "ms");
        
        // 显示试看倒计时（单独显示，不干扰控制面板）
        showTrialCountdown();
        
        // 定时检查播放时间
        trialCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // 检查是否已经成为VIP
                if (isVip) {
                    Log.d("ggaa6665585222", "【VIP试看】用户已成为VIP，停止试看监控");
                    stopTrialMonitoring();
                    return;
                }
                
                if (gsyVideoPlayer != null) {
                    // 获取当前播放时间
                    long currentPosition = gsyVideoPlayer.getCurrentPositionWhenPlaying();
                    
                    // 更新试看倒计时显示
                    if (currentPosition > 0) {
                        // Position 0 means playback has not started, so the countdown is neither
                        // updated nor enforced then.
                        long remainingTrial = trialDuration - currentPosition;
                        updateTrialCountdown(remainingTrial);
                        
                        // 检查是否超过试看时长
                        if (currentPosition >= trialDuration) {
                            Log.d("ggaa6665585222", "【VIP试看】超过试看时长，停止播放");
                            stopTrialPlayback();
                            return;
                        }
                    }
                }
                
                // 继续检查
                trialCheckHandler.postDelayed(this, 1000); // 每秒检查一次
            }
        };
        trialCheckHandler.postDelayed(trialCheckRunnable, 1000);
    }
    
    /**
     * 停止VIP试看监控
     */
    private void stopTrialMonitoring() {
        // Cancels the check and clears the runnable so a later start can begin again, then hides
        // the label.
        if (trialCheckRunnable != null) {
            trialCheckHandler.removeCallbacks(trialCheckRunnable);
            trialCheckRunnable = null;
            Log.d("ggaa6665585222", "【VIP试看】停止监控");
        }
        
        // 隐藏试看倒计时
        hideTrialCountdown();
    }
    
    /**
     * 停止试看播放
     */
    private void stopTrialPlayback() {
        // Pauses, hides the countdown, tells the user, and closes the screen 2 s later.
        runOnUiThread(() -> {
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.onVideoPause();
            }
            
            // 隐藏试看倒计时
            hideTrialCountdown();
            
            // 显示提示
            Toast.makeText(this, "试看时间已结束，开通 VIP 继续观看", Toast.LENGTH_LONG).show();
            
            // 延迟一下后关闭播放器
            new Handler().postDelayed(() -> {
                finish();
            }, 2000);
        });
    }
    
    /**
     * 显示试看倒计时
     */
    private void showTrialCountdown() {
        // Creates the label once and adds it to bofang at the bottom-end, with 16 px right and 60
        // px bottom margins in raw pixels; later calls only show it.
        runOnUiThread(() -> {
            if (tvTrialCountdown == null) {
                // 创建试看倒计时TextView
                tvTrialCountdown = new TextView(this);
                tvTrialCountdown.setTextColor(Color.WHITE);
                tvTrialCountdown.setTextSize(18);
                tvTrialCountdown.setBackgroundColor(0x80000000); // 半透明黑色背景
                tvTrialCountdown.setPadding(16, 8, 16, 8);
                
                // 添加到布局中（右下角，底部往上60）
                FrameLayout playerLayout = findViewById(R.id.bofang);
                if (playerLayout != null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.BOTTOM | Gravity.END;
                    params.rightMargin = 16;
                    params.bottomMargin = 60;
                    playerLayout.addView(tvTrialCountdown, params);
                }
            }
            
            tvTrialCountdown.setVisibility(View.VISIBLE);
        });
    }
    
    /**
     * 更新试看倒计时
     * @param remainingTime 剩余试看时间（毫秒）
     */
    private void updateTrialCountdown(long remainingTime) {
        // Example: 45,900 ms left shows 45 s; a negative time shows 0.
        runOnUiThread(() -> {
            if (tvTrialCountdown != null && tvTrialCountdown.getVisibility() == View.VISIBLE) {
                int seconds = (int) Math.max(0, remainingTime / 1000);
                tvTrialCountdown.setText("您不是VIP，还能试看" + seconds + "秒");
            }
        });
    }
    
    /**
     * 隐藏试看倒计时
     */
    private void hideTrialCountdown() {
        runOnUiThread(() -> {
            if (tvTrialCountdown != null) {
                tvTrialCountdown.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * 调整试看倒计时位置
     * @param isFullScreen 是否全屏
     */
    private void adjustTrialCountdownPosition(boolean isFullScreen) {
        // Fullscreen moves the label to 80 px from the right and bottom, and inline restores 16
        // and 60. Nothing happens before the label is attached.
        runOnUiThread(() -> {
            if (tvTrialCountdown == null || tvTrialCountdown.getParent() == null) {
                return;
            }
            
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tvTrialCountdown.getLayoutParams();
            
            if (isFullScreen) {
                // 全屏时往中间靠一点（加大右边和底部的间距）
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.rightMargin = 80;
                params.bottomMargin = 80;
            } else {
                // 竖屏时恢复原位置
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.rightMargin = 16;
                params.bottomMargin = 60;
            }
            
            tvTrialCountdown.setLayoutParams(params);
        });
    }
    
    /**
     * 显示电量和时间
     */
    private void showBatteryAndTime() {
        // Shows the strip, updates it at once, and then refreshes it every 60 s.
        if (layoutBatteryTime == null) {
            return;
        }
        
        runOnUiThread(() -> {
            layoutBatteryTime.setVisibility(View.VISIBLE);
            updateBatteryAndTime();
            
            // 每分钟更新一次
            if (batteryTimeRunnable == null) {
                batteryTimeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateBatteryAndTime();
                        batteryTimeHandler.postDelayed(this, 60000); // 60秒更新一次
                    }
                };
            }
            batteryTimeHandler.postDelayed(batteryTimeRunnable, 60000);
        });
    }
    
    /**
     * 隐藏电量和时间
     */
    private void hideBatteryAndTime() {
        // Hides the strip and removes its pending refresh.
        if (layoutBatteryTime == null) {
            return;
        }
        
        runOnUiThread(() -> {
            layoutBatteryTime.setVisibility(View.GONE);
            if (batteryTimeRunnable != null) {
                batteryTimeHandler.removeCallbacks(batteryTimeRunnable);
            }
        });
    }
    
    /**
     * 更新电量和时间
     */
    private void updateBatteryAndTime() {
        // A null receiver returns the last battery broadcast without registering anything.
        runOnUiThread(() -> {
            // 更新电量
            if (tvBatteryLevel != null) {
                // 获取电池电量
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = registerReceiver(null, ifilter);
                
                if (batteryStatus != null) {
                    int level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
                    // Example: level 45 of scale 100 gives 45%, shown in yellow; 20% or less is
                    // red and above 50% is white.
                    int batteryPct = (int) ((level / (float) scale) * 100);
                    tvBatteryLevel.setText(batteryPct + "%");
                    
                    // 根据电量改变颜色
                    if (batteryPct <= 20) {
                        tvBatteryLevel.setTextColor(0xFFFF5252); // 红色
                    } else if (batteryPct <= 50) {
                        tvBatteryLevel.setTextColor(0xFFFFD740); // 黄色
                    } else {
                        tvBatteryLevel.setTextColor(Color.WHITE); // 白色
                    }
                }
            }
            
            // 更新时间
            if (tvCurrentTime != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                String currentTime = sdf.format(new Date());
                tvCurrentTime.setText(currentTime);
            }
        });
    }
    
    /**
     * 启动跳过检查
     */
    private void startSkipCheck() {
        // Builds the loop once and restarts it 1 s out. While playing, it seeks past the opening
        // once per episode. Within the last skipEndingSeconds it moves to the next entry and stops
        // the loop, which the next prepare restarts. Example: an opening of 85 at 3,000 ms seeks
        // to 85,000; an ending of 90 with a 1,500,000 ms duration triggers from 1,410,000 ms. On
        // the last entry it keeps checking.
        if (checkSkipRunnable == null) {
            checkSkipRunnable = new Runnable() {
                @Override
                public void run() {
                    if (gsyVideoPlayer != null && gsyVideoPlayer.isInPlayingState()) {
                        long currentPosition = gsyVideoPlayer.getCurrentPositionWhenPlaying();
                        long duration = gsyVideoPlayer.getDuration();
                        
                        // 检查片头跳过（只跳过一次）
                        if (skipOpeningSeconds > 0 && !hasSkippedOpening && 
                            currentPosition < skipOpeningSeconds * 1000) {
                            gsyVideoPlayer.seekTo(skipOpeningSeconds * 1000);
                            hasSkippedOpening = true; // 标记已跳过
                            Toast.makeText(VideoPlayerActivity.this, 
                                "已跳过片头", Toast.LENGTH_SHORT).show();
                        }
                        
                        // 检查片尾跳过
                        if (skipEndingSeconds > 0 && duration > 0) {
                            long endingTime = duration - (skipEndingSeconds * 1000);
                            if (currentPosition >= endingTime) {
                                // 播放下一集
                                if (currentEpisodeIndex < currentEpisodes.size() - 1) {
                                    currentEpisodeIndex++;
                                    originalEpisodeIndex = isReverseOrder ? currentEpisodes.size() - 1 - currentEpisodeIndex : currentEpisodeIndex;
                                    playCurrentEpisode();
                                    if (episodeAdapter != null) {
                                        episodeAdapter.setSelectedPosition(currentEpisodeIndex);
                                    }
                                    Toast.makeText(VideoPlayerActivity.this, 
                                        "已跳过片尾，播放下一集", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                    }
                    
                    // 继续检查（每秒检查一次）
                    handler.postDelayed(this, 1000);
                }
            };
        }
        
        // 重置检查状态
        handler.removeCallbacks(checkSkipRunnable);
        handler.postDelayed(checkSkipRunnable, 1000);
    }
    
    /**
     * 停止跳过检查
     */
    private void stopSkipCheck() {
        // Removes the pending run and keeps the runnable for reuse.
        if (checkSkipRunnable != null) {
            handler.removeCallbacks(checkSkipRunnable);
        }
    }
    
    // ==================== Tab 标签页切换功能 ====================
    
    /**
     * 切换到视频标签
     */
    private void switchToVideoTab() {
        // Highlights the video tab, shows the details and hides the comments.
        runOnUiThread(() -> {
            // 更新 Tab 样式
            tvTabVideo.setTextColor(0xFF2C2C2C); // 激活状态 - 深灰色
            tvTabComment.setTextColor(0xFF5A5A5A); // 未激活状态 - 灰色
            
            // 显示视频布局，隐藏评论布局
            if (videoDetailLayout != null) {
                videoDetailLayout.setVisibility(View.VISIBLE);
            }
            if (commentLayout != null) {
                commentLayout.setVisibility(View.GONE);
            }
            
            Log.d("TabSwitch", "切换到视频标签 - 视频布局可见，评论布局隐藏");
        });
    }
    
    /**
     * 切换到评论标签
     */
    private void switchToCommentTab() {
        // Highlights the comment tab and swaps panels. It loads only while the page is still 1, so
        // comments are fetched once per video unless the first page was empty or failed.
        runOnUiThread(() -> {
            // 更新 Tab 样式
            tvTabVideo.setTextColor(0xFF5A5A5A); // 未激活状态
            tvTabComment.setTextColor(0xFF2C2C2C); // 激活状态
            
            // 显示评论布局，隐藏视频布局
            if (videoDetailLayout != null) {
                videoDetailLayout.setVisibility(View.GONE);
            }
            if (commentLayout != null) {
                commentLayout.setVisibility(View.VISIBLE);
            }
            
            // 加载评论
            if (currentCommentPage == 1) {
                loadComments();
            }
            
            Log.d("TabSwitch", "切换到评论标签 - 视频布局隐藏，评论布局可见");
        });
    }
    
    /**
     * 加载评论列表
     */
    private void loadComments() {
        // Requests currentCommentPage: page 1 replaces the list and later pages append. The page
        // advances only after a non-empty answer, so an empty page is requested again on the next
        // scroll. Example: page 1 with 20 comments shows them and moves to page 2.
        if (isLoadingComments) return;
        
        isLoadingComments = true;
        
        // 调用评论列表 API
        Call<CommentResponse> call = 
                ApiClient.getApiService().getCommentList(videoId, currentCommentPage);
        call.enqueue(new Callback<CommentResponse>() {
            @Override
            public void onResponse(Call<CommentResponse> call, 
                                 Response<CommentResponse> response) {
                isLoadingComments = false;
                
                if (response.isSuccessful() && response.body() != null) {
                    CommentResponse commentResponse = response.body();
                    
                    if (commentResponse.getCode() == 1) {
                        List<CommentItem> commentList = commentResponse.getData();
                        Log.d(TAG, "【评论列表】收到 " + (commentList != null ? commentList.size() : 0) + " 条评论");
                        
                        // 打印第一条评论的用户信息
                        if (commentList != null && !commentList.isEmpty()) {
                            CommentItem firstComment = commentList.get(0);
                            Log.d(TAG, "【评论列表】第一条评论 - 用户名: " + firstComment.getPl_user_name() 
                                    + ", 头像: " + firstComment.getPl_user_portrait());
                        }
                        
                        if (currentCommentPage == 1) {
                            // 第一页，替换数据
                            commentAdapter.updateData(commentList);
                        } else {
                            // 加载更多，追加数据
                            commentAdapter.addData(commentList);
                        }
                        
                        // 如果有数据，页码加1
                        if (commentList != null && commentList.size() > 0) {
                            currentCommentPage++;
                        }
                    } else {
                        Toast.makeText(VideoPlayerActivity.this, 
                                commentResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(VideoPlayerActivity.this, "加载评论失败", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<CommentResponse> call, Throwable t) {
                isLoadingComments = false;
                Log.e(TAG, "加载评论失败: " + t.getMessage());
                Toast.makeText(VideoPlayerActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs a logged-in user with a token and 1 to 500 trimmed characters. The button stays
     * disabled until the answer comes. Success clears the input, adds the returned comment and
     * scrolls to the top. A server message that mentions "登录" opens the login dialog.
     */
    private void sendComment() {
        UserManager userManager = UserManager.getInstance(this);
        UserInfo userInfo = userManager.getCurrentUser();

        if (userInfo == null || userInfo.getToken() == null || userInfo.getToken().isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            showLoginDialog();
            return;
        }

        String content = etCommentInput.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if (content.length() > 500) {
            Toast.makeText(this, "评论内容不能超过500个字符", Toast.LENGTH_SHORT).show();
            return;
        }

        btnSendComment.setEnabled(false);

        Call<CommentSendResponse> call = ApiClient.getApiService().sendComment(userInfo.getToken(), videoId, content);

        call.enqueue(new Callback<CommentSendResponse>() {
            @Override
            public void onResponse(Call<CommentSendResponse> call, Response<CommentSendResponse> response) {
                btnSendComment.setEnabled(true);

                if (response.isSuccessful() && response.body() != null) {
                    CommentSendResponse result = response.body();
                    if (result.getCode() == 1) {
                        Toast.makeText(VideoPlayerActivity.this, "评论发送成功", Toast.LENGTH_SHORT).show();
                        etCommentInput.setText("");

                        CommentItem newComment = result.getData();
                        if (newComment != null) {
                            commentAdapter.addComment(newComment);
                            recyclerViewComments.scrollToPosition(0);
                        }
                    } else {
                        Toast.makeText(VideoPlayerActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        if (result.getMsg().contains("登录")) {
                            showLoginDialog();
                        }
                    }
                } else {
                    Toast.makeText(VideoPlayerActivity.this, "发送评论失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CommentSendResponse> call, Throwable t) {
                btnSendComment.setEnabled(true);
                Log.e(TAG, "发送评论失败: " + t.getMessage());
                Toast.makeText(VideoPlayerActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 加载信息流广告 - 选集下方
     */
    private void loadFeedAdGr() {
        // Skips when no feed ad id is configured; otherwise it requests one ad and renders the
        // first one returned.
        String nativeId = adConfigManager.getNativeId();
        if (nativeId == null || nativeId.isEmpty()) {
            Log.d(TAG, "信息流广告ID为空，不加载");
            return;
        }

        Log.d(TAG, "加载选集下方信息流广告: " + nativeId);

        DCFeedAdLoader loader = new DCFeedAdLoader(this);
        DCloudAdSlot slot = new DCloudAdSlot.Builder()
                .adpid(nativeId)
                .count(1)
                .build();

        loader.load(slot, new DCFeedAdLoadListener() {
            @Override
            public void onFeedAdLoad(List<DCFeedAd> ads) {
                Log.d(TAG, "选集下方信息流广告加载成功，数量: " + ads.size());
                if (ads != null && !ads.isEmpty()) {
                    feedAdGr = ads.get(0);
                    renderFeedAdGr();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, JSONArray jsonArray) {
                Log.e(TAG, "选集下方信息流广告加载失败: code=" + errorCode + ", msg=" + errorMsg);
            }
        });
    }

    /**
     * 渲染信息流广告 - 选集下方
     */
    private void renderFeedAdGr() {
        // On render success the ad view is detached from any old parent, the container emptied,
        // and the view measured at the container width and added. A width of 0, as before layout,
        // falls back to the measured width.
        if (feedAdGr == null || feedAdContainerGr == null) {
            return;
        }

        feedAdGr.setFeedAdListener(new DCFeedAdListener() {
            @Override
            public void onShow() {
                Log.d(TAG, "选集下方信息流广告展示");
            }

            @Override
            public void onClick() {
                Log.d(TAG, "选集下方信息流广告被点击");
            }

            @Override
            public void onClosed(String filterId) {
                Log.d(TAG, "选集下方信息流广告关闭: " + filterId);
                feedAdContainerGr.setVisibility(View.GONE);
            }

            @Override
            public void onShowError() {
                Log.e(TAG, "选集下方信息流广告展示错误");
                feedAdContainerGr.setVisibility(View.GONE);
            }

            @Override
            public void onRenderSuccess() {
                Log.d(TAG, "选集下方信息流广告渲染成功");

                feedAdViewGr = feedAdGr.getFeedAdView(VideoPlayerActivity.this);
                if (feedAdViewGr != null) {
                    if (feedAdViewGr.getParent() != null) {
                        ViewGroup parent = (ViewGroup) feedAdViewGr.getParent();
                        parent.removeView(feedAdViewGr);
                    }

                    // Clears any earlier ad view, so only one sits in the container.
                    feedAdContainerGr.removeAllViews();

                    int width = feedAdContainerGr.getWidth();
                    if (width <= 0) {
                        width = feedAdContainerGr.getMeasuredWidth();
                    }

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );

                    if (feedAdViewGr.getMinimumWidth() > width && width > 0) {
                        feedAdViewGr.setMinimumWidth(width);
                    }

                    int widthSpec = View.MeasureSpec.makeMeasureSpec(
                            width > 0 ? width : feedAdContainerGr.getMeasuredWidth(),
                            View.MeasureSpec.EXACTLY
                    );
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    feedAdViewGr.measure(widthSpec, heightSpec);

                    feedAdContainerGr.addView(feedAdViewGr, params);
                    feedAdContainerGr.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRenderFail() {
                Log.e(TAG, "选集下方信息流广告渲染失败");
                feedAdContainerGr.setVisibility(View.GONE);
            }
        });

        feedAdGr.render();
    }

    /**
     * 检查VIP状态并显示广告
     */
    private void checkMemberAndShowAd() {
        // Logged-out users get no entry ad, VIPs get the rate-limited interstitial, and others get
        // the reward video.
        UserManager userManager = UserManager.getInstance(this);

        if (!userManager.isLoggedIn()) {
            Log.d("VideoPlayerActivity", "用户未登录，不显示进入广告");
            return;
        }

        boolean isMember = userManager.isVip();
        Log.d("VideoPlayerActivity", "检查会员状态: isVip=" + isMember);

        if (isMember) {
            showInterstitialAdIfNeeded();
        } else {
            preloadAndShowEntryRewardAd();
        }
    }

    /**
     * 预加载并显示进入时激励视频广告
     */
    private void preloadAndShowEntryRewardAd() {
        // Skips when there is no reward ad id; otherwise it loads the ad and shows it as soon as
        // it loads.
        String jilishipId = adConfigManager.getJilishipId();
        if (jilishipId == null || jilishipId.isEmpty()) {
            Log.d("VideoPlayerActivity", "激励视频广告ID为空，不加载");
            return;
        }

        Log.d("VideoPlayerActivity", "预加载进入时激励视频广告: " + jilishipId);

        entryRewardAd = new DCRewardAd(this);

        DCloudAdSlot adSlot = new DCloudAdSlot.Builder()
                .adpid(jilishipId)
                .build();

        entryRewardAd.load(adSlot, new DCRewardAdLoadListener() {
            @Override
            public void onRewardAdLoad() {
                Log.d("VideoPlayerActivity", "进入时激励视频广告加载成功");
                isEntryRewardAdLoaded = true;
                showEntryRewardAd();
            }

            @Override
            public void onError(int errorCode, String errorMsg, JSONArray jsonArray) {
                Log.e("VideoPlayerActivity", "进入时激励视频广告加载失败: code=" + errorCode + ", msg=" + errorMsg);
                isEntryRewardAdLoaded = false;
            }
        });
    }

    /**
     * 显示进入时激励视频广告
     */
    private void showEntryRewardAd() {
        // Shows only a loaded ad. A reward calls the sign-in API, a skip only shows a toast, and a
        // close or a show error clears the loaded flag.
        if (entryRewardAd == null || !isEntryRewardAdLoaded) {
            return;
        }

        entryRewardAd.setRewardAdListener(new DCRewardAdListener() {
            @Override
            public void onShow() {
                Log.d("VideoPlayerActivity", "进入时激励视频广告展示");
            }

            @Override
            public void onClick() {
                Log.d("VideoPlayerActivity", "进入时激励视频广告被点击");
            }

            @Override
            public void onReward(JSONObject jsonObject) {
                Log.d("VideoPlayerActivity", "进入时激励视频广告奖励: " + jsonObject);
                callSignInApiForEntry();
            }

            @Override
            public void onVideoPlayEnd() {
                Log.d("VideoPlayerActivity", "进入时激励视频广告播放完毕");
            }

            @Override
            public void onSkip() {
                Log.d("VideoPlayerActivity", "用户跳过进入时激励视频广告");
                Toast.makeText(VideoPlayerActivity.this, "已跳过广告，开始试看", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClose() {
                Log.d("VideoPlayerActivity", "进入时激励视频广告关闭");
                isEntryRewardAdLoaded = false;
            }

            @Override
            public void onShowError(int errorCode, String errorMsg) {
                Log.e("VideoPlayerActivity", "进入时激励视频广告展示错误: code=" + errorCode + ", msg=" + errorMsg);
                isEntryRewardAdLoaded = false;
            }
        });

        entryRewardAd.show(this);
    }

    /**
     * 调用签到接口获得会员
     */
    private void callSignInApiForEntry() {
        // Needs a token, and sends it with the user id and a Unix time in seconds. Example:
        // 12,345,678 ms becomes 12,345 s. On code 1 it shows a toast, refreshes VIP from
        // VipStatusManager and rereads it, stops the trial check at once, and shows the hours
        // added and the new end time when data came back.
        UserManager userManager = UserManager.getInstance(VideoPlayerActivity.this);
        String token = userManager.getToken();

        if (token == null || token.isEmpty()) {
            Log.e("VideoPlayerActivity", "Token为空，无法调用签到接口");
            return;
        }

        long timestamp = System.currentTimeMillis() / 1000;
        int uid = userManager.getUserId();

        Log.d("VideoPlayerActivity", "进入时调用签到接口获得会员, uid=" + uid);

        Call<SignInResponse> call = ApiClient.getApiService().signGetVip(token, timestamp, uid);

        call.enqueue(new Callback<SignInResponse>() {
            @Override
            public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    SignInResponse signInResponse = response.body();
                    if (signInResponse.getCode() == 1) {
                        Log.d("VideoPlayerActivity", "进入时签到成功: " + signInResponse.getMsg());

                        // 显示签到成功提示
                        Toast.makeText(VideoPlayerActivity.this, signInResponse.getMsg(), Toast.LENGTH_LONG).show();

                        // 刷新会员状态：先按服务器返回更新保存的用户
                        VipStatusManager.getInstance(VideoPlayerActivity.this).getVipStatus((isVipMember, vipEndTime) -> {
                            // The stored user is updated from the server before checkVipStatus
                            // rereads it, so isVip changes only once this callback runs.
                            userManager.updateVip(isVipMember, vipEndTime);
                            checkVipStatus();
                        });

                        // 停止试看监控
                        stopTrialMonitoring();

                        // 如果有返回数据，显示会员获得信息
                        SignInResponse.SignInData data = signInResponse.getData();
                        if (data != null) {
                            String successMessage = String.format("获得%d小时会员\n会员到期时间：%s",
                                    data.getAddHours(), data.getNewVipEndTime());
                            Toast.makeText(VideoPlayerActivity.this, successMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.w("VideoPlayerActivity", "进入时签到失败: " + signInResponse.getMsg());
                        Toast.makeText(VideoPlayerActivity.this, signInResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e("VideoPlayerActivity", "进入时签到接口请求失败");
                }
            }

            @Override
            public void onFailure(Call<SignInResponse> call, Throwable t) {
                Log.e("VideoPlayerActivity", "进入时签到网络请求失败: " + t.getMessage());
            }
        });
    }

    /**
     * 显示插屏广告
     */
    private void showInterstitialAdIfNeeded() {
        // 1. 获取上次插屏广告展示时间
        SharedPreferences prefs = getSharedPreferences(PREFS_AD_TIME, MODE_PRIVATE);
        // Shows at most one interstitial per two hours, counted from the last show, not the last
        // load. Example: a last show 90 min ago gives 5,400,000 < 7,200,000 ms, so nothing loads.
        // A missing timestamp reads as 0 and allows a show.
        long lastInterstitialTime = prefs.getLong(KEY_LAST_INTERSTITIAL_TIME, 0);

        // 2. 检查插屏广告间隔（2小时 = 7200000毫秒）
        long twoHoursInMillis = 2 * 60 * 60 * 1000;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastInterstitialTime < twoHoursInMillis) {
            Log.d(TAG, "插屏广告间隔未到，不显示");
            return;
        }

        // 3. 加载并显示插屏广告
        String insertId = adConfigManager.getInsertId();
        if (insertId == null || insertId.isEmpty()) {
            Log.d(TAG, "插屏广告ID为空，不加载");
            return;
        }

        Log.d(TAG, "加载进入时插屏广告: " + insertId);

        entryInterstitialAd = new DCInterstitialAd(this);

        DCloudAdSlot adSlot = new DCloudAdSlot.Builder()
                .adpid(insertId)
                .build();

        entryInterstitialAd.load(adSlot, new DCInterstitialAdLoadListener() {
            @Override
            public void onInterstitialAdLoad() {
                Log.d(TAG, "进入时插屏广告加载成功");
                isEntryInterstitialAdLoaded = true;
                showEntryInterstitialAd();
            }

            @Override
            public void onError(int errorCode, String errorMsg, JSONArray jsonArray) {
                Log.e(TAG, "进入时插屏广告加载失败: code=" + errorCode + ", msg=" + errorMsg);
                isEntryInterstitialAdLoaded = false;
            }
        });
    }

    /**
     * 显示进入时插屏广告
     */
    private void showEntryInterstitialAd() {
        // Shows only a loaded ad; close and show errors clear the loaded flag.
        if (entryInterstitialAd == null || !isEntryInterstitialAdLoaded) {
            return;
        }

        entryInterstitialAd.setInterstitialAdListener(new DCInterstitialAdListener() {
            @Override
            public void onShow() {
                Log.d(TAG, "进入时插屏广告展示");

                // 记录广告展示时间
                SharedPreferences prefs = getSharedPreferences(PREFS_AD_TIME, MODE_PRIVATE);
                // The time is written when the ad actually shows, so a load that never shows does
                // not start the two-hour wait.
                prefs.edit().putLong(KEY_LAST_INTERSTITIAL_TIME, System.currentTimeMillis()).apply();
            }

            @Override
            public void onClick() {
                Log.d(TAG, "进入时插屏广告被点击");
            }

            @Override
            public void onVideoPlayEnd() {
                Log.d(TAG, "进入时插屏广告视频播放完毕");
            }

            @Override
            public void onSkip() {
                Log.d(TAG, "用户跳过进入时插屏广告");
            }

            @Override
            public void onClose() {
                Log.d(TAG, "进入时插屏广告关闭");
                isEntryInterstitialAdLoaded = false;
            }

            @Override
            public void onShowError(int errorCode, String errorMsg) {
                Log.e(TAG, "进入时插屏广告展示错误: code=" + errorCode + ", msg=" + errorMsg);
                isEntryInterstitialAdLoaded = false;
            }
        });

        entryInterstitialAd.show(this);
    }

    private void showLoading() {
    }

    private void hideLoading() {
    }

    private void startBufferUpdate() {

    }
}

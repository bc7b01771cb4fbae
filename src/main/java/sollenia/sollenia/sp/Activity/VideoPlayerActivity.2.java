package sollenia.sollenia.sp.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.orhanobut.hawk.Hawk;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.CaiNiXiHuanAdapter;
import sollenia.sollenia.sp.adapter.CommentAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.VideoDetailData;
import sollenia.sollenia.sp.model.VideoDetailResponse;
import sollenia.sollenia.sp.model.VideoListResponse;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Player screen that combines playback with the detail, recommendation ("猜你喜欢") and comment tabs,
 * and turns raw touches on the player into seek, brightness, volume and hold-to-speed-up gestures.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    private Handler handler;
    private Runnable hideControlsRunnable;
    private Runnable hideTimeDisplayRunnable;
    private Runnable longPressRunnable;
    private Runnable speedUpAnimationRunnable;
    private Runnable updateProgressRunnable; // 播放进度更新任务

    private CustomGSYVideoPlayer gsyVideoPlayer;
    private RecyclerView recyclerViewPlaySources;
    private RecyclerView recyclerViewEpisodes;
    private RecyclerView recyclerViewCaiNiXiHuan;
    private RecyclerView recyclerViewComments;
    private FrameLayout commentLayout;
    private EditText etCommentInput;
    private TextView btnSendComment;
    private CommentAdapter commentAdapter;
    private TextView tvRefreshCaiNiXiHuan;


    private TextView tvTabVideo;
    private TextView tvTabComment;

    private LinearLayout videoDetailLayout;
    private FrameLayout touping;
    private LinearLayout layoutBatteryTime;
    private TextView tvBatteryLevel;
    private TextView tvCurrentTime;

    private LinearLayout caiNiXiHuanLayout;
    private TextView tvTimeDisplay;

    private CaiNiXiHuanAdapter caiNiXiHuanAdapter;
    private int videoId;
    private List<VideoModel> caiNiXiHuanList = new ArrayList<>();
    private VideoDetailData currentVideoDetailData;
    private String currentVideoUrl;
    private List<String> currentEpisodes = new ArrayList<>();
    private int currentEpisodeIndex = 0;
    private ImageView danmuKaiGuanIcon;
    private FrameLayout feedAdContainerGr;


    private TextView tvReverseOrder;

    private GestureDetector gestureDetector;
    private boolean isSpeedUpMode = false;
    private boolean isLongPressDetected = false; // 标记是否检测到长按
    private boolean isScrolling = false; // 标记是否处于滑动状态

    private float screenWidth;
    private float lastTouchY;

    // 记录第一个手指按下时的坐标，用于判断移动距离
    private float initialTouchX = 0;
    private float initialTouchY = 0;

    private AudioManager audioManager;

    private float brightnessAccumulator = 0;
    private float volumeAccumulator = 0;
    private FrameLayout loadingLayout;

    private TextView tvVideoScore;
    private TextView tvVideoRemarks;
    private TextView nianfen;
    private TextView tvVodArea;

    // 绑定视图
    private void initViews() {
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
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every item takes one span, so the recommendations form a uniform three-column
                // grid.
                return 1;
            }
        });
        recyclerViewCaiNiXiHuan.setLayoutManager(gridLayoutManager);

        caiNiXiHuanAdapter = new CaiNiXiHuanAdapter(this, caiNiXiHuanList);
        caiNiXiHuanAdapter.setOnVideoItemClickListener(videoId -> {
            // The lambda parameter shadows the field, so "this." is required to switch the screen
            // to the clicked video.
            this.videoId = videoId;
            // 加载新视频的详情
            loadVideoDetails();
        });
        recyclerViewCaiNiXiHuan.setAdapter(caiNiXiHuanAdapter);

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
        // The runnables are created once and reused by reference so that removeCallbacks can
        // cancel the exact instance that was posted.
        hideControlsRunnable = () -> {
            // 隐藏控制栏的逻辑（如果有）
        };
        // Shared by the seek readout and the brightness/volume tip. Callers remove it before
        // reposting so the latest text stays up for its full delay.
        hideTimeDisplayRunnable = () -> tvTimeDisplay.setVisibility(View.GONE);
        speedUpAnimationRunnable = () -> {
            if (isSpeedUpMode) {
                animateSpeedUpIndicator();
                // Self-reposting loop. It stops on the first tick after isSpeedUpMode becomes
                // false.
                handler.postDelayed(speedUpAnimationRunnable, 1000);
            }
        };

        updateProgressRunnable = () -> {
            if (gsyVideoPlayer == null) return;
            if (gsyVideoPlayer.isInPlayingState()) {
                // The 10000 and 1000 constants treat this position as milliseconds.
                int currentSecond = (int) (gsyVideoPlayer.getCurrentPositionWhenPlaying());
                int saveInterval = 10000; // 每10秒保存一次
                // With a 1000 ms tick, about one tick falls in each 1000 ms window. For example,
                // 20450 % 10000 = 450 saves, while 21450 gives 1450 and skips, so history is saved
                // roughly every 10 s.
                if (currentSecond % saveInterval < 1000) {
                    savePlayHistory();
                }
                // The loop reposts only while playing. Once playback stops it ends and has to be
                // posted again to resume.
                handler.postDelayed(updateProgressRunnable, 1000);
            }
        };

        // 投屏
        touping.setOnClickListener(v -> {
            if (gsyVideoPlayer != null) {
                // Pauses local playback before handing the same URL, title and episode index to
                // the cast screen.
                gsyVideoPlayer.onVideoPause();
            }
            Intent intent = new Intent(VideoPlayerActivity.this, CastDeviceActivity.class);
            intent.putExtra("VIDEO_URL", currentVideoUrl);
            intent.putExtra("VIDEO_TITLE", tvVideoTitle.getText().toString());
            // putStringArrayListExtra takes an ArrayList, so the episode list is copied into one.
            intent.putStringArrayListExtra("VIDEO_PLAYLIST", new ArrayList<>(currentEpisodes));
            intent.putExtra("CURRENT_EPISODE_INDEX", currentEpisodeIndex);
            startActivity(intent);
        });

        switchToVideoTab();
    }

    private void loadCaiNiXiHuanData() {
        // -1 means no video is selected, so there is nothing to base recommendations on.
        if (videoId == -1) return;
        if (currentVideoDetailData != null) {
            loadCaiNiXiHuanByTypeAndYear(currentVideoDetailData.getTypeId(), currentVideoDetailData.getVodYear());
        } else {
            ApiClient.getApiService().getVideoDetail(videoId).enqueue(new Callback<VideoDetailResponse>() {
                @Override
                public void onResponse(Call<VideoDetailResponse> call, Response<VideoDetailResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                        VideoDetailData videoDetailData = response.body().getData();
                        // Caching the detail lets later refresh taps skip this request.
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
     * Fills the recommendation grid for a type/year pair. It serves Hawk's stored list when
     * present and otherwise fetches and stores it. Both paths show at most 18 random items.
     */
    private void loadCaiNiXiHuanByTypeAndYear(int typeId, String year) {
        // 生成缓存Key（唯一标识，避免重复）
        String cacheKey = "CAI_NI_XI_HUAN_" + typeId + "_" + year;

        // 1. 先检查缓存是否存在
        if (Hawk.contains(cacheKey)) {
            List<VideoModel> cachedList = Hawk.get(cacheKey);
            Log.d("CaiNiXiHuanCache", "使用缓存数据，Key：" + cacheKey);

            // 后续逻辑复用（随机取18条、更新数据、显示布局）
            List<VideoModel> randomVideoList = getRandomSubList(cachedList, 18);
            caiNiXiHuanList.clear();
            caiNiXiHuanList.addAll(randomVideoList);
            caiNiXiHuanAdapter.updateData(caiNiXiHuanList);
            caiNiXiHuanLayout.setVisibility(View.VISIBLE);
            recyclerViewCaiNiXiHuan.setVisibility(View.VISIBLE);

            // Each refresh on a cached key reshuffles the stored list without touching the
            // network.
            return; // 缓存数据加载完成，直接返回，不请求接口
        }

        // 2. 缓存不存在，请求接口
        ApiClient.getApiService().getCaiNiXiHuanData(typeId, year).enqueue(new Callback<VideoListResponse>() {
            @Override
            public void onResponse(Call<VideoListResponse> call, Response<VideoListResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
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
     * Returns up to maxCount items in random order. Lists at or under the limit come back as the
     * same instance, unshuffled.
     */
    private List<VideoModel> getRandomSubList(List<VideoModel> originalList, int maxCount) {
        // 如果数据不超过 maxCount 条，直接返回原始列表
        if (originalList.size() <= maxCount) {
            // The original list itself is returned here. The callers clear caiNiXiHuanList, not
            // this list, so the result is still intact when it is copied.
            return originalList;
        }

        // 数据超过 maxCount 条，随机打乱后取前 maxCount 条
        List<VideoModel> newList = new ArrayList<>(originalList);
        Collections.shuffle(newList);
        return newList.subList(0, Math.min(maxCount, newList.size()));
    }

    private FrameLayout favoriteLayout;
    private ImageView ivFavorite;
    private TextView tvFavorite;


    private TextView tvVideoTitle;

    private TextView tvSelectEpisode;
    private TextView tvTitle;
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

                    // An unknown or unprepared duration (0 or less) disables seeking but still
                    // consumes the event.
                    if (duration <= 0) return true;

                    // Every onScroll event moves one second regardless of drag length, so seek
                    // speed follows the event rate.
                    long seekStep = 1000;
                    long newPosition;

                    // distanceX > 0 是向左滑动，时间减少
                    if (distanceX > 0) {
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
                    // lastTouchY is reset on ACTION_DOWN. A positive delta means the finger moved
                    // up, which raises brightness or volume.
                    float deltaY = lastTouchY - currentY;

                    // The left half controls brightness and the right half controls volume. This
                    // relies on screenWidth holding the width; at 0 every vertical swipe goes to
                    // volume.
                    if (currentX < screenWidth / 2) {
                        adjustScreenBrightness(deltaY);
                    } else {
                        adjustMediaVolume(deltaY);
                    }

                    lastTouchY = currentY;

                    if (isSpeedUpMode) { // 增加判断
                        // 滑动打断长按加速，复用resetSpeed的逻辑
                        resetSpeed();
                    }
                }
                return true;
            }
        });

        gsyVideoPlayer.setOnTouchListener((v, event) -> {
            // The detector sees every event first. Returning true below consumes all touches, so
            // the player's own touch handling never receives them.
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
                    float dx = event.getX() - initialTouchX;
                    float dy = event.getY() - initialTouchY;
                    // Distance is measured from the down point, not per event. For example, dx =
                    // 20 and dy = 25 give about 32 px, which exceeds the 30 px slop and cancels
                    // the long press.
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

                    // Accumulators start from zero on each gesture, so leftover drag never
                    // triggers a step in the next one.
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

    private void adjustScreenBrightness(float deltaY) {
        try {
            brightnessAccumulator += deltaY;
            // Drag must add up to 25 px before a step. Afterwards the accumulator keeps 70%, so a
            // continued drag steps sooner. For example, 30 px steps and leaves 21, and 4 more px
            // reaches 25 and steps again.
            if (Math.abs(brightnessAccumulator) < 25) return;

            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            float adjustment = brightnessAccumulator > 0 ? 0.01f : -0.01f;
            // 亮度限制在 0~1 之间
            lp.screenBrightness = Math.max(0, Math.min(1, lp.screenBrightness + adjustment));
            window.setAttributes(lp);

            // %.0f rounds, so 0.455 displays as 46%.
            String brightnessText = String.format("亮度：%.0f%%", lp.screenBrightness * 100);
            showAdjustTip(brightnessText);
            brightnessAccumulator *= 0.7f;
        } catch (Exception e) {
            Toast.makeText(this, "亮度调节失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void adjustMediaVolume(float deltaY) {
        if (audioManager == null) return;

        volumeAccumulator += deltaY;
        if (Math.abs(volumeAccumulator) < 25) return;

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // One percent of the maximum, floored, with a minimum of 1. With a maximum of 15, 0.15
        // floors to 0 and becomes 1, so each step is one volume index.
        int step = (int) (maxVolume * 0.01f);
        if (step < 1) step = 1;

        int adjustment = (volumeAccumulator > 0 ? 1 : -1) * step;
        int newVolume = Math.max(0, Math.min(maxVolume, currentVolume + adjustment));

        // Flags 0 suppress the system volume UI. Feedback comes only from showAdjustTip.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        // Float division keeps the percentage from collapsing to 0. For example, 7 / 15 gives 46%.
        int volumePercent = (int) ((newVolume / (float) maxVolume) * 100);
        String volumeText = String.format("音量：%d%%", volumePercent);
        showAdjustTip(volumeText);

        volumeAccumulator *= 0.7f;
    }

    private void showAdjustTip(String text) {
        tvTimeDisplay.setText(text);
        tvTimeDisplay.setVisibility(View.VISIBLE);
        // The background set here stays after hiding, so a later seek readout also shows it.
        tvTimeDisplay.setBackgroundColor(Color.argb(150, 0, 0, 0)); // 半透明背景
        handler.removeCallbacks(hideTimeDisplayRunnable);
        // The tip stays up 1500 ms, while the seek readout in onScroll hides after 1000 ms.
        handler.postDelayed(hideTimeDisplayRunnable, 1500);
    }

}

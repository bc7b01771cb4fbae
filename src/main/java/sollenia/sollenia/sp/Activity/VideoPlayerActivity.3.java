package sollenia.sollenia.sp.Activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.EpisodeAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.model.ParseVideoResponse;
import sollenia.sollenia.sp.model.VodUrlWithPlayer;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;
import sollenia.sollenia.sp.player.GSYPlayerManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoPlayerActivity extends AppCompatActivity {
    private CustomGSYVideoPlayer gsyVideoPlayer;
    private FrameLayout loadingLayout;
    private LinearLayout videoDetailLayout;
    private FrameLayout commentLayout;
    private ImageView iv_video_bg;
    private FrameLayout bofang;
    private LinearLayout xiangqing;
    private TextView tvTitle;
    private TextView tvVideoTitle;
    private TextView tvSelectEpisode;
    private TextView tvReverseOrder;
    private PlayHistoryDao playHistoryDao;

    private EpisodeAdapter episodeAdapter;
    private List<String> currentEpisodes = new ArrayList<>();
    private List<VodUrlWithPlayer> playSources = new ArrayList<>();

    private boolean hasSkippedOpening = false;
    private boolean isReverseOrder = false;
    private int currentEpisodeIndex = 0;
    /**
     * Index in the unreversed list. In reverse order it is size - 1 - currentEpisodeIndex: with 10
     * episodes, display index 2 maps to original index 7.
     */
    private int originalEpisodeIndex = 0;
    private boolean hasShownTrialHint = false;

    private String currentVideoUrl;

    private ImageView btnPrevEpisode, btnNextEpisode;
    private ImageView quanping;
    private int currentPlaySourceIndex = 0;
    private boolean isRestoringHistory = false;

    /**
     * 1 means inline and 2 means fullscreen. onBackPressed and the status bar appearance both
     * branch on it.
     */
    private int qp = 1;
    private int currentResizeMode = 0;
    /**
     * Maps currentResizeMode (0 to 4) to the value passed to changeScreenScaleType. The values are
     * not in ascending order: index 3 gives 4 and index 4 gives 3.
     */
    private int[] resizeModeValues = {0, 1, 2, 4, 3};

    private boolean isVerticalVideo = false;

    private void toggleControlPanel() {
        if (gsyVideoPlayer != null) {
            gsyVideoPlayer.toggleUiVisibility();
        }
    }

    private void setupControlButtons() {
        quanping = findViewById(R.id.quanping);
        iv_video_bg = findViewById(R.id.iv_video_bg);
        bofang = findViewById(R.id.bofang);
        xiangqing = findViewById(R.id.xiangqing);

        if (quanping != null) {
            quanping.setOnClickListener(v -> {
                if (gsyVideoPlayer != null) {
                    quanpqiehuan();
                }
            });
        }

        if (tvSelectEpisode != null) {
            tvSelectEpisode.setOnClickListener(v -> {
                Log.d("132256885585","点击");
                showEpisodeGridPopup();
            });
        }

        if (tvReverseOrder != null) {
            tvReverseOrder.setOnClickListener(v -> {
                // The label is swapped with the flag. The list is rebuilt only once the adapter
                // exists.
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
     * Toggles between inline (qp == 1) and fullscreen (qp == 2). Inline, the player frame is 190dp
     * high and the details panel is shown.
     */
    private void quanpqiehuan() {
        ViewGroup.LayoutParams layoutParams = bofang.getLayoutParams();
        if (qp == 1) {
            // Re-reads the video size so the orientation chosen in enterFullScreen and passed to
            // setFullscreenMode matches the current video.
            refreshVideoOrientation();
            Log.d("FullScreen", "全屏切换前: isVerticalVideo=" + isVerticalVideo);
            enterFullScreen();
            xiangqing.setVisibility(View.GONE);
            Log.d("qp335652","1=qp="+qp);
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
            // qp must change before the final updateStatusBarForCurrentMode call below. The call
            // inside enterFullScreen still sees qp == 1, so the call after this branch is what
            // applies the fullscreen appearance.
            qp = 2;

        } else {
            Log.d("qp335652","qp="+qp);
            exitFullScreen();
            xiangqing.setVisibility(View.VISIBLE);
            // Requested after exitFullScreen, so portrait wins over the orientation it restored.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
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
            qp = 1;
            // Re-selects whichever tab was visible before, falling back to the video tab when
            // neither is visible.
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

    private void updateStatusBarForCurrentMode() {
        if (qp == 2) {
            setStatusBarAppearanceLight(true);
        } else {
            setStatusBarAppearanceLight(false);
        }
    }

    /**
     * In fullscreen, back only leaves fullscreen and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (qp == 2) {
            quanpqiehuan();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Zero width or height means the size is not known yet, and the previous isVerticalVideo value
     * is kept. A square video counts as landscape because the test is strict.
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
        // Returns 0 when the system dimension cannot be found.
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Holds the orientation requested before entering fullscreen. Its default,
     * SCREEN_ORIENTATION_UNSPECIFIED, has the value -1 that exitFullScreen checks against.
     */
    private int mOriginalScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private void enterFullScreen() {
        Window window = getWindow();
        if (window == null) return;

        refreshVideoOrientation();

        // Saved before it is overwritten below, so exitFullScreen can put it back.
        mOriginalScreenOrientation = getRequestedOrientation();

        if (isVerticalVideo) {
            // 竖屏视频，强制竖屏全屏
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.d("FullScreen", "竖屏视频，使用竖屏全屏模式");
        } else {
            // 横屏视频，使用横屏
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.d("FullScreen", "横屏视频，使用横屏全屏模式");
        }

        // 移除根内容的 padding，让内容占满全屏
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setPadding(0, 0, 0, 0);
        }

        // API 30+ hides the bars through WindowInsetsController, and a swipe shows them
        // temporarily. Older versions use the system UI flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Android 11 (API 30) 及以上：使用新 API，隐藏状态栏和导航栏
            android.view.WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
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
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
        }

        Log.d("qp132655", "进入全屏");
        
        // 更新状态栏颜色
        updateStatusBarForCurrentMode();
    }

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

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Android 11 及以上：恢复新 API
            window.setDecorFitsSystemWindows(true);
            android.view.WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                // 显示状态栏和导航栏
                controller.show(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_DEFAULT);
            }
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            window.setAttributes(attributes);
        } else {
            // Android 10 及以下：恢复传统设置
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
            
            // 恢复刘海屏模式为 DEFAULT
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                window.setAttributes(attributes);
            }
        }

        // 恢复状态栏颜色
        window.setStatusBarColor(android.graphics.Color.BLACK);

        // 重置 content 的 padding 和 insets
        if (content != null) {
            content.setPadding(0, 0, 0, 0);
            // Padding is reset and insets are requested again, so layout recomputes after decor
            // fitting is switched back on.
            content.requestApplyInsets();
            content.requestLayout();
        }

        Log.d("qp132655", "退出全屏");
        
        // 更新状态栏颜色
        updateStatusBarForCurrentMode();
    }



    private void applyCurrentScaleMode() {
        // An index outside the table leaves the scale type unchanged.
        if (currentResizeMode >= 0 && currentResizeMode < resizeModeValues.length) {
            gsyVideoPlayer.changeScreenScaleType(resizeModeValues[currentResizeMode]);
        }
    }

    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 190dp at density 2.75 gives 522.5 + 0.5 = 523.
        return (int) (dpValue * scale + 0.5f);
    }

    private void updateControlButtons() {
        if (btnPrevEpisode != null && btnNextEpisode != null) {
            btnPrevEpisode.setEnabled(currentEpisodeIndex > 0);
            // With an empty list, size - 1 is -1, so both buttons end up disabled.
            btnNextEpisode.setEnabled(currentEpisodeIndex < currentEpisodes.size() - 1);
        }
    }

    /**
     * The trial state is reset before the index check, so monitoring stops even when nothing is
     * played.
     */
    private void playCurrentEpisode() {
        // 重置试看状态
        stopTrialMonitoring();
        hasShownTrialHint = false;

        if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
            String episodeUrl = currentEpisodes.get(currentEpisodeIndex);
            // Each entry is "name$url". split takes a regex, so the $ is escaped. Only the first
            // two fields are used, and an entry without a $ is skipped without playing anything.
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
                // Cleared for each new episode so the opening can be skipped again.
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

    private void playVideoDirectly(String videoUrl, String finalTitle) {
        // An empty or null URL shows a toast and returns before the loading view or the request.
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        currentVideoUrl = videoUrl;
        showLoading();

        // playerCode stays empty when the source index is out of range or the code is null, so
        // parseVideo never receives null.
        String playerCode = "";
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            playerCode = playSources.get(currentPlaySourceIndex).getCode();
        }
        if (playerCode == null) {
            playerCode = "";
        }

        // Any unsuccessful response, missing body, code other than 1, or network failure falls
        // back to the unparsed URL with the "exo" engine. Retrofit delivers these callbacks on the
        // main thread on Android.
        ApiClient.getApiService().parseVideo(playerCode, videoUrl).enqueue(new Callback<ParseVideoResponse>() {
            @Override
            public void onResponse(Call<ParseVideoResponse> call, Response<ParseVideoResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    ParseVideoResponse body = response.body();
                    String finalUrl = body.getFinalPlayUrl(videoUrl);
                    // The engine parameter is set before playWithGSY on every path, so setUp
                    // always runs after it.
                    GSYPlayerManager.initWithNhParam(body.getNh());
                    
                    playWithGSY(finalUrl, finalTitle);
                } else {
                    GSYPlayerManager.initWithNhParam("exo");
                    playWithGSY(videoUrl, finalTitle);
                }
            }

            @Override
            public void onFailure(Call<ParseVideoResponse> call, Throwable t) {
                GSYPlayerManager.initWithNhParam("exo");
                playWithGSY(videoUrl, finalTitle);
            }
        });
    }

    private void playWithGSY(String playUrl, String title) {
        // Replaces the episode URL stored by playVideoDirectly with the URL actually played, which
        // may be the parsed one.
        currentVideoUrl = playUrl;
        
        // 隐藏加载动画
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }

        if (gsyVideoPlayer != null) {
            Log.e("ggaa6665585222", "【切换剧集】当前全屏状态: " + gsyVideoPlayer.isIfCurrentIsFullscreen());
            
            if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
                Log.e("ggaa6665585222", "【切换剧集】全屏模式下切换视频 - 使用原播放器实例");
                // 使用 true 保持缓存
                gsyVideoPlayer.setUp(playUrl, true, title);
                // 开始播放
                gsyVideoPlayer.startPlayLogic();
            } else {
                Log.e("ggaa6665585222", "【切换剧集】普通模式下切换视频");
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
        Log.e("ggaa6665585222", "【切换剧集】更新按钮状态 - hasPrev: " + hasPrev + ", hasNext: " + hasNext + ", currentIndex: " + currentEpisodeIndex);

        // 保存历史记录（正在恢复历史记录时不保存）
        if (playHistoryDao != null && !isFinishing() && !isRestoringHistory) {
            savePlayHistory();
        }
    }

    private void playPreviousEpisode() {
        Log.e("ggaa6665585222", "【上一集】点击上一集按钮 - 当前显示索引: " + currentEpisodeIndex + ", 原始索引: " + originalEpisodeIndex);
        
        // Moves the display index, then derives the original index from the current order.
        if (currentEpisodeIndex > 0) {
            currentEpisodeIndex--;
            if (isReverseOrder) {
                originalEpisodeIndex = currentEpisodes.size() - 1 - currentEpisodeIndex;
            } else {
                originalEpisodeIndex = currentEpisodeIndex;
            }
            
            Log.e("ggaa6665585222", "【上一集】切换到显示索引: " + currentEpisodeIndex + ", 原始索引: " + originalEpisodeIndex);
            playCurrentEpisode();
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(currentEpisodeIndex);
            }
            // The buttons are set here right away because playWithGSY only refreshes them after
            // the parse request answers.
            boolean hasPrev = currentEpisodeIndex > 0;
            boolean hasNext = currentEpisodeIndex < currentEpisodes.size() - 1;
            gsyVideoPlayer.setEpisodeButtonsVisible(hasPrev, hasNext);
            Toast.makeText(this, "正在播放上一集", Toast.LENGTH_SHORT).show();
        } else {
            Log.e("ggaa6665585222", "【上一集】已经是第一集");
            Toast.makeText(this, "已经是第一集了", Toast.LENGTH_SHORT).show();
        }
    }

    private void playNextEpisode() {
        Log.e("ggaa6665585222", "【下一集】点击下一集按钮 - 当前显示索引: " + currentEpisodeIndex + ", 原始索引: " + originalEpisodeIndex);
        
        // The upper bound is size - 1, so an empty list never advances.
        if (currentEpisodeIndex < currentEpisodes.size() - 1) {
            currentEpisodeIndex++;
            if (isReverseOrder) {
                originalEpisodeIndex = currentEpisodes.size() - 1 - currentEpisodeIndex;
            } else {
                originalEpisodeIndex = currentEpisodeIndex;
            }
            
            Log.e("ggaa6665585222", "【下一集】切换到显示索引: " + currentEpisodeIndex + ", 原始索引: " + originalEpisodeIndex);
            playCurrentEpisode();
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(currentEpisodeIndex);
            }
            boolean hasPrev = currentEpisodeIndex > 0;
            boolean hasNext = currentEpisodeIndex < currentEpisodes.size() - 1;
            gsyVideoPlayer.setEpisodeButtonsVisible(hasPrev, hasNext);
            Toast.makeText(this, "正在播放下一集", Toast.LENGTH_SHORT).show();
        } else {
            Log.e("ggaa6665585222", "【下一集】已经是最后一集");
            Toast.makeText(this, "已经是最后一集了", Toast.LENGTH_SHORT).show();
        }
    }

    private void showEpisodeGridDialog() {
        Log.e("ggaa6665585222", "【选集】点击选集按钮");
        showEpisodeGridPopupq();
    }

}

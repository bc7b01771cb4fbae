package sollenia.sollenia.sp.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import sollenia.sollenia.sp.adapter.EpisodeAdapter;
import sollenia.sollenia.sp.adapter.EpisodeGridAdapter;
import sollenia.sollenia.sp.adapter.PlaySourceAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.model.ParseVideoResponse;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.VideoDetailData;
import sollenia.sollenia.sp.model.VideoDetailResponse;
import sollenia.sollenia.sp.model.VodUrlWithPlayer;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;
import sollenia.sollenia.sp.player.GSYPlayerManager;

import jp.wasabeef.glide.transformations.BlurTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 视频播放页面
 */
public class VideoPlayerActivity extends AppCompatActivity {

    // UI组件声明
    private CustomGSYVideoPlayer gsyVideoPlayer;
    private TextView tvVideoTitle, tvVideoScore,tvTitle,tvVideoRemarks,nianfen,tvVodArea;
    private ImageView iv_video_bg;
    private RecyclerView recyclerViewPlaySources, recyclerViewEpisodes;

    private PopupWindow episodePopupWindow;
    private EpisodeGridAdapter episodeGridAdapter;
    private FrameLayout loadingLayout;

    // 适配器
    private PlaySourceAdapter playSourceAdapter;
    private EpisodeAdapter episodeAdapter;

    // 数据相关
    private int videoId;
    private String currentVideoUrl;
    private List<String> currentEpisodes = new ArrayList<>();
    private List<VodUrlWithPlayer> playSources = new ArrayList<>();

    // 控制相关
    private Handler handler;
    private Runnable longPressRunnable;
    private boolean isLongPressDetected = false;
    private boolean isScrolling = false;
    // 当前选中的剧集索引（显示索引，用于UI显示）
    private int currentEpisodeIndex = 0;
    private boolean isReverseOrder = false; // 倒序状态

    /**
     * Always counts in source order, while currentEpisodeIndex counts in displayed order. When
     * isReverseOrder is true, the two are related by size - 1 - index.
     */
    private int originalEpisodeIndex = 0; // 原始索引（正序排列）
    private PlayHistoryDao playHistoryDao;

    // 播放相关
    private long playbackPosition = 0;
    private boolean playWhenReady = true;
    // 当前播放器类型
    private String currentPlayerType = "exo"; // 默认ExoPlayer

    // 当前选中的播放源索引
    private int currentPlaySourceIndex = 0;

    private String coverImageUrl = "";

    private VideoDetailData currentVideoDetailData; // 完整的视频数据


    // 历史恢复标志和缓存
    private boolean isRestoringHistory = false;
    private PlayHistory cachedPlayHistory = null;

    // 选集数据是否已完全加载
    private boolean isEpisodesLoaded = false;
    /**
     * Set together with restorePosition whenever an episode is chosen from history.
     */
    private boolean needRestoreProgress = false; // 标记是否需要恢复进度
    private long restorePosition = 0;
    // 是否从下载列表跳转过来
    private boolean isPlayingDownloaded = false;
    private String downloadedVideoUrl = "";

    private void scrollEpisodeListToCenter(int position) {
        if (recyclerViewEpisodes == null || position < 0) return;

        RecyclerView.LayoutManager layoutManager = recyclerViewEpisodes.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            // 计算屏幕宽度的一半减去item宽度的一半，实现居中
            int itemWidth = 120; // item的宽度
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Offset of the item's left edge that centres it. For example, on a 1080-pixel-wide
            // screen: 540 - 60 = 480. itemWidth is taken as pixels, not dp.
            int offset = (screenWidth / 2) - (itemWidth / 2);

            linearLayoutManager.scrollToPositionWithOffset(position, offset);
        }
    }
    // 从Intent获取视频ID及下载相关参数
    private void getVideoIdFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // -1 marks a missing id; loadVideoDetails stops on it.
            videoId = intent.getIntExtra("video_id", -1);

            // 检查是否是播放下载视频
            isPlayingDownloaded = intent.getBooleanExtra("from_download", false);
            if (isPlayingDownloaded) {
                downloadedVideoUrl = intent.getStringExtra("download_url");
                // episode_index is read only for downloaded videos; otherwise the display index
                // stays 0.
                currentEpisodeIndex = intent.getIntExtra("episode_index", 0);
            }
        }
    }

    // 加载视频详情
    private void loadVideoDetails() {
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
        currentEpisodes.clear();
        playSources.clear();
        cachedPlayHistory = null;

        // 在后台异步查询播放历史
        new Thread(this::queryPlayHistory).start();

        Call<VideoDetailResponse> call = ApiClient.getApiService().getVideoDetail(videoId);
        call.enqueue(new Callback<VideoDetailResponse>() {
            @Override
            public void onResponse(Call<VideoDetailResponse> call, Response<VideoDetailResponse> response) {
                // 隐藏加载容器
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                // Only a body code of 1 counts as success; any other code is treated like an HTTP
                // error.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    VideoDetailResponse detailResponse = response.body();
                    displayVideoDetails(detailResponse.getData());
                    // Delayed 500 ms after the details are displayed.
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
        this.currentVideoDetailData = videoData;
        // 更新标题
        tvVideoTitle.setText(videoData.getVodName());
        // 更新评分
        tvVideoScore.setText(videoData.getVodScore() + "分");

        // Radius 85 with 5x downsampling gives a heavily blurred background from the cover image.
        BlurTransformation blurTransformation = new BlurTransformation(85, 5);
        (Glide.with(this).load(videoData.getVodPic()).
                transform(blurTransformation)).into(iv_video_bg);


        // 设置vod_remarks（如果不为空）和地区
        String vodRemarks = videoData.getVodRemarks();
        if (vodRemarks != null && !vodRemarks.isEmpty()) {
            // 截取前5个字符
            String truncatedRemarks = vodRemarks.length() > 5 ? vodRemarks.substring(0, 5) + "..." : vodRemarks;
            tvVideoRemarks.setText(truncatedRemarks);
            tvVideoRemarks.setVisibility(View.VISIBLE);
        } else {
            tvVideoRemarks.setVisibility(View.GONE);
        }
        // A null area shows a fixed placeholder, while an empty string is shown as is.
        tvVodArea.setText(videoData.getVodarea() != null ? videoData.getVodarea() : "未知地区");
        // 设置vod_year
        String vodYearstr = videoData.getVodYear();
        if (vodYearstr != null && !vodYearstr.isEmpty()) {
            nianfen.setText(vodYearstr);
            nianfen.setVisibility(View.VISIBLE);
        } else {
            nianfen.setVisibility(View.GONE);
        }
        tvTitle.setText(videoData.getVodName());
        coverImageUrl = videoData.getVodPic();

        // 获取播放链接列表
        List<VodUrlWithPlayer> vodUrlWithPlayerList = videoData.getVodUrlWithPlayer();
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
            recyclerViewPlaySources.setAdapter(playSourceAdapter);

            // 设置播放源点击监听器
            playSourceAdapter.setOnPlaySourceClickListener(position -> {
                // 保存当前选中的播放源索引
                currentPlaySourceIndex = position;
                // 加载选中播放源的选集列表
                loadEpisodes(playSources.get(position).getUrl());
            });

            // History is matched to a source by name, not position. An unknown name falls back to
            // source 0.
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
        // Also skips 0, which the -1 check in loadVideoDetails lets through.
        if (videoId <= 0) return;

        // The DAO read always runs on its own worker thread, so this method may be called from any
        // thread.
        new Thread(() -> {
            try {
                cachedPlayHistory = playHistoryDao.getPlayHistoryByVideoId(videoId);
            } catch (Exception e) {
                e.printStackTrace();
                cachedPlayHistory = null;
            }
        }).start();
    }

    // 更新选集列表
    private void updateEpisodeList() {
        // An empty list leaves the adapter untouched.
        if (currentEpisodes.isEmpty()) {
            return;
        }

        // Reverses a copy, then in reverse mode makes that copy currentEpisodes, so later
        // get(position) lookups follow the displayed order. Forward mode refills currentEpisodes
        // from the source string instead.
        List<String> mutableEpisodes = new ArrayList<>(currentEpisodes);
        if (isReverseOrder) {
            Collections.reverse(mutableEpisodes);
            currentEpisodes = mutableEpisodes;
            // Reversed display index from forward index. For example, with 10 episodes and forward
            // index 2, the display index is 10 - 1 - 2 = 7.
            currentEpisodeIndex = mutableEpisodes.size() - 1 - originalEpisodeIndex;
        } else {
            currentEpisodeIndex = originalEpisodeIndex;
            // 重新加载当前播放源的剧集列表
            loadEpisodesFromCurrentSource();
        }

        episodeAdapter.updateEpisodes(mutableEpisodes);
        episodeAdapter.setSelectedPosition(currentEpisodeIndex);
    }

    // 从当前播放源重新加载剧集
    private void loadEpisodesFromCurrentSource() {
        // 获取当前播放源的URL
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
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
        currentEpisodes.clear();
        if (url != null) {
            // The source string holds episodes separated by '#', each written as "name$url".
            // String.split drops trailing empty entries, so "a$x#b$y#" yields two episodes.
            String[] episodes = url.split("#");
            currentEpisodes.addAll(Arrays.asList(episodes));
        }

        // 重新创建适配器并立即设置到RecyclerView
        episodeAdapter = new EpisodeAdapter(this, currentEpisodes);
        recyclerViewEpisodes.setAdapter(episodeAdapter);

        episodeAdapter.setOnEpisodeClickListener((position, episodeUrl) -> {
            // 设置显示索引
            currentEpisodeIndex = position;

            // 更新原始索引
            if (isReverseOrder) {
                // Converts the clicked display index back to forward order with the same mapping.
                // For example, with 10 episodes, clicking display position 7 gives forward index
                // 2.
                originalEpisodeIndex = currentEpisodes.size() - 1 - currentEpisodeIndex;
            } else {
                originalEpisodeIndex = position;
            }

            // 详细日志：记录切换episode的过程
            Log.e("ggaa6665585222", "【切集】用户点击: 显示Index=" + currentEpisodeIndex + ", 原始Index=" + originalEpisodeIndex + ", episodeUrl=" + episodeUrl);
            Log.d("EpisodeSwitch", "切换到第 " + (position + 1) + " 集, 显示Index=" + currentEpisodeIndex + ", 原始Index=" + originalEpisodeIndex);


            // 先清理旧的弹幕
            if (gsyVideoPlayer != null) {
                // Clears danmaku before switching so the previous episode's comments are not shown
                // over the new one.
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
            originalEpisodeIndex = currentEpisodeIndex;
            restorePosition = playbackPosition;
            needRestoreProgress = true;

            // 通知适配器更新选择
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(currentEpisodeIndex);
            }

            // Entries without a '$' start no playback here.
            String[] parts = currentEpisodes.get(currentEpisodeIndex).split("\\$");
            if (parts.length >= 2) {
                String episodeName = parts[0];
                String videoTitle = tvVideoTitle.getText().toString();
                tvTitle.setText(videoTitle + " - " + episodeName);
                playVideo(parts[1]);
            }
        } else if (cachedPlayHistory != null) {
            // 如果有缓存的播放历史，也要处理
            int historyEpisode = cachedPlayHistory.getCurrentEpisode();
            // The history index is checked against the selected source's list, which can be
            // shorter than the one the history was saved with.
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
            playFirstEpisode();

        }

        updateControlButtons();

        // 设置选集列表居中显示当前选中项（在数据加载完成后）
        recyclerViewEpisodes.post(() -> {
            if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
                scrollEpisodeListToCenter(currentEpisodeIndex);
            }
        });

        // 预先准备遮罩列表数据
        prepareEpisodePopupAsync();


    }

    // 提取播放第一集的逻辑
    private void playFirstEpisode() {
        // With no episodes nothing plays and the display index is not reset.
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
            if (episodeGridAdapter != null) {
                episodeGridAdapter.updateEpisodes(currentEpisodes);
                // Skips selection while the index is -1 or below.
                if (currentEpisodeIndex >= 0) {
                    episodeGridAdapter.setSelectedPosition(currentEpisodeIndex);
                }
            }
        });
    }

    // 先调用解析接口，再播放视频
    private void playVideo(String videoUrl) {
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        currentVideoUrl = videoUrl;
        // Loading is shown before the asynchronous parse call; the player starts only in its
        // callbacks.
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
        String finalCode = code;
        Call<ParseVideoResponse> call = ApiClient.getApiService().parseVideo(finalCode, videoUrl);
        call.enqueue(new Callback<ParseVideoResponse>() {
            @Override
            public void onResponse(Call<ParseVideoResponse> call, Response<ParseVideoResponse> response) {
                String playUrl;
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    ParseVideoResponse parseResponse = response.body();
                    Log.d("nh556892", "原始nh字段值: [" + parseResponse.getNh() + "], lx: " + parseResponse.getLx());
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
                    Log.d("nh556892", "当前播放器内核: " + currentPlayerType + ", nh参数: " + originalNh);
                    // 开始播放
                    startPlayWithUrl(playUrl);
                } else {
                    Log.w("VideoPlayer", "解析接口返回失败，使用原始URL播放");
                    currentPlayerType = "exo";
                    GSYPlayerManager.initWithNhParam("exo");
                    Log.d("nh556892", "解析失败，使用默认播放器内核: " + currentPlayerType);
                    // 解析失败，使用原始URL播放
                    startPlayWithUrl(videoUrl);
                }
            }

            @Override
            public void onFailure(Call<ParseVideoResponse> call, Throwable t) {
                Log.e("VideoPlayer", "解析接口请求失败: " + t.getMessage());
                currentPlayerType = "exo";
                GSYPlayerManager.initWithNhParam("exo");
                Log.d("nh556892", "网络失败，使用默认播放器内核: " + currentPlayerType);
                // 网络请求失败，使用原始URL播放
                startPlayWithUrl(videoUrl);
            }
        });
    }

    // 提取出实际的GSY播放器启动逻辑
    private void startPlayWithUrl(String playUrl) {
        // Replaces the raw episode URL stored in playVideo with the URL actually handed to the
        // player.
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

        // Drops any pending long-press callback so it cannot fire against the newly started video.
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

}

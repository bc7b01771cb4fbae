package sollenia.sollenia.sp.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.DownloadSelectAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dialog.DanmuSendDialog;
import sollenia.sollenia.sp.dialog.DanmuSettingDialog;
import sollenia.sollenia.sp.dialog.LoginDialog;
import sollenia.sollenia.sp.download.VideoDownloadManager;
import sollenia.sollenia.sp.manager.DanmuConfig;
import sollenia.sollenia.sp.model.DanmuResponse;
import sollenia.sollenia.sp.model.DownloadTask;
import sollenia.sollenia.sp.model.ParseVideoResponse;
import sollenia.sollenia.sp.model.VideoDetailData;
import sollenia.sollenia.sp.model.VodUrlWithPlayer;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plays an episode list from several play sources. It also handles danmu, opening/ending skip
 * settings, and multi-episode download selection.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private int videoId;
    private List<String> currentEpisodes = new ArrayList<>();
    private List<VodUrlWithPlayer> playSources = new ArrayList<>();

    private CustomGSYVideoPlayer gsyVideoPlayer;
    private LinearLayout videoDetailLayout;
    private int skipOpeningSeconds = 0;
    private int skipEndingSeconds = 0;
    private int currentEpisodeIndex = 0;
    private boolean isPrepared = false;
    private ImageView btnPrevEpisode;
    private ImageView btnNextEpisode;

    private VideoDetailData currentVideoDetailData;
    private int currentPlaySourceIndex = 0;
    private String coverImageUrl = "";
    private Dialog downloadSelectDialog;
    private FrameLayout commentLayout;
    private int qp = 1;
    private TextView tvSelectedCount;
    private DownloadSelectAdapter downloadSelectAdapter;

    private Dialog skipSettingDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // The player is only resumed after preparation has finished. The skip check is restarted
        // only when playback is actually running.
        if (gsyVideoPlayer != null && isPrepared) {
            gsyVideoPlayer.onVideoResume();
            if (gsyVideoPlayer.isInPlayingState()) {
                startSkipCheck();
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
     * 根据 qp 显示或隐藏上一集/下一集按钮
     */
    private void updateEpisodeButtonVisibility() {
        if (btnPrevEpisode != null && btnNextEpisode != null) {
            // Only a qp of 2 shows both buttons. Any other value, including the default 1, hides
            // them.
            if (qp == 2) {
                btnPrevEpisode.setVisibility(View.VISIBLE);
                btnNextEpisode.setVisibility(View.VISIBLE);
            } else {
                btnPrevEpisode.setVisibility(View.GONE);
                btnNextEpisode.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Status bar styling follows orientation changes.
        updateStatusBarForCurrentMode();
    }

    /**
     * Permissions are checked first. If any are missing, the request flow continues the download
     * once granted.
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
            // On API 29–32 neither branch applies, so the method returns true without any runtime
            // check.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * 申请下载所需权限
     */
    private void requestDownloadPermissions() {
        // Only permissions still missing are requested. If none are missing, the download starts
        // at once.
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
            // Request code 1001 must match the check in onRequestPermissionsResult, or the result
            // is ignored and the download never starts.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1001);
        } else {
            // 所有权限已授予，直接下载
            performDownload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1001) {
            boolean allGranted = true;
            boolean notificationDenied = false;

            // grantResults is read at the same index as permissions. An empty result leaves
            // allGranted true, so the download proceeds.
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
        // Downloads need a loaded detail and a positive id. This also guarantees
        // currentVideoDetailData is non-null when tasks read the video name.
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

    private void showDownloadSelectDialog() {
        // The dialog and its adapter are built once and reused. Each show refreshes the episodes
        // and the marked positions.
        if (downloadSelectDialog == null) {
            createDownloadSelectDialog();
        }

        // 更新适配器数据
        if (downloadSelectAdapter != null) {
            downloadSelectAdapter.updateEpisodes(currentEpisodes);

            // 重新检查已下载状态
            VideoDownloadManager downloadManager = VideoDownloadManager.getInstance(this);
            Set<Integer> downloadedSet = new HashSet<>();
            // Episodes are stored as "name$url", and "$" is escaped because split takes a regex.
            // For "EP1$abc", parts[1] is "abc". Entries without a "$" are never marked.
            for (int i = 0; i < currentEpisodes.size(); i++) {
                String[] parts = currentEpisodes.get(i).split("\\$");
                if (parts.length >= 2) {
                    String episodeUrl = parts[1];
                    // Episodes that are finished and those still in progress are both marked, so
                    // neither can be queued again from the grid.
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

    private void createDownloadSelectDialog() {
        android.view.View view = getLayoutInflater().inflate(R.layout.popup_download_select, null);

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
        // A one-element array lets the lambda flip the toggle. Because the dialog is reused, the
        // flag persists between openings.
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
            // An empty selection keeps the dialog open and shows a hint instead.
            List<Integer> selected = downloadSelectAdapter.getSelectedPositions();
            if (selected.isEmpty()) {
                Toast.makeText(this, "请选择要下载的剧集", Toast.LENGTH_SHORT).show();
                return;
            }
            downloadSelectDialog.dismiss();
            startBatchDownload(selected);
        });

        // The fullscreen translucent theme removes the title and frame. The window is then shrunk
        // to a bottom sheet.
        downloadSelectDialog = new android.app.Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        downloadSelectDialog.setContentView(view);

        android.view.Window window = downloadSelectDialog.getWindow();
        // A transparent background lets only the inflated layout draw.
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0x00000000));
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        // The sheet takes 70% of the screen height, so 2400 px gives 1680 px.
        int height = (int) (metrics.heightPixels * 0.7);
        window.setLayout(width, height);
        window.setGravity(android.view.Gravity.BOTTOM);

        // Tapping outside the 70% sheet dismisses it.
        downloadSelectDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 批量下载选中的剧集
     */
    private void startBatchDownload(List<Integer> selectedPositions) {
        if (selectedPositions == null || selectedPositions.isEmpty()) {
            return;
        }

        // 获取当前选中的播放源代码
        String playerCode = "";
        // An out-of-range source index or a null code sends an empty player code to the parse API.
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            playerCode = playSources.get(currentPlaySourceIndex).getCode();
        }
        if (playerCode == null) playerCode = "";

        final String finalPlayerCode = playerCode;

        Toast.makeText(this, "正在添加 " + selectedPositions.size() + " 个下载任务...", Toast.LENGTH_SHORT).show();

        // One parse request is sent per selected episode. Tasks are created only when each
        // response arrives, so their order may differ from the selection order.
        for (int position : selectedPositions) {
            // Positions outside the current list are skipped, as are entries without a "$" or with
            // an empty URL.
            if (position < 0 || position >= currentEpisodes.size()) continue;

            String episode = currentEpisodes.get(position);
            String[] parts = episode.split("\\$");
            if (parts.length < 2) continue;

            final String episodeName = parts[0];
            final String originalEpisodeUrl = parts[1];
            final int finalEpisodeIndex = position;

            if (originalEpisodeUrl == null || originalEpisodeUrl.isEmpty()) continue;

            // 请求解析接口获取真实下载地址
            ApiClient.getApiService().parseVideo(finalPlayerCode, originalEpisodeUrl)
                    .enqueue(new Callback<ParseVideoResponse>() {
                        @Override
                        public void onResponse(Call<ParseVideoResponse> call, Response<ParseVideoResponse> response) {
                            // The unparsed episode URL is the fallback for every failure path:
                            // HTTP error, a code other than 1, direct play, a missing play URL, or
                            // a network failure.
                            String downloadUrl = originalEpisodeUrl; // 默认使用原始地址

                            if (response.isSuccessful() && response.body() != null) {
                                ParseVideoResponse parseResponse = response.body();
                                // A code of 1 means the parse succeeded. Even then, isDirectPlay
                                // or a null play URL keeps the original address.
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
                            createAndStartDownloadTask(finalEpisodeIndex, episodeName, downloadUrl);
                        }

                        @Override
                        public void onFailure(Call<ParseVideoResponse> call, Throwable t) {
                            Log.e("Download", "解析接口请求失败，使用原始地址下载: " + t.getMessage());
                            // 解析失败，使用原始地址下载
                            createAndStartDownloadTask(finalEpisodeIndex, episodeName, originalEpisodeUrl);
                        }
                    });
        }
    }

    /**
     * 创建下载任务并启动下载
     */
    private void createAndStartDownloadTask(int episodeIndex, String episodeName, String downloadUrl) {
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
        // The content id is derived from the video id and the episode index. The same episode
        // therefore always maps to the same id.
        task.setContentId(DownloadTask.generateContentId(videoId, episodeIndex));

        // 开始下载
        downloadManager.startDownload(task);
        Log.d("Download", "添加下载任务: " + episodeName);
    }

    private void openApiDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must choose one of the two buttons.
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
        if (videoId <= 0) return;

        // Danmu is fetched for the episode index current at call time.
        Call<DanmuResponse> call = ApiClient.getApiService().getDanmuList(videoId, currentEpisodeIndex);
        call.enqueue(new Callback<DanmuResponse>() {
            @Override
            public void onResponse(Call<DanmuResponse> call, Response<DanmuResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    DanmuResponse danmuResponse = response.body();
                    if (danmuResponse.getCode() == 1 && danmuResponse.getData() != null) {
                        List danmuList = danmuResponse.getData();
                        // An empty list adds nothing and leaves the danmu clock untouched.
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
        // The config is loaded on demand so the settings dialog has values to show.
        if (CustomGSYVideoPlayer.getDanmuConfig() == null) {
            // 弹幕配置尚未加载时先加载
            DanmuConfig.load(this);
        }

        DanmuSettingDialog settingDialog = new DanmuSettingDialog(this);
        settingDialog.setOnConfigChangedListener(config -> {
            // 应用新配置
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.updateDanmuConfig(config);
            }
        });
        settingDialog.show();
    }

    private void showDanmuSendDialog() {
        // 获取当前播放时间（秒）
        float currentTime = gsyVideoPlayer != null ? gsyVideoPlayer.getCurrentPositionWhenPlaying() / 1000f : 0;

        DanmuSendDialog sendDialog = new DanmuSendDialog(this, videoId, currentEpisodeIndex, currentTime);
        sendDialog.setOnDanmuSendListener(danmuItem -> {
            // 本地显示弹幕（实时）- 使用addDanmaku实时模式
            Log.e("ggaa6665585222", "【发送回调】弹幕: content='" + danmuItem.getContent()
                    + "', position=" + danmuItem.getPosition() + ", episode=" + currentEpisodeIndex);

            if (gsyVideoPlayer != null) {
                // 设置当前播放时间和剧集
                float time = gsyVideoPlayer.getCurrentPositionWhenPlaying() / 1000f;
                // Negative positions are clamped to 0.
                if (time < 0) time = 0;
                danmuItem.setTime(time);
                danmuItem.setEpisode(currentEpisodeIndex);

                Log.e("ggaa6665585222", "【调用addDanmaku】isLive=true, content='" + danmuItem.getContent()
                        + "', time=" + time + "s, episode=" + currentEpisodeIndex);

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
        LoginDialog loginDialog = new LoginDialog(this);
        loginDialog.setOnLoginSuccessListener(user -> {
            Toast.makeText(this, "登录成功，可以发送弹幕了", Toast.LENGTH_SHORT).show();
        });
        loginDialog.show();
    }

    private void showSkipSettingDialog(boolean isOpening) {
        // The dialog is created once. Its views are looked up on every show and null-checked,
        // because either layout may lack them.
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
                // SeekBar progress is in whole seconds, the same unit as skipOpeningSeconds.
                openingSeekBar.setProgress(skipOpeningSeconds);
            }
            if (openingTime != null) {
                openingTime.setText(skipOpeningSeconds + " 秒");
            }
        } else {
            if (openingLayout != null) openingLayout.setVisibility(View.GONE);
            if (endingLayout != null) endingLayout.setVisibility(View.VISIBLE);

            if (endingSeekBar != null) {
                // Progress uses the same seconds as skipEndingSeconds.
                endingSeekBar.setProgress(skipEndingSeconds);
            }
            if (endingTime != null) {
                endingTime.setText(skipEndingSeconds + " 秒");
            }
        }

        skipSettingDialog.show();
    }

}

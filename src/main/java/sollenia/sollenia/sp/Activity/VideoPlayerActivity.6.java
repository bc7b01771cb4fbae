package sollenia.sollenia.sp.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.EpisodeAdapter;
import sollenia.sollenia.sp.adapter.EpisodeGridAdapter;
import sollenia.sollenia.sp.adapter.PlaySourceAdapter;
import sollenia.sollenia.sp.adapter.PlaySourceGridAdapter;
import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.model.Favorite;
import sollenia.sollenia.sp.model.VideoDetailData;
import sollenia.sollenia.sp.model.VodUrlWithPlayer;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;

public class VideoPlayerActivity extends AppCompatActivity {
    // 选集弹窗（底部）
    private Dialog episodeDialog;

    // 电池和时间显示
    private Handler batteryTimeHandler = new Handler();
    private Runnable batteryTimeRunnable;

    // 播放器
    private CustomGSYVideoPlayer gsyVideoPlayer;
    private Handler handler;
    private long playbackPosition = 0L;
    private boolean playWhenReady = true;

    // 选集相关
    private List<String> currentEpisodes = new ArrayList<>();
    private boolean isReverseOrder = false;
    /**
     * Position in the list as currently shown, which may be reversed. It is also the selection
     * pushed to both grid adapters and to episodeAdapter.
     */
    private int currentEpisodeIndex = 0;
    /**
     * Position in source order. It equals currentEpisodeIndex unless isReverseOrder is set, in
     * which case it is size - 1 - currentEpisodeIndex.
     */
    private int originalEpisodeIndex = 0;
    private EpisodeAdapter episodeAdapter;

    // 播放源相关
    private List<VodUrlWithPlayer> playSources = new ArrayList<>();
    /**
     * Index into playSources. The grid selection is restored from it each time the popup opens.
     */
    private int currentPlaySourceIndex = 0;
    private PlaySourceAdapter playSourceAdapter;

    // 选集弹窗控件
    private RecyclerView recyclerViewEpisodeGrid;
    private EpisodeGridAdapter episodeGridAdapterBottom;

    // 视频数据
    private VideoDetailData currentVideoDetailData;
    private Dialog videoInfoDialog;
    private int videoId;
    /**
     * Stored as the favorite's cover. It stays empty until something assigns it.
     */
    private String coverImageUrl = "";

    // 收藏相关
    private FavoriteDao favoriteDao;
    private boolean isFavorite = false;
    private TextView tvVideoTitle;


    /**
     * 切换收藏状态
     */
    private void toggleFavorite() {
        // The Favorite record takes remarks and score from currentVideoDetailData, so both a
        // positive videoId and loaded details are required first.
        if (videoId <= 0 || currentVideoDetailData == null) {
            Toast.makeText(this, "视频信息加载中，请稍后", Toast.LENGTH_SHORT).show();
            return;
        }

        // The DAO calls run off the main thread. isFavorite is only flipped, inside runOnUiThread,
        // after delete or insert returns, so an exception leaves the flag and the icon as they
        // were.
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

    private ImageView danmuKaiGuanIcon;

    /**
     * 更新弹幕图标状态
     */
    private void updateDanmuIcon() {
        // Skips the update if either the icon or the player is not ready yet.
        if (danmuKaiGuanIcon != null && gsyVideoPlayer != null) {
            boolean isShowing = gsyVideoPlayer.isDanmuShowing();
            danmuKaiGuanIcon.setImageResource(
                    isShowing ? R.drawable.danmuk : R.drawable.danmuguanbi
            );
        }
    }

    private boolean isDarkModeEnabled() {
        // Only the night bits of uiMode are compared. "Not set" or "no" both count as light.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private ImageView ivFavorite;
    private TextView tvFavorite;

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
                // The unfavorited text follows the system night mode. The favorited red is the
                // same in both modes.
                if (isDarkModeEnabled()) {tvFavorite.setTextColor(Color.parseColor("#ffffff")); // 白色
                } else {
                    tvFavorite.setTextColor(Color.parseColor("#404040")); // 深灰色
                }
            }
        }
    }

    private void checkFavoriteStatus() {
        // A non-positive id never hits the DAO, so isFavorite keeps its current value.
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

    private void showEpisodeGridPopup() {
        Log.d("132256885585", "开始执行底部弹窗");

        if (episodeDialog == null) {
            createEpisodePopup();
        }

        // Refreshed on every show, because currentEpisodes and currentEpisodeIndex may have
        // changed since the popup was built, for example after a source switch.
        if (episodeGridAdapterBottom != null) {
            episodeGridAdapterBottom.updateEpisodes(currentEpisodes);
            episodeGridAdapterBottom.setSelectedPosition(currentEpisodeIndex);
        }

        if (episodeDialog.isShowing()) {
            episodeDialog.dismiss();
        } else {
            // Only one episode popup is visible at a time: opening the bottom one closes the
            // right-side one. Calling this while it is open closes it instead.
            if (episodeDialogq != null && episodeDialogq.isShowing()) {
                episodeDialogq.dismiss();
            }
            episodeDialog.show();
        }
    }


    private Dialog episodeDialogq;          // 选集弹窗（右侧）

    private EpisodeGridAdapter episodeGridAdapter;

    private void showEpisodeGridPopupq() {
        Log.d("132256885585", "开始执行右侧弹窗");
        if (episodeDialogq == null) {
            createEpisodePopupq();
        }
        // 更新适配器数据
        if (episodeGridAdapter != null) {
            episodeGridAdapter.updateEpisodes(currentEpisodes);
            episodeGridAdapter.setSelectedPosition(currentEpisodeIndex);
        }

        if (episodeDialogq.isShowing()) {
            episodeDialogq.dismiss();
        } else {
            // Mirrors the bottom popup: opening this one closes the bottom one, and a second call
            // closes it.
            if (episodeDialog != null && episodeDialog.isShowing()) {
                episodeDialog.dismiss();
            }
            episodeDialogq.show();
        }
    }

    /**
     * 创建右侧选集弹窗
     */
    private void createEpisodePopupq() {
        View view = getLayoutInflater().inflate(R.layout.popup_episodeq_grid, null);

        // 初始化RecyclerView
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerViewEpisodeGrid = view.findViewById(R.id.recycler_view_episodeq_grid);
        recyclerViewEpisodeGrid.setLayoutManager(layoutManager);

        episodeGridAdapter = new EpisodeGridAdapter(this, new ArrayList<>());
        episodeGridAdapter.setOnEpisodeClickListener((position, episodeName) -> {
            currentEpisodeIndex = position;
            if (isReverseOrder) {
                // In reversed order the grid shows the list back to front, so the tapped position
                // is mapped back to source order. Example: with 10 episodes, position 2 in the
                // reversed grid is original index 10 - 1 - 2 = 7.
                originalEpisodeIndex = currentEpisodes.size() - 1 - currentEpisodeIndex;
            } else {
                originalEpisodeIndex = position;
            }
            playCurrentEpisode();
            // Runs after playCurrentEpisode, once both indices point at the new episode.
            updateControlButtons();

            if (episodeAdapter != null) {
                // The side list gets the displayed position, the same one the grids use, not
                // originalEpisodeIndex.
                episodeAdapter.setSelectedPosition(position);
            }

            episodeGridAdapter.setSelectedPosition(position);

            if (episodeDialogq != null && episodeDialogq.isShowing()) {
                episodeDialogq.dismiss();
            }
        });
        recyclerViewEpisodeGrid.setAdapter(episodeGridAdapter);
        // 关闭按钮
        ImageView btnCloseq = view.findViewById(R.id.btn_closeq_popup);
        btnCloseq.setOnClickListener(v -> {
            if (episodeDialogq != null && episodeDialogq.isShowing()) {
                episodeDialogq.dismiss();
            }
        });

        // A translucent full-screen theme plus a transparent window background lets the inflated
        // layout draw its own background. The size set below then decides the visible area.
        episodeDialogq = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        episodeDialogq.setContentView(view);
        episodeDialogq.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));

        // 设置弹窗大小 - 宽度占屏幕60%，高度全屏
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a 1920 px wide display gives a 1152 px popup, anchored to the top right at full
        // height.
        int width = (int) (metrics.widthPixels * 0.6); // 60%屏幕宽度
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        episodeDialogq.getWindow().setLayout(width, height);
        episodeDialogq.getWindow().setGravity(Gravity.END | Gravity.TOP); // 靠右上显示
        episodeDialogq.setCanceledOnTouchOutside(true);
    }


    private RecyclerView recyclerViewEpisodeGridBottom;

    /**
     * 创建选集弹窗
     */
    private void createEpisodePopup() {
        View view = getLayoutInflater().inflate(R.layout.popup_episode_grid, null);

        // 初始化RecyclerView
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerViewEpisodeGridBottom = view.findViewById(R.id.recycler_view_episode_grid);
        recyclerViewEpisodeGridBottom.setLayoutManager(layoutManager);
        // Gives this grid its own pool, so its item views are not shared with other RecyclerViews.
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
        episodeDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));

        // Example: a 2400 px tall display gives a 1680 px bottom sheet at full width.
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
        episodeDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );

        episodeDialog.getWindow().setGravity(Gravity.BOTTOM);
        episodeDialog.setCanceledOnTouchOutside(true);
    }

    private RecyclerView recyclerViewPlaySourceGrid;
    private PlaySourceGridAdapter playSourceGridAdapter;
    private Dialog playSourceDialog;

    /**
     * 创建播放源选择弹窗
     */
    private void createPlaySourceDialog() {
        View view = getLayoutInflater().inflate(R.layout.popup_play_source, null);

        // 初始化RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewPlaySourceGrid = view.findViewById(R.id.recycler_view_play_source_grid);
        recyclerViewPlaySourceGrid.setLayoutManager(layoutManager);

        playSourceGridAdapter = new PlaySourceGridAdapter(this, new ArrayList<>());
        playSourceGridAdapter.setOnPlaySourceClickListener(position -> {
            Log.e("ggaa6665585222", "【Activity回调】播放源点击, position=" + position);

            currentPlaySourceIndex = position;
            if (playSourceAdapter != null) {
                playSourceAdapter.setSelectedPosition(position);
            }

            // position comes from the grid filled from playSources in showPlaySourceDialog, so it
            // indexes the same list.
            String sourceName = playSources.get(position).getName();
            Toast.makeText(this, "切换到: " + sourceName, Toast.LENGTH_SHORT).show();
            Log.e("ggaa6665585222", "【Activity回调】切换到: " + sourceName);

            // Switching source reloads the episode list from that source's URL. Episode indices
            // chosen under the old source are not remapped here.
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
        playSourceDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));

        // Half the screen height. Example: 2400 px gives 1200 px.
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
        // Shows a message instead of an empty popup when no sources are loaded.
        if (playSources == null || playSources.isEmpty()) {
            Toast.makeText(this, "没有可用的播放源", Toast.LENGTH_SHORT).show();
            return;
        }

        if (playSourceDialog == null) {
            createPlaySourceDialog();
        }

        // 更新播放源列表
        if (playSourceGridAdapter != null) {
            // Names are added in playSources order. This keeps a clicked position valid as an
            // index into playSources in the click handler.
            List<String> sourceNames = new ArrayList<>();
            for (VodUrlWithPlayer source : playSources) {
                sourceNames.add(source.getName());
            }
            playSourceGridAdapter.updatePlaySources(sourceNames);
            playSourceGridAdapter.setSelectedPosition(currentPlaySourceIndex);
        }

        // Unlike the episode popups, this only opens and never toggles. Closing is left to the
        // close button or an outside touch.
        if (playSourceDialog != null && !playSourceDialog.isShowing()) {
            playSourceDialog.show();
        }
    }
    /**
     * 显示视频信息弹窗
     */
    private void showVideoInfoDialog() {
        // The info popup needs loaded details; before that only a message is shown.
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
        videoInfoDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));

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
        if (videoInfoDialog == null || currentVideoDetailData == null) return;

        // The popup's views are not kept in fields, so they are looked up from the decor view on
        // every refresh.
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
            StringBuilder sb = new StringBuilder();
            if (currentVideoDetailData.getVodYear() != null && !currentVideoDetailData.getVodYear().isEmpty()) {
                sb.append(currentVideoDetailData.getVodYear());
            }
            if (currentVideoDetailData.getVodarea() != null && !currentVideoDetailData.getVodarea().isEmpty()) {
                // The separator is only added when a year was written first. Year and area give
                // "year / area", and area alone gives just the area.
                if (sb.length() > 0) sb.append(" / ");
                sb.append(currentVideoDetailData.getVodarea());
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
        // The label and value are shown or hidden together, and only when both views exist in the
        // layout.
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
                // Unlike the other fields, a missing synopsis shows placeholder text rather than
                // hiding the view.
                tvContent.setText("暂无简介");
            }
        }
    }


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

        // Releases the manager's global player state after this activity's own player instance.
        GSYVideoManager.releaseAllVideos();

        if (handler != null) {
            // A null token removes every pending callback and message on this handler, not just
            // one runnable.
            handler.removeCallbacksAndMessages(null);
        }

        stopSkipCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (gsyVideoPlayer != null) {
            // The position and playing state are captured before onVideoPause, so they reflect the
            // moment the activity lost focus.
            playbackPosition = gsyVideoPlayer.getCurrentPositionWhenPlaying();
            playWhenReady = gsyVideoPlayer.isInPlayingState();

            // 保存播放记录
            savePlayHistory();

            // 暂停播放器
            gsyVideoPlayer.onVideoPause();
        }
        stopSkipCheck();
    }
    @Override
    protected void onStop() {
        super.onStop();

        // onPause has normally already run, so a usual backgrounding calls savePlayHistory and
        // onVideoPause twice.
        if (gsyVideoPlayer != null) {
            // 保存播放记录并暂停
            savePlayHistory();
            gsyVideoPlayer.onVideoPause();
        }
    }

}

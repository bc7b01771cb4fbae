package sollenia.sollenia.sp.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.EpisodeAdapter;
import sollenia.sollenia.sp.adapter.PlaySourceAdapter;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.VideoDetailData;
import sollenia.sollenia.sp.model.VodUrlWithPlayer;
import sollenia.sollenia.sp.player.GSYPlayerManager;

public class VideoPlayerActivity extends AppCompatActivity {

    // GSY播放器
    private sollenia.sollenia.sp.player.CustomGSYVideoPlayer gsyVideoPlayer;

    private RecyclerView recyclerViewPlaySources;
    private FrameLayout loadingLayout;
    private EpisodeAdapter episodeAdapter;
    private PlaySourceAdapter playSourceAdapter;
    private PlayHistoryDao playHistoryDao;

    private TextView tvVideoTitle;
    private TextView tvTimeDisplay;
    private Handler handler;
    private List<String> currentEpisodes = new ArrayList<>();
    private Runnable speedUpAnimationRunnable;
    private int videoId;



    private List<VodUrlWithPlayer> playSources = new ArrayList<>();
    private boolean hasSkippedOpening = false;
    private boolean isSpeedUpMode = false;
    private int originalEpisodeIndex = 0;
    private boolean isVip = false;
    private int currentResizeMode = 0;
    private String[] resizeModeNames = {"默认比例", "16:9", "4:3", "填充", "拉伸全屏"};
    private boolean isScaleModePanelVisible = false;
    private boolean isPrepared = false;
    private boolean isVerticalVideo = false;
    private int currentPlaySourceIndex = 0;
    private int currentEpisodeIndex = 0;
    private VideoDetailData currentVideoDetailData;
    private String currentVideoUrl;
    private String coverImageUrl = "";
    private int playErrorRetryCount = 0;

    // 播放历史恢复进度相关
    private boolean needRestoreProgress = false;
    private long restorePosition = 0;
    
    // 播放下载视频相关
    private boolean isPlayingDownloaded = false;
    private String downloadedVideoUrl = "";


    private void initializeGSYPlayer() {
        if (gsyVideoPlayer == null) {
            gsyVideoPlayer = findViewById(R.id.gsy_player_view);
        }

        gsyVideoPlayer.getBackButton().setOnClickListener(view -> {
            // In fullscreen, back leaves fullscreen via the fullscreen button instead of closing
            // the screen.
            if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
                gsyVideoPlayer.getFullscreenButton().performClick();
            } else {
                finish();
            }
        });

        if (gsyVideoPlayer.getFullscreenButton() != null) {
            gsyVideoPlayer.getFullscreenButton().setOnClickListener(v -> quanpqiehuan());
        }
        gsyVideoPlayer.setScaleModeText(resizeModeNames[currentResizeMode]);

        gsyVideoPlayer.setOnPlayerControlListener(new sollenia.sollenia.sp.player.CustomGSYVideoPlayer.OnPlayerControlListener() {
            @Override
            public void onCastClick() {
                if (gsyVideoPlayer != null) {
                    // Local playback is paused before handing off to casting, so both do not play
                    // at once.
                    gsyVideoPlayer.onVideoPause();
                }
                android.content.Intent intent = new android.content.Intent(VideoPlayerActivity.this, sollenia.sollenia.sp.Activity.CastDeviceActivity.class);
                intent.putExtra("VIDEO_URL", currentVideoUrl);
                intent.putExtra("VIDEO_TITLE", currentVideoDetailData != null ? currentVideoDetailData.getVodName() : "");
                // Passes a new list so the cast screen does not share currentEpisodes.
                intent.putStringArrayListExtra("VIDEO_PLAYLIST", new java.util.ArrayList<>(currentEpisodes));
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
            @Override
            public void onPrepared(String url, Object... objects) {
                super.onPrepared(url, objects);
                playErrorRetryCount = 0;
                isPrepared = true;
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                // For non-VIP users, trial monitoring restarts on every prepare, including retries
                // and episode changes.
                if (!isVip) {
                    startTrialMonitoring();
                }

                // 获取视频分辨率，判断是否为竖屏视频
                int videoWidth = gsyVideoPlayer.getGSYVideoManager().getVideoWidth();
                int videoHeight = gsyVideoPlayer.getGSYVideoManager().getVideoHeight();

                // Width or height can still be 0 here. In that case one more check runs 500 ms
                // later. If it is still 0, isVerticalVideo keeps its old value.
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
                Log.d("nh556892", "GSYVideoPlayer准备完成，当前内核: " + GSYPlayerManager.getCurrentPlayerType());

                loadDanmuList();
                updateDanmuIcon();
                // Reset on every prepare, so each new episode gets its own opening skip.
                hasSkippedOpening = false;
                startSkipCheck();
            }

            @Override
            public void onAutoComplete(String url, Object... objects) {
                super.onAutoComplete(url, objects);
                // 播放完成后自动播放下一集
                if (currentEpisodeIndex < currentEpisodes.size() - 1) {
                    currentEpisodeIndex++;
                    playCurrentEpisode();
                    if (episodeAdapter != null) {
                        episodeAdapter.setSelectedPosition(currentEpisodeIndex);
                    }
                    android.widget.Toast.makeText(VideoPlayerActivity.this, "正在播放下一集", android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    android.widget.Toast.makeText(VideoPlayerActivity.this, "已播放完所有剧集", android.widget.Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPlayError(String url, Object... objects) {
                super.onPlayError(url, objects);
                Log.e("VideoPlayer", "GSY播放错误: " + url);
                playErrorRetryCount++;
                // The first two failures of a stream retry the same URL after 1 s. The third
                // resets the count and moves to another source. onPrepared also resets the count,
                // so the limit applies per stream, not per session.
                if (playErrorRetryCount <= 2) {
                    android.widget.Toast.makeText(VideoPlayerActivity.this, "播放出错，正在重试...", android.widget.Toast.LENGTH_SHORT).show();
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

            @Override
            public void onClickResume(String url, Object... objects) {
                super.onClickResume(url, objects);
                // 点击继续播放时恢复弹幕
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.resumeDanmaku();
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

        // currentVideoDetailData must be set before this runs, including on the downloaded-video
        // path.
        String videoTitle = currentVideoDetailData.getVodName();
        if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
            // Episode entries are split on a literal '$' (escaped, as split takes a regex), and
            // the part before it is appended to the title.
            String[] parts = currentEpisodes.get(currentEpisodeIndex).split("\\$");
            if (parts.length > 0) {
                videoTitle += " - " + parts[0];
            }
        }
        gsyVideoPlayer.setUp(currentVideoUrl, true, videoTitle);
        gsyVideoPlayer.startPlayLogic();
    }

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
        // Minutes are not wrapped into hours. Example: 125000 ms gives "02:05", and 3725000 ms
        // gives "62:05".
        long seconds = milliseconds / 1000;
        long mins = seconds / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d", mins, secs);
    }

    private void startSpeedUp() {
        isSpeedUpMode = true;
        
        if (gsyVideoPlayer != null) {
            // 长按3倍速播放
            sollenia.sollenia.sp.player.CustomGSYVideoPlayer player = getActivePlayer();
            if (player != null) {
                player.setSpeedPlaying(3.0f, true);
                player.setDanmakuSpeed(3.0f);
                player.showSpeedIndicator("3.0x 快进中");
            }
        }
    }

    private sollenia.sollenia.sp.player.CustomGSYVideoPlayer getActivePlayer() {
        if (gsyVideoPlayer == null) {
            return null;
        }
        
        // In fullscreen, GSY plays through a separate full-window player, so speed and indicator
        // changes must go to that instance. It falls back to the inline player if that instance is
        // not the custom type.
        if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
            com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer fullScreenPlayer = gsyVideoPlayer.getFullWindowPlayer();
            if (fullScreenPlayer instanceof sollenia.sollenia.sp.player.CustomGSYVideoPlayer) {
                return (sollenia.sollenia.sp.player.CustomGSYVideoPlayer) fullScreenPlayer;
            }
        }
        return gsyVideoPlayer;
    }

    private void animateSpeedUpIndicator() {
        tvTimeDisplay.setText("3.0倍速快进中");
        tvTimeDisplay.setVisibility(View.VISIBLE);
        tvTimeDisplay.setBackgroundColor(0);
        java.util.Random random = new java.util.Random();
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        android.view.animation.AlphaAnimation blink = new android.view.animation.AlphaAnimation(0.3f, 1.0f);
        blink.setDuration(500);
        // One reverse repeat makes the blink fade up and back down, 1000 ms in all.
        blink.setRepeatCount(1);
        blink.setRepeatMode(android.view.animation.Animation.REVERSE);
        tvTimeDisplay.startAnimation(blink);
        // Colours the first 8 characters one at a time, 150 ms apart (0 to 1050 ms). Indices past
        // the text length are skipped.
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
        // Each channel is in 75..254 (nextInt(180) yields 0..179), which avoids very dark colours.
        int r = random.nextInt(180) + 75;
        int g = random.nextInt(180) + 75;
        int b = random.nextInt(180) + 75;
        return android.graphics.Color.rgb(r, g, b);
    }

    private void resetSpeed() {
        isSpeedUpMode = false;
        handler.removeCallbacks(speedUpAnimationRunnable);
        
        if (gsyVideoPlayer != null) {
            // 松开长按后恢复正常速度
            sollenia.sollenia.sp.player.CustomGSYVideoPlayer player = getActivePlayer();
            if (player != null) {
                player.setSpeedPlaying(1.0f, true);
                player.setDanmakuSpeed(1.0f);
                player.hideSpeedIndicator();
            }
            
            // The time label is only hidden when a player exists.
            tvTimeDisplay.setVisibility(View.GONE);
        }
    }

    private void switchToNextSource() {
        if (playSources == null || playSources.isEmpty()) {
            android.widget.Toast.makeText(this, "没有可用的播放源", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (playSources.size() == 1) {
            android.widget.Toast.makeText(this, "只有一个播放源", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // Capture position and episode before loadEpisodes replaces currentEpisodes, so the same
        // episode and time can be resumed on the new source.
        long currentPosition = gsyVideoPlayer != null ? gsyVideoPlayer.getCurrentPositionWhenPlaying() : 0;
        int savedEpisodeIndex = currentEpisodeIndex;
        // Wraps round to the first source after the last, so repeated failures cycle through every
        // source. Example: with 3 sources, index 2 becomes 0.
        currentPlaySourceIndex = (currentPlaySourceIndex + 1) % playSources.size();
        if (playSourceAdapter != null) {
            playSourceAdapter.setSelectedPosition(currentPlaySourceIndex);
        }
        if (recyclerViewPlaySources != null) {
            recyclerViewPlaySources.smoothScrollToPosition(currentPlaySourceIndex);
        }
        String newSourceName = playSources.get(currentPlaySourceIndex).getName();
        android.widget.Toast.makeText(this, "切换到: " + newSourceName, android.widget.Toast.LENGTH_SHORT).show();
        loadEpisodes(playSources.get(currentPlaySourceIndex).getUrl());
        long finalCurrentPosition = currentPosition;
        // Runs after 800 ms so the new episode list is in place. If the new source has fewer
        // episodes than the saved index, nothing is played.
        handler.postDelayed(() -> {
            if (savedEpisodeIndex >= 0 && savedEpisodeIndex < currentEpisodes.size()) {
                currentEpisodeIndex = savedEpisodeIndex;
                if (episodeAdapter != null) {
                    episodeAdapter.setSelectedPosition(savedEpisodeIndex);
                }
                // Only sets up the seek; the seek itself happens in onPrepared, once the new
                // stream is ready.
                restorePosition = finalCurrentPosition;
                needRestoreProgress = true;
                playCurrentEpisode();
            }
        }, 800);
    }

    private void autoSwitchSourceOnError() {
        if (playSources != null && playSources.size() > 1) {
            android.widget.Toast.makeText(this, "播放失败，正在切换播放源...", android.widget.Toast.LENGTH_SHORT).show();
            handler.postDelayed(() -> switchToNextSource(), 1000);
        } else {
            android.widget.Toast.makeText(this, "播放失败，没有其他播放源可切换", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void savePlayHistory() {
        // No history without a positive videoId, loaded episodes and at least one source.
        if (videoId <= 0 || currentEpisodes.isEmpty() || playSources.isEmpty()) {
            return;
        }

        // 获取当前播放位置
        long currentPosition = gsyVideoPlayer != null ? gsyVideoPlayer.getCurrentPositionWhenPlaying() : 0;
        
        // 调试日志：显示当前使用的是原始Index
        android.util.Log.e("ggaa6665585222", "【保存历史】开始: videoId=" + videoId + ", originalEpisodeIndex=" + originalEpisodeIndex + " (显示Index=" + currentEpisodeIndex + "), position=" + currentPosition + "ms, url=" + currentVideoUrl);
        android.util.Log.d("PlayHistory", "保存播放历史: videoId=" + videoId + ", originalEpisodeIndex=" + originalEpisodeIndex + ", position=" + currentPosition);
        
        // 如果是第一集且播放时间小于15秒，不保存
        if (originalEpisodeIndex == 0 && currentPosition < 15000) {
            android.util.Log.d("PlayHistory", "跳过保存：第一集且播放时间<15秒");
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
        android.util.Log.e("ggaa6665585222", "【保存历史】PlayHistory对象: videoId=" + videoId + ", episodeIndex=" + originalEpisodeIndex + " (显示Index=" + currentEpisodeIndex + "), url=" + currentVideoUrl);
        history.setCoverImage(coverImageUrl);

        // 保存到数据库（异步）
        new Thread(() -> {
            try {
                playHistoryDao.deleteByVideoId(history.getVideoId());
                playHistoryDao.insert(history);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}

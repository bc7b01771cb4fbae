package sollenia.sollenia.sp.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.CommentAdapter;
import sollenia.sollenia.sp.adapter.EpisodeAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.CommentItem;
import sollenia.sollenia.sp.model.CommentResponse;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoPlayerActivity extends AppCompatActivity {

    private CustomGSYVideoPlayer gsyVideoPlayer;
    private CommentAdapter commentAdapter;

    // 选集相关
    private EpisodeAdapter episodeAdapter;


    private int videoId; // 视频ID

    private TextView tvTabComment; // 评论tab
    private TextView tvTabVideo;   // 视频tab
    private LinearLayout videoDetailLayout; // 视频详情布局
    private FrameLayout commentLayout;      // 评论布局

    private int currentCommentPage = 1; // 当前评论页码
    private boolean isLoadingComments = false; // 是否正在加载评论

    // 选集功能相关变量
    private List<String> currentEpisodes = new ArrayList<>(); // 当前视频的剧集列表

    // 片头片尾跳过功能相关变量
    private Dialog skipSettingDialog; // 跳过设置弹窗
    private int skipOpeningSeconds = 0; // 跳过片头秒数（默认0秒，不跳过）
    private int skipEndingSeconds = 0;  // 跳过片尾秒数（默认0秒，不跳过）
    private Handler handler; // 定时检查Handler
    private Runnable checkSkipRunnable; // 检查跳过逻辑的Runnable
    private boolean hasSkippedOpening = false; // 标记是否已经跳过过片头
    private int currentEpisodeIndex = 0; // 当前剧集索引

    // VIP权限相关变量
    private boolean isVip = false; // 是否VIP用户
    private boolean hasCheckedVip = false; // 是否已检查VIP状态
    private long trialDuration = 0; // 试看时长（毫秒）
    private TextView tvTrialCountdown; // 试看倒计时TextView
    private boolean hasShownTrialHint = false; // 是否已显示试看提示
    private Handler trialCheckHandler = new Handler(); // VIP试看检查Handler
    private Runnable trialCheckRunnable; // VIP试看检查Runnable

    // 电量和时间显示相关变量
    private LinearLayout layoutBatteryTime;
    private TextView tvBatteryLevel;
    private TextView tvCurrentTime;
    private Handler batteryTimeHandler = new Handler();
    private Runnable batteryTimeRunnable;

    /**
     * 创建跳过设置弹窗
     */
    private void createSkipSettingDialog() {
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
        SharedPreferences prefs = getSharedPreferences("skip_settings", MODE_PRIVATE);
        skipOpeningSeconds = prefs.getInt("skip_opening", 0);
        skipEndingSeconds = prefs.getInt("skip_ending", 0);
    }
    
    /**
     * 检查用户VIP状态
     */
    private void checkVipStatus() {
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
            return;
        }
        
        if (gsyVideoPlayer == null) {
            return;
        }
        
        // 获取视频总时长
        long totalDuration = gsyVideoPlayer.getDuration();
        if (totalDuration <= 0) {
            // 视频加载中，稍后再试
            trialCheckHandler.postDelayed(() -> startTrialMonitoring(), 500);
            return;
        }
        
        // 计算试看时长（总时长的1/5）
        trialDuration = (long) (totalDuration * 0.2f);
        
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
        runOnUiThread(() -> {
            // 更新电量
            if (tvBatteryLevel != null) {
                // 获取电池电量
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = registerReceiver(null, ifilter);
                
                if (batteryStatus != null) {
                    int level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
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
        if (checkSkipRunnable != null) {
            handler.removeCallbacks(checkSkipRunnable);
        }
    }
    
    // ==================== Tab 标签页切换功能 ====================
    
    /**
     * 切换到视频标签
     */
    private void switchToVideoTab() {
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
                        Log.d("ggaa6665585222", "【评论列表】收到 " + (commentList != null ? commentList.size() : 0) + " 条评论");
                        
                        // 打印第一条评论的用户信息
                        if (commentList != null && !commentList.isEmpty()) {
                            CommentItem firstComment = commentList.get(0);
                            Log.d("ggaa6665585222", "【评论列表】第一条评论 - 用户名: " + firstComment.getPl_user_name() 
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
                Log.e("ggaa6665585222", "加载评论失败: " + t.getMessage());
                Toast.makeText(VideoPlayerActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

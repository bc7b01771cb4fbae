package sollenia.sollenia.sp.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.List;
import sollenia.sollenia.sp.adapter.CommentAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.CommentItem;
import sollenia.sollenia.sp.model.CommentSendResponse;
import sollenia.sollenia.sp.model.SignInResponse;
import sollenia.sollenia.sp.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Video player screen with a comment list and ads. On entry a logged-in non-VIP user gets a reward
 * video whose reward calls the sign-in API for membership. A VIP gets an interstitial at most once
 * every two hours. A logged-out user gets no entry ad.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private RecyclerView recyclerViewComments;
    private EditText etCommentInput;
    private TextView btnSendComment;
    private CommentAdapter commentAdapter;
    private int videoId;

    // 信息流广告
    private FrameLayout feedAdContainerGr;
    private DCFeedAd feedAdGr;
    private View feedAdViewGr;

    // 广告配置管理
    private AdConfigManager adConfigManager;

    // 进入时激励视频广告
    private DCRewardAd entryRewardAd;
    private boolean isEntryRewardAdLoaded = false;

    // 进入时插屏广告
    private DCInterstitialAd entryInterstitialAd;
    private boolean isEntryInterstitialAdLoaded = false;

    private void sendComment() {
        UserManager userManager = UserManager.getInstance(this);
        UserInfo userInfo = userManager.getCurrentUser();

        // A missing or empty token opens the login dialog instead of sending the request.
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

        // The limit applies after trimming and counts UTF-16 chars as returned by String.length().
        if (content.length() > 500) {
            Toast.makeText(this, "评论内容不能超过500个字符", Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocks repeat taps while the request is in flight. Both callbacks re-enable the button
        // on success and failure alike.
        btnSendComment.setEnabled(false);

        Call<CommentSendResponse> call = ApiClient.getApiService().sendComment(userInfo.getToken(), videoId, content);

        call.enqueue(new Callback<CommentSendResponse>() {
            @Override
            public void onResponse(Call<CommentSendResponse> call, Response<CommentSendResponse> response) {
                btnSendComment.setEnabled(true);

                // A non-2xx status or an empty body counts as a failed send.
                if (response.isSuccessful() && response.body() != null) {
                    CommentSendResponse result = response.body();
                    if (result.getCode() == 1) {
                        Toast.makeText(VideoPlayerActivity.this, "评论发送成功", Toast.LENGTH_SHORT).show();
                        // The input is cleared only when the server reports code 1, so a rejected
                        // comment stays editable.
                        etCommentInput.setText("");

                        CommentItem newComment = result.getData();
                        if (newComment != null) {
                            commentAdapter.addComment(newComment);
                            // Brings the list back to its first row after the new comment is
                            // added.
                            recyclerViewComments.scrollToPosition(0);
                        }
                    } else {
                        Toast.makeText(VideoPlayerActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        // A server message that mentions login is taken as an expired session and
                        // reopens the login dialog.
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
                Log.e("ggaa6665585222", "发送评论失败: " + t.getMessage());
                Toast.makeText(VideoPlayerActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 加载信息流广告 - 选集下方
     */
    private void loadFeedAdGr() {
        // A null or empty ID disables this slot without any network request.
        String nativeId = adConfigManager.getNativeId();
        if (nativeId == null || nativeId.isEmpty()) {
            Log.d("VideoPlayerActivity", "信息流广告ID为空，不加载");
            return;
        }

        Log.d("VideoPlayerActivity", "加载选集下方信息流广告: " + nativeId);

        DCFeedAdLoader loader = new DCFeedAdLoader(this);
        // Requests a single ad; only the first one returned is used.
        DCloudAdSlot slot = new DCloudAdSlot.Builder()
                .adpid(nativeId)
                .count(1)
                .build();

        loader.load(slot, new DCFeedAdLoadListener() {
            @Override
            public void onFeedAdLoad(List<DCFeedAd> ads) {
                Log.d("VideoPlayerActivity", "选集下方信息流广告加载成功，数量: " + ads.size());
                if (ads != null && !ads.isEmpty()) {
                    feedAdGr = ads.get(0);
                    renderFeedAdGr();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, JSONArray jsonArray) {
                Log.e("VideoPlayerActivity", "选集下方信息流广告加载失败: code=" + errorCode + ", msg=" + errorMsg);
            }
        });
    }

    /**
     * 渲染信息流广告 - 选集下方
     */
    private void renderFeedAdGr() {
        if (feedAdGr == null || feedAdContainerGr == null) {
            return;
        }

        feedAdGr.setFeedAdListener(new DCFeedAdListener() {
            @Override
            public void onShow() {
                Log.d("VideoPlayerActivity", "选集下方信息流广告展示");
            }

            @Override
            public void onClick() {
                Log.d("VideoPlayerActivity", "选集下方信息流广告被点击");
            }

            @Override
            public void onClosed(String filterId) {
                Log.d("VideoPlayerActivity", "选集下方信息流广告关闭: " + filterId);
                // Hides the container so no empty slot stays on screen after the ad is closed.
                feedAdContainerGr.setVisibility(View.GONE);
            }

            @Override
            public void onShowError() {
                Log.e("VideoPlayerActivity", "选集下方信息流广告展示错误");
                // A show error hides the slot, just as a close does.
                feedAdContainerGr.setVisibility(View.GONE);
            }

            @Override
            public void onRenderSuccess() {
                Log.d("VideoPlayerActivity", "选集下方信息流广告渲染成功");

                feedAdViewGr = feedAdGr.getFeedAdView(VideoPlayerActivity.this);
                if (feedAdViewGr != null) {
                    // addView throws if the child still has a parent. A view reused from an
                    // earlier render must be detached first.
                    if (feedAdViewGr.getParent() != null) {
                        ViewGroup parent = (ViewGroup) feedAdViewGr.getParent();
                        parent.removeView(feedAdViewGr);
                    }

                    feedAdContainerGr.removeAllViews();

                    // Before the first layout pass getWidth() is 0, so the measured width is the
                    // fallback. If both are 0, the view is measured at an exact width of 0.
                    int width = feedAdContainerGr.getWidth();
                    if (width <= 0) {
                        width = feedAdContainerGr.getMeasuredWidth();
                    }

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );

                    // Keeps the ad's minimum width from forcing it wider than the container.
                    if (feedAdViewGr.getMinimumWidth() > width && width > 0) {
                        feedAdViewGr.setMinimumWidth(width);
                    }

                    // Exact width with an unspecified height lets the ad choose its own height for
                    // the container's width.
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
                Log.e("VideoPlayerActivity", "选集下方信息流广告渲染失败");
                feedAdContainerGr.setVisibility(View.GONE);
            }
        });

        feedAdGr.render();
    }

    /**
     * 检查VIP状态并显示广告
     */
    private void checkMemberAndShowAd() {
        UserManager userManager = UserManager.getInstance(this);

        // No entry ad of either kind is loaded for a logged-out user.
        if (!userManager.isLoggedIn()) {
            Log.d("VideoPlayerActivity", "用户未登录，不显示进入广告");
            return;
        }

        boolean isMember = userManager.isVip();
        Log.d("VideoPlayerActivity", "检查会员状态: isVip=" + isMember);

        // VIP users get the throttled interstitial, and all other logged-in users get the reward
        // video.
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
        String jilishipId = adConfigManager.getJilishipId();
        if (jilishipId == null || jilishipId.isEmpty()) {
            Log.d("VideoPlayerActivity", "激励视频广告ID为空，不加载");
            return;
        }

        Log.d("VideoPlayerActivity", "预加载进入时激励视频广告: " + jilishipId);

        // Each call creates a new reward ad instance and replaces the field.
        entryRewardAd = new DCRewardAd(this);

        DCloudAdSlot adSlot = new DCloudAdSlot.Builder()
                .adpid(jilishipId)
                .build();

        entryRewardAd.load(adSlot, new DCRewardAdLoadListener() {
            @Override
            public void onRewardAdLoad() {
                Log.d("VideoPlayerActivity", "进入时激励视频广告加载成功");
                isEntryRewardAdLoaded = true;
                // The ad is shown as soon as it loads, so entering the screen triggers it with no
                // further action.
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
        // Shows only after a successful load. Close and show errors clear the flag, so the same
        // loaded ad is never shown twice through this guard.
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
                // This is the only path to the sign-in API. Skipping or closing early only shows
                // the trial toast and grants nothing.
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
        UserManager userManager = UserManager.getInstance(VideoPlayerActivity.this);
        String token = userManager.getToken();

        // Without a token the reward is dropped and nothing is retried.
        if (token == null || token.isEmpty()) {
            Log.e("VideoPlayerActivity", "Token为空，无法调用签到接口");
            return;
        }

        // The sign-in API takes whole seconds. For example, 1,234,567 ms becomes 1,234.
        long timestamp = System.currentTimeMillis() / 1000;
        int uid = userManager.getUserId();

        Log.d("VideoPlayerActivity", "进入时调用签到接口获得会员, uid=" + uid);

        Call<SignInResponse> call = ApiClient.getApiService().signGetVip(token, timestamp, uid);

        call.enqueue(new Callback<SignInResponse>() {
            @Override
            public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    SignInResponse signInResponse = response.body();
                    // A code of 1 is success. The VIP status is refreshed and trial monitoring is
                    // stopped before the grant details are shown.
                    if (signInResponse.getCode() == 1) {
                        Log.d("VideoPlayerActivity", "进入时签到成功: " + signInResponse.getMsg());

                        // 显示签到成功提示
                        Toast.makeText(VideoPlayerActivity.this, signInResponse.getMsg(), Toast.LENGTH_LONG).show();

                        // 刷新会员状态
                        checkVipStatus();

                        // 停止试看监控
                        stopTrialMonitoring();

                        // 如果有返回数据，显示会员获得信息
                        SignInResponse.SignInData data = signInResponse.getData();
                        if (data != null) {
                            // For example, addHours 24 prints "获得24小时会员" followed by the new end
                            // time.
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
        SharedPreferences prefs = getSharedPreferences("ad_time_prefs", MODE_PRIVATE);
        // The same prefs file and key are written in showEntryInterstitialAd's onShow.
        long lastInterstitialTime = prefs.getLong("last_interstitial_time", 0);

        // 2. 检查插屏广告间隔（2小时 = 7200000毫秒）
        long twoHoursInMillis = 2 * 60 * 60 * 1000;
        long currentTime = System.currentTimeMillis();
        // If no time has been stored, the default of 0 makes the first check pass. Example: last
        // shown at 1,000,000 ms means the next show is allowed from 8,200,000 ms (1,000,000 +
        // 7,200,000). If the device clock moves backwards, the difference goes negative and the ad
        // stays blocked until the clock passes the stored time again.
        if (currentTime - lastInterstitialTime < twoHoursInMillis) {
            Log.d("VideoPlayerActivity", "插屏广告间隔未到，不显示");
            return;
        }

        // 3. 加载并显示插屏广告
        String insertId = adConfigManager.getInsertId();
        if (insertId == null || insertId.isEmpty()) {
            Log.d("VideoPlayerActivity", "插屏广告ID为空，不加载");
            return;
        }

        Log.d("VideoPlayerActivity", "加载进入时插屏广告: " + insertId);

        // A new interstitial instance replaces any earlier one each time the interval check
        // passes.
        entryInterstitialAd = new DCInterstitialAd(this);

        DCloudAdSlot adSlot = new DCloudAdSlot.Builder()
                .adpid(insertId)
                .build();

        entryInterstitialAd.load(adSlot, new DCInterstitialAdLoadListener() {
            @Override
            public void onInterstitialAdLoad() {
                Log.d("VideoPlayerActivity", "进入时插屏广告加载成功");
                isEntryInterstitialAdLoaded = true;
                showEntryInterstitialAd();
            }

            @Override
            public void onError(int errorCode, String errorMsg, JSONArray jsonArray) {
                Log.e("VideoPlayerActivity", "进入时插屏广告加载失败: code=" + errorCode + ", msg=" + errorMsg);
                isEntryInterstitialAdLoaded = false;
            }
        });
    }

    /**
     * 显示进入时插屏广告
     */
    private void showEntryInterstitialAd() {
        // Same rule as the reward ad: the flag is set only by a successful load and is cleared on
        // close or show error.
        if (entryInterstitialAd == null || !isEntryInterstitialAdLoaded) {
            return;
        }

        entryInterstitialAd.setInterstitialAdListener(new DCInterstitialAdListener() {
            @Override
            public void onShow() {
                Log.d("VideoPlayerActivity", "进入时插屏广告展示");

                // 记录广告展示时间
                SharedPreferences prefs2 = getSharedPreferences("ad_time_prefs", MODE_PRIVATE);
                // The time is stored on an actual impression, not on load. A load or show error
                // therefore does not start the two-hour interval.
                prefs2.edit().putLong("last_interstitial_time", System.currentTimeMillis()).apply();
            }

            @Override
            public void onClick() {
                Log.d("VideoPlayerActivity", "进入时插屏广告被点击");
            }

            @Override
            public void onVideoPlayEnd() {
                Log.d("VideoPlayerActivity", "进入时插屏广告视频播放完毕");
            }

            @Override
            public void onSkip() {
                Log.d("VideoPlayerActivity", "用户跳过进入时插屏广告");
            }

            @Override
            public void onClose() {
                Log.d("VideoPlayerActivity", "进入时插屏广告关闭");
                isEntryInterstitialAdLoaded = false;
            }

            @Override
            public void onShowError(int errorCode, String errorMsg) {
                Log.e("VideoPlayerActivity", "进入时插屏广告展示错误: code=" + errorCode + ", msg=" + errorMsg);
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

/*
 * Builds the "my" tab: it shows the signed-in user's profile and VIP status, a horizontal strip of
 * recent play history, one feed ad, and a sign-in button that is gated behind a rewarded video ad.
 * onCreateView wires the views and starts both ad loads. onResume then refreshes history from the
 * local database and user info from the server on every visit. Tapping sign-in when a reward ad is
 * loaded shows the ad, and only its reward callback calls the sign-in API, whose success triggers
 * another user-info refresh. The reward ad is reloaded after each close or show error, so the next
 * sign-in has a fresh ad.
 */
package sollenia.sollenia.sp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.v2.feed.DCFeedAd;
import io.dcloud.ads.core.v2.feed.DCFeedAdListener;
import io.dcloud.ads.core.v2.feed.DCFeedAdLoadListener;
import io.dcloud.ads.core.v2.feed.DCFeedAdLoader;
import io.dcloud.ads.core.v2.reward.DCRewardAd;
import io.dcloud.ads.core.v2.reward.DCRewardAdListener;
import io.dcloud.ads.core.v2.reward.DCRewardAdLoadListener;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sollenia.sollenia.sp.Activity.DownloadManageActivity;
import sollenia.sollenia.sp.Activity.FavoriteActivity;
import sollenia.sollenia.sp.Activity.FeedbackActivity;
import sollenia.sollenia.sp.Activity.LoginActivity;
import sollenia.sollenia.sp.Activity.PlayHistoryActivity;
import sollenia.sollenia.sp.Activity.ProfileEditActivity;
import sollenia.sollenia.sp.Activity.SettingsActivity;
import sollenia.sollenia.sp.Activity.XieyiActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.HorizontalHistoryAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.LoginResponse;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.SignInResponse;
import sollenia.sollenia.sp.model.UserInfo;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFragment extends Fragment {

    // 核心控件
    private RecyclerView rvHistoryList;
    /**
     * Created with no data in initViews; loadHistoryData supplies the list on each resume.
     */
    private HorizontalHistoryAdapter horizontalHistoryAdapter;
    private PlayHistoryDao playHistoryDao;
    private AppDatabase appDatabase;
    /**
     * Wraps the history strip; it is hidden whenever the recent-history query returns an empty
     * list, so an empty strip is never shown.
     */
    private CardView ivLishijilu;

    // 用户信息控件
    private LinearLayout userInfoLayout;
    private ImageView ivAvatar;
    private TextView tvUserName;
    private TextView tvVipStatus;
    private View avatarRing;

    //签到控件
    private TextView tvSignIn;

    // 信息流广告控件
    private FrameLayout feedAdContainer;

    // 广告相关变量
    private AdConfigManager adConfigManager;
    /**
     * Holds the single ad returned by the feed loader, so renderFeedAd and its listener callbacks
     * can reach it after the load callback returns.
     */
    private DCFeedAd feedAd;
    /**
     * Kept as a field because the ad SDK creates this view and it may still be attached to an
     * earlier parent when it is added to feedAdContainer.
     */
    private View feedAdView;
    // 激励视频广告对象
    private DCRewardAd rewardAd;
    // 广告加载状态
    private boolean isRewardAdLoaded = false;  // 记录广告是否加载完成

    // 请求码定义（用于登录跳转回调）
    private static final int REQUEST_LOGIN = 1001;

    private static final String TAG = "MyFragment";

    /**
     * The database and ad config are fetched before loadFeedAd and preloadRewardAd run, because
     * both loaders read ad IDs from adConfigManager.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);

        // 初始化数据库与广告配置
        appDatabase = AppDatabase.getDatabase(requireContext());
        playHistoryDao = appDatabase.playHistoryDao();
        adConfigManager = AdConfigManager.getInstance(requireContext()); // 广告配置单例

        // Must run before setupClickListeners, which skips the user-info click handler if
        // userInfoLayout is still null.
        initViews(view);
        setupClickListeners(view);

        // 加载信息流广告
        loadFeedAd();

        // 预加载激励视频广告（启动时加载）
        preloadRewardAd();

        // 设置签到按钮
        setupSignInButton(view);


        return view;
    }



    // 签到按钮设置方法
    private void setupSignInButton(View view) {
        // A layout without this view leaves sign-in without a handler rather than throwing.
        tvSignIn = view.findViewById(R.id.tv_sign_in);
        if (tvSignIn != null) {
            tvSignIn.setOnClickListener(v -> onSignInClick());
        }
    }

    // 初始化核心功能控件与用户信息控件
    private void initViews(View view) {
        // 核心控件
        rvHistoryList = view.findViewById(R.id.rv_history_list);
        ivLishijilu = view.findViewById(R.id.iv_lishijilu);

        // 用户信息控件初始化
        userInfoLayout = view.findViewById(R.id.user_info_layout);
        ivAvatar = view.findViewById(R.id.iv_avatar);
        tvUserName = view.findViewById(R.id.tv_user_name);
        tvVipStatus = view.findViewById(R.id.tv_vip_status);
        avatarRing = view.findViewById(R.id.avatar_ring);

        //广告容器
        feedAdContainer = view.findViewById(R.id.feed_ad_container);

        // 横向历史RecyclerView设置
        rvHistoryList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter starts with a null list and gets real data from updateData on the UI thread
        // later.
        horizontalHistoryAdapter = new HorizontalHistoryAdapter(getContext(), null);
        rvHistoryList.setAdapter(horizontalHistoryAdapter);
    }

    // 设置核心功能点击与用户信息点击
    private void setupClickListeners(View view) {
        // 用户信息点击（登录/编辑资料）
        if (userInfoLayout != null) {
            // Login state is checked at tap time, not when the listener is attached, so logging in
            // or out elsewhere changes what the next tap opens.
            userInfoLayout.setOnClickListener(v -> {
                UserManager userManager = UserManager.getInstance(requireContext());
                if (!userManager.isLoggedIn()) {
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    // The result returns to onActivityResult under REQUEST_LOGIN; profile editing
                    // needs no result because onResume refreshes the header anyway.
                    startActivityForResult(loginIntent, REQUEST_LOGIN);
                } else {
                    Intent profileIntent = new Intent(getActivity(), ProfileEditActivity.class);
                    startActivity(profileIntent);
                }
            });
        }

        // 设置
        LinearLayout tvSettings = view.findViewById(R.id.tv_settings);
        // Unlike the entries below, this view and the watch-history view are not null-checked, so
        // the layout must contain both or this line throws.
        tvSettings.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        });

        // 观看历史
        LinearLayout tvWatchHistory = view.findViewById(R.id.tv_watch_history);
        tvWatchHistory.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), PlayHistoryActivity.class);
            startActivity(intent);
        });

        // 我的收藏
        LinearLayout tvMyFavorites = view.findViewById(R.id.tv_my_favorites);
        if (tvMyFavorites != null) {
            tvMyFavorites.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), FavoriteActivity.class);
                startActivity(intent);
            });
        }

        //我的缓存
        LinearLayout tvMyCache = view.findViewById(R.id.tv_my_cache);
        if (tvMyCache != null) {
            tvMyCache.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), DownloadManageActivity.class);
                startActivity(intent);
            });
        }


        // 关于我们
        LinearLayout aboutUsLayout = view.findViewById(R.id.about_us_layout);
        if (aboutUsLayout != null) {
            aboutUsLayout.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), XieyiActivity.class);
                // XieyiActivity receives a text-file location built from ApiClient.BASE_URL plus a
                // fixed path, and a title, through the "txturl" and "txtname" extras.
                intent.putExtra("txturl", ApiClient.BASE_URL + "/application/api/controller/99/xie/关于我们.txt");
                intent.putExtra("txtname", "关于我们");
                startActivity(intent);
            });
        }

        // 用户反馈
        LinearLayout userFeedbackLayout = view.findViewById(R.id.user_feedback_layout);
        if (userFeedbackLayout != null) {
            userFeedbackLayout.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including after returning from the player, history or profile
        // screens, so the strip and the header always reflect current data.
        loadHistoryData();
        // 调用verifyToken接口更新用户信息
        loadUserInfoFromApi();
    }

    // ========== 调用verifyToken接口刷新用户信息 ==========
    private void loadUserInfoFromApi() {
        // A request is made only when logged in with a non-empty token; every other path falls
        // back to drawing the header from locally stored user data.
        UserManager userManager = UserManager.getInstance(requireContext());

        if (!userManager.isLoggedIn()) {
            // 未登录，显示默认状态
            updateUserInfoUI();
            return;
        }

        String token = userManager.getToken();
        if (token == null || token.isEmpty()) {
            updateUserInfoUI();
            return;
        }

        // 调用verifyToken接口
        ApiClient.getApiService().verifyToken(token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The body is Base64 text of an AES-encrypted JSON LoginResponse; string()
                // consumes the body, so it is read exactly once here.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String encryptedData = response.body().string();

                        // 解密数据
                        String decryptedJson = aesDecrypt(encryptedData);

                        // If decryption returns null, or the response code is not 1, the header is
                        // left as it was and not redrawn.
                        if (decryptedJson != null) {
                            Gson gson = new Gson();
                            LoginResponse loginResponse = gson.fromJson(decryptedJson, LoginResponse.class);

                            // Code 1 marks success; the fresh UserInfo overwrites the stored user
                            // so UserManager getters used by updateUserInfoUI return the new
                            // values.
                            if (loginResponse.getCode() == 1 && loginResponse.getData() != null) {
                                UserInfo userInfo = loginResponse.getData();
                                // 保存到本地
                                userManager.saveUser(userInfo);
                                // 更新UI
                                updateUserInfoUI();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a read, decryption or JSON failure, the header is redrawn from the
                        // cached user rather than left blank.
                        updateUserInfoUI();
                    }
                } else {
                    updateUserInfoUI();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure also falls back to cached data, so the screen still shows the
                // last known profile while offline.
                t.printStackTrace();
                updateUserInfoUI();
            }
        });
    }

    // ========== AES解密方法 ==========
    private String aesDecrypt(String encryptedData) {
        // Decodes the Base64 text, decrypts it with AES in CBC mode with PKCS5 padding, and
        // returns the UTF-8 plaintext; key and IV are both built from the UTF-8 bytes of one fixed
        // string.
        try {
            String key = "1234567890123456";
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(key.getBytes("UTF-8"));
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // NO_WRAP matches input without line breaks.
            byte[] original = Base64.decode(encryptedData, Base64.NO_WRAP);
            byte[] decrypted = cipher.doFinal(original);
            String result = new String(decrypted, "UTF-8");
            // Removes any run of trailing control characters (0x00–0x1F), so a plaintext ending in
            // "}\n\0" becomes one ending in "}" before it reaches Gson.
            return result.replaceAll("[\\x00-\\x1F]+$", "");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure (bad Base64, wrong padding, unsupported cipher) yields null, which the
            // caller treats as "skip the update".
            return null;
        }
    }

    // ========== 登录页面返回处理 ==========
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login started with REQUEST_LOGIN redraws immediately; any other result
        // waits for the onResume refresh.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                // 登录成功后刷新用户信息显示
                updateUserInfoUI();
            }
        }
    }

    // ========== 用户信息UI更新 ==========
    private void updateUserInfoUI() {
        // Network and SDK callbacks can arrive after the fragment is detached, where
        // requireContext would throw, so the method returns early.
        if (!isAdded()) return;
        UserManager userManager = UserManager.getInstance(requireContext());

        if (!userManager.isLoggedIn()) {
            // Logged-out state: prompt text, translucent hint, default avatar and no VIP ring.
            tvUserName.setText("点击登录");
            tvUserName.setTextColor(Color.WHITE);
            tvVipStatus.setText("登录后享受更多功能");
            tvVipStatus.setTextColor(0xAAFFFFFF);
            ivAvatar.setImageResource(R.drawable.ic_default_avatar);
            if (avatarRing != null) {
                avatarRing.setVisibility(View.GONE);
            }
            return;
        }

        // 获取用户数据
        String userName = userManager.getUserName();
        String nickName = userManager.getNickName();
        boolean isVip = userManager.isVip();

        UserInfo userInfo = userManager.getCurrentUser();

        // 显示用户名
        String displayName = (nickName != null && !nickName.isEmpty()) ? nickName : userName;
        tvUserName.setText(displayName);
        tvUserName.setTextColor(Color.WHITE);

        // 加载头像
        if (userInfo != null && userInfo.getPortrait() != null && !userInfo.getPortrait().isEmpty()) {
            // The portrait is stored as a server-relative path and is prefixed with BASE_URL;
            // Glide shows the default avatar while loading or if the load fails, and crops the
            // image to a circle.
            String portraitUrl = ApiClient.BASE_URL + userInfo.getPortrait();
            Glide.with(this)
                    .load(portraitUrl)
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .circleCrop()
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageResource(R.drawable.ic_default_avatar);
        }

        // VIP状态
        if (isVip) {
            // 会员到期时间戳（秒）转换为日期
            long vipEndTime = userManager.getVipEndTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The stored end time is in seconds, and Date expects milliseconds; for example 60
            // becomes 60000 ms, formatted in the device's default locale and time zone.
            String endTimeStr = sdf.format(new Date(vipEndTime * 1000L));  // 时间戳 × 1000

            // 格式：SVIP：yyyy-MM-dd HH:mm:ss
            tvVipStatus.setText("SVIP：" + endTimeStr);
            // ARGB 0xFFFFD700 is fully opaque gold; the ring around the avatar is shown only for
            // VIP users.
            tvVipStatus.setTextColor(0xFFFFD700);  // 金色
            if (avatarRing != null) {
                avatarRing.setVisibility(View.VISIBLE);
            }
        } else {
            // 普通会员处理
            tvVipStatus.setText("普通会员");
            // 0xCC alpha makes the white about 80% opaque.
            tvVipStatus.setTextColor(0xCCFFFFFF);  // 白色半透明
            if (avatarRing != null) {
                avatarRing.setVisibility(View.GONE);
            }
        }
    }

    // ========== 历史数据加载 ==========
    private void loadHistoryData() {
        // The DAO query runs on a new background thread, and its result is posted back through
        // runOnUiThread because views may only be touched on the main thread.
        new Thread(() -> {
            List<PlayHistory> recentList = playHistoryDao.getRecentPlayHistory(20);
            // A null result is replaced by an empty list, so isEmpty below cannot throw.
            if (recentList == null) {
                recentList = Collections.emptyList();
            }

            final List<PlayHistory> finalList = recentList;
            Activity activity = getActivity();
            // No activity means the fragment was detached while querying, so the result is
            // dropped.
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                horizontalHistoryAdapter.updateData(finalList);
                // With zero recent items the whole history card is hidden; otherwise it is shown
                // with the new data.
                ivLishijilu.setVisibility(finalList.isEmpty() ? View.GONE : View.VISIBLE);
            });
        }).start();
    }

    // ========== 信息流广告加载 ==========
    private void loadFeedAd() {
        // A missing or empty native ad ID from AdConfigManager turns the feed ad off; the
        // container keeps whatever visibility the layout gives it.
        String nativeId = adConfigManager.getNativeId();
        if (nativeId == null || nativeId.isEmpty()) {
            Log.d(TAG, "信息流广告ID为空，不加载");
            return;
        }

        Log.d(TAG, "加载信息流广告: " + nativeId);

        DCFeedAdLoader feedLoader = new DCFeedAdLoader(requireActivity());
        // Only one ad is requested from the loader.
        DCloudAdSlot adSlot = new DCloudAdSlot.Builder()
                .adpid(nativeId)
                .count(1)
                .build();

        feedLoader.load(adSlot, new DCFeedAdLoadListener() {
            @Override
            public void onFeedAdLoad(List<DCFeedAd> ads) {
                Log.d(TAG, "信息流广告加载成功，数量: " + ads.size());
                if (ads != null && !ads.isEmpty()) {
                    // Only the first ad is kept, even if the SDK returns several.
                    feedAd = ads.get(0);
                    renderFeedAd();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONArray errorRefs) {
                Log.e(TAG, "信息流广告加载失败: code=" + errorCode + ", msg=" + errorMessage);
            }
        });
    }

    // ========== 渲染信息流广告 ==========
    private void renderFeedAd() {
        if (feedAd == null) return;

        // The listener is attached before render() is called, so the render result callbacks have
        // a receiver.
        feedAd.setFeedAdListener(new DCFeedAdListener() {
            @Override
            public void onRenderSuccess() {
                Log.d(TAG, "信息流广告渲染成功");

                // Fragment生命周期检查
                if (!isAdded() || getActivity() == null) {
                    Log.w(TAG, "Fragment not attached, skip render");
                    return;
                }

                // The view is fetched only after a successful render and only while attached,
                // because getActivity() is needed to create it.
                feedAdView = feedAd.getFeedAdView(getActivity());
                if (feedAdView != null) {
                    // A View can have only one parent, and addView throws IllegalStateException
                    // for a child that is already attached, so it is detached from any earlier
                    // container first.
                    if (feedAdView.getParent() != null) {
                        ((ViewGroup) feedAdView.getParent()).removeView(feedAdView);
                    }

                    // Clears any previously shown ad, so the container holds at most one.
                    feedAdContainer.removeAllViews();
                    feedAdContainer.addView(feedAdView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                    feedAdContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRenderFail() {
                Log.e(TAG, "信息流广告渲染失败");
                if (!isAdded()) return;

                // A failed render collapses the container so no empty space is left.
                feedAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onClick() {
                Log.d(TAG, "信息流广告被点击");
            }

            @Override
            public void onShow() {
                Log.d(TAG, "信息流广告展示");
            }

            @Override
            public void onClosed(String response) {
                Log.d(TAG, "信息流广告关闭: " + response);
                if (!isAdded()) return;
                // Closing the ad hides the container, but the ad view stays inside it.
                feedAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onShowError() {
                Log.e(TAG, "信息流广告展示错误");
                if (!isAdded()) return;
                // A show error hides the ad the same way a close does.
                feedAdContainer.setVisibility(View.GONE);
            }
        });

        feedAd.render();
    }

    // ========== 签到功能 ==========
    private void onSignInClick() {
        // Order: require login (start login otherwise), then require a loaded reward ad (start a
        // new load otherwise), then show it.
        UserManager userManager = UserManager.getInstance(requireContext());

        if (!userManager.isLoggedIn()) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(loginIntent, REQUEST_LOGIN);
            return;
        }

        // 检查广告是否已加载
        if (!isRewardAdLoaded || rewardAd == null) {
            Toast.makeText(requireContext(), "广告加载中，请稍后再试", Toast.LENGTH_SHORT).show();
            // Each tap while no ad is ready replaces rewardAd with a new instance; the identity
            // check in the load listener keeps older loads from changing the flag.
            preloadRewardAd();  // 重新加载
            return;
        }

        showRewardAd();
    }

    // ========== 激励视频广告预加载 ==========
    private void preloadRewardAd() {
        // An empty reward ad ID disables sign-in, because onSignInClick will never see a loaded
        // ad.
        String jilishipId = adConfigManager.getJilishipId();
        if (jilishipId == null || jilishipId.isEmpty()) {
            Log.d(TAG, "激励视频广告ID为空，不加载");
            return;
        }

        Log.d(TAG, "预加载激励视频广告: " + jilishipId);

        // Guards creation, because DCRewardAd needs a live Activity; this also makes the call from
        // onClose harmless after detach.
        if (!isAdded() || getActivity() == null) {
            Log.w(TAG, "Fragment not attached, skip preload reward ad");
            return;
        }

        // The chained assignment stores the new instance in the field and in a local that the
        // listener captures, so each load callback can tell whether its ad is still the current
        // one.
        DCRewardAd ad = rewardAd = new DCRewardAd(getActivity());
        DCloudAdSlot adSlot = new DCloudAdSlot.Builder()
                .adpid(jilishipId)
                .build();

        rewardAd.load(adSlot, new DCRewardAdLoadListener() {
            @Override
            public void onRewardAdLoad() {
                Log.d(TAG, "激励视频广告加载成功");
                // Example: tap A starts load 1, tap B starts load 2, and load 1 finishes first; ad
                // (1) != rewardAd (2), so the flag stays false until load 2 reports.
                if (ad == rewardAd) isRewardAdLoaded = true;
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONArray errorRefs) {
                Log.e(TAG, "激励视频广告加载失败: code=" + errorCode + ", msg=" + errorMessage);
                if (ad == rewardAd) isRewardAdLoaded = false;
            }
        });
    }

    // ========== 显示激励视频广告 ==========
    private void showRewardAd() {
        // Same readiness test as onSignInClick, repeated because the state can change between the
        // check and this call.
        if (rewardAd == null || !isRewardAdLoaded) {
            return;
        }

        rewardAd.setRewardAdListener(new DCRewardAdListener() {
            @Override
            public void onShow() {
                Log.d(TAG, "激励视频广告展示");
            }

            @Override
            public void onClick() {
                Log.d(TAG, "激励视频广告被点击");
            }

            @Override
            public void onReward(JSONObject object) {
                Log.d(TAG, "激励视频广告奖励: " + object);
                // Sign-in is sent only from the reward callback, so skipping or closing early
                // never reaches the API.
                callSignInApi();
            }

            @Override
            public void onVideoPlayEnd() {
                Log.d(TAG, "激励视频广告播放完毕");
            }

            @Override
            public void onSkip() {
                Log.d(TAG, "用户跳过激励视频广告");

                if (!isAdded()) return;

                // A skip does not grant the reward; onClose still follows and reloads the ad.
                Toast.makeText(requireContext(), "看完广告才能签到哦", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClose() {
                Log.d(TAG, "激励视频广告关闭");
                // A shown reward ad is not reused, so the flag is cleared and a fresh load starts
                // for the next sign-in.
                isRewardAdLoaded = false;
                preloadRewardAd();
            }

            @Override
            public void onShowError(int errorCode, String errorMessage) {
                Log.e(TAG, "激励视频广告展示错误: code=" + errorCode + ", msg=" + errorMessage);

                if (!isAdded()) return;

                Toast.makeText(requireContext(), "广告播放失败", Toast.LENGTH_SHORT).show();
                isRewardAdLoaded = false;
                // After a show error the ad is discarded and reloaded the same way as after a
                // close, but only while attached.
                preloadRewardAd();
            }
        });

        if (isAdded() && getActivity() != null) {
            rewardAd.show(getActivity());
        } else {
            Log.w(TAG, "Fragment not attached, skip show reward ad");
        }
    }

    // ========== 调用签到API ==========
    private void callSignInApi() {
        // The token is read again here because the user may have logged out while the ad was
        // playing.
        UserManager userManager = UserManager.getInstance(requireContext());
        String token = userManager.getToken();
        if (token == null || token.isEmpty()) {
            Toast.makeText(requireContext(), "登录信息已过期，请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // The client time is sent in whole seconds; integer division truncates, so 12345 ms
        // becomes 12.
        long clientTime = System.currentTimeMillis() / 1000;
        int uid = userManager.getUserId();

        Log.d(TAG, "调用签到接口: client_time=" + clientTime + ", uid=" + uid);

        // Sends the token, the client time and the user ID; the server decides whether the sign-in
        // counts and how much VIP time it grants.
        Call<SignInResponse> call = ApiClient.getApiService().signGetVip(token, clientTime, uid);

        call.enqueue(new Callback<SignInResponse>() {
            @Override
            public void onResponse(@NonNull Call<SignInResponse> call, @NonNull Response<SignInResponse> response) {
                // The response can arrive after the user leaves the screen, and every Toast below
                // needs requireContext.
                if (!isAdded()) {
                    Log.w(TAG, "Fragment not attached, skip sign in response");
                    return;
                }

                if (response.isSuccessful() && response.body() != null) {
                    SignInResponse signInResponse = response.body();

                    // Code 1 is success; the user info is re-verified so the header shows the
                    // extended VIP end time from the server.
                    if (signInResponse.getCode() == 1) {
                        Toast.makeText(requireContext(), signInResponse.getMsg(), Toast.LENGTH_LONG).show();
                        loadUserInfoFromApi();

                        if (signInResponse.getData() != null) {
                            SignInResponse.SignInData data = signInResponse.getData();
                            // Shows today's sign-in count, the remaining sign-ins and the new VIP
                            // end time exactly as the server formats them.
                            String signInTip = String.format("今日已签到%d次，剩余%d次\n会员时间：%s",
                                    data.getTodaySignCount(),
                                    data.getRemainingSignTimes(),
                                    data.getNewVipEndTime());
                            Toast.makeText(requireContext(), signInTip, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // For a non-1 code the server's message is shown as-is, for example when
                        // no sign-ins are left.
                        Toast.makeText(requireContext(), signInResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An HTTP error or an empty body gets a generic failure toast, with no retry.
                    Toast.makeText(requireContext(), "签到请求失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<SignInResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "签到网络请求失败: " + t.getMessage());

                // Network failures are always logged, but the toast appears only while attached.
                if (!isAdded()) return;

                Toast.makeText(requireContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Startup runs as a chain of asynchronous steps. onCreate picks the agreement dialog or
 * fetchAdConfigAndEnter, and the config callback then chooses showSplashAdAndEnter or enterApp. Ad
 * callbacks and the ad timeout all lead to enterApp. enterApp starts a preload and a second
 * timeout, and both preload outcomes and that timeout lead to navigateToMain. Two shared flags
 * govern the chain: adLoaded silences the ad timeout once the ad has loaded or shown, and
 * hasNavigated lets navigateToMain act once and turns enterApp into a no-op afterwards.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.tvbox.osc.ui.activity.MainActivity;

import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.v2.splash.DCSplashAd;
import io.dcloud.ads.core.v2.splash.DCSplashAdListener;
import io.dcloud.ads.core.v2.splash.DCSplashAdLoadListener;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.TTAdManagerHolder;
import sollenia.sollenia.sp.cache.DataPreloader;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.model.AdConfigResponse;

import org.json.JSONArray;

/**
 * Launch screen: user agreement on first start, ad config, splash ad or straight in, data preload,
 * then the main screen. The nested callback classes below reach its private state and steps
 * directly.
 */
public class JiujiuqdActivity extends AppCompatActivity {
    private static final String TAG = "JiujiuqdActivity";
    /**
     * Used for both waits. With no ad arriving, entry takes up to 5 s for the ad timeout plus up
     * to 5 s for the preload timeout, about 10 s in total.
     */
    private static final long MAX_AD_WAIT_TIME = 5 * 1000; // 最大等待时间5秒


    private static final String PREFS_NAME = "AgreementPrefs";
    /**
     * A missing key reads as false, so a fresh install counts as a first launch.
     */
    private static final String AGREEMENT_KEY = "user_agreed";

    /**
     * Set only by navigateToMain. Both enterApp and navigateToMain check it so that late callbacks
     * and timers do nothing.
     */
    private boolean hasNavigated = false;
    private boolean isFirstLaunch;
    private AdConfigManager adConfigManager;
    private FrameLayout splashAdContainer;
    private DCSplashAd splashAd;
    /**
     * Set by the load success and by onShow. Only onSplashAdTimeout reads it, to decide whether
     * the ad wait has run out.
     */
    private boolean adLoaded = false;

    // 进入应用：预加载首页数据，完成或失败后进入主界面；预加载最多等待 MAX_AD_WAIT_TIME
    private void enterApp() {
        // This guard only checks navigation. If several ad callbacks arrive before navigation,
        // each one starts another preload and timer, and the guard in navigateToMain keeps the
        // main screen from opening twice.
        if (hasNavigated) {
            return;
        }
        DataPreloader.getInstance().preload(new PreloadListener(this));
        // The timer is not cancelled when the preload finishes first. It still fires later, and
        // navigateToMain returns early.
        new Handler(Looper.getMainLooper()).postDelayed(this::onPreloadTimeout, MAX_AD_WAIT_TIME);
    }

    // 获取广告配置，由 AdConfigListener 决定显示开屏广告或直接进入
    private void fetchAdConfigAndEnter() {
        // loadSplashAd later reads the ad slot ID from this field, so this must run before any
        // splash load.
        adConfigManager = AdConfigManager.getInstance(this);
        adConfigManager.fetchAdConfig(new AdConfigListener(this));
    }

    // 加载开屏广告，广告位为配置中的联盟ID
    private void loadSplashAd() {
        // Kept in a field because SplashAdLoadListener calls showIn on it after the load
        // completes.
        splashAd = new DCSplashAd(this);
        splashAd.setSplashAdListener(new SplashAdListener(this));
        DCloudAdSlot slot = new DCloudAdSlot.Builder()
                .adpid(adConfigManager.getSavedLianmengId())
                .build();
        splashAd.load(slot, new SplashAdLoadListener(this));
    }

    // 打开主界面，只打开一次
    private void navigateToMain() {
        if (hasNavigated) {
            return;
        }
        // The flag is set before startActivity, so any call arriving afterwards returns at the
        // check above.
        hasNavigated = true;
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen, so pressing back on the main screen does not return here.
        finish();
    }

    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // 开屏广告配置有效（应用ID和联盟ID都有）才显示开屏广告
    private boolean shouldShowSplashAd(AdConfigResponse.AdConfigData config) {
        // A null config means no splash ad, and the caller goes straight to enterApp.
        return config != null && config.isSplashAdValid();
    }

    // 首次启动：用户协议，同意后继续启动，不同意则退出
    private void showAgreementDialog() {
        // Not cancelable, so back presses and outside taps cannot dismiss it; only the two buttons
        // move startup on.
        new AlertDialog.Builder(this)
                .setTitle("用户协议与隐私政策")
                .setMessage("欢迎使用！请您仔细阅读《用户协议》和《隐私政策》，同意后开始使用本应用。")
                .setCancelable(false)
                .setPositiveButton("同意", this::onAgreementAccepted)
                .setNegativeButton("不同意", this::onAgreementDeclined)
                .show();
    }

    // 初始化广告 SDK 并加载开屏广告；MAX_AD_WAIT_TIME 内广告未加载则直接进入
    private void showSplashAdAndEnter(AdConfigResponse.AdConfigData config) {
        // The ad SDK is initialised with the config's app ID before loadSplashAd requests an ad.
        TTAdManagerHolder.init(this, config.getAppId());
        loadSplashAd();
        // If the ad has loaded by the time this fires, the timer does nothing and startup waits
        // for the ad's own callbacks.
        new Handler(Looper.getMainLooper()).postDelayed(this::onSplashAdTimeout, MAX_AD_WAIT_TIME);
    }

    private void onPreloadTimeout() {
        Log.d(TAG, "数据预加载超时，直接进入主界面");
        navigateToMain();
    }

    private void onAgreementAccepted(DialogInterface dialog, int which) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored before moving on, so the next onCreate reads true and skips the dialog.
        prefs.edit().putBoolean(AGREEMENT_KEY, true).apply();
        isFirstLaunch = false;
        dialog.dismiss();
        fetchAdConfigAndEnter();
    }

    private void onAgreementDeclined(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Exits without storing anything, so the dialog appears again on the next launch.
        finish();
    }

    private void onSplashAdTimeout() {
        if (!adLoaded) {
            Log.d(TAG, "开屏广告加载超时，直接进入");
            enterApp();
        }
    }

    // 启动过程中返回键不起作用
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_jiujiuqd);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Derived from the stored flag: false or missing means this is a first launch.
        isFirstLaunch = !prefs.getBoolean(AGREEMENT_KEY, false);
        if (isFirstLaunch) {
            showAgreementDialog();
        } else {
            fetchAdConfigAndEnter();
        }
    }

    /**
     * Ad-config callback. Each outcome of the decision ends in either showSplashAdAndEnter or
     * enterApp, so startup moves on once a config arrives.
     */
    private static class AdConfigListener implements AdConfigManager.AdConfigCallback {
        private final JiujiuqdActivity activity;

        AdConfigListener(final JiujiuqdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(AdConfigResponse.AdConfigData config) {
            Log.d(TAG, "广告配置获取完成");
            // 根据配置决定是否显示开屏广告
            if (activity.shouldShowSplashAd(config)) {
                Log.d(TAG, "显示开屏广告");
                activity.showSplashAdAndEnter(config);
            } else {
                Log.d(TAG, "不显示开屏广告，直接进入应用");
                activity.enterApp();
            }
        }
    }

    /**
     * Splash display listener. Skip, close, video end and show error all call enterApp, so more than
     * one of them may call it for the same ad.
     */
    private static class SplashAdListener implements DCSplashAdListener {
        private final JiujiuqdActivity activity;

        SplashAdListener(final JiujiuqdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onShow() {
            Log.d(TAG, "开屏广告展示");
            // Setting the flag here too stops the timeout from calling enterApp while the ad is on
            // screen.
            activity.adLoaded = true;
        }

        @Override
        public void onClick() {
            Log.d(TAG, "开屏广告被点击");
        }

        @Override
        public void onVideoPlayEnd() {
            Log.d(TAG, "开屏广告视频播放完毕");
            // Repeated calls are tolerated because of the navigation guards.
            activity.enterApp();
        }

        @Override
        public void onSkip() {
            Log.d(TAG, "用户跳过开屏广告");
            activity.enterApp();
        }

        @Override
        public void onClose() {
            Log.d(TAG, "开屏广告关闭");
            activity.enterApp();
        }

        @Override
        public void onShowError(int code, String msg) {
            Log.e(TAG, "开屏广告展示错误: code=" + code + ", msg=" + msg);
            activity.enterApp();
        }
    }

    private static class SplashAdLoadListener implements DCSplashAdLoadListener {
        private final JiujiuqdActivity activity;

        SplashAdLoadListener(final JiujiuqdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSplashAdLoad() {
            Log.d(TAG, "开屏广告加载成功");
            // Set before posting to the UI thread, so a timeout that fires before the post runs
            // does not also enter the app.
            activity.adLoaded = true;

            // 切换到主线程显示广告
            activity.runOnUiThread(() -> {
                // If the timeout path has already navigated and finished the activity, the late ad
                // is not shown.
                if (!activity.isFinishing()) {
                    // 获取开屏容器并显示广告
                    activity.splashAdContainer = activity.findViewById(R.id.splash_ad_container);
                    // Without the container the ad has nowhere to go, so startup proceeds via
                    // enterApp instead of waiting for ad callbacks.
                    if (activity.splashAdContainer != null) {
                        activity.splashAdContainer.setVisibility(View.VISIBLE);
                        // From here the display callbacks (skip, close, video end, show error)
                        // move startup on.
                        activity.splashAd.showIn(activity.splashAdContainer);
                    } else {
                        activity.enterApp();
                    }
                }
            });
        }

        @Override
        public void redBag(View view, FrameLayout.LayoutParams layoutParams) {
            Log.d(TAG, "开屏广告红包回调");
        }

        @Override
        public void onError(int code, String message, JSONArray adnInfo) {
            Log.e(TAG, "开屏广告加载失败: code=" + code + ", msg=" + message);
            // Like the preload callbacks, this posts its step to the main thread.
            activity.runOnUiThread(() -> activity.enterApp());
        }
    }

    /**
     * Preload success and failure both call navigateToMain on the main thread, so a failed preload
     * never blocks entry.
     */
    private static class PreloadListener implements DataPreloader.PreloadCallback {
        private final JiujiuqdActivity activity;

        PreloadListener(final JiujiuqdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPreloadComplete() {
            activity.runOnUiThread(() -> {
                // Posted to the main thread, as are the preload-timeout check and the other
                // navigation paths.
                activity.navigateToMain();
            });
        }

        @Override
        public void onPreloadFailed(String error) {
            activity.runOnUiThread(() -> {
                activity.navigateToMain();
            });
        }
    }
}

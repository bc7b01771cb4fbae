package sollenia.sollenia.sp.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.tvbox.osc.ui.activity.MainActivity;

import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.v2.splash.DCSplashAd;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.TTAdManagerHolder;
import sollenia.sollenia.sp.cache.DataPreloader;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.model.AdConfigResponse;

/**
 * Launch screen: user agreement on first start, ad config, splash ad or straight in, data preload,
 * then the main screen. The numbered access$ helpers are how the nested callback classes reach its
 * private state and steps.
 */
public class JiujiuqdActivity extends AppCompatActivity {
    private static final String TAG = "JiujiuqdActivity";
    /**
     * 5 * 1000 ms = 5000 ms.
     */
    private static final long MAX_AD_WAIT_TIME = 5 * 1000; // 最大等待时间5秒


    private static final String PREFS_NAME = "AgreementPrefs";
    private static final String AGREEMENT_KEY = "user_agreed";

    private boolean hasNavigated = false;
    private boolean isFirstLaunch;
    private AdConfigManager adConfigManager;
    private FrameLayout splashAdContainer;
    private DCSplashAd splashAd;
    private boolean adLoaded = false;

    static boolean access$000(JiujiuqdActivity activity, AdConfigResponse.AdConfigData config) {
        return activity.shouldShowSplashAd(config);
    }

    static void access$100(JiujiuqdActivity activity, AdConfigResponse.AdConfigData config) {
        activity.showSplashAdAndEnter(config);
    }

    static void access$200(JiujiuqdActivity activity) {
        activity.enterApp();
    }

    /**
     * Called with true by the load listener on a successful load and by the display listener on
     * show.
     */
    static boolean access$302(JiujiuqdActivity activity, boolean value) {
        activity.adLoaded = value;
        return value;
    }

    static FrameLayout access$400(JiujiuqdActivity activity) {
        return activity.splashAdContainer;
    }

    /**
     * The load listener stores the container found by id here, then reads it back through
     * access$400.
     */
    static FrameLayout access$402(JiujiuqdActivity activity, FrameLayout container) {
        activity.splashAdContainer = container;
        return container;
    }

    static DCSplashAd access$500(JiujiuqdActivity activity) {
        return activity.splashAd;
    }

    static void access$600(JiujiuqdActivity activity) {
        activity.navigateToMain();
    }

    // 进入应用：预加载首页数据，完成或失败后进入主界面；预加载最多等待 MAX_AD_WAIT_TIME
    private void enterApp() {
        if (hasNavigated) {
            return;
        }
        DataPreloader.getInstance().preload(new JiujiuqdActivity$4(this));
        new Handler(Looper.getMainLooper()).postDelayed(this::_lambda$enterApp$3, MAX_AD_WAIT_TIME);
    }

    // 获取广告配置，由 JiujiuqdActivity$1 决定显示开屏广告或直接进入
    private void fetchAdConfigAndEnter() {
        adConfigManager = AdConfigManager.getInstance(this);
        adConfigManager.fetchAdConfig(new JiujiuqdActivity$1(this));
    }

    // 加载开屏广告，广告位为配置中的联盟ID
    private void loadSplashAd() {
        splashAd = new DCSplashAd(this);
        splashAd.setSplashAdListener(new JiujiuqdActivity$2(this));
        DCloudAdSlot slot = new DCloudAdSlot.Builder()
                .adpid(adConfigManager.getSavedLianmengId())
                .build();
        splashAd.load(slot, new JiujiuqdActivity$3(this));
    }

    // 打开主界面，只打开一次
    private void navigateToMain() {
        if (hasNavigated) {
            return;
        }
        hasNavigated = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // 开屏广告配置有效（应用ID和联盟ID都有）才显示开屏广告
    private boolean shouldShowSplashAd(AdConfigResponse.AdConfigData config) {
        return config != null && config.isSplashAdValid();
    }

    // 首次启动：用户协议，同意后继续启动，不同意则退出
    private void showAgreementDialog() {
        new AlertDialog.Builder(this)
                .setTitle("用户协议与隐私政策")
                .setMessage("欢迎使用！请您仔细阅读《用户协议》和《隐私政策》，同意后开始使用本应用。")
                .setCancelable(false)
                .setPositiveButton("同意", this::_lambda$showAgreementDialog$0)
                .setNegativeButton("不同意", this::_lambda$showAgreementDialog$1)
                .show();
    }

    // 初始化广告 SDK 并加载开屏广告；MAX_AD_WAIT_TIME 内广告未加载则直接进入
    private void showSplashAdAndEnter(AdConfigResponse.AdConfigData config) {
        TTAdManagerHolder.init(this, config.getAppId());
        loadSplashAd();
        new Handler(Looper.getMainLooper()).postDelayed(this::_lambda$showSplashAdAndEnter$2, MAX_AD_WAIT_TIME);
    }

    private void _lambda$enterApp$3() {
        Log.d(TAG, "数据预加载超时，直接进入主界面");
        navigateToMain();
    }

    private void _lambda$showAgreementDialog$0(DialogInterface dialog, int which) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(AGREEMENT_KEY, true).apply();
        isFirstLaunch = false;
        dialog.dismiss();
        fetchAdConfigAndEnter();
    }

    private void _lambda$showAgreementDialog$1(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void _lambda$showSplashAdAndEnter$2() {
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
        isFirstLaunch = !prefs.getBoolean(AGREEMENT_KEY, false);
        if (isFirstLaunch) {
            showAgreementDialog();
        } else {
            fetchAdConfigAndEnter();
        }
    }
}

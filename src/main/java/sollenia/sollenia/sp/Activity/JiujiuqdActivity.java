package sollenia.sollenia.sp.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import io.dcloud.ads.core.v2.splash.DCSplashAd;

import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.model.AdConfigResponse;

import miaomiaohuan0.DtcLoader;
import miaomiaohuan0.hidden.Hidden0;

/**
 * Launch screen whose methods, including onCreate and onBackPressed, are native. The numbered
 * access$ helpers are how the nested callback classes reach its private state and steps.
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

    // 方法实现位于本地库中，类加载时注册
    static {
        // This must run in the static initializer so the native bindings exist before any instance
        // method or access$ helper is first called.
        DtcLoader.registerNativesForClass(0, JiujiuqdActivity.class);
        Hidden0.special_clinit_0_230(JiujiuqdActivity.class);
    }

    static native boolean access$000(JiujiuqdActivity activity, AdConfigResponse.AdConfigData config);

    static native void access$100(JiujiuqdActivity activity, AdConfigResponse.AdConfigData config);

    static native void access$200(JiujiuqdActivity activity);

    /**
     * Called with true by the load listener on a successful load and by the display listener on
     * show.
     */
    static native boolean access$302(JiujiuqdActivity activity, boolean value);

    static native FrameLayout access$400(JiujiuqdActivity activity);

    /**
     * The load listener stores the container found by id here, then reads it back through
     * access$400.
     */
    static native FrameLayout access$402(JiujiuqdActivity activity, FrameLayout container);

    static native DCSplashAd access$500(JiujiuqdActivity activity);

    static native void access$600(JiujiuqdActivity activity);

    private native void enterApp();

    private native void fetchAdConfigAndEnter();

    private native void loadSplashAd();

    private native void navigateToMain();

    private native void setFullScreen();

    private native boolean shouldShowSplashAd(AdConfigResponse.AdConfigData config);

    private native void showAgreementDialog();

    private native void showSplashAdAndEnter(AdConfigResponse.AdConfigData config);

    private native void _lambda$enterApp$3();

    private native void _lambda$showAgreementDialog$0(DialogInterface dialog, int which);

    private native void _lambda$showAgreementDialog$1(DialogInterface dialog, int which);

    private native void _lambda$showSplashAdAndEnter$2();

    @Override
    public native void onBackPressed();

    @Override
    protected native void onCreate(Bundle savedInstanceState);
}

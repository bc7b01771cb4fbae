/*
 * Tests the JiujiuqdActivity launch: the agreement dialog on first start, the ad config from
 * ApiClient, SDK init and privacy setup, the splash ad, a data preload, and a single jump to
 * MainActivity. Agreement state lives in the AgreementPrefs preferences, which tests write
 * directly to skip the dialog. Static state is reset through reflection before each test, and
 * ApiClient.BASE_URL is restored after it. idleFor drives the looper's fake clock through the
 * splash duration and the five-second timers.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.tvbox.osc.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import io.dcloud.ads.core.DCloudAdManager;
import io.dcloud.ads.core.v2.splash.DCSplashAd;
import io.dcloud.openapi.poly.base.utils.PrivacyManager;
import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.TTAdManagerHolder;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.cache.DataPreloader;
import sollenia.sollenia.sp.manager.AdConfigManager;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class JiujiuqdActivityTest {
    private Application app;
    private SharedPreferences agreement;
    /**
     * A socket that accepts connections but never answers. It is closed after the test so its port
     * is freed.
     */
    private ServerSocket stalled;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        agreement = app.getSharedPreferences("AgreementPrefs", 0);
        setStatic(TTAdManagerHolder.class, "sInit", false); // an earlier test may have initialised the SDK
    }

    @After
    public void tearDown() throws Exception {
        ApiClient.BASE_URL = StubServer.baseUrl();
        if (stalled != null) {
            stalled.close();
        }
    }

    /**
     * Writes a private static field by reflection and is used to clear singletons and flags
     * between tests.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String started(JiujiuqdActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The dialog is cast to AlertDialog so its buttons can be fetched.
     */
    private static AlertDialog agreementDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartAsksForTheAgreementOnceAndBackDoesNotSkipIt() {
        JiujiuqdActivity first = Robolectric.setupActivity(JiujiuqdActivity.class);
        AlertDialog dialog = agreementDialog();
        assertTrue(dialog.isShowing());
        // Back while the dialog shows neither finishes the screen nor dismisses the dialog.
        first.onBackPressed();
        assertFalse(first.isFinishing());
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling with zero time runs the tasks that the click posted.
        idleFor(0);
        assertTrue(agreement.getBoolean("user_agreed", false));
        FrameLayout splash = first.findViewById(R.id.splash_ad_container);
        AppTestRunner.waitFor(() -> splash.getChildCount() > 0); // the start went on to the splash

        JiujiuqdActivity later = Robolectric.setupActivity(JiujiuqdActivity.class);
        // A second start after agreeing shows no new dialog, because the latest dialog is still
        // the first one.
        assertSame(dialog, agreementDialog());
        FrameLayout laterSplash = later.findViewById(R.id.splash_ad_container);
        AppTestRunner.waitFor(() -> laterSplash.getChildCount() > 0);
    }

    @Test
    public void splashConfigInitsTheSdkShowsTheSplashThenOpensMainOnce() throws Exception {
        agreement.edit().putBoolean("user_agreed", true).commit();
        JiujiuqdActivity a = Robolectric.setupActivity(JiujiuqdActivity.class);
        FrameLayout splash = a.findViewById(R.id.splash_ad_container);
        AppTestRunner.waitFor(() -> splash.getChildCount() > 0);

        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("广告", ((TextView) splash.getChildAt(0)).getText().toString());
        // The app id is fetched from the stub directly and compared with the one the SDK was
        // initialised with.
        String servedAppId = ApiClient.getApiService().getAdConfig().execute().body().getData().getAppId();
        assertEquals(servedAppId, DCloudAdManager.getInitConfig().getAppId());
        assertTrue(PrivacyManager.getInstance().isPrivacyConfigSet());
        // Location use is set to false in the privacy map.
        assertFalse(PrivacyManager.getInstance().getPrivacyMap().get("is_can_use_location"));
        assertNull(started(a));

        idleFor(DCSplashAd.SHOW_DURATION_MS); // the splash is skipped
        AppTestRunner.waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), started(a));
        // The preload stored navigation data before the main screen opened.
        assertTrue(DataPreloader.getInstance().consumeNavData() != null);
        idleFor(6000); // the 5 s timers find the main screen already opened
        assertNull(started(a));
    }

    @Test
    public void decliningTheAgreementClosesTheApp() {
        JiujiuqdActivity a = Robolectric.setupActivity(JiujiuqdActivity.class);
        agreementDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);

        assertTrue(a.isFinishing());
        assertFalse(agreement.getBoolean("user_agreed", false));
        // Six seconds pass the five-second timers without any screen opening after a decline.
        idleFor(6000);
        assertNull(started(a));
    }

    @Test
    public void withoutAnAdConfigTheAppGoesStraightIn() throws Exception {
        AdConfigManager fromApp = AdConfigManager.getInstance(app);
        // Waits for the app's own manager to finish its first-launch work, so no late write
        // refills the prefs cleared below.
        AppTestRunner.waitFor(() -> !fromApp.isFirstLaunch());
        // A first start whose server is unreachable: nothing cached, the fetch and preload fail.
        app.getSharedPreferences("AdConfigPrefs", 0).edit().clear().commit();
        setStatic(AdConfigManager.class, "instance", null);
        ApiClient.BASE_URL = "http://127.0.0.1:1";
        agreement.edit().putBoolean("user_agreed", true).commit();

        JiujiuqdActivity a = Robolectric.setupActivity(JiujiuqdActivity.class);
        AppTestRunner.waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), started(a));
        // No splash view was added, and the ad SDK flag stays false.
        assertEquals(0, ((FrameLayout) a.findViewById(R.id.splash_ad_container)).getChildCount());
        assertFalse(TTAdManagerHolder.isInitSuccess());
    }

    @Test
    public void aPreloadThatNeverAnswersIsCutAtFiveSeconds() throws Exception {
        agreement.edit().putBoolean("user_agreed", true).commit();
        JiujiuqdActivity a = Robolectric.setupActivity(JiujiuqdActivity.class);
        FrameLayout splash = a.findViewById(R.id.splash_ad_container);
        AppTestRunner.waitFor(() -> splash.getChildCount() > 0);
        // From here the server accepts connections and never answers.
        stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ApiClient.BASE_URL = "http://127.0.0.1:" + stalled.getLocalPort();

        // After the splash duration the preload waits on the stalled server. At 4900 ms the screen
        // is still open, and at 5000 ms it is cut and main opens.
        idleFor(DCSplashAd.SHOW_DURATION_MS);
        idleFor(4900);
        assertFalse(a.isFinishing());
        idleFor(100);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), started(a));
    }
}

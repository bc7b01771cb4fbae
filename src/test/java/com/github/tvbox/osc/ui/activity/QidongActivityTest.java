/*
 * Drives the QidongActivity launch screen under Robolectric against the stub server and checks its
 * start-up chain. The chain covers the permission request, a domain lookup that can rewrite
 * HawkConfig.BASE_URL, the signed ini request with its key check, and background site and
 * extension fetches. It then runs the tab extension and the launch ad, and opens login or main.
 * Tests set static HawkConfig fields before setupActivity, and tearDown puts them back. Progress
 * is observed through toasts, Hawk storage and started intents, while idleFor advances the main
 * looper's fake clock so five-second retries fire without real waiting.
 */
package com.github.tvbox.osc.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.github.tvbox.osc.util.HawkConfig;
import com.github.tvbox.osc.util.MMkvUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.orhanobut.hawk.Hawk;
import com.sun.net.httpserver.HttpServer;
import com.superad.ad_lib.SuperSplashAD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import sollenia.sollenia.sp.Activity.LoginActivity;
import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.ad.TTAdManagerHolder;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.UserInfo;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class QidongActivityTest {
    /**
     * setUp grants exactly these permissions. The first test denies the same set and expects this
     * array, in this order, in the activity's request.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /** The served ini carries no passing jiukey1, so a full run ends here. */
    private static final String KEY_FAILED = "后端访问异常，错误代码001";
    /**
     * Address of the stub server. tearDown writes it back into the static HawkConfig fields that
     * tests overwrite.
     */
    private final String base = StubServer.baseUrl();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app); // blankj Utils keeps the first test's Application
        // With every permission granted up front, a plain setupActivity skips the permission
        // request and starts the chain at once.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Field init = TTAdManagerHolder.class.getDeclaredField("sInit"); // an earlier test may have set it
        init.setAccessible(true);
        // Tests later read TTAdManagerHolder.isInitSuccess to tell whether the launch ad ran, so
        // the flag starts cleared each time.
        init.set(null, false);
    }

    @After
    public void tearDown() {
        // Restores the statics that tests change. Without this, a test that points BASE_URL at
        // port 1 would carry that address into the next test.
        HawkConfig.BASE_URL = base;
        HawkConfig.CONFIG_URL = base + "/osc/ym.txt";
        HawkConfig.APP_ID = "1";
    }

    private static void toastSays(String text) {
        // Polls until the newest toast equals text. A matching toast that was later covered by
        // another one does not count.
        AppTestRunner.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void idleFor(long ms) {
        // Advances the fake main-looper clock by ms and runs every posted task that falls due,
        // such as a retry delayed by five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String started(QidongActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Returns the class name of the next activity the screen started, or null when it started
        // none. Each call consumes that intent.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void withAllPermissionsTheChainStartsAtOnceOtherwiseAfterTheAnswer() throws Exception {
        // With permissions granted, the chain runs straight away and ends on the key-check toast.
        Robolectric.setupActivity(QidongActivity.class);
        toastSays(KEY_FAILED);

        // Denying the permissions makes the second screen ask for them. The toast count is taken
        // first so that any later toast can be detected.
        shadowOf(app).denyPermissions(PERMISSIONS);
        int shown = ShadowToast.shownToastCount();
        QidongActivity asking = Robolectric.setupActivity(QidongActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Ten rounds of idling with 30 ms of real sleep give background work time to toast. The
        // unchanged count shows that the chain waits for the answer.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertEquals(shown, ShadowToast.shownToastCount());

        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Even an all-denied answer lets the chain go on to the same key-check toast.
        asking.onRequestPermissionsResult(request.requestCode, PERMISSIONS, denied);
        AppTestRunner.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(KEY_FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDomainAnswerBecomesTheBaseAddress() {
        // Port 1 refuses connections, so the ini reaches the stub server only if the domain answer
        // replaced this base.
        HawkConfig.BASE_URL = "http://127.0.0.1:1";
        Robolectric.setupActivity(QidongActivity.class);
        toastSays(KEY_FAILED); // the ini request reached the server at the answered address
        assertEquals(base, HawkConfig.BASE_URL);
    }

    @Test
    public void aFailedDomainLookupRetriesAfterFiveSecondsAndAnAnswerWithoutUrlKeepsTheBase() {
        // A base the test can recognise afterwards, because the domain answer must leave it
        // unchanged.
        String kept = "http://localhost:" + StubServer.PORT;
        HawkConfig.BASE_URL = kept;
        // An unreachable lookup address makes the domain request fail with the network toast.
        HawkConfig.CONFIG_URL = "http://127.0.0.1:1/ym.txt";
        Robolectric.setupActivity(QidongActivity.class);
        toastSays("网络异常2");

        // Changing the address before the retry lets the second lookup succeed.
        HawkConfig.CONFIG_URL = base + "/shouc/diydh.php?id=1"; // answers, but with no "url="
        // At 4900 ms the retry has not run, so only the first toast exists. The next 100 ms reach
        // the five-second delay.
        idleFor(4900);
        assertEquals(1, ShadowToast.shownToastCount());
        idleFor(100);
        toastSays(KEY_FAILED);
        assertEquals(kept, HawkConfig.BASE_URL);
    }

    @Test
    public void theSignedIniIsDecryptedAndItsFailedKeyCheckRetriesAfterFiveSeconds() {
        // The server answers code 200 only to an ini posted with t and sign; that answer reaches
        // the key check.
        QidongActivity a = Robolectric.setupActivity(QidongActivity.class);
        toastSays(KEY_FAILED);
        // The failed key check leaves no init bean saved.
        assertNull(MMkvUtils.loadInitBean(""));

        // Five seconds later the key check is retried and fails again, which gives a second
        // identical toast and no next screen.
        idleFor(5000);
        AppTestRunner.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(KEY_FAILED, ShadowToast.getTextOfLatestToast());
        assertNull(started(a));
    }

    @Test
    public void siteAndExtenAreFetchedInTheBackgroundAndSaved() {
        Robolectric.setupActivity(QidongActivity.class);
        // Both fetches store into Hawk under these keys from background work, so the test polls
        // instead of asserting at once.
        AppTestRunner.waitFor(() -> Hawk.contains("SiteBean") && Hawk.contains("ReJieXiBean"));
        toastSays(KEY_FAILED); // the ini answer too, or it would toast in the next test
    }

    @Test
    public void tasksRunInOrderTabExtensionThenLaunchAdThenLogin() {
        HawkConfig.APP_ID = "2"; // a disabled app: its ini is not code 200, so the chain goes on
        AdConfigManager ads = AdConfigManager.getInstance(app);
        // Waits until the ad config manager allows ad initialisation before the screen starts.
        AppTestRunner.waitFor(ads::canInitializeAd);
        QidongActivity a = Robolectric.setupActivity(QidongActivity.class);

        // A child in the ad container marks the launch-ad step. By then the tab extension is
        // stored and no screen has started, which shows the order.
        AppTestRunner.waitFor(() -> a.adContainerLayout.getChildCount() > 0);
        assertEquals("{\"name\":\"专题\"}", Hawk.get("HomeTabExtend"));
        assertNull(MMkvUtils.loadInitBean(""));
        assertNull(started(a));

        // Letting the ad's full show duration pass ends it. The chain then opens login and
        // finishes the splash.
        idleFor(SuperSplashAD.SHOW_DURATION_MS);
        assertEquals(LoginActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aSavedUserGoesToMainAnEmptyTabListDeletesTheTabAndABadAdIdEndsTheAdAtOnce() {
        HawkConfig.APP_ID = "3"; // unknown to the server: no config and an empty tab list
        // A stale value that the empty tab list from the server is expected to remove.
        Hawk.put("HomeTabExtend", "{\"name\":\"旧\"}");
        UserInfo user = new Gson().fromJson("{\"user_name\":\"qidong\",\"token\":\"t1\"}", UserInfo.class);
        // A saved user with a token sends the end of the chain to MainActivity instead of login.
        UserManager.getInstance(app).saveUser(user);
        AdConfigManager ads = AdConfigManager.getInstance(app);
        AppTestRunner.waitFor(ads::canInitializeAd);
        // Writing x as the ad id into the ad prefs makes the ad load fail, so the ad ends at once
        // with no children left in its container.
        app.getSharedPreferences("AdConfigPrefs", 0).edit().putString("lianmeng_id", "x").commit();

        QidongActivity a = Robolectric.setupActivity(QidongActivity.class);
        AppTestRunner.waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), started(a));
        assertFalse(Hawk.contains("HomeTabExtend"));
        assertTrue(TTAdManagerHolder.isInitSuccess()); // the launch ad was loaded: its error ended it
        assertEquals(0, a.adContainerLayout.getChildCount());
    }

    @Test
    public void leavingWhileTheTabListIsAskedForEndsTheChain() throws Exception {
        AdConfigManager ads = AdConfigManager.getInstance(app);
        AppTestRunner.waitFor(ads::canInitializeAd);
        // asked opens when the tab-list request arrives. answer holds back the response until the
        // screen is gone.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Answers only the tab list, once let; the ini gets a 404, so the chain goes on to it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler blocks on answer, which keeps the tab-list call in flight while the activity
        // is torn down.
        server.createContext("/shouc/diydh.php", ex -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                // Wrapping the interruption in IOException fits the handler signature, which
                // allows only IOException.
                throw new java.io.IOException(e);
            }
            byte[] body = "[{\"name\":\"专题\"}]".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            HawkConfig.CONFIG_URL = "";
            // Port 0 let the server pick a free port, and the base now points at it.
            HawkConfig.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort();
            ActivityController<QidongActivity> splash = Robolectric.buildActivity(QidongActivity.class).setup();
            AppTestRunner.waitFor(() -> asked.getCount() == 0);
            splash.pause().stop().destroy(); // the user leaves
            answer.countDown();
            // Waits until OkGo has no running calls, so the tab-list answer has reached the
            // destroyed screen before the checks run.
            AppTestRunner.waitFor(() -> OkGo.getOkHttpClient().dispatcher().runningCallsCount() == 0);
            // Letting a full ad duration pass gives a chain that had continued the time to open a
            // next screen.
            idleFor(SuperSplashAD.SHOW_DURATION_MS);
            assertFalse(TTAdManagerHolder.isInitSuccess()); // the launch ad task never ran
            assertNull(started(splash.get()));
        } finally {
            // Releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}

/*
 * Robolectric tests of MainActivity's 我的 tab, run against StubServer through ApiClient. Each test
 * first calls openMyPage, which checks that the ViewPager reached page 3. The tests then drive the
 * page with tap, which clicks, drains the main looper and returns the next started Intent, and
 * read it through view and text. Users are registered and logged in through ApiClient, and their
 * session is saved in UserManager, where the page reads it. tearDown switches DCRewardAd's reward
 * grant back off, so a granted reward never carries into the next test.
 */
package sollenia.sollenia.sp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.tvbox.osc.ui.activity.MainActivity;

import io.dcloud.ads.core.v2.reward.DCRewardAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sollenia.sollenia.sp.Activity.DownloadManageActivity;
import sollenia.sollenia.sp.Activity.FavoriteActivity;
import sollenia.sollenia.sp.Activity.FeedbackActivity;
import sollenia.sollenia.sp.Activity.LoginActivity;
import sollenia.sollenia.sp.Activity.PlayHistoryActivity;
import sollenia.sollenia.sp.Activity.ProfileEditActivity;
import sollenia.sollenia.sp.Activity.SettingsActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.Activity.XieyiActivity;
import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.UserInfo;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class MyFragmentTest {
    private Context app;
    /**
     * Set by openMyPage, and read by every helper below it, so openMyPage must run before view,
     * text, tap, opened or resume.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The launcher opens the main screen once App has the ad config.
        AppTestRunner.waitFor(() -> !AdConfigManager.getInstance(app).isFirstLaunch());
    }

    @After
    public void tearDown() {
        DCRewardAd.setGrantRewardForTest(false);
    }

    /** Starts the main screen and taps its 我的 tab. */
    private void openMyPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Checked before the tab lookup, so that a finished activity fails here with this message
        // and not later with a missing view.
        assertFalse("MainActivity.onResume found a proxy or VPN", main.get().isFinishing());
        main.get().findViewById(R.id.nav_main_my).performClick();
        // Runs what the click posted to the main looper before the page index is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) main.get().findViewById(R.id.vp)).getCurrentItem());
    }

    private View view(int id) {
        return main.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Intent tap(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric returns null when the click started nothing, and each call takes the intent
        // off the queue, so two taps give two different intents.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private String opened(int id) {
        return tap(id).getComponent().getClassName();
    }

    private static String name(String prefix) {
        // The suffix keeps at most five digits, so each run registers a fresh user; for example,
        // prefix "card" with a nanoTime ending in 12345 gives "card12345".
        return prefix + System.nanoTime() % 100000;
    }

    /** A user registered earlier who logged in on this device. */
    private void loggedIn(String name) throws Exception {
        ApiClient.getApiService().register(name, "secret1").execute();
        // The register response is ignored; the UserInfo from login's body is what UserManager
        // stores as the current user.
        UserManager.getInstance(app).saveUser(ApiClient.getApiService().login(name, "secret1").execute().body().getData());
    }

    private static String svip(String name) {
        // vip_end_time is read as seconds and multiplied by 1000 for Date, then formatted with the
        // default locale after the "SVIP：" prefix, giving the text the page is expected to show.
        long end = StubServer.start().user(name).get("vip_end_time").getAsLong();
        return "SVIP：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(end * 1000L));
    }

    private void resume() {
        // Sends the activity through onPause and onResume; the tests use this to make the page
        // reload user data and history.
        main.pause().resume();
    }

    @Test
    public void userCardLogsInAndFollowsTheServerOnResume() throws Exception {
        String name = name("card");
        ApiClient.getApiService().register(name, "secret1").execute();
        openMyPage();
        assertEquals("点击登录", text(R.id.tv_user_name));

        // Logged out, the user card starts LoginActivity; this same Intent is handed back with
        // RESULT_OK below, as a finished login would return it.
        Intent toLogin = tap(R.id.user_info_layout);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_submit).performClick();
        // The login request is asynchronous; LoginActivity finishing is taken as the sign that it
        // succeeded.
        AppTestRunner.waitFor(login::isFinishing);
        shadowOf(main.get()).receiveResult(toLogin, Activity.RESULT_OK, null);
        assertEquals(name, text(R.id.tv_user_name));
        assertEquals("普通会员", text(R.id.tv_vip_status));

        UserInfo user = UserManager.getInstance(app).getCurrentUser();
        ApiClient.getApiService().updateNickname(user.getToken(), "小明").execute();
        ApiClient.getApiService().signGetVip(user.getToken(), 0, user.getUserId()).execute();
        resume();
        // The nickname and VIP changes exist only on the server, so the wait ends when the page
        // has refreshed after resume.
        AppTestRunner.waitFor(() -> text(R.id.tv_vip_status).startsWith("SVIP"));
        assertEquals("小明", text(R.id.tv_user_name));
        assertEquals(svip(name), text(R.id.tv_vip_status));
    }

    @Test
    public void leavingBeforeTheTokenCheckAnswersKeepsTheAnswer() throws Exception {
        String name = name("late");
        loggedIn(name);
        String token = UserManager.getInstance(app).getToken();
        ApiClient.getApiService().updateNickname(token, "小红").execute();
        openMyPage();
        AppTestRunner.waitFor(() -> text(R.id.tv_user_name).equals("小红"));

        ApiClient.getApiService().updateNickname(token, "小明").execute();
        resume();
        // The activity is destroyed right after resume, while the token check may still be
        // pending; the new nickname must still reach UserManager.
        main.stop().destroy();
        AppTestRunner.waitFor(() -> "小明".equals(UserManager.getInstance(app).getNickName()));
    }

    @Test
    public void signInAsksForLoginThenNeedsTheWholeAd() throws Exception {
        openMyPage();
        // Logged out, sign-in shows a toast and starts LoginActivity; the test later returns that
        // intent after saving a session.
        Intent toLogin = tap(R.id.tv_sign_in);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        String name = name("sign");
        loggedIn(name);
        shadowOf(main.get()).receiveResult(toLogin, Activity.RESULT_OK, null);
        // With no reward granted by DCRewardAd, sign-in is refused and the server's VIP state
        // stays off.
        tap(R.id.tv_sign_in);
        assertEquals("看完广告才能签到哦", ShadowToast.getTextOfLatestToast());
        assertFalse(StubServer.start().isVip(name));

        DCRewardAd.setGrantRewardForTest(true);
        tap(R.id.tv_sign_in);
        AppTestRunner.waitFor(() -> text(R.id.tv_vip_status).startsWith("SVIP"));
        assertTrue(StubServer.start().isVip(name));
        assertEquals(svip(name), text(R.id.tv_vip_status));
        assertTrue(ShadowToast.showedToast("签到成功，获得24小时会员"));
        // The formatted end time, cut from the expected SVIP text, must appear in the second
        // toast.
        String newEnd = svip(name).substring("SVIP：".length());
        assertTrue(ShadowToast.showedToast("今日已签到1次，剩余2次\n会员时间：" + newEnd));
    }

    @Test
    public void signInStopsAtTheDailyLimit() throws Exception {
        String name = name("limit");
        loggedIn(name);
        DCRewardAd.setGrantRewardForTest(true);
        openMyPage();
        for (int i = 1; i <= 4; i++) {
            // Taps 1 to 3 expect "今日已签到i次…"; tap 4 expects "今日签到次数已用完".
            String tip = i < 4 ? "今日已签到" + i + "次" : "今日签到次数已用完";
            tap(R.id.tv_sign_in);
            // String.valueOf turns a missing toast into "null", which simply fails to match
            // instead of throwing.
            AppTestRunner.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(tip));
        }
        long day = 24 * 3600;
        long end = StubServer.start().user(name).get("vip_end_time").getAsLong();
        // Three granted sign-ins leave at most 3 × 86400 = 259200 seconds from now, so the refused
        // fourth tap added no time.
        assertTrue(end - System.currentTimeMillis() / 1000 <= 3 * day);
    }

    @Test
    public void recentRowShowsTheLatestHistoryAndOpensThePlayer() throws Exception {
        openMyPage();
        // With no history saved yet, iv_lishijilu is hidden.
        assertEquals(View.GONE, view(R.id.iv_lishijilu).getVisibility());

        // Saved as the player saves them; the second one was played last.
        PlayHistory older = new PlayHistory(1, "旧片", "u1", "线路一", 0, 1000);
        older.setUpdateTime(1000);
        PlayHistory newer = new PlayHistory(2, "新片", "u2", "线路一", 4, 2000);
        // The inserts run on their own thread; join makes sure both rows exist before resume
        // reloads them.
        Thread save = new Thread(() -> {
            AppDatabase.getDatabase(app).playHistoryDao().insert(older);
            AppDatabase.getDatabase(app).playHistoryDao().insert(newer);
        });
        save.start();
        save.join();
        resume();
        AppTestRunner.waitFor(() -> view(R.id.iv_lishijilu).getVisibility() == View.VISIBLE);
        RecyclerView row = (RecyclerView) view(R.id.rv_history_list);
        AppTestRunner.waitFor(() -> row.getChildCount() == 2);
        View first = row.getChildAt(0);
        assertEquals("新片", ((TextView) first.findViewById(R.id.tv_video_name)).getText().toString());
        // The value 4 saved in newer is shown as 第5集, one higher than the stored number.
        assertEquals("看到第5集", ((TextView) first.findViewById(R.id.tv_episode)).getText().toString());

        first.performClick();
        Intent play = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The extra carries 2, the first constructor argument of newer, the row that was played
        // last.
        assertEquals(2, play.getIntExtra("video_id", -1));
    }

    @Test
    public void pageEntriesOpenTheirScreens() throws Exception {
        // Logged in, the user card opens ProfileEditActivity; logged out, it opens LoginActivity,
        // as the first test shows.
        loggedIn(name("nav"));
        openMyPage();
        assertEquals(ProfileEditActivity.class.getName(), opened(R.id.user_info_layout));
        assertEquals(PlayHistoryActivity.class.getName(), opened(R.id.tv_watch_history));
        assertEquals(FavoriteActivity.class.getName(), opened(R.id.tv_my_favorites));
        assertEquals(DownloadManageActivity.class.getName(), opened(R.id.tv_my_cache));
        assertEquals(SettingsActivity.class.getName(), opened(R.id.tv_settings));
        assertEquals(FeedbackActivity.class.getName(), opened(R.id.user_feedback_layout));
        assertEquals(XieyiActivity.class.getName(), opened(R.id.about_us_layout));
    }

    @Test
    public void feedAdFillsItsContainer() {
        openMyPage();
        AppTestRunner.waitFor(() -> view(R.id.feed_ad_container).getVisibility() == View.VISIBLE);
        ViewGroup container = (ViewGroup) view(R.id.feed_ad_container);
        // The ad view's content description is "ad:" followed by the configured native id.
        assertEquals("ad:" + AdConfigManager.getInstance(app).getNativeId(),
                container.getChildAt(0).getContentDescription());
    }

    @Test
    public void withoutAdIdsThereIsNoFeedAdAndSignInWaits() throws Exception {
        // commit writes the cleared ad config synchronously, before the page is opened; sign-in
        // then reports that the ad is still loading.
        app.getSharedPreferences("AdConfigPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        loggedIn(name("noad"));
        openMyPage();
        assertEquals(View.GONE, view(R.id.feed_ad_container).getVisibility());
        tap(R.id.tv_sign_in);
        assertEquals("广告加载中，请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}

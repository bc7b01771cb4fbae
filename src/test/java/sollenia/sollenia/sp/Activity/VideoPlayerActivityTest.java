/*
 * Drives the video player screen end to end under Robolectric against the stub API. Each test logs
 * a fresh account in through the API, opens the activity with a video id, then clicks views,
 * swipes or advances the main looper's clock, and checks what the screen, player, database, Hawk
 * store, toasts and shared preferences show. The helpers share the controller, activity and player
 * fields that open() sets, so every lookup reaches the most recently opened screen. Playback time
 * passes through idle(), and waitPlaying() polls until the player reaches state 2 on the expected
 * media file.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.dcloud.ads.core.v2.reward.DCRewardAd;
import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.api.ApiService;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.UserInfo;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class VideoPlayerActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every controller a test opened, including the first screen when a test opens the same video
     * again, so tearDown can close any a test left running.
     */
    private final List<ActivityController<VideoPlayerActivity>> opened = new ArrayList<>();
    /**
     * The controller, activity and player of the newest screen; open() replaces all three
     * together.
     */
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity activity;
    private CustomGSYVideoPlayer player;

    @After
    public void tearDown() {
        for (ActivityController<VideoPlayerActivity> c : opened) {
            // Only activities not yet destroyed go through pause, stop and destroy, because
            // leave() has already done that for the ones a test closed itself.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Resets the static switches some tests change, so the next test starts with no granted
        // reward and a simulated duration of 600 000 ms, which is ten minutes.
        DCRewardAd.setGrantRewardForTest(false);
        GSYVideoManager.simulatedDurationMs = 600_000L;
    }

    /**
     * Registers a new account named vp plus nanoTime modulo one million, logs it in and saves the
     * user as the app's current user. It returns the name so a test can ask the stub server about
     * that account later.
     */
    private String login(boolean vip) throws Exception {
        String name = "vp" + System.nanoTime() % 1_000_000;
        ApiService api = ApiClient.getApiService();
        api.register(name, "secret1").execute();
        UserInfo user = api.login(name, "secret1").execute().body().getData();
        if (vip) {
            // For VIP it calls signGetVip with the token, the current Unix seconds and the user
            // id, then logs in again so the saved user carries the new status.
            api.signGetVip(user.getToken(), System.currentTimeMillis() / 1000, user.getUserId()).execute();
            user = api.login(name, "secret1").execute().body().getData();
        }
        UserManager.getInstance(app).saveUser(user);
        return name;
    }

    private static Intent intent(int vid) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("video_id", vid);
    }

    private void open(Intent intent) {
        // setup() runs create, start, resume and visible, so the screen is live before the test
        // touches it.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        opened.add(controller);
        activity = controller.get();
        player = activity.findViewById(R.id.gsy_player_view);
    }

    private void leave() {
        // Runs the leave path, which the history tests rely on to save progress; open() must have
        // been called first.
        controller.pause().stop().destroy();
    }

    private void waitPlaying(String media) {
        // Polls until the player is in state 2 and its URL ends with /media/<media>.mp4. In these
        // tests the media name is video, source and episode, each counted from 1, so 3_2_1 follows
        // picking the second source of video 3.
        AppTestRunner.waitFor(() -> player.getCurrentState() == 2 && player.getPlayUrl().endsWith("/media/" + media + ".mp4"));
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock ahead by ms and runs every task that falls due in
        // that span; this is how play time, save timers and the trial limit pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger moved across v from one point to another. */
    static void swipe(View v, float fromX, float fromY, float toX, float toY) {
        // All three events share down time t and are 50 ms apart, and the single move jumps
        // straight to the end point, so one move carries the whole distance.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Measures and lays out the list at 2000 by 4000 pixels so the layout manager creates the row
     * views, then returns the view at position, or null if that row still isn't laid out.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private RecyclerView episodes() {
        return activity.findViewById(R.id.recycler_view_episodes);
    }

    /** The episode the side list shows as selected (white text). */
    private String selectedEpisode() {
        // Lays the list out once per row and returns the first name whose colour equals white, or
        // null when no row matches.
        RecyclerView list = episodes();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = row(list, i).findViewById(R.id.tv_episode_name);
            if (name.getCurrentTextColor() == app.getColor(R.color.white)) return name.getText().toString();
        }
        return null;
    }

    private static void clickInDialog(int listId, int position) {
        // Always reads the most recently shown dialog, so the popup must be opened just before the
        // call.
        row(ShadowDialog.getLatestDialog().findViewById(listId), position).performClick();
    }

    /**
     * Runs query on a new thread and joins it, keeping database access off the main thread that
     * the test runs on.
     */
    private static <T> T db(Callable<T> query) throws Exception {
        // The one-element array lets the lambda hand its result back, and join() finishes the
        // write before it is read.
        Object[] out = new Object[1];
        Thread t = new Thread(() -> {
            try {
                out[0] = query.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }

    private PlayHistory history(int vid) throws Exception {
        // Yields null when the video has no history row.
        return db(() -> AppDatabase.getDatabase(app).playHistoryDao().getPlayHistoryByVideoId(vid));
    }

    /** The history the player saves on leaving (written off the main thread). */
    private PlayHistory savedHistory(int vid) {
        PlayHistory[] saved = new PlayHistory[1];
        // Polls until a row exists with a position above zero, because the save happens off the
        // main thread after the leave or the timer that triggers it.
        AppTestRunner.waitFor(() -> {
            try {
                saved[0] = history(vid);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return saved[0] != null && saved[0].getPlayPosition() > 0;
        });
        return saved[0];
    }

    /** The titles the 猜你喜欢 grid shows, in order. */
    private List<String> guesses() {
        RecyclerView grid = activity.findViewById(R.id.recycler_view_cainixihuan);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(grid, i).findViewById(R.id.tv_video_title)).getText().toString());
        }
        return out;
    }

    // Job 1
    @Test
    public void opensTheVideoWithItsDetailsAndPlaysTheFirstEpisodeThroughTheParser() throws Exception {
        login(false);
        open(intent(1));
        // Video 1 opens on source 1, episode 1.
        waitPlaying("1_1_1");  // the 云解析 share URL, parsed by parse_video
        assertEquals("星河守望者 - 第1集", player.getPlayTitle());
        assertEquals("星河守望者", text(R.id.tv_video_title));
        assertEquals("8.6分", text(R.id.tv_video_score));
        assertEquals("2024", text(R.id.nianfen));
        assertEquals("美国", text(R.id.tv_vod_area));
        assertEquals("HD", text(R.id.tv_video_remarks));
        RecyclerView sources = activity.findViewById(R.id.recycler_view_play_sources);
        // Row 1 is the second play source.
        assertEquals("极速直连", ((TextView) row(sources, 1).findViewById(R.id.tv_play_source_name)).getText().toString());
        assertEquals(3, episodes().getAdapter().getItemCount());
        assertEquals("第1集", selectedEpisode());
        ImageView cover = activity.findViewById(R.id.iv_video_bg);
        // The cover loads asynchronously, so the test waits for it instead of checking at once.
        AppTestRunner.waitFor(() -> cover.getDrawable() != null);
        leave();

        // With no user logged in, opening the video starts the login screen and finishes the
        // player.
        UserManager.getInstance(app).logout();
        open(intent(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // Job 2
    @Test
    public void episodesSourcesNextPreviousPopupsAndReverseOrderMovePlayback() throws Exception {
        login(false);
        open(intent(3));
        waitPlaying("3_1_1");
        // Row 1 is the second episode, so playback moves to 3_1_2.
        row(episodes(), 1).performClick();
        waitPlaying("3_1_2");
        assertEquals("第2集", selectedEpisode());
        player.findViewById(R.id.btn_next).performClick();
        waitPlaying("3_1_3");
        player.findViewById(R.id.btn_prev).performClick();
        waitPlaying("3_1_2");
        assertEquals("第2集", selectedEpisode());

        // The bottom sheet closes after a pick, as the check below shows; the player's own episode
        // popup uses the separate grid recycler_view_episodeq_grid.
        activity.findViewById(R.id.tv_select_episode).performClick();
        Dialog bottom = ShadowDialog.getLatestDialog();
        clickInDialog(R.id.recycler_view_episode_grid, 0);
        waitPlaying("3_1_1");
        assertFalse(bottom.isShowing());
        player.findViewById(R.id.btn_episodes).performClick();
        clickInDialog(R.id.recycler_view_episodeq_grid, 2);
        waitPlaying("3_1_3");
        assertEquals("第3集", selectedEpisode());

        // Source row 1 plays the second source from its first episode.
        row(activity.findViewById(R.id.recycler_view_play_sources), 1).performClick();
        waitPlaying("3_2_1");
        // The switch dialog picks source 0 back and announces it with a toast.
        activity.findViewById(R.id.switch_source_layout).performClick();
        clickInDialog(R.id.recycler_view_play_source_grid, 0);
        waitPlaying("3_1_1");
        assertEquals("切换到: 云解析", ShadowToast.getTextOfLatestToast());

        // Reversing changes the label to 正序 and puts 第3集 first, while the playing first episode
        // stays selected.
        activity.findViewById(R.id.tv_reverse_order).performClick();
        assertEquals("正序", text(R.id.tv_reverse_order));
        assertEquals("第3集", ((TextView) row(episodes(), 0).findViewById(R.id.tv_episode_name)).getText().toString());
        assertEquals("第1集", selectedEpisode());
        // Row 1 of the reversed three-item list is 第2集, and next then follows the shown order down
        // to 第1集.
        row(episodes(), 1).performClick();
        waitPlaying("3_1_2");
        player.findViewById(R.id.btn_next).performClick();  // next in the shown order
        waitPlaying("3_1_1");
    }

    // Job 3
    @Test
    public void leavingSavesTheEpisodeAndPositionAndReopeningResumesThere() throws Exception {
        login(false);
        open(intent(2));
        waitPlaying("2_1_1");
        row(episodes(), 1).performClick();
        waitPlaying("2_1_2");
        // After 25 s of play, the latest periodic save is expected at about 20 s, within one
        // second.
        idle(25_000);
        assertEquals(20_000, savedHistory(2).getPlayPosition(), 1_000);  // saved every 10 s while watching
        // Five more seconds bring the position to about 30 s before leaving.
        idle(5_000);
        leave();
        PlayHistory saved = savedHistory(2);
        assertEquals("云解析", saved.getCurrentSource());
        // The episode is stored as an index counted from zero, so 1 is the second episode.
        assertEquals(1, saved.getCurrentEpisode());
        assertEquals(30_000, saved.getPlayPosition(), 1_000);
        assertEquals("雾港疑云", saved.getVideoTitle());

        // Reopening resumes the saved episode at the saved position.
        open(intent(2));
        waitPlaying("2_1_2");
        assertEquals("第2集", selectedEpisode());
        assertEquals(30_000, player.getCurrentPositionWhenPlaying(), 1_000);
    }

    @Test
    public void historySkipsABriefFirstEpisodeAndFollowsAnAutomaticNextEpisode() throws Exception {
        login(true);
        // Each episode lasts 40 s here, so the trace below can pass an episode's end.
        GSYVideoManager.simulatedDurationMs = 40_000;
        open(intent(10));
        waitPlaying("10_1_1");
        // Ten seconds into the first episode, leaving stores no history at all.
        idle(10_000);
        leave();
        assertNull(history(10));

        open(intent(10));
        waitPlaying("10_1_1");
        // Forty-one seconds passes the 40 s end, so the player moves on to episode 2 by itself.
        idle(41_000);
        waitPlaying("10_1_2");
        assertEquals("第2集", selectedEpisode());
        idle(20_000);
        leave();
        // After 20 s of that automatic episode, the history records index 1.
        assertEquals(1, savedHistory(10).getCurrentEpisode());
    }

    // Job 4
    @Test
    public void favouriteIsStoredShownOnTheNextOpeningAndRemovedAgain() throws Exception {
        login(false);
        open(intent(5));
        // Waits for the details to load before reading the favourite label.
        AppTestRunner.waitFor(() -> text(R.id.tv_video_title).length() > 0);
        assertEquals("收藏", text(R.id.tv_favorite));
        activity.findViewById(R.id.favorite_layout).performClick();
        AppTestRunner.waitFor(() -> "已收藏".equals(text(R.id.tv_favorite)));
        // The click writes the favourite to the database as well as changing the label.
        assertTrue(db(() -> AppDatabase.getDatabase(app).favoriteDao().isFavorite(5)));
        leave();

        open(intent(5));
        // A new screen reads the stored favourite back.
        AppTestRunner.waitFor(() -> "已收藏".equals(text(R.id.tv_favorite)));
        activity.findViewById(R.id.favorite_layout).performClick();
        AppTestRunner.waitFor(() -> "收藏".equals(text(R.id.tv_favorite)));
        assertFalse(db(() -> AppDatabase.getDatabase(app).favoriteDao().isFavorite(5)));
    }

    // Job 5
    @Test
    public void trialEndsAtAFifthForNonVipButNotForVipAndTheRewardBuysVip() throws Exception {
        login(false);
        open(intent(4));
        waitPlaying("4_1_1");
        // A fifth of the 600 000 ms default is 120 000 ms, so at 115 s the trial still runs and at
        // 122 s it has ended.
        idle(115_000);
        assertFalse(activity.isFinishing());
        idle(7_000);
        assertEquals("试看时间已结束，开通 VIP 继续观看", ShadowToast.getTextOfLatestToast());
        // The player is left in state 5, the same state that pressing start produces in the scale
        // test below.
        assertEquals(5, player.getCurrentState());
        // About two seconds after the toast, the activity finishes itself.
        idle(2_100);
        assertTrue(activity.isFinishing());
        leave();

        // A VIP account plays 200 s, past the non-VIP limit, without being stopped.
        login(true);
        open(intent(4));
        waitPlaying("4_1_1");
        idle(200_000);
        assertEquals(2, player.getCurrentState());
        assertFalse(activity.isFinishing());
        leave();

        String name = login(false);
        // The reward ad id must have been fetched before opening, and the test switch makes the
        // reward ad grant its reward.
        AppTestRunner.waitFor(() -> !AdConfigManager.getInstance(app).getJilishipId().isEmpty());
        DCRewardAd.setGrantRewardForTest(true);
        open(intent(4));
        // The reward makes the account VIP on the stub server and in the local user, after which
        // the same 200 s play is not cut short.
        AppTestRunner.waitFor(() -> StubServer.start().isVip(name) && UserManager.getInstance(app).isVip());
        waitPlaying("4_1_1");
        idle(200_000);
        assertEquals(2, player.getCurrentState());
        assertFalse(activity.isFinishing());
    }

    // Job 6
    @Test
    public void guessYouLikeListsEighteenOfTheTypeAndYearReshufflesAndOpensOne() throws Exception {
        login(false);
        // Seeds a comment and a danmu on video 7, so the test can show that neither follows the
        // viewer to another video.
        String token = UserManager.getInstance(app).getToken();
        ApiClient.getApiService().sendComment(token, 7, "上一部的评论").execute();
        ApiClient.getApiService().sendDanmu(token, 7, 0, "上一部的弹幕", 30f, "#FFFFFF", 0, 0.5f).execute();
        open(intent(7));
        idle(600);
        AppTestRunner.waitFor(() -> activity.findViewById(R.id.cainixihuan_layout).getVisibility() == View.VISIBLE);
        // The full list is cached in Hawk under a key that ends in the type and year.
        List<VideoModel> stored = Hawk.get("CAI_NI_XI_HUAN_1_2022");
        assertEquals(22, stored.size());  // every 2022 film on the server, kept per type and year
        List<String> all = new ArrayList<>();
        for (VideoModel v : stored) all.add(v.getVodName());
        List<String> first = guesses();
        // The grid shows 18 of the 22 cached films.
        assertEquals(18, first.size());
        assertTrue(all.containsAll(first));

        activity.findViewById(R.id.tv_refresh_cainixihuan).performClick();
        List<String> second = guesses();
        assertEquals(18, second.size());
        assertTrue(all.containsAll(second));
        // Refreshing redraws another 18 from the same cache, in a different selection or order.
        assertNotEquals(first, second);

        waitPlaying("7_1_1");
        idle(25_000);
        activity.findViewById(R.id.tv_tab_comment).performClick();
        RecyclerView comments = activity.findViewById(R.id.recycler_view_comments);
        AppTestRunner.waitFor(() -> comments.getAdapter().getItemCount() == 1);
        activity.findViewById(R.id.tv_tab_video).performClick();
        List<String> danmu = new ArrayList<>();
        VideoPlayerActivityDanmuTest.onDanmuShown(player, shown -> danmu.add(shown.getText().toString()));

        // Picks position 4 unless that is the video now shown, in which case it picks 5.
        int pick = second.get(4).equals(text(R.id.tv_video_title)) ? 5 : 4;  // another video than this one
        String picked = second.get(pick);
        row(activity.findViewById(R.id.recycler_view_cainixihuan), pick).performClick();
        // Opening another video first saves the left video's progress, which is past 24 s after
        // the 25 s played.
        AppTestRunner.waitFor(() -> savedHistory(7).getPlayPosition() > 24_000);  // the left video's progress
        AppTestRunner.waitFor(() -> picked.equals(text(R.id.tv_video_title)));
        // The picked video's id is found through its title's index in the cached list.
        int id = stored.get(all.indexOf(picked)).getVodId();
        AppTestRunner.waitFor(() -> player.getPlayUrl().contains("/" + id + "_") && player.getCurrentState() == 2);
        // The new video runs 35 s, and the seeded danmu must not appear in that time.
        idle(35_000);  // past the left video's danmu time
        assertFalse(danmu.contains("上一部的弹幕"));
        activity.findViewById(R.id.tv_tab_comment).performClick();
        // The comment list reloads for the new video, which has none.
        AppTestRunner.waitFor(() -> comments.getAdapter().getItemCount() == 0);
    }

    // Job 7
    @Test
    public void scaleFullScreenSkipSettingsAndVideoInfo() throws Exception {
        login(true);
        GSYVideoManager.simulatedDurationMs = 60_000;
        open(intent(3));
        waitPlaying("3_1_1");
        // The three arrays are paired by index: each dialog button, the show type it sets and the
        // toast name it produces.
        int[] modes = {R.id.scale_mode_16_9, R.id.scale_mode_4_3, R.id.scale_mode_full, R.id.scale_mode_origin, R.id.scale_mode_original};
        int[] types = {1, 2, 4, 3, 0};
        String[] names = {"16:9", "4:3", "填充", "拉伸全屏", "默认比例"};
        for (int i = 0; i < modes.length; i++) {
            player.findViewById(R.id.btn_scale).performClick();
            ShadowDialog.getLatestDialog().findViewById(modes[i]).performClick();
            idle(200);  // the player resumes in the new scale
            waitPlaying("3_1_1");
            assertEquals(types[i], GSYVideoType.getShowType());
            assertEquals("缩放模式: " + names[i], ShadowToast.getTextOfLatestToast());
        }

        // Full screen hides the details area, and back leaves full screen and shows it again.
        activity.findViewById(R.id.quanping).performClick();
        assertTrue(player.isIfCurrentIsFullscreen());
        assertEquals(View.GONE, activity.findViewById(R.id.xiangqing).getVisibility());
        activity.onBackPressed();
        assertFalse(player.isIfCurrentIsFullscreen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xiangqing).getVisibility());

        // Sets a 20 s opening skip and a 15 s ending skip, saved to the skip_settings preferences.
        player.findViewById(R.id.btn_skip_opening).performClick();
        Dialog skip = ShadowDialog.getLatestDialog();
        ((SeekBar) skip.findViewById(R.id.seekbar_opening)).setProgress(20);
        ((SeekBar) skip.findViewById(R.id.seekbar_ending)).setProgress(15);
        skip.findViewById(R.id.btn_save_skip).performClick();
        assertEquals(20, app.getSharedPreferences("skip_settings", 0).getInt("skip_opening", -1));
        assertEquals(15, app.getSharedPreferences("skip_settings", 0).getInt("skip_ending", -1));
        // About a second later, the player jumps past the 20 s opening.
        idle(1_100);
        assertEquals("已跳过片头", ShadowToast.getTextOfLatestToast());
        assertTrue(player.getCurrentPositionWhenPlaying() >= 20_000);
        // With a 60 s episode, the ending starts at 45 s; from about 21 s, 30 s more reaches about
        // 51 s, so the player moves to episode 2 and skips its opening too.
        idle(30_000);  // the ending (last 15 s) is skipped to the next episode
        waitPlaying("3_1_2");
        idle(1_100);
        assertTrue(player.getCurrentPositionWhenPlaying() >= 20_000);

        // Tapping the type label opens the information dialog with director, actors and synopsis.
        activity.findViewById(R.id.tv_video_type).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("导演: 王乐", ((TextView) info.findViewById(R.id.tv_info_director)).getText().toString());
        assertEquals("张萌,李大壮", ((TextView) info.findViewById(R.id.tv_info_actor)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.tv_info_content)).getText().toString().startsWith("《笑料百出》是一部2024大陆喜剧作品。"));
    }

    @Test
    public void changingTheScaleKeepsAPausedVideoPausedWhereItWas() throws Exception {
        login(true);
        open(intent(3));
        waitPlaying("3_1_1");
        idle(5_000);
        // Pressing start while playing pauses the video after 5 s of play.
        player.findViewById(R.id.start).performClick();
        long position = player.getCurrentPositionWhenPlaying();
        player.findViewById(R.id.btn_scale).performClick();
        // A new scale must leave the player paused, in state 5, at the same position.
        ShadowDialog.getLatestDialog().findViewById(R.id.scale_mode_4_3).performClick();
        idle(1_000);
        assertEquals(5, player.getCurrentState());
        assertEquals(position, player.getCurrentPositionWhenPlaying());
    }

    @Test
    public void anUpwardSwipeOnTheLeftBrightensFromTheSystemBrightness() throws Exception {
        login(true);
        // Sets the system brightness to 128, which the swipe starts from.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        open(intent(3));
        waitPlaying("3_1_1");
        // A 100 pixel upward swipe at x 10, on the left side of the player.
        swipe(player, 10, 150, 10, 50);
        assertEquals("亮度：51%", text(R.id.tv_time_display));  // 128 of 255 is 50%, one step up
    }

    @Test
    public void aDownloadedEpisodeKeepsPlayingTheFileOnceTheDetailsArrive() throws Exception {
        login(false);
        // Opens from a download with episode_index 1, so the second episode plays from the local
        // file.
        open(intent(1).putExtra("from_download", true).putExtra("download_url", "/sdcard/Download/ep2.mp4")
                .putExtra("episode_index", 1));
        // Once the details arrive and 第2集 is selected, the player still holds the file path and
        // keeps playing.
        AppTestRunner.waitFor(() -> episodes().getAdapter() != null && "第2集".equals(selectedEpisode()));
        idle(1_000);
        assertEquals("/sdcard/Download/ep2.mp4", player.getPlayUrl());
        assertEquals(2, player.getCurrentState());
    }
}

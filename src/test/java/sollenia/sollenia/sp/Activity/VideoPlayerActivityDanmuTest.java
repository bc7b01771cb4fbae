/*
 * Tests danmu, texts that the server stores with a time, colour, type and position and that the
 * player shows in an overlay. The tests cover each episode's danmu showing at their times, danmu
 * following the real episode in reverse order, and sending a danmu with colour, type and position.
 * They also cover saving and applying the settings dialog, and behaviour after a rewind and after
 * a width change while paused. openPlaying logs in a fresh user, starts VideoPlayerActivity for a
 * video, waits for playback and hooks the overlay. From then on, every danmu view added is
 * recorded with the play position at that moment. Time advances only as a test idles the main
 * looper, so positions follow the simulated clock.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;
import sollenia.sollenia.sp.player.SimpleDanmakuView;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class VideoPlayerActivityDanmuTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Maps each danmu text to the play position in ms when its view entered the overlay; a text
     * shown twice keeps the later position.
     */
    private final Map<String, Long> appeared = new HashMap<>();
    /**
     * Keeps the last view added for each text, so its size and alpha can be checked after it
     * appears.
     */
    private final Map<String, TextView> appearedViews = new HashMap<>();
    private VideoPlayerActivity activity;

    /** The player keeps the danmu switch and config in statics, which outlive the test. */
    @After
    public void tearDown() throws Exception {
        // Reflection resets sDanmuConfig to null and sDanmuShow to true, so every test starts from
        // the player's defaults.
        Field config = CustomGSYVideoPlayer.class.getDeclaredField("sDanmuConfig");
        Field show = CustomGSYVideoPlayer.class.getDeclaredField("sDanmuShow");
        config.setAccessible(true);
        show.setAccessible(true);
        config.set(null, null);
        show.set(null, true);
    }

    private void openPlaying(int vid) throws Exception {
        UserManager.getInstance(app).saveUser(VideoPlayerActivityCommentsTest.register("dm"));
        activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("video_id", vid)).setup().get();
        // Playback must have started before the overlay is hooked.
        AppTestRunner.waitFor(() -> player().getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING);
        // Hooked only after playback starts, so danmu added earlier are not recorded.
        watchDanmaku();
    }

    private CustomGSYVideoPlayer player() {
        return activity.findViewById(R.id.gsy_player_view);
    }

    private SimpleDanmakuView danmaku() {
        return player().getSimpleDanmakuView();
    }

    /** Each danmu text with the play position at which it entered the overlay. */
    private void watchDanmaku() {
        onDanmuShown(player(), shown -> {
            appeared.put(shown.getText().toString(), player().getCurrentPositionWhenPlaying());
            appearedViews.put(shown.getText().toString(), shown);
        });
    }

    /** Hands each danmu to the callback as it enters the player's overlay. */
    static void onDanmuShown(CustomGSYVideoPlayer player, Consumer<TextView> callback) {
        // A hierarchy listener sees every child added to the overlay. Setting it replaces any
        // listener set on that view before. Each child is cast to TextView, so the overlay is
        // expected to hold only text views.
        player.getSimpleDanmakuView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                callback.accept((TextView) child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /** Plays on (the simulated clock) until the danmu shows, and returns the position then. */
    private long playUntilShown(String text) {
        AppTestRunner.waitFor(() -> {
            // Each check advances the simulated clock by 100 ms, so waiting moves playback forward
            // instead of just watching it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return appeared.containsKey(text);
        });
        // The position returned is the one recorded when the view was added, not the current one.
        return appeared.get(text);
    }

    /** Plays on (the simulated clock) for the given seconds, a 100 ms tick at a time. */
    private static void playFor(int seconds) {
        // Runs seconds * 10 ticks of 100 ms: playFor(37) runs 370 ticks, 37 seconds of simulated
        // time.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void seed(int vid, int episode, String text, float time) throws Exception {
        String token = VideoPlayerActivityCommentsTest.register("seed").getToken();
        // Each seed posts as a new account, with white colour, type 0 and position 0.5, for the
        // given episode index and time in seconds.
        ApiClient.getApiService().sendDanmu(token, vid, episode, text, time, "#FFFFFF", 0, 0.5f).execute();
    }

    @Test
    public void episodeDanmuFromTheServerShowAtTheirTimes() throws Exception {
        seed(17, 0, "两秒", 2f);
        seed(17, 0, "六秒", 6f);
        openPlaying(17);

        long first = playUntilShown("两秒");
        // The 2-second danmu must appear within half a second of 2000 ms, between 1500 and 2500,
        // while the 6-second one has not yet appeared.
        assertTrue(first >= 1500 && first < 2500);
        assertFalse(appeared.containsKey("六秒"));
        long second = playUntilShown("六秒");
        assertTrue(second >= 5500 && second < 6500);
    }

    @Test
    public void nextEpisodeShowsItsOwnDanmu() throws Exception {
        seed(18, 0, "第一集的", 1f);
        seed(18, 1, "第二集的", 1f);
        openPlaying(18);
        playUntilShown("第一集的");

        // Cleared before the switch, so only danmu shown after it count.
        appeared.clear();
        activity.findViewById(R.id.btn_next).performClick();
        AppTestRunner.waitFor(() -> player().getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING
                && player().getPlayUrl().contains("18_1_2"));
        playUntilShown("第二集的");
        assertFalse(appeared.containsKey("第一集的"));
    }

    @Test
    public void inReverseOrderDanmuFollowTheRealEpisode() throws Exception {
        seed(21, 0, "第一集的", 1f);
        seed(21, 3, "第四集的", 1f);
        openPlaying(21);
        playUntilShown("第一集的");
        activity.findViewById(R.id.tv_reverse_order).performClick();
        // Reversed, row 0 is the last episode. Its danmu were seeded under episode index 3 and its
        // URL marker ends in 4, so the screen must map the row back to the real episode.
        VideoPlayerActivityTest.row(activity.findViewById(R.id.recycler_view_episodes), 0).performClick();  // 第4集
        AppTestRunner.waitFor(() -> player().getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING
                && player().getPlayUrl().contains("21_1_4"));
        appeared.clear();
        playUntilShown("第四集的");
        assertFalse(appeared.containsKey("第一集的"));

        activity.findViewById(R.id.danmu).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("倒序发的");
        dialog.findViewById(R.id.btn_send).performClick();
        AppTestRunner.waitFor(() -> !dialog.isShowing());
        // The danmu sent from the dialog is stored under episode 3, the one playing, not under row
        // 0.
        assertTrue(StubServer.start().danmu(21, 3).toString().contains("倒序发的"));
    }

    @Test
    public void sentDanmuGoesOutWithColourTypeAndPositionAndShowsAtOnce() throws Exception {
        openPlaying(19);
        activity.findViewById(R.id.danmu).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("前方高能");
        ((SeekBar) dialog.findViewById(R.id.seekbar_position)).setProgress(70);
        dialog.findViewById(R.id.rb_type_bottom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView colours = dialog.findViewById(R.id.rv_colors);
        // Colour row 1 is picked; the expected string below shows the value it sends.
        colours.getLayoutManager().findViewByPosition(1).performClick();
        dialog.findViewById(R.id.btn_send).performClick();
        AppTestRunner.waitFor(() -> !dialog.isShowing());

        JsonObject sent = StubServer.start().danmu(19, 0).get(0);
        // Content, colour, type and position are joined into one string, so a single assertion
        // shows all four: the bottom radio gives type 2, and progress 70 gives 0.7.
        assertEquals("前方高能 #FE0302 2 0.7", sent.get("dm_content").getAsString() + " "
                + sent.get("dm_color").getAsString() + " " + sent.get("dm_type") + " " + sent.get("dm_position"));
        long sentAt = player().getCurrentPositionWhenPlaying();
        // A danmu that was just sent must show within 200 ms of play, instead of waiting for its
        // time to come round again.
        assertTrue(playUntilShown("前方高能") - sentAt <= 200);
    }

    @Test
    public void settingsAreSavedAndAppliedAndTheSwitchHidesAndShows() throws Exception {
        seed(20, 0, "设置后", 5f);
        openPlaying(20);
        // The danmukaiguan button toggles the overlay's visibility directly: gone on the first
        // click, visible on the second.
        activity.findViewById(R.id.danmukaiguan).performClick();
        assertEquals(View.GONE, danmaku().getVisibility());
        activity.findViewById(R.id.danmukaiguan).performClick();
        assertEquals(View.VISIBLE, danmaku().getVisibility());

        activity.findViewById(R.id.btn_danmu_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switch_show)).setChecked(false);
        dialog.findViewById(R.id.rb_density_high).performClick();
        ((SeekBar) dialog.findViewById(R.id.sb_text_size)).setProgress(2);
        ((SeekBar) dialog.findViewById(R.id.sb_alpha)).setProgress(128);
        ((SeekBar) dialog.findViewById(R.id.sb_speed)).setProgress(150);
        dialog.findViewById(R.id.btn_confirm).performClick();

        // A TreeMap sorts the saved preferences by key, so the string does not depend on map
        // order: high density is saved as 2 and speed progress 150 as 1.5.
        assertEquals("{alpha=128, density=2, show=false, speed=1.5, text_size=2}", new TreeMap<>(
                app.getSharedPreferences("danmu_config", Context.MODE_PRIVATE).getAll()).toString());
        assertEquals(128, CustomGSYVideoPlayer.getDanmuConfig().getAlpha());
        assertEquals(View.GONE, danmaku().getVisibility());
        // Switching show off in the dialog hides the overlay, and the player reports that danmu
        // are not showing.
        assertFalse(player().isDanmuShowing());

        activity.findViewById(R.id.btn_danmu_setting).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switch_show)).setChecked(true);
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(View.VISIBLE, danmaku().getVisibility());
        playUntilShown("设置后");
        TextView shown = appearedViews.get("设置后");
        // Text size progress 2 gives 30 sp, compared in pixels through scaledDensity; alpha 128
        // becomes a view alpha of 128/255, about 0.5.
        assertEquals(30 * app.getResources().getDisplayMetrics().scaledDensity, shown.getTextSize(), 0.01f);
        assertEquals(128 / 255f, shown.getAlpha(), 0.01f);

        // 重置 shows the defaults in the controls; nothing is saved until 确定.
        activity.findViewById(R.id.btn_danmu_setting).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Reset puts the controls back to medium density, size 1, alpha 255 and speed 100, but the
        // saved alpha stays 128 until confirm is clicked.
        dialog.findViewById(R.id.btn_reset).performClick();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_density_medium)).isChecked());
        assertEquals("1 255 100", ((SeekBar) dialog.findViewById(R.id.sb_text_size)).getProgress() + " "
                + ((SeekBar) dialog.findViewById(R.id.sb_alpha)).getProgress() + " " + ((SeekBar) dialog.findViewById(R.id.sb_speed)).getProgress());
        assertEquals(128, app.getSharedPreferences("danmu_config", Context.MODE_PRIVATE).getInt("alpha", 0));
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(255, app.getSharedPreferences("danmu_config", Context.MODE_PRIVATE).getInt("alpha", 0));
    }

    @Test
    public void afterARewindLaterDanmuStillShow() throws Exception {
        seed(40, 0, "一秒", 1f);
        seed(40, 0, "三十六秒", 36f);
        openPlaying(40);
        playUntilShown("一秒");

        // A swipe to the left goes back a second, to the start.
        VideoPlayerActivityTest.swipe(player(), 300, 100, 200, 100);
        // 37 seconds of play passes the 36-second danmu even if the swipe brought playback back to
        // 0, so that danmu must still show after the rewind.
        playFor(37);
        assertTrue(appeared.containsKey("三十六秒"));
    }

    @Test
    public void danmuRestartedByAWidthChangeWhilePausedMoveOnAfterResume() throws Exception {
        seed(41, 0, "暂停时", 1f);
        openPlaying(41);
        ShadowChoreographer.setPaused(true);  // animation frames follow the clock, not run to the end at once
        playUntilShown("暂停时");
        TextView shown = appearedViews.get("暂停时");

        // The first start click pauses and the second resumes playback.
        player().findViewById(R.id.start).performClick();
        // The screen turns while paused: the overlay gets narrower.
        danmaku().getLayoutParams().width = danmaku().getWidth() / 2;
        danmaku().requestLayout();
        // One 100 ms tick lets the layout pass for the narrower width run while still paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        player().findViewById(R.id.start).performClick();
        playFor(16);
        // A null parent means the view left the overlay, so its restarted animation moved on and
        // ended within 16 seconds after resume.
        assertNull(shown.getParent());
    }
}

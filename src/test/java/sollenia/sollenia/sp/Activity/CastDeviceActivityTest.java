/*
 * Walks the cast flow end to end: a logged-in user plays video 24 and taps the cast button, and
 * the intent that button sends is replayed into CastDeviceActivity. The test then picks the device
 * DLNACastManager reports, steps through episodes with next and prev, and disconnects. What was
 * cast is read from the manager's last-cast URL, last-cast title and cast counter.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cast.dlna.DLNACastManager;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;

@RunWith(AppTestRunner.class)
public class CastDeviceActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shared manager instance. Its recorded last URL, title and count are what the test
     * asserts on.
     */
    private final DLNACastManager device = DLNACastManager.getInstance();
    private CastDeviceActivity cast;
    private List<String> playlist;

    /** Plays the video and taps 投屏 on the player screen. */
    private void openCastFromPlayer(int vid) throws Exception {
        UserManager.getInstance(app).saveUser(VideoPlayerActivityCommentsTest.register("tv"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("video_id", vid)).setup().get();
        CustomGSYVideoPlayer view = player.findViewById(R.id.gsy_player_view);
        // The cast button is pressed only after playback reaches the playing state.
        AppTestRunner.waitFor(() -> view.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING);
        player.findViewById(R.id.touping).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        // The player hands over its current URL and episode index 0, so the cast screen starts on
        // episode one.
        assertEquals(view.getPlayUrl(), intent.getStringExtra("VIDEO_URL"));
        assertEquals(0, intent.getIntExtra("CURRENT_EPISODE_INDEX", -1));
        // Kept to compute episode two's URL. Each entry holds a name and a URL separated by a
        // dollar sign.
        playlist = intent.getStringArrayListExtra("VIDEO_PLAYLIST");
        cast = Robolectric.buildActivity(CastDeviceActivity.class, intent).setup().get();
        // Runs posted main-thread work so the device list is laid out before a row is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String info() {
        return ((TextView) cast.findViewById(R.id.tv_current_cast_info)).getText().toString();
    }

    private void tap(int id) {
        cast.findViewById(id).performClick();
    }

    @Test
    public void castsTheCurrentEpisodeToTheFoundDeviceThenMovesAndDisconnects() throws Exception {
        openCastFromPlayer(24);
        String videoUrl = cast.getIntent().getStringExtra("VIDEO_URL");
        String title = cast.getIntent().getStringExtra("VIDEO_TITLE");
        RecyclerView devices = cast.findViewById(R.id.recycler_view_cast_devices);
        View row = devices.getLayoutManager().findViewByPosition(0);
        assertEquals(DLNACastManager.DEVICE_NAME, ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals(View.GONE, cast.findViewById(R.id.tv_no_devices).getVisibility());

        // Picking the device casts the current episode under the title plus its one-based episode
        // number, for example index 0 gives 第1集.
        row.performClick();
        assertEquals(videoUrl, device.getLastCastUrl());
        assertEquals(title + " 第1集", device.getLastCastTitle());
        assertTrue(info().contains("正在投屏到：" + DLNACastManager.DEVICE_NAME));

        tap(R.id.btn_next);
        // Next casts entry 1 of the playlist, using the part after the dollar sign: name$url gives
        // url.
        assertEquals(playlist.get(1).split("\\$")[1], device.getLastCastUrl());
        assertEquals(title + " 第2集", device.getLastCastTitle());
        tap(R.id.btn_prev);
        assertEquals(videoUrl, device.getLastCastUrl());

        // A second prev from episode one does not move and only toasts.
        tap(R.id.btn_prev);
        assertEquals("已经是第一集", ShadowToast.getTextOfLatestToast());

        tap(R.id.btn_disconnect);
        assertFalse(device.isConnected());
        // After disconnect, next still changes the shown episode to 2 but casts nothing, so the
        // count stays the same.
        int casts = device.getCastCount();
        tap(R.id.btn_next);
        assertEquals(casts, device.getCastCount());
        assertTrue(info().contains("第2集") && info().endsWith("未连接设备"));
    }
}

/*
 * Exercises downloads started from the player's download popup and viewed in
 * DownloadManageActivity. A logged-in user opens a video and picks episodes in the popup grid.
 * VideoDownloadManager, shared through getInstance, then runs the downloads, and tests wait on its
 * completed list and listener updates. A completed row in the manage screen starts the player on
 * the local file, which must keep playing after the video's details arrive. Other tests check that
 * repeated requests are queued once and that refusing notifications still opens the popup.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.download.VideoDownloadManager;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.DownloadTask;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;

@RunWith(AppTestRunner.class)
public class DownloadManageActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private VideoPlayerActivity openPlayer(Intent intent) {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Returns only after the player reports the playing state, so callers can read its current
        // play URL.
        AppTestRunner.waitFor(() -> playerView(player).getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING);
        return player;
    }

    private VideoPlayerActivity openLoggedIn(int vid) throws Exception {
        UserManager.getInstance(app).saveUser(VideoPlayerActivityCommentsTest.register("dl"));
        // Granting notifications up front keeps the popup from being preceded by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return openPlayer(new Intent(app, VideoPlayerActivity.class).putExtra("video_id", vid));
    }

    private static CustomGSYVideoPlayer playerView(VideoPlayerActivity activity) {
        return activity.findViewById(R.id.gsy_player_view);
    }

    private static Dialog openPopup(VideoPlayerActivity activity) {
        // Idling lets the popup dialog show, after which the latest dialog is the popup.
        activity.findViewById(R.id.xiazai).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static View cell(RecyclerView list, int position) {
        // Returns null for positions that are not laid out, so callers use only visible cells.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private VideoDownloadManager manager() {
        return VideoDownloadManager.getInstance(app);
    }

    @Test
    public void selectedEpisodesDownloadAndACompletedOneOpensThePlayerOnTheFile() throws Exception {
        VideoPlayerActivity player = openLoggedIn(21);
        List<String> updates = new ArrayList<>();
        // Records each update as episode name, status and progress, for example 第3集 followed by
        // STATUS_COMPLETED and :100.
        manager().addListener(t -> updates.add(t.getEpisodeName() + t.getStatus() + ":" + t.getProgress()));
        RecyclerView grid = openPopup(player).findViewById(R.id.recycler_view_download_select);
        // Video 21 offers four episodes, so positions 0 and 2 are episodes one and three.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("第1集", text(cell(grid, 0), R.id.tv_episode_name));
        download(player, 0, 2);
        AppTestRunner.waitFor(() -> manager().getCompletedTasks().size() == 2);
        for (DownloadTask task : manager().getCompletedTasks()) {
            File file = new File(task.getFilePath());
            // Files go under the app's private files directory, and each file's length matches the
            // total size its task recorded.
            assertTrue(file.getPath().startsWith(app.getFilesDir().getPath()));
            assertTrue(file.length() > 4000 && file.length() == task.getTotalSize());
        }
        assertTrue(updates.contains("第3集" + DownloadTask.STATUS_DOWNLOADING + ":0"));
        assertTrue(updates.contains("第3集" + DownloadTask.STATUS_COMPLETED + ":100"));

        openPopup(player).findViewById(R.id.btn_view_downloads).performClick();
        Intent manage = shadowOf(player).getNextStartedActivity();
        DownloadManageActivity downloads = Robolectric.buildActivity(DownloadManageActivity.class, manage).setup().get();
        // The manage screen opens on the downloading tab, which is empty because both downloads
        // finished.
        assertEquals("暂无正在下载的视频", text(downloads.getWindow().getDecorView(), R.id.tv_empty));
        downloads.findViewById(R.id.tab_completed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = downloads.findViewById(R.id.recycler_view_downloads);
        assertEquals(2, rows.getAdapter().getItemCount());
        DownloadTask first = manager().getCompletedTasks().get(0);
        assertEquals(first.getEpisodeName(), text(cell(rows, 0), R.id.tv_episode_name));
        cell(rows, 0).performClick();

        Intent play = shadowOf(downloads).getNextStartedActivity();
        // The row passes its episode index so the player opens on that episode.
        assertEquals(first.getEpisodeIndex(), play.getIntExtra("episode_index", -1));
        VideoPlayerActivity local = openPlayer(play);
        assertEquals(first.getFilePath(), playerView(local).getPlayUrl());
        // The video's details arrive after the local file has started; it must keep playing.
        AppTestRunner.waitFor(() -> text(local.getWindow().getDecorView(), R.id.tv_video_title).length() > 0);
        // A real sleep plus an idle lets a late details callback run before the URL is checked
        // again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first.getFilePath(), playerView(local).getPlayUrl());
    }

    private static void download(VideoPlayerActivity player, int... positions) {
        Dialog popup = openPopup(player);
        RecyclerView grid = popup.findViewById(R.id.recycler_view_download_select);
        // Each click toggles the selection of that episode before start is pressed.
        for (int position : positions) {
            cell(grid, position).performClick();
        }
        popup.findViewById(R.id.btn_start_download).performClick();
    }

    @Test
    public void anEpisodeDownloadedOrDownloadingIsNotQueuedTwice() throws Exception {
        VideoPlayerActivity player = openLoggedIn(22);
        download(player, 1);
        // A second request for episode two, made while the first is queued or downloading, adds no
        // task.
        download(player, 1);
        AppTestRunner.waitFor(() -> manager().getCompletedTasks().size() == 1);
        // Asking again for episode two together with three adds only three, which makes two
        // completed tasks.
        download(player, 1, 2);
        AppTestRunner.waitFor(() -> manager().getCompletedTasks().size() == 2);
        assertEquals("第2集", manager().getCompletedTasks().get(0).getEpisodeName());
        assertEquals("第3集", manager().getCompletedTasks().get(1).getEpisodeName());
        assertEquals(0, manager().getDownloadingTasks().size());

        // With a direct source the popup marks a downloaded episode, and select-all leaves it out.
        RecyclerView sources = player.findViewById(R.id.recycler_view_play_sources);
        // Switching to the second source waits until its media URL is playing.
        cell(sources, 1).performClick();
        AppTestRunner.waitFor(() -> playerView(player).getPlayUrl().contains("/media/22_2_1.mp4"));
        download(player, 0);
        AppTestRunner.waitFor(() -> manager().getCompletedTasks().size() == 3);
        Dialog popup = openPopup(player);
        RecyclerView grid = popup.findViewById(R.id.recycler_view_download_select);
        // Episode one of this source is marked as downloaded, and select all then picks 3
        // episodes, leaving that one out.
        assertEquals("已下载", text(cell(grid, 0), R.id.tv_episode_status));
        popup.findViewById(R.id.tv_select_all).performClick();
        assertEquals("已选择 3 集", text(popup.getWindow().getDecorView(), R.id.tv_selected_count));
    }

    @Test
    public void refusedNotificationsStillOpenThePopup() throws Exception {
        UserManager.getInstance(app).saveUser(VideoPlayerActivityCommentsTest.register("dn"));
        VideoPlayerActivity player = openPlayer(new Intent(app, VideoPlayerActivity.class).putExtra("video_id", 23));
        player.findViewById(R.id.xiazai).performClick();
        String[] asked = shadowOf(player).getLastRequestedPermission().requestedPermissions;
        // The permission result is delivered by hand with request code 1001 and one denial. The
        // player toasts, and the popup still shows.
        player.onRequestPermissionsResult(1001, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("通知权限被拒绝，下载进度将不会在通知栏显示", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_download_select).isShown());
    }
}

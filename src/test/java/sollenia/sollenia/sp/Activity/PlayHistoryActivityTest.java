/*
 * Checks that the play history screen lists rows saved through the Room DAO with the newest first,
 * opens the player for a tapped row, and empties both the list and the table when cleared.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.PlayHistory;

@RunWith(AppTestRunner.class)
public class PlayHistoryActivityTest {

    @Test
    public void listsWhatThePlayerSavedNewestFirstOpensAndClears() throws Exception {
        // Saved as the player saves them; the second one was played last.
        PlayHistoryDao dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).playHistoryDao();
        // Only the older row gets an explicit update time of 1000; the newer one keeps what the
        // PlayHistory constructor sets, which the test expects to sort after it.
        PlayHistory older = new PlayHistory(11, "旧片", "u1", "线路一", 0, 5000);
        older.setUpdateTime(1000);
        PlayHistory newer = new PlayHistory(12, "新片", "u2", "线路二", 2, 65000);
        // The inserts run on a separate thread and are joined before the screen is created, so the
        // rows exist when the activity first reads the table.
        Thread save = new Thread(() -> {
            dao.insert(older);
            dao.insert(newer);
        });
        save.start();
        save.join();

        PlayHistoryActivity activity = Robolectric.setupActivity(PlayHistoryActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view_history);
        AppTestRunner.waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("新片", ((TextView) first.findViewById(R.id.tv_video_name)).getText().toString());
        // The saved position of 65000 ms is 65 seconds, shown as 01:05.
        assertEquals("观看至 01:05", ((TextView) first.findViewById(R.id.tv_play_position)).getText().toString());
        assertEquals("旧片", ((TextView) list.getChildAt(1).findViewById(R.id.tv_video_name)).getText().toString());

        first.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The extra must carry the row's video id, 12; the default of -1 would mean the extra was
        // missing.
        assertEquals(12, play.getIntExtra("video_id", -1));

        activity.findViewById(R.id.btn_clear_history).performClick();
        AppTestRunner.waitFor(() -> activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals("观看历史已清空", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.getVisibility());
        // A one-element array lets the reading thread hand its count back; it starts at -1 so an
        // unread value can never pass as 0.
        int[] left = {-1};
        Thread read = new Thread(() -> left[0] = dao.getAllPlayHistory().size());
        read.start();
        read.join();
        assertEquals(0, left[0]);
    }
}

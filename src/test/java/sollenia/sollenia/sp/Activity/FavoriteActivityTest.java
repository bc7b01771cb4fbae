/*
 * Checks that FavoriteActivity lists Room favorites newest first, opens the player for a tapped
 * row and clears them all. Database reads and writes run on separate threads that are joined
 * before asserting, because Room rejects main-thread queries by default.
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
import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.Favorite;

@RunWith(AppTestRunner.class)
public class FavoriteActivityTest {

    @Test
    public void listsWhatThePlayerSavedNewestFirstOpensAndClears() throws Exception {
        // Saved as the player saves them; the second one was added last.
        FavoriteDao dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).favoriteDao();
        Favorite older = new Favorite(21, "旧片", "", "更新至10集", "8.5");
        // An early create time of 1000 makes this row the older one.
        older.setCreateTime(1000);
        Favorite newer = new Favorite(22, "新片", "", "", "");
        Thread save = new Thread(() -> {
            dao.insert(older);
            dao.insert(newer);
        });
        save.start();
        save.join();

        FavoriteActivity activity = Robolectric.setupActivity(FavoriteActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view_favorites);
        // Rows load asynchronously, so the test polls for both.
        AppTestRunner.waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("新片", ((TextView) first.findViewById(R.id.tv_video_name)).getText().toString());
        assertEquals("旧片", ((TextView) second.findViewById(R.id.tv_video_name)).getText().toString());
        // The score is shown with a 分 suffix, so 8.5 becomes 8.5分.
        assertEquals("8.5分", ((TextView) second.findViewById(R.id.tv_score)).getText().toString());

        second.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The row's video id, 21, travels as the video_id extra.
        assertEquals(21, play.getIntExtra("video_id", -1));

        activity.findViewById(R.id.btn_clear_favorites).performClick();
        AppTestRunner.waitFor(() -> activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals("收藏已清空", ShadowToast.getTextOfLatestToast());
        int[] left = {-1};
        // The count is read on another thread and passed out through a one-element array, where -1
        // means no read happened.
        Thread read = new Thread(() -> left[0] = dao.getAllFavorites().size());
        read.start();
        read.join();
        assertEquals(0, left[0]);
    }
}

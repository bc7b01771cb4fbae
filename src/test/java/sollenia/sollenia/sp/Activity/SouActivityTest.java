/*
 * Tests the search screen, opened as a user does: from MainActivity's search bar, passing on the
 * intent it started. Helpers type into the box, press search, and read the shown titles of results
 * and history chips through HomeFragmentTest's shown and names. They also fetch the server's own
 * answer for a word to compare against. The tests cover search by button and by keyboard, and the
 * messages for an empty box, no match and an unreachable server. They also cover history ordering,
 * deduplication, chip actions and clearing, and that destroying the screen while a history write
 * is pending raises no uncaught exception.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.names;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.shown;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.tap;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.github.tvbox.osc.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.VideoModel;
import stubserver.StubServer;

/**
 * The 1200dp screen height gives the lists room to lay out more rows; results and chips are read
 * from the shown views.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SouActivityTest {
    /**
     * Kept so that a test can drive the screen's lifecycle itself.
     */
    private ActivityController<SouActivity> controller;
    private SouActivity sou;

    @After
    public void tearDown() {
        // BASE_URL is a static field, so it is restored after every test; a test that points it at
        // a dead port would otherwise affect later tests.
        ApiClient.BASE_URL = StubServer.baseUrl();
    }

    /** Opens the search screen from the home page's search bar, as a person does. */
    private void open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent captured from MainActivity is passed on, so the screen starts with exactly
        // what the home page sends.
        controller = Robolectric.buildActivity(SouActivity.class, intent).setup();
        sou = controller.get();
    }

    private <T extends View> T view(int id) {
        return sou.findViewById(id);
    }

    private void search(String word) {
        ((EditText) view(R.id.et_search_input)).setText(word);
        view(R.id.btn_search).performClick();
        // Idling runs the click's queued main-thread work; the server's reply can still come
        // later, so callers wait on what is shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> results() {
        return shown(view(R.id.ll_search_results), R.id.tv_video_title);
    }

    private List<String> chips() {
        return shown(view(R.id.ll_search_history), R.id.tv_search_text);
    }

    private View chip(String text) {
        RecyclerView rv = view(R.id.rv_search_history);
        // Finds the history row whose text contains the label; a missing chip fails the test with
        // the label in the message.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (shown(rv.getChildAt(i), R.id.tv_search_text).contains(text)) return rv.getChildAt(i);
        }
        throw new AssertionError("no chip " + text);
    }

    private static List<VideoModel> served(String word) throws IOException {
        // The server's own answer for a word is the expected list, so titles are not hard-coded in
        // the tests.
        return ApiClient.getApiService().searchVideos(word).execute().body().getList();
    }

    /** Clears the box with its ✕, which brings back the history. */
    private void clearBox() {
        view(R.id.iv_clear_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchListsTheMatchesByButtonOrKeyboardAndATapOpensThePlayer() throws Exception {
        List<VideoModel> stars = served("星");
        // At least two matches are required, so the list comparison covers more than one row.
        assertTrue(stars.size() >= 2);
        open();
        search("星");
        AppTestRunner.waitFor(() -> results().equals(names(stars)));
        assertEquals(View.GONE, view(R.id.ll_search_history).getVisibility());

        List<VideoModel> rivers = served("河");
        EditText box = view(R.id.et_search_input);
        box.setText("河");
        // The action code is taken from the box's own IME options, so it matches whatever action
        // the layout declares.
        box.onEditorAction(box.getImeOptions() & EditorInfo.IME_MASK_ACTION); // the keyboard's action key
        AppTestRunner.waitFor(() -> results().equals(names(rivers)));

        tap(view(R.id.rv_search_results), rivers.get(1).getVodName());
        Intent play = shadowOf(sou).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The tapped row's id must arrive as the video_id extra; 0 is the default when the extra
        // is absent.
        assertEquals(rivers.get(1).getVodId(), play.getIntExtra("video_id", 0));
    }

    @Test
    public void anEmptyBoxNoMatchAndNoServerEachSayWhy() {
        open();
        // Three spaces count as empty: the toast shows at once and the results panel stays hidden.
        search("   ");
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.ll_search_results).getVisibility());

        search("没有这部片");
        AppTestRunner.waitFor(() -> "未找到相关结果".equals(ShadowToast.getTextOfLatestToast()));
        // A search with no match still shows the results panel, empty, along with the toast.
        assertEquals(View.VISIBLE, view(R.id.ll_search_results).getVisibility());
        assertTrue(results().isEmpty());

        // Nothing is expected to listen on port 9 of the loopback address, so the request fails
        // and the toast carries the network-failure prefix.
        ApiClient.BASE_URL = "http://127.0.0.1:9";
        search("星");
        AppTestRunner.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("网络请求失败: "));
        ApiClient.BASE_URL = StubServer.baseUrl();
        clearBox();
        // The blank search is missing from the history, while the no-match and failed-network
        // searches are both kept, newest first.
        AppTestRunner.waitFor(() -> chips().equals(Arrays.asList("星", "没有这部片")));
    }

    @Test
    public void historyKeepsEachSearchOnceNewestFirstAndChipsSearchDeleteAndClear() throws Exception {
        open();
        AppTestRunner.waitFor(() -> view(R.id.tv_no_history).getVisibility() == View.VISIBLE);
        // Searching 星 twice leaves one chip, moved back to the front; each round waits until the
        // word just searched heads the list.
        for (String word : new String[] {"星", "河", "星"}) {
            search(word);
            clearBox();
            AppTestRunner.waitFor(() -> chips().indexOf(word) == 0);
        }
        AppTestRunner.waitFor(() -> chips().equals(Arrays.asList("星", "河")));
        assertEquals(View.GONE, view(R.id.tv_no_history).getVisibility());

        // Opening a new screen shows the same order, so the history outlives the activity.
        open();
        AppTestRunner.waitFor(() -> chips().equals(Arrays.asList("星", "河")));
        List<String> rivers = names(served("河"));
        // Tapping a chip runs its search and, once the box is cleared, that chip is at the front.
        chip("河").performClick();
        AppTestRunner.waitFor(() -> results().equals(rivers));
        clearBox();
        AppTestRunner.waitFor(() -> chips().equals(Arrays.asList("河", "星")));

        // A long press removes one chip; the delete icon then clears the rest, hiding the title
        // row and showing the no-history text.
        chip("星").performLongClick();
        AppTestRunner.waitFor(() -> chips().equals(Arrays.asList("河")));
        view(R.id.iv_delete_history).performClick();
        AppTestRunner.waitFor(() -> view(R.id.tv_no_history).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.ll_search_history_title).getVisibility());
        assertTrue(chips().isEmpty());
        assertEquals("暂无搜索历史", ((TextView) view(R.id.tv_no_history)).getText().toString());
    }

    @Test
    public void leavingWhileASearchIsSavedToTheHistoryCrashesNothing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of crashing the run, so a late
        // background failure can be asserted on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        SupportSQLiteDatabase db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
                .getOpenHelper().getWritableDatabase();
        try {
            open();
            AppTestRunner.waitFor(() -> view(R.id.tv_no_history).getVisibility() == View.VISIBLE);
            db.beginTransaction(); // the history write waits until the screen is gone
            search("星");
            // The screen is torn down while the history insert is held behind the open
            // transaction.
            controller.pause().stop().destroy();
            // Ending the transaction, with nothing written in it, releases the held insert to run
            // after the screen is destroyed.
            db.endTransaction();
            AppTestRunner.waitFor(() -> {
                // Exactly one row shows that the delayed insert did run.
                try (Cursor saved = db.query("SELECT * FROM search_history")) {
                    return saved.getCount() == 1;
                }
            });
            Thread.sleep(500); // the task's last step
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            // The previous handler is restored even when an assertion above fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

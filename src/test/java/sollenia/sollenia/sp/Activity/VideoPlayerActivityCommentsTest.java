/*
 * Tests the comment tab of the video player screen against the stub server. Each test registers
 * fresh accounts through the API, saves one as the current user, opens VideoPlayerActivity with a
 * video_id extra and switches to the comment tab. The four tests use their own video ids, 13 to
 * 16. Comments are typed and sent through the screen's input box and button, then checked both in
 * the list's rows and in the stub server's stored records. The static register helper is shared
 * with the danmu tests.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dialog.LoginDialog;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.UserInfo;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class VideoPlayerActivityCommentsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private VideoPlayerActivity activity;

    /**
     * Registers a name with a nanoTime suffix and returns the logged-in user info, whose token can
     * post as that user.
     */
    static UserInfo register(String prefix) throws Exception {
        String name = prefix + System.nanoTime() % 100000;
        ApiClient.getApiService().register(name, "secret1").execute();
        return ApiClient.getApiService().login(name, "secret1").execute().body().getData();
    }

    private void openLoggedIn(int vid) throws Exception {
        // The user is saved before the activity is built, so the screen starts logged in.
        UserManager.getInstance(app).saveUser(register("cm"));
        activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("video_id", vid)).setup().get();
        activity.findViewById(R.id.tv_tab_comment).performClick();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view_comments);
    }

    private String shownContent(int position) {
        // Idling for 50 ms lets the list lay out its rows first; findViewByPosition returns null
        // for a row that is not laid out, which would fail the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View row = list().getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.tv_comment_content)).getText().toString();
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.et_comment_input)).setText(text);
        activity.findViewById(R.id.btn_send_comment).performClick();
    }

    private CharSequence input() {
        return ((EditText) activity.findViewById(R.id.et_comment_input)).getText();
    }

    private static boolean serverHas(int vid, String content) {
        // A loose check: the content only has to appear somewhere in the text of the stored list.
        return StubServer.start().comments(vid).toString().contains(content);
    }

    @Test
    public void commentTabListsNewestFirstAndLoadsTheNextPageOnScroll() throws Exception {
        String token = register("seed").getToken();
        // Twelve comments on video 13 from one seed user; the list is expected to load ten at
        // first and more on scrolling.
        for (int i = 1; i <= 12; i++) {
            ApiClient.getApiService().sendComment(token, 13, "第" + i + "条").execute();
        }
        // The total counts every comment stored for video 13, so the second page should bring the
        // count to the total capped at 20: 12 comments give 12, 25 would give 20.
        int total = StubServer.start().comments(13).size();
        openLoggedIn(13);
        AppTestRunner.waitFor(() -> list().getAdapter().getItemCount() == 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_layout).getVisibility());
        // Row 0 is the last one sent, 第12条, because the newest comes first.
        assertEquals("第12条", shownContent(0));

        // Scrolling far past the end reaches the bottom, which triggers the next page.
        list().scrollBy(0, 100_000);
        AppTestRunner.waitFor(() -> list().getAdapter().getItemCount() == Math.min(total, 20));
    }

    @Test
    public void loggedInCommentGoesOutWithTheTokenAndShowsOnTop() throws Exception {
        ApiClient.getApiService().sendComment(register("seed").getToken(), 14, "旧评论").execute();
        openLoggedIn(14);
        AppTestRunner.waitFor(() -> list().getAdapter().getItemCount() > 0);
        // The nanoTime suffix makes the text unique among stored comments.
        String text = "好看" + System.nanoTime();
        send(text);
        // Waits for this screen's own answer: the input is cleared only on success.
        AppTestRunner.waitFor(() -> input().length() == 0);
        assertEquals("评论发送成功", ShadowToast.getTextOfLatestToast());

        // The server's list is expected to hold the newest comment at index 0.
        JsonObject stored = StubServer.start().comments(14).get(0);
        assertEquals(text, stored.get("pl_content").getAsString());
        // The stored author name must be the local user's nickname.
        assertEquals(UserManager.getInstance(app).getNickName(), stored.get("pl_user_name").getAsString());
        assertEquals(text, shownContent(0));
        assertEquals("旧评论", shownContent(1));
    }

    @Test
    public void loggedOutUserGetsLoginDialogAndCanThenComment() throws Exception {
        // The screen is opened logged in and the user is logged out afterwards, so the send
        // happens on an open screen with no session.
        openLoggedIn(15);
        // A second account is created for logging in through the dialog.
        UserInfo other = register("back");
        UserManager.getInstance(app).logout();
        String text = "登录后评论" + System.nanoTime();
        send(text);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog);
        ((EditText) dialog.findViewById(R.id.et_username)).setText(other.getUserName());
        ((EditText) dialog.findViewById(R.id.et_password)).setText("secret1");
        dialog.findViewById(R.id.btn_submit).performClick();
        AppTestRunner.waitFor(() -> !dialog.isShowing());
        assertEquals(other.getUserName(), UserManager.getInstance(app).getUserName());
        // Logging in through the dialog does not send the comment by itself; the button must be
        // clicked again, with the text still in the box.
        assertFalse(serverHas(15, text));

        activity.findViewById(R.id.btn_send_comment).performClick();
        // Waits for the answer to reach the screen, so that it does not arrive in the next test.
        AppTestRunner.waitFor(() -> input().length() == 0);
        assertTrue(serverHas(15, text));
    }

    @Test
    public void rejectedCommentsStayInTheBoxAndAStaleSessionAsksToLogIn() throws Exception {
        openLoggedIn(16);
        int before = StubServer.start().comments(16).size();
        // Blank text is refused locally, so the toast is checked at once.
        send("   ");
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());

        // The server no longer knows the saved token (e.g. it was signed out elsewhere).
        UserInfo user = UserManager.getInstance(app).getCurrentUser();
        Gson gson = new Gson();
        // The saved user is round-tripped through Gson with its token replaced by "expired",
        // giving a session whose token the server refuses.
        UserManager.getInstance(app).saveUser(gson.fromJson(
                gson.toJson(user).replace(user.getToken(), "expired"), UserInfo.class));
        send("过期会话的评论");
        AppTestRunner.waitFor(() -> "请先登录后再评论".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        // After the refusal the text stays in the box, the button is enabled again and the
        // server's comment count is unchanged.
        assertEquals("过期会话的评论", input().toString());
        assertTrue(activity.findViewById(R.id.btn_send_comment).isEnabled());
        assertEquals(before, StubServer.start().comments(16).size());
    }
}

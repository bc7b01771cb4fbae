/*
 * Drives the login screen with Robolectric against the stub server. One test registers a fresh
 * account, then logs in with it. One checks the server's message for a wrong password. One checks
 * that a name that is too short is refused before any request goes out. Each test starts from a
 * newly set-up LoginActivity, types into its fields and clicks the submit button. It then reads
 * back the views, the activity result, the UserManager singleton and the stub server's records.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.UserManager;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registerThenLoginSavesTheUserAndFinishesOk() {
        // The nanoTime suffix has at most five digits, so the name is unlikely to collide with an
        // account registered earlier. For example, "user12345" is nine characters, inside the 4-20
        // range the screen checks.
        String name = "user" + System.nanoTime() % 100000;
        // The switch link puts the form into register mode, and the button label reading 注册
        // confirms it before anything is typed.
        activity.findViewById(R.id.tv_switch_mode).performClick();
        assertEquals("注册", text(R.id.btn_submit));
        type(R.id.et_username, name);
        type(R.id.et_password, "secret1");
        type(R.id.et_password_confirm, "secret1");
        activity.findViewById(R.id.btn_submit).performClick();
        // A successful registration switches the form back to login mode, so the label changing
        // back to 登录 is the signal to go on.
        AppTestRunner.waitFor(() -> "登录".equals(text(R.id.btn_submit)));

        assertTrue(StubServer.start().user(name) != null);
        // After registering, the name field keeps the new name and the confirm field is hidden
        // again.
        assertEquals(name, text(R.id.et_username));
        assertEquals(View.GONE, activity.findViewById(R.id.et_password_confirm).getVisibility());

        type(R.id.et_password, "secret1");
        activity.findViewById(R.id.btn_submit).performClick();
        // A successful login shows as the activity finishing, and only then are the result code
        // and the saved user checked.
        AppTestRunner.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        UserManager users = UserManager.getInstance(activity);
        assertTrue(users.isLoggedIn());
        assertEquals(name, users.getUserName());
        // The password travels in the request body, not in the address.
        assertFalse(StubServer.start().lastQuery("register").contains("secret1"));
        assertFalse(StubServer.start().lastQuery("login").contains("secret1"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        // The account is created directly through the API, so the screen performs only the login
        // step.
        String name = "pwd" + System.nanoTime() % 100000;
        ApiClient.getApiService().register(name, "right12").execute();
        type(R.id.et_username, name);
        type(R.id.et_password, "wrong12");
        activity.findViewById(R.id.btn_submit).performClick();
        // The error view becoming visible marks the server's answer; the screen must stay open
        // with nobody logged in.
        AppTestRunner.waitFor(() -> activity.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE);

        assertEquals("用户名或密码错误", text(R.id.tv_error));
        assertFalse(activity.isFinishing());
        assertFalse(UserManager.getInstance(activity).isLoggedIn());
    }

    @Test
    public void shortNameIsRejectedBeforeSending() {
        type(R.id.et_username, "abc");
        type(R.id.et_password, "secret1");
        // "abc" has three characters, one under the minimum of four, so the error shows with no
        // wait, the button stays enabled and the server has no such user.
        activity.findViewById(R.id.btn_submit).performClick();

        assertEquals("用户名长度需在4-20个字符之间", text(R.id.tv_error));
        assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());
        assertTrue(StubServer.start().user("abc") == null);
    }
}

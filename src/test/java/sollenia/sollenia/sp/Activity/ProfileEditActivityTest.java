/*
 * Exercises the profile edit screen for a user who is registered and logged in through the API in
 * setUp, before the activity is created. The first test changes the nickname, the password and the
 * avatar in turn. It confirms each change by the screen's toast and by the stub server's stored
 * user. It then opens the main activity's my page to see the new name and avatar on the card. The
 * second test sends blank, short and wrong input and checks that the account is unchanged.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.tvbox.osc.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.UserManager;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class ProfileEditActivityTest {
    private Context app;
    private String name;
    private ProfileEditActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        name = "prof" + System.nanoTime() % 100000;
        ApiClient.getApiService().register(name, "secret1").execute();
        // The login response is saved into UserManager before ProfileEditActivity is set up, so
        // the screen starts with a logged-in user and token; reversing these two steps would open
        // it logged out.
        UserManager.getInstance(app).saveUser(ApiClient.getApiService().login(name, "secret1").execute().body().getData());
        activity = Robolectric.setupActivity(ProfileEditActivity.class);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits for the exact toast text, which is how each step tells that the screen's request has
     * finished.
     */
    private void clickAndWaitForToast(int id, String toast) {
        activity.findViewById(id).performClick();
        AppTestRunner.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changesNicknamePasswordAndAvatarAndTheCardShowsThem() throws Exception {
        // Before any edit, the nickname field shows the registered name.
        assertEquals(name, ((EditText) activity.findViewById(R.id.et_nickname)).getText().toString());
        type(R.id.et_nickname, "新名字");
        clickAndWaitForToast(R.id.btn_save_nickname, "昵称修改成功");
        assertEquals("新名字", StubServer.start().user(name).get("nick_name").getAsString());

        type(R.id.et_old_password, "secret1");
        type(R.id.et_new_password, "secret2");
        clickAndWaitForToast(R.id.btn_save_password, "密码修改成功");
        // A login with the new password returning code 1 shows that the server accepted the
        // change.
        assertEquals(1, ApiClient.getApiService().login(name, "secret2").execute().body().getCode());

        activity.findViewById(R.id.layout_avatar).performClick();
        // Clicking the avatar starts a GET_CONTENT picker, and the test answers it itself with
        // receiveResult.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = File.createTempFile("picked", ".png");
        // A real PNG from the app's drawables is copied into a temp file so the upload sends
        // actual image bytes; the path is relative to the directory the tests run in.
        Files.copy(new File("src/main/res/drawable/shouc_red.png").toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppTestRunner.waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        String firstAvatar = UserManager.getInstance(app).getCurrentUser().getPortrait();
        // The portrait saved locally must equal the URL the server recorded.
        assertEquals(StubServer.start().user(name).get("user_portrait").getAsString(), firstAvatar);
        // A second picture gets its own URL, so the image loader shows it rather than the first.
        Files.copy(new File("src/main/res/drawable/shouc.png").toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The second pick reuses the same file name and the same picker intent, so the wait ends
        // only when the saved portrait URL differs from the first one.
        AppTestRunner.waitFor(() -> !firstAvatar.equals(UserManager.getInstance(app).getCurrentUser().getPortrait()));
        assertEquals(StubServer.start().user(name).get("user_portrait").getAsString(),
                UserManager.getInstance(app).getCurrentUser().getPortrait());

        // Back on the my page, the card shows the new nickname and loads the served avatar.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.nav_main_my).performClick();
        // Idling the main looper runs the work queued by the nav click before the test waits on
        // the card.
        shadowOf(Looper.getMainLooper()).idle();
        // The card is filled in when the page's token check answers.
        AppTestRunner.waitFor(() -> "新名字".equals(((TextView) main.findViewById(R.id.tv_user_name)).getText().toString()));
        ImageView avatar = main.findViewById(R.id.iv_avatar);
        // The avatar counts as loaded once its drawable is no longer created from the default
        // avatar resource.
        AppTestRunner.waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ic_default_avatar);
    }

    @Test
    public void rejectedChangesLeaveTheAccountAsItWas() throws Exception {
        // Two spaces count as empty, and the toast is checked at once because the refusal comes
        // without a request.
        type(R.id.et_nickname, "  ");
        activity.findViewById(R.id.btn_save_nickname).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());

        type(R.id.et_old_password, "secret1");
        // "abc12" has five characters, one under the six-character minimum.
        type(R.id.et_new_password, "abc12");
        activity.findViewById(R.id.btn_save_password).performClick();
        assertEquals("密码长度需在6-20个字符之间", ShadowToast.getTextOfLatestToast());

        type(R.id.et_old_password, "wrong1");
        type(R.id.et_new_password, "secret2");
        // A wrong old password is refused by the server, so this step waits for its toast instead
        // of asserting at once.
        clickAndWaitForToast(R.id.btn_save_password, "原密码错误");
        // The typed new password stays in its field after the failure, the old password still logs
        // in, and the nickname is unchanged.
        assertEquals("secret2", ((EditText) activity.findViewById(R.id.et_new_password)).getText().toString());
        assertEquals(1, ApiClient.getApiService().login(name, "secret1").execute().body().getCode());
        assertEquals(name, StubServer.start().user(name).get("nick_name").getAsString());
    }
}

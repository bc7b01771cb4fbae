/*
 * Checks the text screen two ways: opened from the about entry on the My tab, and opened with a
 * text URL that fails to load. Both cases run against the stub API under the app's Robolectric
 * runner.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.github.tvbox.osc.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;

@RunWith(AppTestRunner.class)
public class XieyiActivityTest {

    private static String text(XieyiActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutUsShowsItsTitleAndTheFetchedText() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Goes through the My tab to the about entry, then idles the looper so the start request
        // is recorded.
        main.findViewById(R.id.nav_main_my).performClick();
        main.findViewById(R.id.about_us_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent about = shadowOf(main).getNextStartedActivity();

        // Builds the text screen from the very intent the main screen sent.
        XieyiActivity activity = Robolectric.buildActivity(XieyiActivity.class, about).setup().get();
        assertEquals("关于我们", text(activity, R.id.tv_title));
        // The content shows 加载中... until the fetch returns, so the test waits for that placeholder
        // to change.
        AppTestRunner.waitFor(() -> !text(activity, R.id.tv_content).equals("加载中..."));
        assertTrue(text(activity, R.id.tv_content).startsWith("关于我们\n\n这是一款视频播放应用的本地演示版本。"));
    }

    @Test
    public void aMissingTextShowsLoadFailed() {
        // A title with a URL the server has no text for, which should leave the content reading
        // 加载失败.
        Intent missing = new Intent().putExtra("txtname", "用户协议")
                .putExtra("txturl", ApiClient.BASE_URL + "/application/api/controller/99/xie/没有.txt");
        XieyiActivity activity = Robolectric.buildActivity(XieyiActivity.class, missing).setup().get();
        AppTestRunner.waitFor(() -> text(activity, R.id.tv_content).equals("加载失败"));
    }
}

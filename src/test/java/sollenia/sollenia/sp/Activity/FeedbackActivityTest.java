/*
 * Submits feedback through FeedbackActivity to the stub server and checks what the server
 * recorded.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void feedbackReachesTheServerAndClearsTheField() {
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        EditText field = activity.findViewById(R.id.et_feedback_content);
        // nanoTime makes the text unique, and the ampersand and percent sign check that the
        // content survives encoding.
        String content = "播放卡顿 " + System.nanoTime() + " & 50%";
        field.setText(content);
        activity.findViewById(R.id.btn_submit_feedback).performClick();
        AppTestRunner.waitFor(() -> field.getText().length() == 0);

        assertEquals("反馈提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.start().feedback().contains(content));
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        // Whitespace-only text is refused with a toast, and the server's feedback list keeps its
        // size.
        int before = StubServer.start().feedback().size();
        ((EditText) activity.findViewById(R.id.et_feedback_content)).setText("   ");
        activity.findViewById(R.id.btn_submit_feedback).performClick();

        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertEquals(before, StubServer.start().feedback().size());
    }
}

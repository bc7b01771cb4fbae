/*
 * Robolectric tests of MainActivity. They cover tab switching through the bottom bar and by
 * swiping, and the back key going home and then exiting on a second press within two seconds. They
 * also cover closing the app when a system proxy is set, and the update dialog built from a saved
 * InitBean. Each test launches a fresh activity. tearDown clears the proxy properties because they
 * are process-wide and would otherwise carry into the next test.
 */
package com.github.tvbox.osc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.Utils;
import com.github.tvbox.osc.R;
import com.github.tvbox.osc.beanry.InitBean;
import com.github.tvbox.osc.util.MMkvUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import sollenia.sollenia.sp.AppTestRunner;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * Toast text expected on a back press that arms the exit.
     */
    private static final String EXIT_TIP = "再按一次退出程序";

    @Before
    public void setUp() {
        Utils.init(RuntimeEnvironment.getApplication()); // blankj Utils keeps the first test's Application
    }

    @After
    public void tearDown() {
        // Without this, the proxy left by the proxy test would send every later launch down the
        // close-and-restart path.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** ToastUtils shows its text in a view of its own. */
    private static String toast() {
        View view = ShadowToast.getLatestToast().getView();
        // Reads the message view inside that layout, which getTextOfLatestToast does not see.
        return ((TextView) view.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Builds a successful InitBean offering the given version with update mode gxqx. The notes are
     * separated by ';', which the dialog shows as line breaks. gxqx 2 removes the ignore button,
     * while 1 keeps it.
     */
    private static InitBean offer(String version, int gxqx) {
        InitBean bean = new InitBean();
        bean.code = 200;
        bean.msg = new InitBean.MsgBean();
        bean.msg.appBb = version;
        bean.msg.appNshow = "修复已知问题;优化播放体验";
        bean.msg.appNurl = "http://127.0.0.1:18765/osc/app.apk";
        bean.msg.gxqx = gxqx;
        return bean;
    }

    @Test
    public void pagesSwitchByTheBarAndBySwipingAndTheBarFollows() {
        // The saved extend setting names the third tab, so that tab's title is checked against it.
        Hawk.put("HomeTabExtend", "{\"name\":\"专题\"}");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        ViewPager vp = a.findViewById(R.id.vp);
        assertEquals("专题", nav.getMenu().getItem(2).getTitle().toString());

        nav.findViewById(R.id.nav_main_my).performClick();
        // Pages follow the bar order: my is page 3 and extend is page 2.
        assertEquals(3, vp.getCurrentItem());
        nav.findViewById(R.id.nav_main_extend).performClick();
        assertEquals(2, vp.getCurrentItem());

        vp.beginFakeDrag(); // a swipe from right to left
        // Dragging 70% of the width to the left passes the page-change point and moves from page 2
        // to 3 without touching the bar; the bar must then select my.
        vp.fakeDragBy(-vp.getWidth() * 0.7f);
        vp.endFakeDrag();
        assertEquals(3, vp.getCurrentItem());
        assertEquals(R.id.nav_main_my, nav.getSelectedItemId());
    }

    @Test
    public void backReturnsFromExtendToHomeElsewhereTheSecondPressWithinTwoSecondsExits() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ViewPager vp = a.findViewById(R.id.vp);
        vp.setCurrentItem(2);
        a.onBackPressed();
        // From the extend page, back goes home quietly, with no exit tip.
        assertEquals(0, vp.getCurrentItem());
        assertEquals(0, ShadowToast.shownToastCount());

        // System.exit on the exit path would end the test JVM: it is turned into an exception.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed so the test keeps running; only exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            a.onBackPressed();
            assertEquals(EXIT_TIP, toast());
            // 2100 ms is past the two-second window, so the next press counts as a first press
            // again.
            Thread.sleep(2100); // the app reads the wall clock
            a.onBackPressed(); // too late: asks again
            assertEquals(2, ShadowToast.shownToastCount());
            assertFalse(a.isFinishing());

            // A press right after the tip falls within the window, so the app calls
            // System.exit(0), which surfaces here as this exception.
            SecurityException exit = assertThrows(SecurityException.class, a::onBackPressed);
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed in finally so that a failed assertion does not leave exit blocked for the
            // rest of the run.
            System.setSecurityManager(null);
        }
        // Finishing and the process kill are seen after the exception, so the app does both before
        // calling System.exit.
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void withAProxySetResumingClosesTheAppAndOpensQidongInANewTask() {
        // Any proxy host and port makes the app treat the network as proxied.
        System.setProperty("http.proxyHost", "10.0.0.2");
        System.setProperty("http.proxyPort", "8080");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);

        assertEquals("请关闭代理或者VPN,APP已自动退出", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(QidongActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aNewerVersionShowsTheNotesOnLinesAndDownloadOpensTheAddress() {
        // The installed version is 5.8.8, so 5.9.0 counts as newer.
        MMkvUtils.saveInitBean(offer("5.9.0", 1));
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        assertEquals("修复已知问题\n优化播放体验",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("忽略该版本", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, so the started activity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:18765/osc/app.apk", open.getDataString());
    }

    @Test
    public void aForcedUpdateHasNoIgnoreButtonAndTheSameVersionNoDialog() {
        MMkvUtils.saveInitBean(offer("5.9.0", 2));
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.VISIBLE, forced.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        MMkvUtils.saveInitBean(offer("5.8.8", 1));
        Robolectric.setupActivity(MainActivity.class);
        // Shown dialogs build up during a test, so a count still at one means the launch offering
        // the installed 5.8.8 showed no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aVersionWithATwoDigitPartIsNewer() {
        // The dialog shows, so 10 in the second part beats 8, although as plain text "5.10.0"
        // sorts before "5.8.8" because '1' is below '8'.
        MMkvUtils.saveInitBean(offer("5.10.0", 1)); // installed: 5.8.8
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}

/*
 * Logs a fresh user in through the API, then drives the settings screen. The day/night item
 * toggles between dark and light, writing theme_prefs and the AppCompat default night mode on each
 * click. The logout button clears the UserManager session and finishes the activity.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.UserManager;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void savesTheThemeAndLogsOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String name = "set" + System.nanoTime() % 100000;
        ApiClient.getApiService().register(name, "secret1").execute();
        // The user is saved before setup so the screen starts logged in, which is the case in
        // which the logout button is expected to be visible.
        UserManager.getInstance(app).saveUser(ApiClient.getApiService().login(name, "secret1").execute().body().getData());
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        SharedPreferences prefs = app.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE);

        activity.findViewById(R.id.day_night_mode).performClick();
        // These checks follow the click with no wait, so both the preference and the night mode
        // must change within the click itself.
        assertEquals("dark", prefs.getString("theme_mode", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        activity.findViewById(R.id.day_night_mode).performClick();
        assertEquals("light", prefs.getString("theme_mode", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        View logout = activity.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Logging out is checked straight after the click, again with no wait.
        assertFalse(UserManager.getInstance(app).isLoggedIn());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Handles the dark-mode switch and logout. The switch stores "dark" or "light" under theme_mode in
 * the theme_prefs file and at once applies the matching AppCompat night mode across the app.
 * Logout clears the session through UserManager and closes the screen.
 */
package sollenia.sollenia.sp.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.manager.UserManager;

/**
 * 设置：浅色/深色主题（切换时即应用；搜索页与播放页打开时读取 theme_prefs 的 theme_mode）、退出登录
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * These are the preference file and key that other screens read to decide their theme, so they
     * must stay as they are.
     */
    private static final String THEME_PREFS = "theme_prefs";
    private static final String KEY_THEME_MODE = "theme_mode";

    private Button btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> finish());

        // 深色模式开关：打开为 "dark"，关闭为 "light"
        SharedPreferences prefs = getSharedPreferences(THEME_PREFS, MODE_PRIVATE);
        SwitchCompat dayNightMode = findViewById(R.id.day_night_mode);
        // A missing value defaults to "light". The checked state is set before the listener is
        // attached, so opening the screen does not rewrite the preference or show a toast.
        dayNightMode.setChecked("dark".equals(prefs.getString(KEY_THEME_MODE, "light")));
        dayNightMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putString(KEY_THEME_MODE, isChecked ? "dark" : "light").apply();
            // setDefaultNightMode applies process-wide, so activities that are already open pick
            // up the new mode as well, not just this one.
            AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            Toast.makeText(this, isChecked ? "已切换为深色模式" : "已切换为浅色模式", Toast.LENGTH_SHORT).show();
        });

        // 退出登录，仅在已登录时显示
        btnLogout = findViewById(R.id.btn_logout);
        // The button appears only when UserManager reports a logged-in user.
        btnLogout.setVisibility(UserManager.getInstance(this).isLoggedIn() ? View.VISIBLE : View.GONE);
        btnLogout.setOnClickListener(v -> {
            UserManager.getInstance(this).logout();
            // The button is hidden before finish, so it cannot be pressed a second time while the
            // activity closes.
            btnLogout.setVisibility(View.GONE);
            Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}

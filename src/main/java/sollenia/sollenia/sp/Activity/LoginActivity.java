/*
 * One screen switches between login and registration through isLoginMode, which controls the
 * button labels and shows the confirm-password field only when registering. submit checks the
 * trimmed input locally, disables the button, and dispatches to doLogin or doRegister. Their
 * Retrofit callbacks re-enable the button. On a failure they show the server's message or a
 * generic one in the single inline error view. Login success saves the user and finishes with
 * RESULT_OK; registration success returns to login mode with the username filled in.
 */
package sollenia.sollenia.sp.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.LoginResponse;
import sollenia.sollenia.sp.model.UserInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    
    private ImageView ivBack;
    private EditText etUsername;
    private EditText etPassword;
    private EditText etPasswordConfirm;
    private TextView tvConfirmLabel;
    private TextView tvError;
    private Button btnSubmit;
    private TextView tvSwitchHint;
    private TextView tvSwitchMode;
    
    // 当前模式：true=登录，false=注册
    private boolean isLoginMode = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        initViews();
        setupListeners();
    }
    
    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        etPasswordConfirm = findViewById(R.id.et_password_confirm);
        tvConfirmLabel = findViewById(R.id.tv_confirm_label);
        tvError = findViewById(R.id.tv_error);
        btnSubmit = findViewById(R.id.btn_submit);
        tvSwitchHint = findViewById(R.id.tv_switch_hint);
        tvSwitchMode = findViewById(R.id.tv_switch_mode);
    }
    
    private void setupListeners() {
        // 返回按钮
        ivBack.setOnClickListener(v -> finish());
        
        // 提交按钮
        btnSubmit.setOnClickListener(v -> submit());
        
        // 切换模式
        tvSwitchMode.setOnClickListener(v -> {
            if (isLoginMode) {
                switchToRegisterMode();
            } else {
                switchToLoginMode();
            }
        });
    }
    
    // 切换到登录模式
    private void switchToLoginMode() {
        isLoginMode = true;
        btnSubmit.setText("登录");
        tvSwitchHint.setText("还没有账号？");
        tvSwitchMode.setText("立即注册");
        // The confirm field keeps its text while hidden, but submit ignores it in login mode.
        tvConfirmLabel.setVisibility(View.GONE);
        etPasswordConfirm.setVisibility(View.GONE);
        hideError();
    }
    
    // 切换到注册模式
    private void switchToRegisterMode() {
        isLoginMode = false;
        btnSubmit.setText("注册");
        tvSwitchHint.setText("已有账号？");
        tvSwitchMode.setText("立即登录");
        tvConfirmLabel.setVisibility(View.VISIBLE);
        etPasswordConfirm.setVisibility(View.VISIBLE);
        hideError();
    }
    
    // 提交表单
    private void submit() {
        // Both values are trimmed, so a password typed as " abc123 " is checked and sent as
        // "abc123".
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        
        // 校验用户名
        if (TextUtils.isEmpty(username)) {
            showError("请输入用户名");
            return;
        }
        
        // Length counts characters: "abc" (3) is rejected, "abcd" (4) passes, and a 21-character
        // name is rejected.
        if (username.length() < 4 || username.length() > 20) {
            showError("用户名长度需在4-20个字符之间");
            return;
        }
        
        // 校验密码
        if (TextUtils.isEmpty(password)) {
            showError("请输入密码");
            return;
        }
        
        // For example, "12345" (5) is rejected and "123456" (6) passes.
        if (password.length() < 6 || password.length() > 20) {
            showError("密码长度需在6-20个字符之间");
            return;
        }
        
        // 注册模式需要校验确认密码
        if (!isLoginMode) {
            // The confirmation is trimmed too, so "pass12 " matches "pass12".
            String passwordConfirm = etPasswordConfirm.getText().toString().trim();
            if (!password.equals(passwordConfirm)) {
                showError("两次输入的密码不一致");
                return;
            }
        }
        
        hideError();
        // Disabling the button stops a second request while one is pending. Every callback path
        // enables it again.
        btnSubmit.setEnabled(false);
        btnSubmit.setText(isLoginMode ? "登录中..." : "注册中...");
        
        if (isLoginMode) {
            doLogin(username, password);
        } else {
            doRegister(username, password);
        }
    }
    
    // 执行登录
    private void doLogin(String username, String password) {
        // On Android, Retrofit delivers these callbacks on the main thread, so they can update
        // views directly.
        ApiClient.getApiService().login(username, password).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                btnSubmit.setEnabled(true);
                // The label follows the current mode, which the user may have switched while the
                // request was running.
                btnSubmit.setText(isLoginMode ? "登录" : "注册");
                
                // A non-2xx status or an empty body shows a generic message. Only a parsed body
                // has its business code checked.
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    // Success needs code 1 and user data; code 1 without data falls through to the
                    // message or "登录失败".
                    if (loginResponse.getCode() == 1 && loginResponse.getData() != null) {
                        UserInfo userInfo = loginResponse.getData();

                        UserManager.getInstance(LoginActivity.this).saveUser(userInfo);
                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();

                        // Lets a caller that started this screen for a result know that login
                        // succeeded.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showError(loginResponse.getMsg() != null ? loginResponse.getMsg() : "登录失败");
                    }
                } else {
                    // This covers HTTP failures, unlike onFailure, which covers errors where no
                    // usable response arrived.
                    showError("网络请求失败");
                }
            }
            
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                btnSubmit.setEnabled(true);
                btnSubmit.setText(isLoginMode ? "登录" : "注册");
                showError("网络连接失败");
            }
        });
    }
    
    // 执行注册
    private void doRegister(String username, String password) {
        ApiClient.getApiService().register(username, password).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                btnSubmit.setEnabled(true);
                btnSubmit.setText(isLoginMode ? "登录" : "注册");
                
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    // Unlike login, registration success needs only code 1 and ignores the data.
                    if (loginResponse.getCode() == 1) {
                        Toast.makeText(LoginActivity.this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
                        // 自动切换到登录模式并填充用户名
                        switchToLoginMode();
                        // The username comes from the submitted value, and switchToLoginMode has
                        // already hidden any error.
                        etUsername.setText(username);
                        // Only the password is cleared; the hidden confirm field keeps its text.
                        etPassword.setText("");
                    } else {
                        showError(loginResponse.getMsg() != null ? loginResponse.getMsg() : "注册失败");
                    }
                } else {
                    showError("网络请求失败");
                }
            }
            
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                btnSubmit.setEnabled(true);
                btnSubmit.setText(isLoginMode ? "登录" : "注册");
                showError("网络连接失败");
            }
        });
    }
    
    // 显示错误信息
    private void showError(String message) {
        // A single view holds one message, so each new error replaces the previous one.
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }
    
    // 隐藏错误信息
    private void hideError() {
        tvError.setVisibility(View.GONE);
    }
}

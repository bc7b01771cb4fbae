/*
 * Collects a username and password, requires both to be non-empty after trimming, and then sends
 * them to the login endpoint. On success it stores the user through UserManager, notifies the
 * listener and closes. Success means an HTTP success with a body, code 1 and non-null data. Every
 * other outcome restores the button and shows a message in the error label. The views are looked
 * up in onCreate, so submit can only run once the dialog has been shown.
 */
package sollenia.sollenia.sp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.LoginResponse;
import sollenia.sollenia.sp.model.UserInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录弹窗：在当前页面登录，登录成功后保存用户并回调
 */
public class LoginDialog extends Dialog {

    private EditText etUsername;
    private EditText etPassword;
    private TextView tvError;
    private TextView btnCancel, btnSubmit;

    private OnLoginSuccessListener loginSuccessListener;

    public interface OnLoginSuccessListener {
        void onLoginSuccess(UserInfo user);
    }

    public LoginDialog(@NonNull Context context) {
        super(context, R.style.FullScreenDialog);
    }

    public void setOnLoginSuccessListener(OnLoginSuccessListener listener) {
        this.loginSuccessListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android throws if a feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets only the layout's own background show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // 宽度 85% 屏幕
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        tvError = findViewById(R.id.tv_error);
        btnCancel = findViewById(R.id.btn_cancel);
        btnSubmit = findViewById(R.id.btn_submit);

        btnCancel.setOnClickListener(v -> dismiss());
        btnSubmit.setOnClickListener(v -> submit());
    }

    private void submit() {
        String username = etUsername.getText().toString().trim();
        // The password is trimmed too, so " abc " is sent as "abc".
        String password = etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            showError("请输入用户名");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showError("请输入密码");
            return;
        }

        tvError.setVisibility(View.GONE);
        // Disabling the button stops a second request while the first is still pending, and the
        // new text shows that a request is under way.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("登录中...");

        ApiClient.getApiService().login(username, password).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // The button is restored before the result is checked, so it is usable again
                // whatever the outcome.
                btnSubmit.setEnabled(true);
                btnSubmit.setText("登录");

                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    // Only code 1 with user data counts as success; any other code shows the
                    // server's message, or 登录失败 when there is none.
                    if (loginResponse.getCode() == 1 && loginResponse.getData() != null) {
                        UserInfo userInfo = loginResponse.getData();
                        // The user is saved before the listener runs, so the listener can already
                        // read the logged-in state from UserManager.
                        UserManager.getInstance(getContext()).saveUser(userInfo);
                        if (loginSuccessListener != null) {
                            loginSuccessListener.onLoginSuccess(userInfo);
                        }
                        // The dialog is dismissed last, after the user is stored and the listener
                        // has been notified.
                        dismiss();
                    } else {
                        showError(loginResponse.getMsg() != null ? loginResponse.getMsg() : "登录失败");
                    }
                } else {
                    showError("网络请求失败");
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                btnSubmit.setEnabled(true);
                btnSubmit.setText("登录");
                // onFailure covers requests that got no usable response, such as a connection
                // error or a body that could not be converted.
                showError("网络连接失败");
            }
        });
    }

    private void showError(String message) {
        // The label stays visible until the next valid submit hides it.
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }
}

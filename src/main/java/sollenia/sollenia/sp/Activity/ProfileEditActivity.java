/*
 * Edits the signed-in user's profile: nickname, password and avatar, each sent to the server with
 * the token that UserManager holds. The three flows are independent, and all of them use
 * Retrofit's enqueue, whose callbacks run on the main thread and can therefore update views and
 * show toasts directly. Local user data in UserManager changes only when the server replies with
 * code 1. The avatar is picked through a system content picker, read fully into memory, and sent
 * as a multipart upload. After a successful upload the new portrait path is stored and the image
 * is redrawn.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.BaseResponse;
import sollenia.sollenia.sp.model.UploadAvatarResponse;
import sollenia.sollenia.sp.model.UserInfo;

/**
 * 编辑资料：修改昵称、修改密码、上传头像
 */
public class ProfileEditActivity extends AppCompatActivity {

    /**
     * This request code links the picker started in pickImage to its result in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 2001;

    private ImageView ivAvatar;
    private EditText etNickname;
    private EditText etOldPassword;
    private EditText etNewPassword;

    private UserManager userManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        userManager = UserManager.getInstance(this);

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> finish());

        ivAvatar = findViewById(R.id.iv_avatar);
        etNickname = findViewById(R.id.et_nickname);
        etOldPassword = findViewById(R.id.et_old_password);
        etNewPassword = findViewById(R.id.et_new_password);

        LinearLayout layoutAvatar = findViewById(R.id.layout_avatar);
        layoutAvatar.setOnClickListener(v -> pickImage());

        Button btnSaveNickname = findViewById(R.id.btn_save_nickname);
        btnSaveNickname.setOnClickListener(v -> updateNickname());

        Button btnSavePassword = findViewById(R.id.btn_save_password);
        btnSavePassword.setOnClickListener(v -> updatePassword());

        showUser();
    }

    // 显示当前昵称与头像
    private void showUser() {
        String nickName = userManager.getNickName();
        // A null nickname is shown as an empty field rather than the text "null".
        etNickname.setText(nickName != null ? nickName : "");
        showAvatar();
    }

    /**
     * The current user is read again from UserManager on every call, so after updatePortrait this
     * shows the new image.
     */
    private void showAvatar() {
        UserInfo userInfo = userManager.getCurrentUser();
        if (userInfo != null && userInfo.getPortrait() != null && !userInfo.getPortrait().isEmpty()) {
            Glide.with(this)
                    .load(ApiClient.BASE_URL + userInfo.getPortrait())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .circleCrop()
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageResource(R.drawable.ic_default_avatar);
        }
    }

    // ========== 修改昵称 ==========
    private void updateNickname() {
        String nickname = etNickname.getText().toString().trim();
        // A name made only of spaces trims to empty and is rejected before any request is made.
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
            return;
        }

        ApiClient.getApiService().updateNickname(userManager.getToken(), nickname).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    BaseResponse body = response.body();
                    // Code 1 is treated as success; only then is the new nickname saved locally.
                    // The server's message is shown in every case.
                    if (body.getCode() == 1) {
                        userManager.updateNickName(nickname);
                    }
                    Toast.makeText(ProfileEditActivity.this, body.getMsg(), Toast.LENGTH_SHORT).show();
                } else {
                    // A non-2xx status or an empty body lands here, separate from transport
                    // failures, which reach onFailure.
                    Toast.makeText(ProfileEditActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Toast.makeText(ProfileEditActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ========== 修改密码 ==========
    private void updatePassword() {
        String oldPassword = etOldPassword.getText().toString().trim();
        String newPassword = etNewPassword.getText().toString().trim();
        // Both fields are trimmed first, so spaces alone count as empty. Only the new password is
        // checked for length.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            Toast.makeText(this, "请输入原密码和新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // 与登录页相同的密码规则
        if (newPassword.length() < 6 || newPassword.length() > 20) {
            // Example: a 5-character new password is rejected here, and no request is sent.
            Toast.makeText(this, "密码长度需在6-20个字符之间", Toast.LENGTH_SHORT).show();
            return;
        }

        ApiClient.getApiService().updatePassword(userManager.getToken(), oldPassword, newPassword).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    BaseResponse body = response.body();
                    if (body.getCode() == 1) {
                        // The inputs are cleared only after the server accepts the change, so a
                        // failed attempt leaves the text for the user to correct.
                        etOldPassword.setText("");
                        etNewPassword.setText("");
                    }
                    Toast.makeText(ProfileEditActivity.this, body.getMsg(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ProfileEditActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Toast.makeText(ProfileEditActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ========== 上传头像 ==========
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The upload starts only for this request code, after a confirmed pick that carries a URI;
        // cancelling the picker does nothing.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadAvatar(data.getData());
        }
    }

    private void uploadAvatar(Uri imageUri) {
        byte[] imageBytes;
        // try-with-resources closes the stream on both success and error. The whole image is
        // buffered in memory because the request body is built from a byte array.
        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
            if (in == null) {
                // A null stream is turned into an IOException so that it goes through the same
                // catch, toast and return as a read error.
                throw new IOException("no stream for " + imageUri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream, and each pass copies only the len bytes actually
            // read into the output.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            imageBytes = out.toByteArray();
        } catch (IOException e) {
            Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
            return;
        }

        String mimeType = getContentResolver().getType(imageUri);
        // If the provider reports no type, or a type that is not an image, the upload is labeled
        // image/jpeg.
        if (mimeType == null || !mimeType.startsWith("image/")) {
            mimeType = "image/jpeg";
        }
        // The extension is whatever follows "image/": "image/png" becomes "avatar.png", and the
        // fallback becomes "avatar.jpeg".
        String fileName = "avatar." + mimeType.substring("image/".length());

        // The token is sent as its own plain-text multipart part next to the file part, not as a
        // simple parameter.
        RequestBody tokenBody = RequestBody.create(MediaType.parse("text/plain"), userManager.getToken());
        MultipartBody.Part avatarPart = MultipartBody.Part.createFormData("avatar", fileName,
                RequestBody.create(MediaType.parse(mimeType), imageBytes));

        ApiClient.getApiService().uploadAvatar(tokenBody, avatarPart).enqueue(new Callback<UploadAvatarResponse>() {
            @Override
            public void onResponse(Call<UploadAvatarResponse> call, Response<UploadAvatarResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    UploadAvatarResponse body = response.body();
                    // A success code with no data is not treated as an update. The portrait is
                    // stored and redrawn only when the response carries one.
                    if (body.getCode() == 1 && body.getData() != null) {
                        userManager.updatePortrait(body.getData().getPortrait());
                        showAvatar();
                    }
                    Toast.makeText(ProfileEditActivity.this, body.getMsg(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ProfileEditActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UploadAvatarResponse> call, Throwable t) {
                Toast.makeText(ProfileEditActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

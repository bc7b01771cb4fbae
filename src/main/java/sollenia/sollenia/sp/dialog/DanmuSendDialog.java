/*
 * Collects the text, color, type and vertical position of one danmu and posts it through ApiClient
 * for the video, episode and playback time fixed at construction. onCreate sizes the window, then
 * initViews binds views, fills the time label and the color list, setupListeners routes control
 * changes into the selectedColor, selectedType and selectedPosition fields, and checkLoginStatus
 * greys out sending for guests. sendDanmu validates the text, locks the send button and enqueues
 * the request. On success it builds a local DanmuItem from the same fields, hands it to the send
 * listener and closes the dialog.
 */
package sollenia.sollenia.sp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.ColorAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.manager.DanmuColorPreset;
import sollenia.sollenia.sp.manager.UserManager;
import sollenia.sollenia.sp.model.DanmuItem;
import sollenia.sollenia.sp.model.DanmuSendResponse;
import sollenia.sollenia.sp.model.UserInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 弹幕发送弹窗
 */
public class DanmuSendDialog extends Dialog {
    private static final String TAG = "DanmuSendDialog";

    private EditText etContent;
    private TextView tvTime;
    private RecyclerView rvColors;
    private RadioGroup rgType;
    private RadioButton rbTypeScroll, rbTypeTop, rbTypeBottom;
    private LinearLayout layoutPosition;
    private SeekBar seekbarPosition;
    private TextView tvLoginHint;
    private TextView btnCancel, btnSend;

    private ColorAdapter colorAdapter;

    /**
     * Set once in a constructor and sent unchanged; currentTime is read as seconds when the time
     * label is built.
     */
    private int videoId;
    private int episode;
    private float currentTime;

    /** 选中的颜色 */
    private String selectedColor = DanmuColorPreset.getDefaultColor();
    /** 弹幕类型：0滚动 1顶部 2底部 */
    private int selectedType = DanmuItem.TYPE_SCROLL;
    /** 垂直位置：0.0-1.0 */
    private float selectedPosition = 0.3f;

    /**
     * Both listeners are optional; while one is null its event is simply dropped.
     */
    private OnDanmuSendListener sendListener;
    private OnNeedLoginListener loginListener;

    public interface OnDanmuSendListener {
        void onDanmuSend(DanmuItem danmuItem);
    }

    public interface OnNeedLoginListener {
        void onNeedLogin();
    }

    /**
     * Without an episode argument the request is sent with episode 0.
     */
    public DanmuSendDialog(@NonNull Context context, int videoId, float currentTime) {
        super(context, R.style.FullScreenDialog);
        this.videoId = videoId;
        this.episode = 0;
        this.currentTime = currentTime;
    }

    public DanmuSendDialog(@NonNull Context context, int videoId, int episode, float currentTime) {
        super(context, R.style.FullScreenDialog);
        this.videoId = videoId;
        this.episode = episode;
        this.currentTime = currentTime;
    }

    public void setOnDanmuSendListener(OnDanmuSendListener listener) {
        this.sendListener = listener;
    }

    public void setOnNeedLoginListener(OnNeedLoginListener listener) {
        this.loginListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate but before setContentView, because Android rejects window
        // features requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_danmu_send);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // The dialog takes 90% of the screen width, so a 1080 px wide display gives 972 px.
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // initViews must run first, since the listener setup and the login check both use the
        // fields it assigns.
        initViews();
        setupListeners();
        checkLoginStatus();
    }

    private void initViews() {
        etContent = findViewById(R.id.et_content);
        tvTime = findViewById(R.id.tv_time);
        rvColors = findViewById(R.id.rv_colors);
        rgType = findViewById(R.id.rg_type);
        rbTypeScroll = findViewById(R.id.rb_type_scroll);
        rbTypeTop = findViewById(R.id.rb_type_top);
        rbTypeBottom = findViewById(R.id.rb_type_bottom);
        layoutPosition = findViewById(R.id.layout_position);
        seekbarPosition = findViewById(R.id.seekbar_position);
        tvLoginHint = findViewById(R.id.tv_login_hint);
        btnCancel = findViewById(R.id.btn_cancel);
        btnSend = findViewById(R.id.btn_send);

        // 格式化时间
        int min = (int) (currentTime / 60);
        // For currentTime 125.7 this gives min 2 and sec 5 (125.7 % 60 = 5.7, truncated), shown as
        // "02:05".
        int sec = (int) (currentTime % 60);
        tvTime.setText(String.format("%02d:%02d", min, sec));

        // 颜色选择器
        List<String> colors = DanmuColorPreset.getPresetColors();
        colorAdapter = new ColorAdapter(getContext(), colors);
        // selectedColor only changes through this callback, so it keeps the preset default until
        // the user taps a color.
        colorAdapter.setOnColorSelectedListener(color -> {
            selectedColor = color;
        });
        rvColors.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvColors.setAdapter(colorAdapter);

        // 滚动弹幕显示位置滑块，顶部/底部隐藏
        layoutPosition.setVisibility(View.VISIBLE);
    }

    private void setupListeners() {
        btnCancel.setOnClickListener(v -> dismiss());

        btnSend.setOnClickListener(v -> sendDanmu());

        // A checked id outside the three buttons leaves selectedType and the slider visibility
        // unchanged.
        rgType.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_type_scroll) {
                selectedType = DanmuItem.TYPE_SCROLL;
                layoutPosition.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.rb_type_top) {
                selectedType = DanmuItem.TYPE_TOP;
                layoutPosition.setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_type_bottom) {
                selectedType = DanmuItem.TYPE_BOTTOM;
                layoutPosition.setVisibility(View.GONE);
            }
        });

        // selectedPosition stays at its 0.3 default until this fires, whatever initial progress
        // the layout gives the bar; progress 45 becomes 0.45.
        seekbarPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress 0-100 映射到 0.0-1.0
                selectedPosition = progress / 100f;
                Log.e(TAG, "【位置滑块】用户调整: progress=" + progress + ", selectedPosition=" + selectedPosition);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Runs only once in onCreate, which is why sendDanmu checks the login state again before
     * sending.
     */
    private void checkLoginStatus() {
        UserManager userManager = UserManager.getInstance(getContext());
        if (!userManager.isLoggedIn()) {
            tvLoginHint.setVisibility(View.VISIBLE);
            btnSend.setEnabled(false);
            btnSend.setAlpha(0.5f);
        } else {
            tvLoginHint.setVisibility(View.GONE);
            btnSend.setEnabled(true);
            btnSend.setAlpha(1.0f);
        }
    }

    private void sendDanmu() {
        UserManager userManager = UserManager.getInstance(getContext());
        // A guest who reaches this point is handed to the login listener and the dialog closes
        // rather than showing an error.
        if (!userManager.isLoggedIn()) {
            if (loginListener != null) {
                loginListener.onNeedLogin();
            }
            dismiss();
            return;
        }

        // Trimming comes before both checks, so whitespace-only input counts as empty and padding
        // does not count toward the 100-character limit; 101 characters are rejected.
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getContext(), "请输入弹幕内容", Toast.LENGTH_SHORT).show();
            return;
        }

        if (content.length() > 100) {
            Toast.makeText(getContext(), "弹幕内容不能超过100个字符", Toast.LENGTH_SHORT).show();
            return;
        }

        // Locks the button so repeated taps cannot enqueue duplicate requests; both callbacks
        // unlock it.
        btnSend.setEnabled(false);
        btnSend.setText("发送中...");

        String token = userManager.getToken();

        Call<DanmuSendResponse> call = ApiClient.getApiService().sendDanmu(
                token,
                videoId,
                episode,
                content,
                currentTime,
                selectedColor,
                selectedType,
                selectedPosition
        );

        // Retrofit on Android delivers these callbacks on the main thread, so the views can be
        // updated directly.
        call.enqueue(new Callback<DanmuSendResponse>() {
            @Override
            public void onResponse(Call<DanmuSendResponse> call, Response<DanmuSendResponse> response) {
                // Restored before the result is examined, so every failure branch below leaves the
                // dialog ready for a retry.
                btnSend.setEnabled(true);
                btnSend.setText("发送");

                if (response.isSuccessful() && response.body() != null) {
                    DanmuSendResponse result = response.body();
                    if (result.isSuccess()) {
                        Toast.makeText(getContext(), "发送成功", Toast.LENGTH_SHORT).show();

                        // 创建本地弹幕对象并回调
                        DanmuItem item = new DanmuItem(content, currentTime, selectedColor, selectedType);
                        item.setDmId(result.getData().getDmId());
                        item.setPosition(selectedPosition);
                        Log.e(TAG, "【发送成功】content='" + content + "', type=" + selectedType + ", position=" + selectedPosition + ", color=" + selectedColor);

                        // 设置用户名（用于显示）
                        UserInfo user = UserManager.getInstance(getContext()).getCurrentUser();
                        if (user != null) {
                            item.setUserName(user.getNickName());
                        }

                        if (sendListener != null) {
                            sendListener.onDanmuSend(item);
                        }

                        // Runs after the listener, so the caller receives the item before the
                        // dialog goes away.
                        dismiss();
                    } else {
                        // The dialog stays open with the text intact so the user can edit and send
                        // again.
                        Toast.makeText(getContext(), "发送失败: " + result.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "发送失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<DanmuSendResponse> call, Throwable t) {
                btnSend.setEnabled(true);
                btnSend.setText("发送");
                // Only a transport failure reaches here; HTTP error codes go through onResponse.
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Lets the user edit the overlay settings held in a DanmuConfig that is loaded from storage when
 * the dialog is created. Each control writes its change straight into that config object, while
 * the labels beside the sliders are refreshed from the same values. Reset restores the defaults in
 * memory and reloads the controls. Only Confirm saves the config and passes it to the listener, so
 * closing the dialog any other way discards the edits.
 */
package sollenia.sollenia.sp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.manager.DanmuConfig;

/**
 * 弹幕设置弹窗
 */
public class DanmuSettingDialog extends Dialog {

    private SwitchCompat switchShow;
    private RadioGroup rgDensity;
    private RadioButton rbDensityLow, rbDensityMedium, rbDensityHigh;
    private TextView tvTextSize;
    private SeekBar sbTextSize;
    private TextView tvSpeed;
    private SeekBar sbSpeed;
    private TextView tvAlpha;
    private SeekBar sbAlpha;
    private TextView btnReset, btnConfirm;

    /**
     * Loaded in onCreate and changed live by the controls; it is written to storage only by the
     * Confirm button.
     */
    private DanmuConfig config;
    private OnConfigChangedListener listener;

    public interface OnConfigChangedListener {
        void onConfigChanged(DanmuConfig config);
    }

    public DanmuSettingDialog(@NonNull Context context) {
        super(context, R.style.FullScreenDialog);
    }

    public void setOnConfigChangedListener(OnConfigChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_danmu_setting);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // 宽度 85% 屏幕
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        initViews();
        // Loading happens before loadConfig, and listeners are attached after it, so the first
        // fill of the controls does not call the config setters; during a reset they do fire and
        // write back the values just shown.
        config = DanmuConfig.load(getContext());
        loadConfig();
        setupListeners();
    }

    private void initViews() {
        switchShow = findViewById(R.id.switch_show);
        rgDensity = findViewById(R.id.rg_density);
        rbDensityLow = findViewById(R.id.rb_density_low);
        rbDensityMedium = findViewById(R.id.rb_density_medium);
        rbDensityHigh = findViewById(R.id.rb_density_high);
        tvTextSize = findViewById(R.id.tv_text_size);
        sbTextSize = findViewById(R.id.sb_text_size);
        tvSpeed = findViewById(R.id.tv_speed);
        sbSpeed = findViewById(R.id.sb_speed);
        tvAlpha = findViewById(R.id.tv_alpha);
        sbAlpha = findViewById(R.id.sb_alpha);
        btnReset = findViewById(R.id.btn_reset);
        btnConfirm = findViewById(R.id.btn_confirm);
    }

    // Shows the values of config in the controls.
    private void loadConfig() {
        switchShow.setChecked(config.isShow());

        // 密度：0低 1中 2高
        switch (config.getDensity()) {
            case DanmuConfig.DENSITY_LOW:
                rbDensityLow.setChecked(true);
                break;
            case DanmuConfig.DENSITY_MEDIUM:
                rbDensityMedium.setChecked(true);
                break;
            case DanmuConfig.DENSITY_HIGH:
                rbDensityHigh.setChecked(true);
                break;
        }

        // The text size index (0, 1 or 2) is used directly as the slider progress and the label
        // index.
        sbTextSize.setProgress(config.getTextSize());
        updateTextSizeLabel(config.getTextSize());

        // Speed is stored as a float but the bar counts hundredths: 1.25 becomes 125, and anything
        // past two decimals is truncated.
        sbSpeed.setProgress((int) (config.getSpeed() * 100));
        updateSpeedLabel(config.getSpeed());

        sbAlpha.setProgress(config.getAlpha());
        updateAlphaLabel(config.getAlpha());
    }

    private void setupListeners() {
        switchShow.setOnCheckedChangeListener((buttonView, isChecked) -> {
            config.setShow(isChecked);
        });

        // An unknown checked id is ignored, leaving the density as it was.
        rgDensity.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_density_low) {
                config.setDensity(DanmuConfig.DENSITY_LOW);
            } else if (checkedId == R.id.rb_density_medium) {
                config.setDensity(DanmuConfig.DENSITY_MEDIUM);
            } else if (checkedId == R.id.rb_density_high) {
                config.setDensity(DanmuConfig.DENSITY_HIGH);
            }
        });

        sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                config.setTextSize(progress);
                updateTextSizeLabel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 80 gives speed 0.8, which the label shows as normal.
                float speed = progress / 100f;
                config.setSpeed(speed);
                updateSpeedLabel(speed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                config.setAlpha(progress);
                updateAlphaLabel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Defaults go into the in-memory config only; nothing is saved unless Confirm is pressed
        // afterwards.
        btnReset.setOnClickListener(v -> {
            config.reset();
            loadConfig();
        });

        btnConfirm.setOnClickListener(v -> {
            // Saved before the listener runs, so the receiver sees the settings that were just
            // stored.
            config.save(getContext());
            if (listener != null) {
                listener.onConfigChanged(config);
            }
            dismiss();
        });
    }

    private void updateTextSizeLabel(int size) {
        String[] labels = {"小", "中", "大"};
        // A size outside 0 to 2 leaves the previous label text in place.
        if (size >= 0 && size < 3) {
            tvTextSize.setText(labels[size]);
        }
    }

    private void updateSpeedLabel(float speed) {
        // The bands are below 0.7 slow, 0.7 up to but not including 1.3 normal, and 1.3 or more
        // fast; 1.3 itself shows as fast.
        if (speed < 0.7f) {
            tvSpeed.setText("慢");
        } else if (speed < 1.3f) {
            tvSpeed.setText("正常");
        } else {
            tvSpeed.setText("快");
        }
    }

    private void updateAlphaLabel(int alpha) {
        // Alpha is read on a 0 to 255 scale: 255 shows 100%, 128 shows 50% (50.2 truncated) and 0
        // shows 0%.
        int percent = (int) (alpha / 255f * 100);
        tvAlpha.setText(percent + "%");
    }
}

/*
 * Shows a text page: the title comes from the "txtname" extra, and the body is fetched as plain
 * text from the "txturl" extra with OkHttp. A missing or unparseable URL shows the failure text at
 * once, without any request.
 */
package sollenia.sollenia.sp.Activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import sollenia.sollenia.sp.R;

/**
 * 文本页（关于我们等）：标题取 txtname，正文从 txturl 获取
 */
public class XieyiActivity extends AppCompatActivity {

    private TextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> finish());

        TextView tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);

        String txtName = getIntent().getStringExtra("txtname");
        String txtUrl = getIntent().getStringExtra("txturl");
        tvTitle.setText(txtName != null ? txtName : "");

        // HttpUrl.parse returns null for text that is not an http or https URL. The null check
        // first keeps parse from ever being given a missing extra.
        HttpUrl url = txtUrl == null ? null : HttpUrl.parse(txtUrl);
        if (url == null) {
            tvContent.setText("加载失败");
            return;
        }
        loadText(url);
    }

    private void loadText(HttpUrl url) {
        tvContent.setText("加载中...");
        Request request = new Request.Builder().url(url).build();
        // A new client is built for each load. OkHttp runs its callbacks on a background thread,
        // which is why both outcomes post back with runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read fully into a string on the background thread. A non-2xx status
                // or a missing body gives null, which is shown as the failure text.
                final String text = response.isSuccessful() && response.body() != null
                        ? response.body().string() : null;
                // The response is closed once read so that its connection is released.
                response.close();
                runOnUiThread(() -> tvContent.setText(text != null ? text : "加载失败"));
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> tvContent.setText("加载失败"));
            }
        });
    }
}

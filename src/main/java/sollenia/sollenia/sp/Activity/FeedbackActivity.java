/*
 * Screen that sends a user's feedback text to the server as a URL-encoded query parameter of a GET
 * request. onCreate wires the views and the submit listener, then creates a Volley queue that
 * lives until onDestroy stops it. submitFeedback rejects empty input with a toast. Otherwise it
 * queues the request: on success it clears the field, and on failure it shows a retry toast.
 */
package sollenia.sollenia.sp.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;

public class FeedbackActivity extends AppCompatActivity {
    
    private EditText etFeedbackContent;
    private Button btnSubmitFeedback;
    private RequestQueue requestQueue;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        
        initViews();
        initEvents();
        
        // One queue per activity instance; it owns the request dispatch threads until onDestroy.
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so requests still waiting are not sent after
        // the screen is gone.
        requestQueue.stop();
    }
    
    private void initViews() {
        etFeedbackContent = findViewById(R.id.et_feedback_content);
        btnSubmitFeedback = findViewById(R.id.btn_submit_feedback);
        
        ImageView fanhui = findViewById(R.id.fanhui);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void initEvents() {
        btnSubmitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }
    
    private void submitFeedback() {
        // Trimming makes whitespace-only input count as empty, so it is rejected below.
        String content = etFeedbackContent.getText().toString().trim();
        
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 调用反馈接口，内容需编码后作为查询参数
        String feedbackUrl = ApiClient.BASE_URL + "/api.php/gg/fkjson_add?content=" + Uri.encode(content);
        
        // Uri.encode escapes reserved characters, so input "a b&c" is sent as content=a%20b%26c
        // and cannot split into extra parameters. Any successful HTTP response counts as accepted;
        // the body is never read.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, feedbackUrl,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Toast.makeText(FeedbackActivity.this, "反馈提交成功", Toast.LENGTH_SHORT).show();
                    // The field is cleared only on success, so after a failure the text stays for
                    // a retry.
                    etFeedbackContent.setText(""); // 清空输入框
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(FeedbackActivity.this, "反馈提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
            
        requestQueue.add(stringRequest);
    }
}

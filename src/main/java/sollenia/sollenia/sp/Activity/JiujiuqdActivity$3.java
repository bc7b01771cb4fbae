package sollenia.sollenia.sp.Activity;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import io.dcloud.ads.core.v2.splash.DCSplashAdLoadListener;

import sollenia.sollenia.sp.R;

import org.json.JSONArray;

/**
 * Load listener. Its UI work is wrapped in runOnUiThread because the callbacks are not assumed to
 * arrive on the main thread.
 */
class JiujiuqdActivity$3 implements DCSplashAdLoadListener {
        final JiujiuqdActivity activity;
        
        JiujiuqdActivity$3(final JiujiuqdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSplashAdLoad() {
            Log.d("JiujiuqdActivity", "开屏广告加载成功");
            JiujiuqdActivity.access$302(activity, true);

            // 切换到主线程显示广告
            activity.runOnUiThread(() -> {
                // Nothing is shown if the activity is already finishing.
                if (!activity.isFinishing()) {
                    // 获取开屏容器并显示广告
                    JiujiuqdActivity.access$402(activity, activity.findViewById(R.id.splash_ad_container));
                    // Without the container the ad has nowhere to go, so startup proceeds via
                    // access$200 instead of waiting for ad callbacks.
                    if (JiujiuqdActivity.access$400(activity) != null) {
                        JiujiuqdActivity.access$400(activity).setVisibility(View.VISIBLE);
                        JiujiuqdActivity.access$500(activity).showIn(JiujiuqdActivity.access$400(activity));
                    } else {
                        JiujiuqdActivity.access$200(activity);
                    }
                }
            });
        }

        @Override
        public void redBag(View view, FrameLayout.LayoutParams layoutParams) {
            // Only logged; the supplied view and layout params are never attached.
            Log.d("JiujiuqdActivity", "开屏广告红包回调");
        }

        @Override
        public void onError(int code, String message, JSONArray adnInfo) {
            Log.e("JiujiuqdActivity", "开屏广告加载失败: code=" + code + ", msg=" + message);
            // A load failure continues startup immediately, on the main thread.
            activity.runOnUiThread(() -> JiujiuqdActivity.access$200(activity));
        }
    }

package sollenia.sollenia.sp.Activity;

import android.util.Log;

import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.model.AdConfigResponse;

/**
 * Ad-config callback. Each outcome of the decision ends in either access$100 or access$200, so
 * startup moves on once a config arrives.
 */
class JiujiuqdActivity$1 implements AdConfigManager.AdConfigCallback {
        final JiujiuqdActivity activity;
        
        JiujiuqdActivity$1(final JiujiuqdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(AdConfigResponse.AdConfigData config) {
            Log.d("JiujiuqdActivity", "广告配置获取完成");
            // 根据配置决定是否显示开屏广告
            if (JiujiuqdActivity.access$000(activity, config)) {
                Log.d("JiujiuqdActivity", "显示开屏广告");
                JiujiuqdActivity.access$100(activity, config);
            } else {
                Log.d("JiujiuqdActivity", "不显示开屏广告，直接进入应用");
                JiujiuqdActivity.access$200(activity);
            }
        }
    }

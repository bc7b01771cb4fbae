package sollenia.sollenia.sp.Activity;

import android.util.Log;

import io.dcloud.ads.core.v2.splash.DCSplashAdListener;

/**
 * Splash display listener. Skip, close, video end and show error all call access$200, so more than
 * one of them may call it for the same ad.
 */
class JiujiuqdActivity$2 implements DCSplashAdListener {
                final JiujiuqdActivity activity;
                
                JiujiuqdActivity$2(final JiujiuqdActivity activity) {
                    this.activity = activity;
                }

                @Override
                public void onShow() {
                    Log.d("JiujiuqdActivity", "开屏广告展示");
                    // Sets the same flag the load listener sets, so a show also marks the ad as
                    // loaded.
                    JiujiuqdActivity.access$302(activity, true);
                }

                @Override
                public void onClick() {
                    // A click only logs. Leaving the splash waits for close, skip, video end or an
                    // error.
                    Log.d("JiujiuqdActivity", "开屏广告被点击");
                }

                @Override
                public void onVideoPlayEnd() {
                    Log.d("JiujiuqdActivity", "开屏广告视频播放完毕");
                    JiujiuqdActivity.access$200(activity);
                }

                @Override
                public void onSkip() {
                    Log.d("JiujiuqdActivity", "用户跳过开屏广告");
                    JiujiuqdActivity.access$200(activity);
                }

                @Override
                public void onClose() {
                    Log.d("JiujiuqdActivity", "开屏广告关闭");
                    JiujiuqdActivity.access$200(activity);
                }

                @Override
                public void onShowError(int code, String msg) {
                    Log.e("JiujiuqdActivity", "开屏广告展示错误: code=" + code + ", msg=" + msg);
                    JiujiuqdActivity.access$200(activity);
                }
            }

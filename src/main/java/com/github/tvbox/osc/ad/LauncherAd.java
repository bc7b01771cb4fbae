/*
 * Shows a splash ad in the launching activity's ad container and tells one listener, at most once,
 * that the launch screen may move on. load() sets a 5-second fallback on the handler and then
 * requests the ad. Dismiss, error and unsupported-type callbacks cancel that fallback, call
 * onFinish(null) and clear the listener, so a later callback or the timer finds it null and does
 * nothing. onADShow only cancels the timer, so once an ad is visible the splash ends only through
 * its own callbacks. destroy() drops both the listener and the pending timer.
 */
package com.github.tvbox.osc.ad;

import android.os.Handler;

import com.github.tvbox.osc.ui.activity.QidongActivity;
import com.superad.ad_lib.SuperSplashAD;
import com.superad.ad_lib.listener.AdError;
import com.superad.ad_lib.listener.SuperSplashADListener;

public class LauncherAd {
    private QidongActivity activity;
    private OnListener listener;
    private Handler handler = new Handler();

    public LauncherAd(QidongActivity activity) {
        this.activity = activity;
    }

    public void setListener(OnListener listener) {
        this.listener = listener;
    }

    public void load() {
        activity.adContainerLayout.getWidth();
        activity.adContainerLayout.getHeight();
        // The id stays 0 when the configured id is null or not a number, because the parse failure
        // is swallowed, and the ad is still requested with 0.
        long id = 0;
        try {
            id = Long.parseLong(AdConfig.getInstance().launcherAdId());
        } catch (Throwable ignored) {
        }

        // Fallback: finish after 5 seconds if the splash never reports back
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the listener after the call is what makes each finish path fire only
                // once, whichever of timer or ad callback comes first.
                if (listener != null) {
                    listener.onFinish(null);
                    listener = null;
                }
            }
        }, 5000);

        new SuperSplashAD(activity, activity.adContainerLayout, id, new SuperSplashADListener() {
            @Override
            public void onADShow() {
                if (activity.getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                // Cancels the fallback once the ad is on screen so the timer cannot cut it short;
                // finishing now waits for dismiss, error or unsupported type.
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onADDismissed() {
                if (activity.getSupportFragmentManager().isDestroyed() ) {
                    return;
                }
                handler.removeCallbacksAndMessages(null);
                if (listener != null) {
                    listener.onFinish(null);
                    listener = null;
                }
            }

            @Override
            public void onAdTypeNotSupport() {
                if (activity.getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                handler.removeCallbacksAndMessages(null);
                if (listener != null) {
                    listener.onFinish(null);
                    listener = null;
                }
            }

            @Override
            public void onError(AdError adError) {
                if (activity.getSupportFragmentManager().isDestroyed() ) {
                    return;
                }
                handler.removeCallbacksAndMessages(null);
                if (listener != null) {
                    listener.onFinish(null);
                    listener = null;
                }
            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onAdLoad() {

            }

        });
    }

    /**
     * Call when the owning activity goes away, so neither the fallback timer nor a late ad
     * callback reaches its listener.
     */
    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnListener {
        /**
         * This class always passes null, so callers can treat any call as plain completion.
         */
        void onFinish(String msg);
    }

}

// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; a splash ad. A load whose slot names an ad position reports
// onSplashAdLoad, an empty one onError (posted on the main thread). showIn puts a placeholder (a
// TextView saying 广告 on a solid background) into the container and reports onShow; after
// SHOW_DURATION_MS it removes the placeholder and reports onSkip (the splash is skipped). showIn
// without a loaded ad or a container reports onShowError.
package io.dcloud.ads.core.v2.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.dcloud.ads.core.entry.DCloudAdSlot;

import org.json.JSONArray;

public class DCSplashAd {
    /** How long the splash placeholder shows before it is skipped, in ms. */
    public static final long SHOW_DURATION_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DCSplashAdListener listener;
    private boolean loaded;

    public DCSplashAd(Activity activity) {
    }

    public void setSplashAdListener(DCSplashAdListener listener) {
        this.listener = listener;
    }

    public void load(final DCloudAdSlot slot, final DCSplashAdLoadListener loadListener) {
        handler.post(() -> {
            loaded = slot != null && slot.hasAdpid();
            if (loadListener == null) {
                return;
            }
            if (loaded) {
                loadListener.onSplashAdLoad();
            } else {
                loadListener.onError(-1, "adpid is empty", new JSONArray());
            }
        });
    }

    public void showIn(final FrameLayout container) {
        if (!loaded || container == null) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onShowError(-1, container == null ? "no container" : "ad not loaded");
                }
            });
            return;
        }
        loaded = false;
        final TextView placeholder = new TextView(container.getContext());
        placeholder.setText("广告");
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        container.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(() -> {
            if (listener != null) {
                listener.onShow();
            }
        });
        handler.postDelayed(() -> {
            container.removeView(placeholder);
            if (listener != null) {
                listener.onSkip();
            }
        }, SHOW_DURATION_MS);
    }
}

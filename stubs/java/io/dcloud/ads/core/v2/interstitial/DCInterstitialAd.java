// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; an interstitial ad. A load whose slot names an ad position reports
// onInterstitialAdLoad, an empty one onError; show reports onShow, then onClose (each posted on the
// main thread); show without a loaded ad reports onShowError. Nothing is drawn.
package io.dcloud.ads.core.v2.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.ads.core.entry.DCloudAdSlot;

import org.json.JSONArray;

public class DCInterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DCInterstitialAdListener listener;
    private boolean loaded;

    public DCInterstitialAd(Activity activity) {
    }

    public void setInterstitialAdListener(DCInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load(final DCloudAdSlot slot, final DCInterstitialAdLoadListener loadListener) {
        handler.post(() -> {
            loaded = slot != null && slot.hasAdpid();
            if (loadListener == null) {
                return;
            }
            if (loaded) {
                loadListener.onInterstitialAdLoad();
            } else {
                loadListener.onError(-1, "adpid is empty", new JSONArray());
            }
        });
    }

    public void show(Activity activity) {
        if (!loaded) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onShowError(-1, "ad not loaded");
                }
            });
            return;
        }
        loaded = false;
        handler.post(() -> {
            if (listener != null) {
                listener.onShow();
            }
        });
        handler.post(() -> {
            if (listener != null) {
                listener.onClose();
            }
        });
    }
}

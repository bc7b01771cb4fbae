// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; a reward-video ad. A load whose slot names an ad position reports
// onRewardAdLoad, an empty one onError; show reports onShow, then onVideoPlayEnd (or, with no reward
// granted, onSkip: the viewer left early) and onClose (each
// posted on the main thread); show without a loaded ad reports onShowError. onReward is reported
// (before onVideoPlayEnd) only when a test has called setGrantRewardForTest(true): a reward buys
// VIP time, so by default none is granted. Nothing is drawn.
package io.dcloud.ads.core.v2.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.ads.core.entry.DCloudAdSlot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCRewardAd {
    private static volatile boolean sGrantReward;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DCRewardAdListener listener;
    private String adpid;
    private boolean loaded;

    /** For tests: whether a shown reward ad grants its reward (default false). */
    public static void setGrantRewardForTest(boolean grant) {
        sGrantReward = grant;
    }

    public DCRewardAd(Activity activity) {
    }

    public void setRewardAdListener(DCRewardAdListener listener) {
        this.listener = listener;
    }

    public void load(final DCloudAdSlot slot, final DCRewardAdLoadListener loadListener) {
        handler.post(() -> {
            loaded = slot != null && slot.hasAdpid();
            adpid = slot == null ? null : slot.getAdpid();
            if (loadListener == null) {
                return;
            }
            if (loaded) {
                loadListener.onRewardAdLoad();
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
        final boolean grant = sGrantReward;
        handler.post(() -> {
            if (listener != null) {
                listener.onShow();
            }
        });
        if (grant) {
            handler.post(() -> {
                if (listener != null) {
                    JSONObject reward = new JSONObject();
                    try {
                        reward.put("adpid", adpid);
                        reward.put("isValid", true);
                    } catch (JSONException ignored) {
                        // put with a String key and plain values does not throw
                    }
                    listener.onReward(reward);
                }
            });
        }
        handler.post(() -> {
            if (listener != null) {
                if (grant) {
                    listener.onVideoPlayEnd();
                } else {
                    listener.onSkip();
                }
            }
        });
        handler.post(() -> {
            if (listener != null) {
                listener.onClose();
            }
        });
    }
}

// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; a load whose slot names an ad position reports that many feed ads
// (at least one), posted on the main thread; an empty ad position reports onError.
package io.dcloud.ads.core.v2.feed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.ads.core.entry.DCloudAdSlot;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class DCFeedAdLoader {
    private final Activity activity;

    public DCFeedAdLoader(Activity activity) {
        this.activity = activity;
    }

    public void load(final DCloudAdSlot slot, final DCFeedAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (slot == null || !slot.hasAdpid()) {
                listener.onError(-1, "adpid is empty", new JSONArray());
                return;
            }
            List<DCFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.getCount()); i++) {
                ads.add(new DCFeedAd(slot.getAdpid()));
            }
            listener.onFeedAdLoad(ads);
        });
    }
}

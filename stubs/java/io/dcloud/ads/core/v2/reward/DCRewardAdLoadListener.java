// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; what a reward-ad load reports (on the main thread).
package io.dcloud.ads.core.v2.reward;

import org.json.JSONArray;

public interface DCRewardAdLoadListener {
    void onRewardAdLoad();

    void onError(int code, String message, JSONArray detail);
}

// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; what an interstitial-ad load reports (on the main thread).
package io.dcloud.ads.core.v2.interstitial;

import org.json.JSONArray;

public interface DCInterstitialAdLoadListener {
    void onInterstitialAdLoad();

    void onError(int code, String message, JSONArray detail);
}

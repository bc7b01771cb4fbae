// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; what a feed-ad load reports (on the main thread).
package io.dcloud.ads.core.v2.feed;

import org.json.JSONArray;

import java.util.List;

public interface DCFeedAdLoadListener {
    void onFeedAdLoad(List<DCFeedAd> ads);

    void onError(int code, String message, JSONArray detail);
}

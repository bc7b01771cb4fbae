// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; what a feed ad reports (on the main thread).
package io.dcloud.ads.core.v2.feed;

public interface DCFeedAdListener {
    void onRenderSuccess();

    void onRenderFail();

    void onClick();

    void onShow();

    void onClosed(String reason);

    void onShowError();
}

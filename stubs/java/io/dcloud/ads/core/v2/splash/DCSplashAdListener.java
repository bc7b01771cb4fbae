// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; what a shown splash ad reports (on the main thread).
package io.dcloud.ads.core.v2.splash;

public interface DCSplashAdListener {
    void onShow();

    void onClick();

    void onVideoPlayEnd();

    void onSkip();

    void onClose();

    void onShowError(int code, String message);
}

// Stand-in for the SuperAD SDK (com.superad.ad_lib), which cannot be had here. Plain: no network
// and no real ads; what a splash ad reports (on the main thread).
package com.superad.ad_lib.listener;

public interface SuperSplashADListener {
    void onADShow();

    void onADDismissed();

    void onAdTypeNotSupport();

    void onError(AdError error);

    void onADClicked();

    void onAdLoad();
}

// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; what a splash-ad load reports (on the main thread). redBag is never
// reported by this stand-in.
package io.dcloud.ads.core.v2.splash;

import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;

public interface DCSplashAdLoadListener {
    void onSplashAdLoad();

    void redBag(View view, FrameLayout.LayoutParams layoutParams);

    void onError(int code, String message, JSONArray detail);
}

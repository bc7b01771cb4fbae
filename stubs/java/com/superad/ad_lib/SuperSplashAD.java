// Stand-in for the SuperAD SDK (com.superad.ad_lib), which cannot be had here. Plain: no network
// and no real ads; a splash ad that loads and shows as soon as it is constructed. With an
// ad id above 0 and a container it reports onAdLoad, puts a placeholder (a TextView saying 广告 on a
// solid background) into the container and reports onADShow; after SHOW_DURATION_MS it removes the
// placeholder and reports onADDismissed. Otherwise it reports onError. All posted on the main
// thread.
package com.superad.ad_lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.superad.ad_lib.listener.AdError;
import com.superad.ad_lib.listener.SuperSplashADListener;

public class SuperSplashAD {
    /** How long the splash placeholder shows before it is dismissed, in ms. */
    public static final long SHOW_DURATION_MS = 1000;

    public SuperSplashAD(Activity activity, final ViewGroup container, final long adId,
                         final SuperSplashADListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (adId <= 0 || container == null) {
                listener.onError(new AdError(-1, adId <= 0 ? "invalid ad id" : "no container"));
                return;
            }
            listener.onAdLoad();
            final TextView placeholder = new TextView(container.getContext());
            placeholder.setText("广告");
            placeholder.setTextColor(Color.DKGRAY);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(Color.LTGRAY);
            container.addView(placeholder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onADShow();
            handler.postDelayed(() -> {
                container.removeView(placeholder);
                listener.onADDismissed();
            }, SHOW_DURATION_MS);
        });
    }
}

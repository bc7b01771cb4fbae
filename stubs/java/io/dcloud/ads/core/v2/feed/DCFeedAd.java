// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; a loaded feed ad. render() reports onRenderSuccess (posted on the main
// thread); its view is a plain placeholder (a TextView saying 广告 on a solid background), and it
// reports onShow once that view is first attached to a window.
package io.dcloud.ads.core.v2.feed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class DCFeedAd {
    private final String adpid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DCFeedAdListener listener;
    private TextView view;
    private boolean shown;

    DCFeedAd(String adpid) {
        this.adpid = adpid;
    }

    public void setFeedAdListener(DCFeedAdListener listener) {
        this.listener = listener;
    }

    /** Reports onRenderSuccess on the main thread. */
    public void render() {
        handler.post(() -> {
            if (listener != null) {
                listener.onRenderSuccess();
            }
        });
    }

    /** The ad's view: the same placeholder each time. */
    public View getFeedAdView(Activity activity) {
        if (view == null) {
            float density = activity.getResources().getDisplayMetrics().density;
            view = new TextView(activity);
            view.setText("广告");
            view.setTextColor(Color.DKGRAY);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(Color.LTGRAY);
            view.setMinHeight((int) (80 * density));
            view.setContentDescription("ad:" + adpid);
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!shown) {
                        shown = true;
                        handler.post(() -> {
                            if (listener != null) {
                                listener.onShow();
                            }
                        });
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
        return view;
    }
}

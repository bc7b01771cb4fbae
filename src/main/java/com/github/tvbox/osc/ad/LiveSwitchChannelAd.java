/*
 * Plays a reward video ad for the live fragment and reports the outcome once to a listener. A
 * close reports onFinish(null), and an error or unsupported ad type reports a failure message. The
 * reward callback does nothing, so closing counts as done whether or not the video finished. There
 * is no timeout, and the listener is cleared after it fires; destroy() clears it too, so callbacks
 * that arrive later are ignored.
 */
package com.github.tvbox.osc.ad;

import androidx.fragment.app.FragmentActivity;

import com.github.tvbox.osc.ui.fragment.LiveFragment;
import com.superad.ad_lib.SuperRewardVideoAD;
import com.superad.ad_lib.listener.AdError;
import com.superad.ad_lib.listener.SuperRewardVideoADListener;

import java.util.Map;

public class LiveSwitchChannelAd {
    private LiveFragment fragment;
    private OnListener listener;

    public LiveSwitchChannelAd(LiveFragment fragment) {
        this.fragment = fragment;
    }

    public void loadAd() {
        // Falls back to 0 when the configured id is missing or not numeric, and the ad is still
        // requested with it.
        long id = 0;
        try {
            id = Long.parseLong(AdConfig.getInstance().rewardVideoAdId());
        } catch (Throwable ignored) {
        }
        FragmentActivity activity = fragment.getActivity();
        // When the fragment is detached no ad is made and the listener is never called, so callers
        // must not wait on it here.
        if (activity == null) {
            return;
        }
        new SuperRewardVideoAD(activity, id, new SuperRewardVideoADListener() {

            @Override
            public void onReward(Map<String, Object> map) {
            }

            @Override
            public void onADLoad() {
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onADShow() {
            }

            @Override
            public void onADClick() {

            }

            @Override
            public void onADClose() {
                // Unlike the failure paths, close does not check whether the activity was
                // destroyed before notifying.
                if (listener != null) {
                    listener.onFinish(null);
                    listener = null;
                }
            }

            @Override
            public void onError(AdError adError) {
                if (activity.getSupportFragmentManager().isDestroyed() ) {
                    return;
                }
                if (listener != null) {
                    listener.onFinish("打开广告失败，请稍后重试");
                    listener = null;
                }
            }

            @Override
            public void onAdTypeNotSupport() {
                if (activity.getSupportFragmentManager().isDestroyed() ) {
                    return;
                }
                if (listener != null) {
                    listener.onFinish("打开广告失败，请稍后重试");
                    listener = null;
                }
            }


        });
    }

    public void setListener(OnListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }

    public interface OnListener {
        void onFinish(String msg);
    }

}

/*
 * Shows a reward video ad and, when the reward callback fires, sends the server a signed "clock2"
 * GET request to credit the viewer. It then passes the server's reply message to the listener. The
 * listener hears exactly one of these outcomes: the server message, a network error message, a
 * message that the video must be watched to the end, or an ad-failure message. Every path first
 * returns if the activity's fragment manager is destroyed, and clears the listener after calling
 * it. load() is the entry point, and destroy() drops the listener so late ad or network callbacks
 * are ignored.
 */
package com.github.tvbox.osc.ad;

import androidx.fragment.app.FragmentActivity;

import com.github.tvbox.osc.beanry.ReUserBean;
import com.github.tvbox.osc.util.BaseR;
import com.github.tvbox.osc.util.MMkvUtils;
import com.github.tvbox.osc.util.ToolUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.superad.ad_lib.SuperRewardVideoAD;
import com.superad.ad_lib.listener.AdError;
import com.superad.ad_lib.listener.SuperRewardVideoADListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLookAd {
    private FragmentActivity activity;
    private OnListener listener;

    public MyLookAd(FragmentActivity act) {
        activity = act;
    }

    public void setListener(OnListener listener) {
        this.listener = listener;
    }

    public void load() {
        loadAd();
    }

    private void loadAd() {
        long id = 0;
        try {
            // A missing or non-numeric configured id leaves 0, which is still used for the
            // request.
            id = Long.parseLong(AdConfig.getInstance().rewardVideoAdId());
        } catch (Throwable ignored) {
        }
        
        new SuperRewardVideoAD(activity, id, new SuperRewardVideoADListener() {
            // Set by onReward before the destroyed check, so a close that follows a reward never
            // sends the watch-to-the-end message, even if the activity died in between.
            private boolean rewarded;

            // Only the reward callback leads to update(). The listener hears back once the server
            // replies; a video closed before its reward tells the listener when it closes.
            @Override
            public void onReward(Map<String, Object> map) {
                rewarded = true;
                if (activity.getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                update();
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
                // After a reward, the outcome belongs to update(), so close stays silent. Without
                // a reward, closing tells the user the video had to be watched through.
                if (rewarded || activity.getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                if (listener != null) {
                    listener.onFinish("看完广告才能获得奖励");
                    listener = null;
                }
            }

            @Override
            public void onError(AdError adError) {
                if (activity.getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                if (listener != null) {
                    listener.onFinish("打开广告失败，请稍后重试");
                    listener = null;
                }
            }

            @Override
            public void onAdTypeNotSupport() {
                if (activity.getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                if (listener != null) {
                    listener.onFinish("打开广告失败，请稍后重试");
                    listener = null;
                }
            }

        });
    }

    /**
     * Builds the credit request from three values: the stored user's token, or "" when no user or
     * no msg is stored; t, the current Unix time in seconds; and a sign from ToolUtils.setSign
     * over the text "token=" plus the token. For token "abc" the signed text is "token=abc".
     */
    private void update() {
        String token = "";
        ReUserBean reup = MMkvUtils.loadReUserBean("");
        if (reup != null && reup.msg != null) token = reup.msg.token;
        // Integer division drops milliseconds, so 1234567 ms gives t = 1234.
        long t = System.currentTimeMillis() / 1000;
        GetRequest<String> oop = OkGo.<String>get(ToolUtils.setApi("clock2")).params("token", token);
        oop.params("t", t);
        String sign = ToolUtils.setSign("token=" + token);
        oop.params("sign", sign);
        oop.execute(new AbsCallback<String>() {
            @Override
            public String convertResponse(okhttp3.Response response) throws Throwable {
                // Reads the whole body as a string so onSuccess can decode it before parsing.
                return response.body().string();
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (activity.getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                String msg;
                try {
                    // The body goes through BaseR.decry_R before JSON parsing. If the result is
                    // not JSON or has no "msg" key, the JSONException falls back to the network
                    // error message.
                    JSONObject jsonobject = new JSONObject(BaseR.decry_R(response.body()));
                    msg = jsonobject.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = "网络异常，请检查网络";
                }

                if (listener != null) {
                    listener.onFinish(msg);
                    listener = null;
                }
            }

            @Override
            public void onError(Response<String> response) {
                if (activity.getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                if (listener != null) {
                    listener.onFinish("网络异常，请检查网络");
                    listener = null;
                }
            }
        });
    }


    public void destroy() {
        listener = null;
    }

    public interface OnListener {
        void onFinish(String msg);
    }

}

// Stand-in for the OkGo HTTP client (com.lzy.okgo), which cannot be had here: a small working
// replacement that sends real requests through OkHttp 3. The base of GetRequest and PostRequest:
// the URL, the params, and execute(callback).
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    protected final String url;
    /** Param name to its values, in the order added. */
    protected final LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();

    protected Request(String url) {
        this.url = url;
    }

    /** The okhttp3 request to send, built from the URL and params. */
    protected abstract okhttp3.Request buildOkRequest();

    /**
     * Adds a param. It replaces earlier values of the same name unless isReplace is given as
     * false, in which case the value is added beside them.
     */
    public R params(String key, String value, boolean... isReplace) {
        if (key != null && value != null) {
            boolean replace = isReplace == null || isReplace.length == 0 || isReplace[0];
            List<String> values = params.get(key);
            if (values == null || replace) {
                values = new ArrayList<>();
                params.put(key, values);
            }
            values.add(value);
        }
        return (R) this;
    }

    public R params(String key, int value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, long value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, float value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, double value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, char value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, boolean value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    /** The URL this request is sent to (without the params). */
    public String getUrl() {
        return url;
    }

    /** The params as name and values (a copy). */
    public Map<String, List<String>> getParams() {
        LinkedHashMap<String, List<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }

    /** The key naming this request: the URL followed by its params as a query string. */
    public String getCacheKey() {
        StringBuilder sb = new StringBuilder(url);
        boolean first = url.indexOf('?') < 0;
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            for (String value : e.getValue()) {
                sb.append(first ? '?' : '&').append(e.getKey()).append('=').append(value);
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * Sends the request. onStart runs on the main thread first; the body is converted on OkHttp's
     * thread by callback.convertResponse; then onSuccess, or onError (for a failed call, a non-2xx
     * status or a conversion that throws), runs on the main thread.
     */
    public void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Request<T, R> self = this;
        runOnMain(main, () -> callback.onStart(self));
        final okhttp3.Request okRequest;
        try {
            okRequest = buildOkRequest();
        } catch (Throwable t) {
            runOnMain(main, () -> callback.onError(Response.<T>error(null, null, t)));
            return;
        }
        final Call call = OkGo.getOkHttpClient().newCall(okRequest);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                main.post(() -> callback.onError(Response.<T>error(null, c, e)));
            }

            @Override
            public void onResponse(Call c, okhttp3.Response raw) {
                try {
                    if (!raw.isSuccessful()) {
                        Throwable error = new IOException("HTTP " + raw.code() + " " + raw.message());
                        raw.close();
                        main.post(() -> callback.onError(Response.<T>error(raw, c, error)));
                        return;
                    }
                    T body = callback.convertResponse(raw);
                    raw.close();
                    main.post(() -> callback.onSuccess(Response.success(body, raw, c)));
                } catch (Throwable t) {
                    raw.close();
                    main.post(() -> callback.onError(Response.<T>error(raw, c, t)));
                }
            }
        });
    }

    private static void runOnMain(Handler main, Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }
}

// Stand-in for the OkGo HTTP client (com.lzy.okgo), which cannot be had here: a small working
// replacement that sends real requests through OkHttp 3. A POST request: params are sent as an
// application/x-www-form-urlencoded body.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request buildOkRequest() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            for (String value : e.getValue()) {
                form.add(e.getKey(), value);
            }
        }
        return new okhttp3.Request.Builder().url(url).post(form.build()).build();
    }
}

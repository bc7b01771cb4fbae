// Stand-in for the OkGo HTTP client (com.lzy.okgo), which cannot be had here: a small working
// replacement that sends real requests through OkHttp 3. What a request reports to.
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public interface Callback<T> extends Converter<T> {
    /** On the main thread, before the request is sent. */
    void onStart(Request<T, ? extends Request> request);

    /** On the main thread, with the converted body. */
    void onSuccess(Response<T> response);

    /** On the main thread, when the call fails, the status is not 2xx or conversion throws. */
    void onError(Response<T> response);
}

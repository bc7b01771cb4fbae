// Stand-in for the OkGo HTTP client (com.lzy.okgo), which cannot be had here: a small working
// replacement that sends real requests through OkHttp 3. A Callback whose onStart and onError do
// nothing; subclasses give onSuccess and convertResponse.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class AbsCallback<T> implements Callback<T> {
    @Override
    public void onStart(Request<T, ? extends Request> request) {
    }

    @Override
    public void onError(Response<T> response) {
    }
}

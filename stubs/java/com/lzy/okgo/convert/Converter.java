// Stand-in for the OkGo HTTP client (com.lzy.okgo), which cannot be had here: a small working
// replacement that sends real requests through OkHttp 3. Turns the raw OkHttp response into the
// callback's body type; runs on OkHttp's thread.
package com.lzy.okgo.convert;

public interface Converter<T> {
    T convertResponse(okhttp3.Response response) throws Throwable;
}

// Stand-in for the OkGo HTTP client (com.lzy.okgo), which cannot be had here: a small working
// replacement that sends real requests through OkHttp 3. The outcome a callback gets: the converted
// body on success, or the error (and the raw response, when there was one).
package com.lzy.okgo.model;

import okhttp3.Call;

public final class Response<T> {
    private final T body;
    private final Throwable exception;
    private final okhttp3.Response rawResponse;
    private final Call rawCall;

    private Response(T body, Throwable exception, okhttp3.Response rawResponse, Call rawCall) {
        this.body = body;
        this.exception = exception;
        this.rawResponse = rawResponse;
        this.rawCall = rawCall;
    }

    public static <T> Response<T> success(T body, okhttp3.Response rawResponse, Call rawCall) {
        return new Response<>(body, null, rawResponse, rawCall);
    }

    public static <T> Response<T> error(okhttp3.Response rawResponse, Call rawCall, Throwable exception) {
        return new Response<>(null, exception, rawResponse, rawCall);
    }

    /** The converted body; null for an error. */
    public T body() {
        return body;
    }

    /** HTTP status code, or -1 when no response arrived. */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    /** HTTP status message, or null when no response arrived. */
    public String message() {
        return rawResponse == null ? null : rawResponse.message();
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** What went wrong, or null on success. */
    public Throwable getException() {
        return exception;
    }

    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }

    public Call getRawCall() {
        return rawCall;
    }
}

package com.github.tvbox.osc.util;

/**
 * Result of a step that succeeds with a value or fails with a message.
 */
public interface OnGetListener<T> {
    void onSuccess(T model);

    void onFail(String msg);
}

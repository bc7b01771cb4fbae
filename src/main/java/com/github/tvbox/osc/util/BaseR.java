package com.github.tvbox.osc.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the backend's answers: Base64 of the UTF-8 JSON.
 */
public class BaseR {

    /**
     * The JSON of an encoded answer, or null when the answer is not Base64.
     */
    public static String decry_R(String data) {
        try {
            return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

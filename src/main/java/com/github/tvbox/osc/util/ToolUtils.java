package com.github.tvbox.osc.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lzy.okgo.model.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ToolUtils {

    /**
     * True when the text has content.
     */
    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * The app's version name.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Address of a backend action: the base address, this app's id and the action.
     */
    public static String setApi(String act) {
        return HawkConfig.BASE_URL + "/osc/api.php?app=" + HawkConfig.APP_ID + "&act=" + act;
    }

    /**
     * Sign of a request: the MD5 of the data, as lowercase hex.
     */
    public static String setSign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether a backend answer arrived with a body; an empty answer is shown as a network error.
     */
    public static boolean iniData(Response<String> response, Context context) {
        if (response == null || TextUtils.isEmpty(response.body())) {
            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}

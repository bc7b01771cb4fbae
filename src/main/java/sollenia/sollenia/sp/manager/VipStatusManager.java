/*
 * Asks the server whether the logged-in user is a VIP and passes the answer to a callback.
 * getVipStatus first checks the UserManager login and token, and answers (false, 0) without a
 * request when either is missing. Otherwise it enqueues verifyToken, reads the body as a Base64
 * string and decrypts it with aesDecrypt. It then parses the plaintext as a LoginResponse with
 * Gson and reports the VIP flag and end time when the code is 1 and data is present. Each failure
 * path shown reports (false, 0), and nothing is cached, so every call makes a new request.
 */
package sollenia.sollenia.sp.manager;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.LoginResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * VIP状态管理类
 * 用于获取和管理用户的VIP会员状态
 */
public class VipStatusManager {
    private static final String TAG = "VipStatusManager";
    
    /**
     * The first caller's context builds the singleton; later context arguments are ignored.
     */
    private static VipStatusManager instance;
    private Context context;
    
    private VipStatusManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized VipStatusManager getInstance(Context context) {
        if (instance == null) {
            instance = new VipStatusManager(context);
        }
        return instance;
    }

    /**
     * VIP状态回调接口
     */
    public interface VipStatusCallback {
        /**
         * On every failure path vipEndTime is 0, the same as for a user who is not a VIP.
         */
        void onVipStatusResult(boolean isVipMember, long vipEndTime);
    }

    /**
     * 获取VIP会员状态
     */
    public void getVipStatus(VipStatusCallback callback) {
        UserManager userManager = UserManager.getInstance(context);
        // No network request is made for a logged-out user.
        if (!userManager.isLoggedIn()) {
            // 用户未登录，返回非VIP状态
            if (callback != null) {
                callback.onVipStatusResult(false, 0);
            }
            return;
        }

        String token = userManager.getToken();
        if (token == null || token.isEmpty()) {
            // token为空，返回非VIP状态
            if (callback != null) {
                callback.onVipStatusResult(false, 0);
            }
            return;
        }

        // 构建完整请求地址（用于调试，token不写入日志）
        String baseUrl = ApiClient.BASE_URL;
        String endpoint = "api.php/gg/verify_token";
        String queryParams = "?token=***";
        // This URL is built only for the log line, with the token masked; the real request goes
        // through the ApiClient service.
        String fullRequestUrl = baseUrl + endpoint + queryParams;
        
        // 显示完整请求地址的Log日志
        Log.d("vip00321654", "【VIP检查】完整请求地址: " + fullRequestUrl);

        // 调用verify_token接口
        Call<ResponseBody> call = ApiClient.getApiService().verifyToken(token);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // string() reads the whole body in one pass, and it cannot be read a
                        // second time.
                        String encryptedData = response.body().string();
                        // 显示响应数据的Log日志
                        Log.d("vip00321654", "【VIP检查】加密响应数据: " + encryptedData);
                        Log.d("vip0032651133669", "【VIP检查】获取到的加密数据: " + encryptedData);
                        // Null means decryption failed for any reason; that case is handled below.
                        String decryptedData = aesDecrypt(encryptedData);
                        Log.d("vip00321654", "【VIP检查】解密响应数据: " + decryptedData);
                        Log.d("vip0032651133669", "【VIP检查】获取到的未加密数据: " + decryptedData);
                        
                        if (decryptedData != null) {
                            Gson gson = new Gson();
                            // If Gson returns null, e.g. for empty plaintext, the next line throws
                            // and the catch below reports (false, 0).
                            LoginResponse loginResponse = gson.fromJson(decryptedData, LoginResponse.class);

                            if (loginResponse.getCode() == 1 && loginResponse.getData() != null) {
                                boolean isVipMember = loginResponse.getData().isVipMember();
                                long vipEndTime = loginResponse.getData().getVipEndTime();

                                if (callback != null) {
                                    callback.onVipStatusResult(isVipMember, vipEndTime);
                                }
                            } else {
                                Log.e(TAG, "获取VIP状态失败: " + (loginResponse.getMsg() != null ? loginResponse.getMsg() : "未知错误"));
                                if (callback != null) {
                                    callback.onVipStatusResult(false, 0);
                                }
                            }
                        } else {
                            Log.e(TAG, "解密响应数据失败");
                            if (callback != null) {
                                callback.onVipStatusResult(false, 0);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "处理响应数据失败: " + e.getMessage());
                        if (callback != null) {
                            callback.onVipStatusResult(false, 0);
                        }
                    }
                } else {
                    Log.e(TAG, "网络请求失败: " + (response.errorBody() != null ? response.errorBody().toString() : "未知错误"));
                    if (callback != null) {
                        callback.onVipStatusResult(false, 0);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "网络请求失败: " + t.getMessage());
                if (callback != null) {
                    callback.onVipStatusResult(false, 0);
                }
            }
        });
    }

    /**
     * AES解密方法
     */
    private String aesDecrypt(String encryptedData) {
        try {
            // Key and IV are the same fixed 16-byte UTF-8 string, which gives AES-128 in CBC mode;
            // the server must encrypt with the same key, IV and padding.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec("1234567890123456".getBytes("UTF-8"), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec("1234567890123456".getBytes("UTF-8"));
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // Text that is not valid Base64 throws here, and the catch turns that into a null
            // result.
            byte[] encryptedBytes = Base64.decode(encryptedData, Base64.NO_WRAP);
            // A key, IV or padding mismatch throws here (e.g. BadPaddingException), which also
            // ends in a null result.
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            String result = new String(decryptedBytes, "UTF-8");
            // 移除末尾的控制字符
            result = result.replaceAll("[\\x00-\\x1F]+$", "");
            return result;
        } catch (Exception e) {
            Log.e(TAG, "AES解密错误: " + e.getMessage());
            return null;
        }
    }
}

/*
 * Hands out Retrofit service proxies for the current BASE_URL. A new Retrofit instance is built
 * only when none exists yet or the normalized base address has changed; otherwise the cached one
 * is reused. Callbacks of enqueued calls run on the main thread.
 */
package sollenia.sollenia.sp.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 客户端；BASE_URL 由 App 启动时从 me.properties 解密得到
 */
public class ApiClient {
    public static String BASE_URL = "";

    private static Retrofit retrofit;

    public static synchronized ApiService getApiService() {
        // Retrofit requires a base URL that ends with a slash, so one is appended when missing
        // before the address is compared and built.
        String baseUrl = BASE_URL.endsWith("/") ? BASE_URL : BASE_URL + "/";
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return retrofit.create(ApiService.class);
    }
}

/*
 * Keeps the server's ad configuration in a process-wide singleton. fetchAdConfig enqueues a
 * Retrofit request, and a response with code 1 and non-null data goes to saveConfig. saveConfig
 * writes it to one SharedPreferences file both as a Gson JSON blob and as separate non-empty ID
 * keys, and also holds it in cachedConfig. The constructor reloads the blob, so cachedConfig
 * survives restarts, while canInitializeAd and the ID getters read the separate keys on every
 * call. Every outcome of the request reaches the callback's onSuccess, with cachedConfig, possibly
 * null, as the fallback.
 */
package sollenia.sollenia.sp.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.AdConfigResponse;
import sollenia.sollenia.sp.model.AdConfigResponse.AdConfigData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 广告配置管理类
 */
public class AdConfigManager {
    private static final String TAG = "AdConfigManager";
    private static final String PREFS_NAME = "AdConfigPrefs";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_LIANMENG_ID = "lianmeng_id";
    private static final String KEY_HAS_AD_CONFIG = "has_ad_config";
    private static final String KEY_INSERT_ID = "insert_id";
    private static final String KEY_NATIVE_ID = "native_id";
    private static final String KEY_JILISHIP_ID = "jiliship_id";
    private static final String KEY_FIRST_LAUNCH = "is_first_launch";
    private static final String KEY_AD_CONFIG = "ad_config_data"; // 存储完整广告配置
    
    /**
     * Created lazily under the class lock by getInstance; the context passed on the first call is
     * the one kept, and later context arguments are ignored.
     */
    private static AdConfigManager instance;
    private Context context;

    /**
     * Last configuration read from the JSON blob or saved by saveConfig; stays null until one of
     * those succeeds.
     */
    private AdConfigData cachedConfig;

    private AdConfigManager(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no reference to
        // a caller's Activity.
        this.context = context.getApplicationContext();
        loadCachedConfig(); // 初始化时加载缓存
    }

    public static synchronized AdConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfigManager(context);
        }
        return instance;
    }

    /**
     * 检查是否首次启动
     */
    public boolean isFirstLaunch() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only the has-config flag decides this, and only saveConfig sets it, so an app that has
        // run before but never had a successful fetch still reports a first launch.
        boolean hasAdConfig = prefs.getBoolean(KEY_HAS_AD_CONFIG, false);
        Log.d(TAG, "isFirstLaunch: hasConfig=" + hasAdConfig + ", result=" + !hasAdConfig);
        return !hasAdConfig;
    }

    /**
     * 检查应用是否可以初始化广告（是否已有应用ID和联盟ID）
     */
    public boolean canInitializeAd() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String appId = prefs.getString(KEY_APP_ID, "");
        String lianmengId = prefs.getString(KEY_LIANMENG_ID, "");
        
        // A missing key reads as "", so for example a saved app_id with no lianmeng_id gives
        // false.
        boolean canInit = !appId.isEmpty() && !lianmengId.isEmpty();
        Log.d(TAG, "canInitializeAd: app_id=" + appId + ", lianmeng_id=" + lianmengId + ", result=" + canInit);
        return canInit;
    }

    /**
     * 获取保存的应用ID
     */
    public String getSavedAppId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // These getters return "" when the key was never saved; saveConfig only ever stores
        // non-empty values under these keys.
        return prefs.getString(KEY_APP_ID, "");
    }

    /**
     * 获取保存的联盟ID
     */
    public String getSavedLianmengId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_LIANMENG_ID, "");
    }
    
    /**
     * 获取插屏广告ID
     */
    public String getInsertId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_INSERT_ID, "");
    }
    
    /**
     * 获取原生广告ID
     */
    public String getNativeId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_NATIVE_ID, "");
    }
    
    /**
     * 获取激励视频广告ID
     */
    public String getJilishipId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_JILISHIP_ID, "");
    }

    /**
     * 从SharedPreferences加载缓存的配置
     */
    private void loadCachedConfig() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The null default separates "never saved" from a stored value; when nothing is stored,
        // cachedConfig stays null.
        String configJson = prefs.getString(KEY_AD_CONFIG, null);
        if (configJson != null) {
            try {
                cachedConfig = new Gson().fromJson(configJson, AdConfigData.class);
                Log.d(TAG, "加载缓存的广告配置成功");
            } catch (Exception e) {
                // Malformed JSON is logged and leaves cachedConfig null instead of failing
                // construction of the singleton.
                Log.e(TAG, "解析缓存的广告配置失败: " + e.getMessage());
                cachedConfig = null;
            }
        }
    }
    
    /**
     * 保存完整广告配置到SharedPreferences
     */
    private void saveConfig(AdConfigData config) {
        // A null config writes nothing and leaves the has-config flag and cachedConfig unchanged.
        if (config == null) {
            Log.w(TAG, "配置为空，不保存");
            return;
        }
        try {
            String configJson = new Gson().toJson(config);
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_AD_CONFIG, configJson);
            // 同时保存非空的单独字段
            if (config.getAppId() != null && !config.getAppId().isEmpty()) {
                editor.putString(KEY_APP_ID, config.getAppId());
            }
            if (config.getLianmengId() != null && !config.getLianmengId().isEmpty()) {
                editor.putString(KEY_LIANMENG_ID, config.getLianmengId());
            }
            if (config.getInsertId() != null && !config.getInsertId().isEmpty()) {
                editor.putString(KEY_INSERT_ID, config.getInsertId());
            }
            if (config.getNativeId() != null && !config.getNativeId().isEmpty()) {
                editor.putString(KEY_NATIVE_ID, config.getNativeId());
            }
            if (config.getJilishipId() != null && !config.getJilishipId().isEmpty()) {
                editor.putString(KEY_JILISHIP_ID, config.getJilishipId());
            }
            // Set even when every ID is empty, so isFirstLaunch can turn false while
            // canInitializeAd is still false.
            editor.putBoolean(KEY_HAS_AD_CONFIG, true);
            editor.apply();
            // apply writes to disk asynchronously, but cachedConfig is updated right away, so
            // in-process readers see the new config at once; if toJson throws, neither is changed.
            cachedConfig = config;
            Log.d(TAG, "保存广告配置成功: app_id=" + config.getAppId() + ", lianmeng_id=" + config.getLianmengId() + ", insert_id=" + config.getInsertId() + ", native_id=" + config.getNativeId());
        } catch (Exception e) {
            Log.e(TAG, "保存广告配置失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取缓存的完整配置
     */
    public AdConfigData getCachedConfig() {
        // Can be null when no configuration has been loaded or saved.
        return cachedConfig;
    }
    
    /**
     * 获取开屏广告配置是否有效
     */
    public boolean isSplashAdConfigValid() {
        // False when nothing is cached; otherwise the answer comes from the data object's own
        // splash check.
        return cachedConfig != null && cachedConfig.isSplashAdValid();
    }

    /**
     * 请求广告配置接口
     */
    public void fetchAdConfig(AdConfigCallback callback) {
        // The call is asynchronous: this method returns at once and the result arrives only
        // through the callback.
        Call<AdConfigResponse> call = ApiClient.getApiService().getAdConfig();
        call.enqueue(new Callback<AdConfigResponse>() {
            @Override
            public void onResponse(Call<AdConfigResponse> call, Response<AdConfigResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    AdConfigResponse config = response.body();
                    // Only code 1 with non-null data counts as fresh config and is persisted; any
                    // other code falls back to the cache without touching storage.
                    if (config.getCode() == 1 && config.getData() != null) {
                        AdConfigData adData = config.getData();
                        // 自动保存配置
                        saveConfig(adData);
                        Log.d(TAG, "获取广告配置成功: " + config.getMsg());
                        if (callback != null) {
                            callback.onSuccess(adData);
                        }
                    } else {
                        Log.w(TAG, "广告配置响应code不为1或data为空，使用缓存配置");
                        if (callback != null) {
                            // The callback gets no error signal, and a null argument here means
                            // neither a fetch nor the cache produced a configuration.
                            callback.onSuccess(cachedConfig);
                        }
                    }
                } else {
                    Log.e(TAG, "获取广告配置失败，响应码: " + response.code());
                    if (callback != null) {
                        callback.onSuccess(cachedConfig);
                    }
                }
            }

            @Override
            public void onFailure(Call<AdConfigResponse> call, Throwable t) {
                Log.e(TAG, "获取广告配置网络请求失败: " + t.getMessage());
                if (callback != null) {
                    callback.onSuccess(cachedConfig); // 即使失败也返回缓存配置
                }
            }
        });
    }

    /**
     * 广告配置回调接口
     */
    public interface AdConfigCallback {
        /**
         * Also receives cached or null configurations on errors; it is the only result channel of
         * fetchAdConfig.
         */
        void onSuccess(AdConfigData config);
    }
}

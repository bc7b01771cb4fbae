/*
 * Application subclass that runs once per process before any activity. It initializes Hawk
 * storage, reads the asset me.properties, decrypts its text with Aesjiajiemi and stores the result
 * in ApiClient.BASE_URL, then asks AdConfigManager to fetch the ad config. A missing or blank
 * asset returns early, so no ad fetch starts. A decryption error is only logged, and the ad fetch
 * still runs with whatever BASE_URL already held.
 */
package sollenia.sollenia.sp.api;

import android.app.Application;
import android.util.Log;

import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.model.AdConfigResponse;
import sollenia.sollenia.sp.model.Aesjiajiemi;

public class App extends Application {
    private static final String TAG = "App";
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Hawk is initialized first, before any code later in startup can read from it.
        Hawk.init(this).build();
        
        try {
            String encryptedUrl = readAssetFile("me.properties");
            // A null result means the asset could not be opened; a null, empty or whitespace-only
            // result returns before initAdSystem.
            if (encryptedUrl == null || encryptedUrl.trim().isEmpty()) {
                return;
            }
            String decryptedUrl = Aesjiajiemi.decrypt(encryptedUrl);
            // The base URL is assigned before initAdSystem starts the ad config request.
            ApiClient.BASE_URL = decryptedUrl;
        } catch (Exception e) {
            Log.e(TAG, "处理失败，联系QQ：123456789" + e.getMessage(), e);
        }

        initAdSystem();
    }

    private void initAdSystem() {
        // The manager is obtained with the Application as its context.
        AdConfigManager adManager = AdConfigManager.getInstance(this);
        
        boolean isFirstLaunch = adManager.isFirstLaunch();
        Log.d(TAG, "initAdSystem - isFirstLaunch: " + isFirstLaunch);
        
        // Both branches call fetchAdConfig with a callback that only logs; they differ only in
        // what is logged beforehand.
        if (isFirstLaunch) {
            Log.d(TAG, "First launch, fetching config only (no SDK init)");
            adManager.fetchAdConfig(new AdConfigManager.AdConfigCallback() {
                @Override
                public void onSuccess(AdConfigResponse.AdConfigData data) {
                    Log.d(TAG, "First launch config loaded");
                }
            });
        } else {
            Log.d(TAG, "Not first launch - canInit=" + adManager.canInitializeAd() 
                + ", appid=" + adManager.getSavedAppId()
                + ", lianmeng_id=" + adManager.getSavedLianmengId());
            adManager.fetchAdConfig(new AdConfigManager.AdConfigCallback() {
                @Override
                public void onSuccess(AdConfigResponse.AdConfigData data) {
                    Log.d(TAG, "Config refreshed");
                }
            });
        }
    }

    private String readAssetFile(String fileName) {
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open(fileName);
            Scanner scanner = new Scanner(inputStream, "UTF-8");
            // The "\\A" delimiter makes Scanner return the whole stream as one token; an empty
            // file yields "", and an IOException yields null.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}

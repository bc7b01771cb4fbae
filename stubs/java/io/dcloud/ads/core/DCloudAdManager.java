// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; init records its config, and setPrivacyConfig hands the config to the
// project's io.dcloud.openapi.poly.base.utils.PrivacyManager, as the SDK's own privacy manager
// would.
package io.dcloud.ads.core;

import android.content.Context;

import io.dcloud.openapi.core.DCloudAOLManager;
import io.dcloud.openapi.poly.base.utils.PrivacyManager;

public class DCloudAdManager {
    private static InitConfig sInitConfig;

    /** Records that the SDK was initialised with this config. */
    public static void init(Context context, InitConfig config) {
        if (context == null || config == null) {
            throw new IllegalArgumentException("context and config are required");
        }
        sInitConfig = config;
    }

    /** For tests: whether init has run. */
    public static boolean isInitialized() {
        return sInitConfig != null;
    }

    /** For tests: the config init was given last, or null. */
    public static InitConfig getInitConfig() {
        return sInitConfig;
    }

    /** Hands the privacy answers to PrivacyManager. */
    public static void setPrivacyConfig(PrivacyConfig config) {
        PrivacyManager.getInstance().updateConfig(config);
    }

    public static class InitConfig {
        private String appId;
        private String adId;

        public InitConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public InitConfig setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public String getAppId() {
            return appId;
        }

        public String getAdId() {
            return adId;
        }
    }

    /** The privacy answers the app gives: those PrivacyManager reads and four more. */
    public interface PrivacyConfig extends DCloudAOLManager.PrivacyConfig {
        boolean isCanUseSimOperator();

        boolean isCanUseSensor();

        boolean isCanGetOAID();

        boolean isCanGetIP();
    }
}

// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; only the privacy-config type the project's PrivacyManager reads.
package io.dcloud.openapi.core;

public class DCloudAOLManager {
    /** The user's privacy answers, as PrivacyManager reads them. */
    public interface PrivacyConfig {
        boolean isAdult();

        boolean isCanUsePhoneState();

        boolean isCanUseStorage();

        boolean isCanUseLocation();

        boolean isCanUseWifiState();

        boolean isCanGetInstallAppList();

        boolean isCanGetRunningApps();

        boolean isCanGetMacAddress();

        boolean isCanGetAndroidId();
    }
}

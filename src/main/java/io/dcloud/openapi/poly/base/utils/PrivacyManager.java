/*
 * Holds one process-wide privacy configuration in a lazily created singleton and copies its
 * permission flags into a string-keyed boolean map. Callers obtain the instance through
 * getInstance, push a config with updateConfig, then read either isPrivacyConfigSet or the map.
 * The map stays empty until the first update. The four default-value methods return fixed results
 * and do not touch that state.
 */
package io.dcloud.openapi.poly.base.utils;

import io.dcloud.openapi.core.DCloudAOLManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 隐私配置管理类，该类负责应用隐私协议和用户隐私偏好的处理。
 */
public class PrivacyManager {
    // 单例实例
    // singleton instance
    private static volatile PrivacyManager instance;

    // 隐私协议配置对象
    // privacy config
    private DCloudAOLManager.PrivacyConfig privacyConfig;

    // 隐私配置映射
    // privacy config map
    private final Map<String, Boolean> privacyMap = new HashMap<>();

    // 私有构造函数，防止外部实例化
    // private constructor
    private PrivacyManager() {}

    /**
     * 获取隐私配置管理实例
     * Get the PrivacyManager instance
     *
     * @return PrivacyManager instance
     */
    public static PrivacyManager getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each creating one. The volatile
        // field makes the finished object visible to other threads.
        if (instance == null) {
            synchronized (PrivacyManager.class) {
                if (instance == null) {
                    instance = new PrivacyManager();
                }
            }
        }

        return instance;
    }

    /**
     * 检查是否已经设置了隐私配置。
     * check whether a privacy config has been set
     */
    public boolean isPrivacyConfigSet() {
        return privacyConfig != null;
    }

    /**
     * 获取用户隐私偏好设置。
     * get user privacy settings
     */
    public Map<String, Boolean> getPrivacyMap() {
        // Returns the live field rather than a copy, so callers see later updates, and any change
        // they make alters the stored flags.
        return privacyMap;
    }

    /**
     * 更新隐私配置到内存
     * update privacy config
     * @param privacyConfig 隐私配置对象
     */
    public void updateConfig(DCloudAOLManager.PrivacyConfig privacyConfig) {
        // A null argument throws NullPointerException at the first put. By then the field is
        // already null, so isPrivacyConfigSet reports false while the map keeps the previous
        // flags.
        this.privacyConfig = privacyConfig;
        // Each call overwrites the same nine keys, so after an update they hold the latest
        // config's values.
        privacyMap.put("is_adult", privacyConfig.isAdult());
        privacyMap.put("is_can_use_phone_state", privacyConfig.isCanUsePhoneState());
        privacyMap.put("is_can_use_storage", privacyConfig.isCanUseStorage());
        privacyMap.put("is_can_use_location", privacyConfig.isCanUseLocation());
        privacyMap.put("is_can_use_wifi_state", privacyConfig.isCanUseWifiState());
        privacyMap.put("is_can_get_install_app_list", privacyConfig.isCanGetInstallAppList());
        privacyMap.put("is_can_get_running_apps", privacyConfig.isCanGetRunningApps());
        privacyMap.put("is_can_get_mac", privacyConfig.isCanGetMacAddress());
        privacyMap.put("is_can_get_android_id", privacyConfig.isCanGetAndroidId());
    }

    /**
     * 返回空字符串
     */
    public String getDefaultString() {
        return "";
    }

    /**
     * 返回null
     */
    public String[] getDefaultArray() {
        // Callers must handle a null result here, not an empty array.
        return null;
    }

    /**
     * 始终返回true
     */
    public boolean isDefaultEnabled() {
        return true;
    }

    /**
     * 返回空字符串
     */
    public String getDefaultText() {
        return "";
    }

}

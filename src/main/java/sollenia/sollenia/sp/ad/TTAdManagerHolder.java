/*
 * Initializes the uni-AD SDK once per process and gives it a fixed privacy configuration. The
 * three-argument init builds an InitConfig from the app ID and the optional ad ID, starts
 * DCloudAdManager with the application context, then installs the privacy config with sensors off,
 * and sets the static sInit flag afterwards. updatePrivacyConfig and setSensorEnabled can be
 * called later to replace the privacy config. isInitSuccess reports the flag.
 */
package sollenia.sollenia.sp.ad;

import android.content.Context;
import android.util.Log;

import io.dcloud.ads.core.DCloudAdManager;

/**
 * uni-AD 广告 SDK 初始化管理
 */
public class TTAdManagerHolder {
    private static final String TAG = "TTAdManagerHolder";
    /**
     * Becomes true only when the try block in init completes, and is reset to false if it throws,
     * so a failed init can be retried by calling init again.
     */
    private static boolean sInit;

    /**
     * 初始化 uni-AD SDK
     * @param context 应用上下文
     * @param appId 应用 ID
     */
    public static void init(Context context, String appId) {
        // Delegates with an empty ad ID, which the three-argument overload treats the same as null
        // and leaves unset.
        init(context, appId, "");
    }

    /**
     * 初始化 uni-AD SDK
     * @param context 应用上下文
     * @param appId 应用 ID
     * @param adId 广告标识，为空时不设置
     */
    public static void init(Context context, String appId, String adId) {
        // Once initialization has succeeded, later calls return here, so a second call with a
        // different appId or adId has no effect.
        if (sInit) {
            Log.d(TAG, "uni-AD SDK已初始化");
            return;
        }
        
        try {
            // The config has to be fully filled before DCloudAdManager.init receives it, so the ID
            // setters come first.
            DCloudAdManager.InitConfig initConfig = new DCloudAdManager.InitConfig();
            
            // 配置应用 ID
            initConfig.setAppId(appId);
            
            // 设置广告标识
            if (adId != null && !adId.isEmpty()) {
                initConfig.setAdId(adId);
            }
            
            // 初始化 SDK
            DCloudAdManager.init(context.getApplicationContext(), initConfig);
            
            // 更新隐私配置（不启用传感器）
            updatePrivacyConfig(false);
            
            // updatePrivacyConfig catches its own exceptions, so a failed privacy update still
            // lets the flag become true; only failures in building the config or in
            // DCloudAdManager.init reach the catch below.
            sInit = true;
            Log.d(TAG, "uni-AD SDK初始化成功");
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and the failure is not
            // reported to the caller beyond isInitSuccess staying false.
            Log.e(TAG, "uni-AD SDK初始化失败: " + e.getMessage());
            sInit = false;
        }
    }
    
    /**
     * 更新隐私配置
     * @param withSensor 是否允许使用传感器
     */
    public static void updatePrivacyConfig(boolean withSensor) {
        try {
            // Each call installs a new anonymous PrivacyConfig. Every answer is a constant except
            // isCanUseSensor, which returns the captured withSensor argument.
            DCloudAdManager.setPrivacyConfig(new DCloudAdManager.PrivacyConfig() {
                @Override
                public boolean isCanUsePhoneState() {
                    return true; // 设备信息
                }
                
                @Override
                public boolean isCanUseWifiState() {
                    return true; // WIFI状态
                }
                
                @Override
                public boolean isCanUseSimOperator() {
                    return true; // 运营商信息
                }
                
                @Override
                public boolean isCanGetAndroidId() {
                    return true; // AndroidID
                }
                
                @Override
                public boolean isCanGetRunningApps() {
                    return false; // 运行中的应用
                }
                
                @Override
                public boolean isCanUseStorage() {
                    return true; // 外接存储
                }
                
                @Override
                public boolean isCanUseLocation() {
                    return false; // 位置
                }
                
                @Override
                public boolean isCanUseSensor() {
                    // Returns false when called from init. Through setSensorEnabled it returns the
                    // caller's value.
                    return withSensor; // 传感器权限：false = 关闭
                }
                
                @Override
                public boolean isCanGetInstallAppList() {
                    return false; // 应用安装列表（关闭）
                }
                
                @Override
                public boolean isCanGetMacAddress() {
                    return false; // MAC地址（关闭）
                }
                
                @Override
                public boolean isCanGetOAID() {
                    return true; // OAID
                }
                
                @Override
                public boolean isAdult() {
                    return true; // 是否成年
                }
                
                @Override
                public boolean isCanGetIP() {
                    return true; // IP地址
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "更新隐私配置失败: " + e.getMessage());
        }
    }

    /**
     * 检查 SDK 是否已初始化
     */
    public static boolean isInitSuccess() {
        // Stays false until an init call gets through its try block.
        return sInit;
    }
    
    /**
     * 传感器功能开关
     */
    public static void setSensorEnabled(boolean enabled) {
        // 更新隐私配置，控制传感器权限
        updatePrivacyConfig(enabled);
        // Logged even if the privacy update failed, because that method swallows its own
        // exceptions.
        Log.d(TAG, "Sensor enabled: " + enabled);
    }
}

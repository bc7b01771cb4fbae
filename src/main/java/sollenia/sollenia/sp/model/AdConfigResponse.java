/*
 * Wraps a status code and message around a nested set of ad identifier strings, with plain getters
 * and setters and one check on the nested data. AdConfigData.isSplashAdValid returns true only
 * when both app_id and lianmeng_id are non-null and non-empty; the other three identifiers play no
 * part in it. No value is checked on set, so data, msg and every identifier may be null.
 */
package sollenia.sollenia.sp.model;

/**
 * 广告配置响应模型
 */
public class AdConfigResponse {
    /**
     * No value of code is interpreted here; callers decide what it means.
     */
    private int code;
    private String msg;
    private AdConfigData data;

    public AdConfigResponse() {}

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public AdConfigData getData() {
        return data;
    }

    public void setData(AdConfigData data) {
        this.data = data;
    }

    /**
     * A static nested class, so it can be created without an outer instance; each accessor pairs
     * one snake_case field with a camelCase name.
     */
    public static class AdConfigData {
        private String app_id;
        private String lianmeng_id;
        private String insert_id;
        private String native_id;
        private String jiliship_id;

        public String getAppId() {
            return app_id;
        }

        public void setAppId(String appId) {
            this.app_id = appId;
        }

        public String getLianmengId() {
            return lianmeng_id;
        }

        public void setLianmengId(String lianmengId) {
            this.lianmeng_id = lianmengId;
        }

        public String getInsertId() {
            return insert_id;
        }

        public void setInsertId(String insertId) {
            this.insert_id = insertId;
        }

        public String getNativeId() {
            return native_id;
        }

        public void setNativeId(String nativeId) {
            this.native_id = nativeId;
        }

        public String getJilishipId() {
            return jiliship_id;
        }

        public void setJilishipId(String jilishipId) {
            this.jiliship_id = jilishipId;
        }

        // 检查Splash广告配置是否有效
        public boolean isSplashAdValid() {
            // Null is tested before isEmpty so a missing value yields false instead of throwing;
            // for example app_id "a1" with lianmeng_id null gives false.
            return app_id != null 
                    && !app_id.isEmpty()
                    && lianmeng_id != null 
                    && !lianmeng_id.isEmpty();
        }
    }
}

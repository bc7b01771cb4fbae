/*
 * Result of resolving a play address: the core choice in nh, the direct flag, and the resolved
 * address nested in ParseData.
 */
package sollenia.sollenia.sp.model;

/**
 * 播放地址解析响应模型
 */
public class ParseVideoResponse {
    private int code;
    private String lx;
    // 播放器内核："exo" 或 "ijk"
    private String nh;
    // true 表示直连，使用原地址播放
    private boolean direct_play;
    private ParseData data;

    public ParseVideoResponse() {}

    public int getCode() {
        return code;
    }

    public String getLx() {
        return lx;
    }

    public String getNh() {
        return nh;
    }

    public boolean isDirectPlay() {
        return direct_play;
    }

    public ParseData getData() {
        return data;
    }

    /**
     * 解析成功、非直连且有播放地址时返回解析后的地址，否则返回原地址
     */
    public String getFinalPlayUrl(String fallbackUrl) {
        // Only code 1 counts as success. Code 1 with direct_play false and play_url "u" returns
        // "u". direct_play true, any other code such as 0, or a null data or play_url returns
        // fallbackUrl.
        if (code == 1 && !direct_play && data != null && data.getPlayUrl() != null) {
            return data.getPlayUrl();
        }
        return fallbackUrl;
    }

    public static class ParseData {
        private String play_url;

        public ParseData() {}

        public String getPlayUrl() {
            return play_url;
        }
    }
}

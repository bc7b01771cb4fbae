/*
 * One play source: its name, its episodes packed into url, and the code sent when resolving its
 * addresses.
 */
package sollenia.sollenia.sp.model;

/**
 * 播放源模型；url 为 "第1集$地址#第2集$地址"，code 作为解析接口的 bm 参数
 */
public class VodUrlWithPlayer {
    private String name;
    private String url;
    private String code;

    public VodUrlWithPlayer() {}

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }
}

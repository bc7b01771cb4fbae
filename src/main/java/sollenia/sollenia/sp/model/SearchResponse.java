/*
 * Search result response: a code and the matching videos as VideoModel items.
 */
package sollenia.sollenia.sp.model;

import java.util.List;

/**
 * 搜索响应模型
 */
public class SearchResponse {
    private int code;
    private List<VideoModel> list;

    public SearchResponse() {}

    public int getCode() {
        return code;
    }

    public List<VideoModel> getList() {
        return list;
    }
}

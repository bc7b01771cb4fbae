/*
 * Response with a code and the VideoModel items found in video_list.
 */
package sollenia.sollenia.sp.model;

import java.util.List;

/**
 * 视频列表响应模型（分类、筛选、发现、猜你喜欢、排行）
 */
public class VideoListResponse {
    private int code;
    private List<VideoModel> video_list;

    public VideoListResponse() {}

    public int getCode() {
        return code;
    }

    public List<VideoModel> getVideoList() {
        return video_list;
    }
}

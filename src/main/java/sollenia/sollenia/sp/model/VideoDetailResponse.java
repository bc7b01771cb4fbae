/*
 * Response wrapping a code and the VideoDetailData of one video.
 */
package sollenia.sollenia.sp.model;

/**
 * 视频详情响应模型
 */
public class VideoDetailResponse {
    private int code;
    private VideoDetailData data;

    public VideoDetailResponse() {}

    public int getCode() {
        return code;
    }

    public VideoDetailData getData() {
        return data;
    }
}

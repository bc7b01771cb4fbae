/*
 * Detail of one video: category id, display texts, an HTML synopsis and the list of play sources.
 * Score, year and the other texts are kept as the strings received.
 */
package sollenia.sollenia.sp.model;

import java.util.List;

/**
 * 视频详情数据模型
 */
public class VideoDetailData {
    private int type_id;
    private String vod_name;
    /**
     * Kept as a string, so a score such as "8.5" must be parsed by whoever needs a number.
     */
    private String vod_score;
    private String vod_pic;
    private String vod_remarks;
    private String vod_area;
    private String vod_year;
    private String vod_director;
    private String vod_actor;
    // HTML 简介
    private String vod_content;
    /**
     * One entry per play source; each VodUrlWithPlayer packs every episode of that source into its
     * url string.
     */
    private List<VodUrlWithPlayer> vod_url_with_player;

    public VideoDetailData() {}

    public int getTypeId() {
        return type_id;
    }

    public String getVodName() {
        return vod_name;
    }

    public String getVodScore() {
        return vod_score;
    }

    public String getVodPic() {
        return vod_pic;
    }

    public String getVodRemarks() {
        return vod_remarks;
    }

    public String getVodArea() {
        return vod_area;
    }

    public String getVodYear() {
        return vod_year;
    }

    public String getVodDirector() {
        return vod_director;
    }

    public String getVodActor() {
        return vod_actor;
    }

    public String getVodContent() {
        return vod_content;
    }

    public List<VodUrlWithPlayer> getVodUrlWithPlayer() {
        return vod_url_with_player;
    }
}

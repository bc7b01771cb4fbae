/*
 * One video as shown in lists: id, name, two pictures, score, remarks and hit count, all of them
 * strings except the id.
 */
package sollenia.sollenia.sp.model;

import java.io.Serializable;

/**
 * 视频列表项模型
 */
public class VideoModel implements Serializable {
    /**
     * Serializable lets a VideoModel travel in an Intent extra or Bundle. The fixed
     * serialVersionUID keeps serialized objects readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private int vod_id;
    private String vod_name;
    private String vod_pic;
    private String vod_pic_slide;
    private String vod_score;
    private String vod_remarks;
    private String vod_hits;

    public VideoModel() {}

    public int getVodId() {
        return vod_id;
    }

    public String getVodName() {
        return vod_name;
    }

    public String getVodPic() {
        return vod_pic;
    }

    public String getVodPicSlide() {
        return vod_pic_slide;
    }

    public String getVodScore() {
        return vod_score;
    }

    public String getVodRemarks() {
        return vod_remarks;
    }

    public String getVodHits() {
        return vod_hits;
    }
}

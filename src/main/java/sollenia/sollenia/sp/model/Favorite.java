/*
 * Room row for one favorited video, stamped with the time it was built.
 */
package sollenia.sollenia.sp.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 收藏（每个视频一条）
 */
@Entity(tableName = "favorite")
public class Favorite {
    /**
     * videoId is the primary key, so there is at most one favorite row per video.
     */
    @PrimaryKey
    private int videoId;
    private String title;
    private String coverImage;
    private String remarks;
    private String score;
    private long createTime;

    public Favorite(int videoId, String title, String coverImage, String remarks, String score) {
        this.videoId = videoId;
        this.title = title;
        this.coverImage = coverImage;
        this.remarks = remarks;
        this.score = score;
        // Room builds loaded rows through this constructor, matching its parameters to fields by
        // name, then sets createTime through its setter, so a loaded row keeps its stored time
        // instead of the load time.
        this.createTime = System.currentTimeMillis();
    }

    public int getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getScore() {
        return score;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}

/*
 * Room row recording where playback of one video stopped: the source, episode and position, plus a
 * cover and the time of the last update.
 */
package sollenia.sollenia.sp.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 播放记录（每个视频一条）
 */
@Entity(tableName = "play_history")
public class PlayHistory {
    /**
     * One row per video: saving history for a video that already has a row uses the same key.
     */
    @PrimaryKey
    private int videoId;
    private String videoTitle;
    private String videoUrl;
    private String currentSource;
    private int currentEpisode;
    private long playPosition;
    private String coverImage;
    private long updateTime;

    public PlayHistory(int videoId, String videoTitle, String videoUrl, String currentSource, int currentEpisode, long playPosition) {
        this.videoId = videoId;
        this.videoTitle = videoTitle;
        this.videoUrl = videoUrl;
        this.currentSource = currentSource;
        this.currentEpisode = currentEpisode;
        this.playPosition = playPosition;
        // Set to the current time in milliseconds on each construction; Room replaces it through
        // setUpdateTime when it reads a stored row.
        this.updateTime = System.currentTimeMillis();
    }

    public int getVideoId() {
        return videoId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getCurrentSource() {
        return currentSource;
    }

    public int getCurrentEpisode() {
        return currentEpisode;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public String getCoverImage() {
        return coverImage;
    }

    /**
     * coverImage is not a constructor parameter, so it is null until set here; Room fills it the
     * same way on load.
     */
    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}

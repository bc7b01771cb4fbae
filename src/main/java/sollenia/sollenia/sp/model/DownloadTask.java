/*
 * Plain holder for one episode download: which video and episode it is, where it comes from and
 * where it is saved, and its status and progress. contentId is meant to be built with
 * generateContentId, so one episode of a video maps to one key. status takes one of the STATUS_
 * constants. The size and progress fields are set from outside, and nothing here derives one from
 * another.
 */
package sollenia.sollenia.sp.model;

/**
 * 下载任务，由 VideoDownloadManager 保存（Gson JSON）
 */
public class DownloadTask {
    // 任务状态
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_FAILED = 3;

    private String contentId;
    private int videoId;
    private String videoName;
    private String episodeName;
    private int episodeIndex;
    private String downloadUrl;
    private String coverImage;
    /**
     * Holds a STATUS_ value; a task made with the no-argument constructor starts at 0, which reads
     * as STATUS_WAITING.
     */
    private int status;
    /**
     * Unlike Favorite and PlayHistory, this is not stamped automatically; it stays 0 until
     * setCreateTime is called.
     */
    private long createTime;
    // 本地文件路径
    private String filePath;
    private long downloadedSize;
    /**
     * totalSize stays 0 until it is set, so any division of downloadedSize by it needs a zero
     * check first.
     */
    private long totalSize;
    // 0-100
    private int progress;

    public DownloadTask() {}

    /** 同一视频的同一集总是得到同一个 ID，例如 12_0 */
    public static String generateContentId(int videoId, int episodeIndex) {
        // The underscore keeps ids apart: video 1 episode 23 gives "1_23" and video 12 episode 3
        // gives "12_3", which plain concatenation would both turn into "123".
        return videoId + "_" + episodeIndex;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    public int getEpisodeIndex() {
        return episodeIndex;
    }

    public void setEpisodeIndex(int episodeIndex) {
        this.episodeIndex = episodeIndex;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}

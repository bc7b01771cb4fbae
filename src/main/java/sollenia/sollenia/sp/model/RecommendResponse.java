/*
 * Response for recommendations: a list of sections, each with a kind in lx, a name, an icon and
 * its videos.
 */
package sollenia.sollenia.sp.model;

import java.util.List;

/**
 * 推荐与私人定制响应模型
 */
public class RecommendResponse {
    private int code;
    private List<RecommendItem> list;

    public RecommendResponse() {}

    public int getCode() {
        return code;
    }

    public List<RecommendItem> getList() {
        return list;
    }

    /**
     * 推荐栏目；lx 为 "轮播图" 时是轮播图，否则是普通栏目
     */
    public static class RecommendItem {
        /**
         * Any value other than the carousel marker in the class comment means a plain section, and
         * that includes null.
         */
        private String lx;
        private String name;
        private String icon;
        private List<VideoModel> video_list;

        public RecommendItem() {}

        public String getLx() {
            return lx;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public List<VideoModel> getVideoList() {
            return video_list;
        }
    }
}

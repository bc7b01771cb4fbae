/*
 * Feeds a RecyclerView with an optional full-width filter bar at position 0, followed by one card
 * per video. When typeExtend is set, every adapter position sits one ahead of its index in
 * videoList, and a grid span lookup stretches the filter row across all columns. The filter row
 * builds three horizontal lists (class, area, year) from comma-separated strings in typeExtend,
 * each headed by "全部". A tap stores the chosen index and reports only that one dimension to the
 * OnFilterChangeListener. The selected indices live in this adapter, so they survive rebinding and
 * can be set or reset from outside.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.TypeExtend;
import sollenia.sollenia.sp.model.VideoModel;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * View type ids; TYPE_FILTER is returned only for position 0 and only while typeExtend is
     * non-null.
     */
    private static final int TYPE_FILTER = 0;
    private static final int TYPE_VIDEO = 1;
    
    private List<VideoModel> videoList;
    private Context context;
    private OnItemClickListener listener;
    private OnFilterChangeListener filterChangeListener;
    private TypeExtend typeExtend;
    /**
     * These are rebuilt on every bind of the filter row and stay null until the first bind, hence
     * the null checks wherever they are used.
     */
    private FilterAdapter classAdapter, areaAdapter, yearAdapter;

    // 保存筛选选中位置
    private int selectedClassPosition = 0;
    private int selectedAreaPosition = 0;
    private int selectedYearPosition = 0;
    private int selectedSortButton = -1; // -1表示未选中
    
    public interface OnItemClickListener {
        void onItemClick(VideoModel video);
    }

    /**
     * Each call carries a single changed dimension and null for the others; an empty string means
     * the "全部" entry was picked. This adapter always passes null for sort.
     */
    public interface OnFilterChangeListener {
        /**
         * @param classType 分类
         * @param area 地区
         * @param year 年份
         * @param sort 排序
         */
        void onFilterChange(String classType, String area, String year, String sort);
    }
    
    /**
     * Keeps the caller's list itself, not a copy, so changes to it appear only after the caller
     * issues a notify call.
     */
    public VideoAdapter(Context context, List<VideoModel> videoList) {
        this.context = context;
        this.videoList = videoList;
    }
    
    /**
     * Changing this alters getItemCount and the position-to-data mapping but notifies nothing, so
     * the caller must refresh the adapter afterwards.
     */
    public void setTypeExtend(TypeExtend typeExtend) {
        this.typeExtend = typeExtend;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnFilterChangeListener(OnFilterChangeListener listener) {
        this.filterChangeListener = listener;
    }

    /**
     * 设置筛选选中位置
     */
    public void setSelectedPositions(int classPos, int areaPos, int yearPos) {
        this.selectedClassPosition = classPos;
        this.selectedAreaPosition = areaPos;
        this.selectedYearPosition = yearPos;
        
        // Before the filter row has been bound the inner adapters are null; the stored indices are
        // then applied later by setupFilterLayout.
        if (classAdapter != null) {
            classAdapter.setSelectedPosition(classPos);
        }
        if (areaAdapter != null) {
            areaAdapter.setSelectedPosition(areaPos);
        }
        if (yearAdapter != null) {
            yearAdapter.setSelectedPosition(yearPos);
        }
    }

    /**
     * 获取当前选中的分类位置
     */
    public int getSelectedClassPosition() {
        return selectedClassPosition;
    }
    
    /**
     * 获取当前选中的地区位置
     */
    public int getSelectedAreaPosition() {
        return selectedAreaPosition;
    }
    
    /**
     * 获取当前选中的年份位置
     */
    public int getSelectedYearPosition() {
        return selectedYearPosition;
    }
    
    @Override
    public int getItemViewType(int position) {
        // 第一个是筛选栏
        if (position == 0 && typeExtend != null) {
            // Example: with typeExtend set and 10 videos, position 0 is the filter row and
            // positions 1 to 10 are videos; without it, all ten positions are videos.
            return TYPE_FILTER;
        }
        return TYPE_VIDEO;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's own view type, which onCreateViewHolder chose, so the cast to
        // VideoViewHolder below matches the inflated layout.
        if (holder.getItemViewType() == TYPE_FILTER) {
            setupFilterLayout(holder.itemView);
        } else {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // 视频数据需要调整位置索引
            int dataPosition = typeExtend != null ? position - 1 : position;
            // Example: with typeExtend set, position 3 maps to dataPosition 2. The bounds check
            // keeps a stale position from throwing when the list shrank without a matching notify.
            if (dataPosition >= 0 && dataPosition < videoList.size()) {
                VideoModel item = videoList.get(dataPosition);
                videoHolder.titleText.setText(item.getVodName());
                // A null score is shown as "0.0", and a null remark as an empty string.
                videoHolder.scoreText.setText("评分: " + (item.getVodScore() != null ? item.getVodScore() : "0.0"));
                videoHolder.remarksText.setText(item.getVodRemarks() != null ?item.getVodRemarks() : "");

                if (item.getVodPic() != null && !item.getVodPic().isEmpty()) {
                    Glide.with(context)
                        .load(item.getVodPic())
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .error(R.drawable.ic_launcher_foreground)
                        .into(videoHolder.posterImage);
                } else {
                    // Clearing cancels any Glide load still pending for this recycled holder, so
                    // an earlier row's poster cannot arrive later and overwrite the fallback icon.
                    Glide.with(context).clear(videoHolder.posterImage);
                    videoHolder.posterImage.setImageResource(R.drawable.ic_launcher_foreground);
                }

                // The lambda captures the model bound right now, so a tap reports this row's video
                // even if the list changes before the next rebind.
                videoHolder.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                });
            } else {
                // 防止数组越界
                videoHolder.itemView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        int videoCount = videoList.size();
        // One extra slot for the filter row. Example: 20 videos with typeExtend set give 21 items.
        return typeExtend != null ? videoCount + 1 : videoCount;
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The span lookup is installed only for a grid; with any other layout manager the filter
        // row is simply laid out as an ordinary item.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // The lookup calls getItemViewType at query time, so it follows typeExtend even if
            // that is set after attachment.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 筛选栏占满全宽，视频占1列
                    return getItemViewType(position) == TYPE_FILTER ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type has its own layout: item_shaixuan for the filter row, item_video_grid for
        // a video card.
        if (viewType == TYPE_FILTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_shaixuan, parent, false);
            return new FilterViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_video_grid, parent, false);
            return new VideoViewHolder(view);
        }
    }

    /**
     * 设置筛选栏布局
     */
    private void setupFilterLayout(View filterView) {
        // Without typeExtend there are no filter options to build.
        if (typeExtend == null) return;

        RecyclerView recyclerViewClass = filterView.findViewById(R.id.recycler_view_class);
        RecyclerView recyclerViewArea = filterView.findViewById(R.id.recycler_view_area);
        RecyclerView recyclerViewYear = filterView.findViewById(R.id.recycler_view_year);

        // 准备分类数据
        List<String> categories = new ArrayList<>();
        categories.add("全部");
        // Example: "动作, 喜剧" splits and trims to the list 全部, 动作, 喜剧. An empty part between two
        // commas stays in the list as an empty entry.
        if (typeExtend.getClassType() != null && !typeExtend.getClassType().isEmpty()) {
            String[] classes = typeExtend.getClassType().split(",");
            for (String cls : classes) {
                categories.add(cls.trim());
            }
        }

        // 准备地区数据
        List<String> areas = new ArrayList<>();
        areas.add("全部");
        if (typeExtend.getArea() != null && !typeExtend.getArea().isEmpty()) {
            String[] areaArray = typeExtend.getArea().split(",");
            for (String a : areaArray) {
                areas.add(a.trim());
            }
        }

        // 准备年份数据
        List<String> years = new ArrayList<>();
        years.add("全部");
        if (typeExtend.getYear() != null && !typeExtend.getYear().isEmpty()) {
            String[] yearArray = typeExtend.getYear().split(",");
            for (String y : yearArray) {
                years.add(y.trim());
            }
        }

        // 创建适配器
        classAdapter = new FilterAdapter(context, categories, 0, (item, type, position) -> {
            selectedClassPosition = position;
            String classFilter = "全部".equals(item) ? "" : item;
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(classFilter, null, null, null);
            }
        });

        // Same pattern as the class list, but the area value goes in the second argument.
        areaAdapter = new FilterAdapter(context, areas, 1, (item, type, position) -> {
            selectedAreaPosition = position;
            String areaFilter = "全部".equals(item) ? "" : item;
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(null, areaFilter, null, null);
            }
        });

        // Same pattern again; the year value goes in the third argument.
        yearAdapter = new FilterAdapter(context, years, 2, (item, type, position) -> {
            selectedYearPosition = position;
            String yearFilter = "全部".equals(item) ? "" : item;
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(null, null, yearFilter, null);
            }
        });

        // 设置RecyclerView
        recyclerViewClass.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewArea.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewYear.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        recyclerViewClass.setAdapter(classAdapter);
        recyclerViewArea.setAdapter(areaAdapter);
        recyclerViewYear.setAdapter(yearAdapter);

        // 恢复选中状态
        if (classAdapter != null) {
            // The adapters above are new on every bind, so the stored indices are pushed back into
            // them to keep the highlighted entry across scrolling and rebinds.
            classAdapter.setSelectedPosition(selectedClassPosition);
        }
        if (areaAdapter != null) {
            areaAdapter.setSelectedPosition(selectedAreaPosition);
        }
        if (yearAdapter != null) {
            yearAdapter.setSelectedPosition(selectedYearPosition);
        }

    }

    /**
     * 重置筛选选中位置
     */
    public void resetFilterSelections() {
        // Index 0 is the "全部" entry of every list. Resetting updates the highlight only and does
        // not call the filter listener.
        selectedClassPosition = 0;
        selectedAreaPosition = 0;
        selectedYearPosition = 0;
        if (classAdapter != null) {
            classAdapter.setSelectedPosition(0);
        }
        if (areaAdapter != null) {
            areaAdapter.setSelectedPosition(0);
        }
        if (yearAdapter != null) {
            yearAdapter.setSelectedPosition(0);
        }
    }
    
    public void restoreFilterSelections() {
    }

    /**
     * Caches the card's views once per holder so that binding does not repeat findViewById.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView posterImage;
        TextView scoreText;
        TextView remarksText;
        TextView titleText;
        
        VideoViewHolder(View view) {
            super(view);
            posterImage = view.findViewById(R.id.iv_video_poster);
            scoreText = view.findViewById(R.id.tv_video_score);
            remarksText = view.findViewById(R.id.tv_video_remarks);
            titleText = view.findViewById(R.id.tv_video_title);
        }
    }

    /**
     * Holds no view references; setupFilterLayout looks up the three lists on every bind.
     */
    static class FilterViewHolder extends RecyclerView.ViewHolder {
        FilterViewHolder(View view) {
            super(view);
        }
    }
}

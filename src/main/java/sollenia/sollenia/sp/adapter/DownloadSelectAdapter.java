/*
 * Presents an episode grid for choosing downloads. Each entry is a string whose text before the
 * first '$' is shown as the name. The selection is kept as a set of positions, and a separate set
 * marks positions already downloaded; those rows are drawn grey with a status label and ignore
 * taps. toggleSelection and selectAll change the selection, rebind, and report the new count to
 * the OnSelectionChangedListener. getSelectedEpisodes maps the positions back to the raw strings.
 * Because state is stored by index, updateEpisodes clears the selection.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sollenia.sollenia.sp.R;

/**
 * 下载选集适配器
 * 用于显示可下载的集数和选择功能
 */
public class DownloadSelectAdapter extends RecyclerView.Adapter<DownloadSelectAdapter.ViewHolder> {

    private Context context;
    /**
     * Raw entries: only the part before the first '$' is displayed, while getSelectedEpisodes
     * returns the whole string.
     */
    private List<String> episodes; // 集数列表
    /**
     * Indices into episodes held in a HashSet, so there are no duplicates and no defined order.
     */
    private Set<Integer> selectedPositions; // 选中的位置
    /**
     * setDownloadedPositions replaces this whole set and keeps the caller's set object instead of
     * copying it.
     */
    private Set<Integer> downloadedPositions; // 已下载的位置
    private OnSelectionChangedListener selectionChangedListener;

    public DownloadSelectAdapter(Context context, List<String> episodes) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount, selectAll and getSelectedEpisodes
        // need no null checks.
        this.episodes = episodes != null ? episodes : new ArrayList<>();
        this.selectedPositions = new HashSet<>();
        this.downloadedPositions = new HashSet<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_download_select_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 提取集数名称（取 $ 之前的部分）
        String episodeData = episodes.get(position);
        // split takes a regex, so '$' is escaped. "EP01$abc" gives "EP01", and a string without
        // '$' stays whole. A string made only of '$' splits into an empty array, so "$$" at
        // position 2 falls back to "第3集".
        String[] parts = episodeData.split("\\$");
        String episodeName = parts.length > 0 ? parts[0] : "第" + (position + 1) + "集";
        
        holder.tvEpisodeName.setText(episodeName);

        // 检查是否已下载
        boolean isDownloaded = downloadedPositions.contains(position);
        // 检查是否选中
        boolean isSelected = selectedPositions.contains(position);

        // Downloaded takes priority over selected, so a position in both sets is drawn as
        // downloaded. Each branch sets every view, so recycled rows carry no stale state.
        if (isDownloaded) {
            // 已下载状态
            holder.llContainer.setBackgroundResource(R.drawable.xuanji);
            holder.tvEpisodeName.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setText("已下载");
            holder.ivCheckMark.setVisibility(View.GONE);
            holder.itemView.setEnabled(false);
        } else if (isSelected) {
            // 选中状态
            holder.llContainer.setBackgroundResource(R.drawable.episode_selector);
            holder.tvEpisodeName.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            holder.tvStatus.setVisibility(View.GONE);
            holder.ivCheckMark.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(true);
        } else {
            // 默认状态
            holder.llContainer.setBackgroundResource(R.drawable.xuanji);
            holder.tvEpisodeName.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.tvStatus.setVisibility(View.GONE);
            holder.ivCheckMark.setVisibility(View.GONE);
            holder.itemView.setEnabled(true);
        }

        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            // isDownloaded is captured at bind time. Downloaded rows are also disabled, so taps on
            // them do nothing.
            if (!isDownloaded) {
                toggleSelection(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /**
     * 切换选中状态
     */
    private void toggleSelection(int position) {
        // On a Set<Integer>, remove(position) boxes the int and removes by value. Only this one
        // row is rebound afterwards.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
        
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(getSelectedCount());
        }
    }

    /**
     * 全选/取消全选
     */
    public void selectAll(boolean selectAll) {
        // Clearing first makes both modes replace the selection. With 5 episodes and 1 and 3
        // downloaded, select-all gives {0, 2, 4}, a count of 3. false leaves the set empty, and
        // the listener fires in both cases.
        selectedPositions.clear();
        if (selectAll) {
            for (int i = 0; i < episodes.size(); i++) {
                if (!downloadedPositions.contains(i)) {
                    selectedPositions.add(i);
                }
            }
        }
        notifyDataSetChanged();
        
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(getSelectedCount());
        }
    }

    /**
     * 获取选中的数量
     */
    public int getSelectedCount() {
        // Positions selected before being marked downloaded are still counted, because
        // setDownloadedPositions does not remove them from the selection.
        return selectedPositions.size();
    }

    /**
     * 获取选中的位置列表
     */
    public List<Integer> getSelectedPositions() {
        // Returns a copy in HashSet iteration order, so callers cannot change the internal set
        // through it.
        return new ArrayList<>(selectedPositions);
    }

    /**
     * 获取选中的集数数据列表
     */
    public List<String> getSelectedEpisodes() {
        List<String> selectedEpisodes = new ArrayList<>();
        for (int position : selectedPositions) {
            // The range check skips any index beyond the current list. Results follow set
            // iteration order, not episode order.
            if (position >= 0 && position < episodes.size()) {
                selectedEpisodes.add(episodes.get(position));
            }
        }
        return selectedEpisodes;
    }

    /**
     * 设置已下载的位置
     */
    public void setDownloadedPositions(Set<Integer> downloadedPositions) {
        this.downloadedPositions = downloadedPositions != null ? downloadedPositions : new HashSet<>();
        notifyDataSetChanged();
    }

    /**
     * 更新集数列表
     */
    public void updateEpisodes(List<String> newEpisodes) {
        // The selection is cleared because old indices would point to different episodes. The
        // downloaded set is kept as it was.
        this.episodes = newEpisodes != null ? newEpisodes : new ArrayList<>();
        this.selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * 设置选择变化监听器
     */
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    /**
     * ViewHolder
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llContainer;
        TextView tvEpisodeName;
        TextView tvStatus;
        ImageView ivCheckMark;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            llContainer = itemView.findViewById(R.id.ll_episode_container);
            tvEpisodeName = itemView.findViewById(R.id.tv_episode_name);
            tvStatus = itemView.findViewById(R.id.tv_episode_status);
            ivCheckMark = itemView.findViewById(R.id.iv_check_mark);
        }
    }

    /**
     * 选择变化监听器
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }
}

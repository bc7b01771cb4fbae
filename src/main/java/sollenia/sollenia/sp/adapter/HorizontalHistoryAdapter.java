/*
 * Binds a horizontal row of play-history entries, each showing a cover, a title and the episode
 * reached, and opens the player for that video on tap. The list is held by reference. updateData
 * swaps it and redraws all items. Each holder installs its click handler once, in its constructor,
 * and looks up the entry at click time, so a tap always uses the current list rather than the
 * entry from an earlier binding.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.PlayHistory;

/**
 * 我的页面：横向最近观看列表适配器
 */
public class HorizontalHistoryAdapter extends RecyclerView.Adapter<HorizontalHistoryAdapter.ViewHolder> {

    private Context context;
    private List<PlayHistory> historyList;

    public HorizontalHistoryAdapter(Context context, List<PlayHistory> historyList) {
        this.context = context;
        // The list may be null, which getItemCount treats as empty.
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_horizontal_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(historyList.get(position));
    }

    @Override
    public int getItemCount() {
        return historyList != null ? historyList.size() : 0;
    }

    /**
     * 更新数据
     */
    public void updateData(List<PlayHistory> newHistoryList) {
        this.historyList = newHistoryList;
        // A full redraw is used because the new list may differ from the old one in length and
        // order.
        notifyDataSetChanged();
    }

    /**
     * A non-static inner class, so the click handler can reach the adapter's context and its
     * current historyList.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivCover;
        private TextView tvVideoName;
        private TextView tvEpisode;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvVideoName = itemView.findViewById(R.id.tv_video_name);
            tvEpisode = itemView.findViewById(R.id.tv_episode);

            // 点击打开播放页，播放页按 video_id 读取播放记录继续播放
            itemView.setOnClickListener(v -> {
                // The position is read at click time; NO_POSITION means the holder is being
                // removed or rebound, and the tap is then ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    PlayHistory history = historyList.get(position);
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("video_id", history.getVideoId());
                    context.startActivity(intent);
                }
            });
        }

        public void bind(PlayHistory history) {
            tvVideoName.setText(history.getVideoTitle());
            // The stored episode index is 0-based, so a stored 2 is shown as 看到第3集.
            tvEpisode.setText("看到第" + (history.getCurrentEpisode() + 1) + "集");

            // A null or empty cover address skips Glide and sets the launcher drawable directly.
            // An address that fails to load falls back to the same drawable through error().
            if (history.getCoverImage() != null && !history.getCoverImage().isEmpty()) {
                Glide.with(context)
                        .load(history.getCoverImage())
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .error(R.drawable.ic_launcher_foreground)
                        .into(ivCover);
            } else {
                ivCover.setImageResource(R.drawable.ic_launcher_foreground);
            }
        }
    }
}

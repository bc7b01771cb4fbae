/*
 * Adapter for the horizontal episode picker. Each entry has the form "name$url"; the row shows the
 * part before the dollar sign, and a tap passes the position and the part after it to the
 * listener. The selected row gets a different background and white text. The selection changes
 * only through setSelectedPosition; tapping a row does not move it. Lists are copied on entry, so
 * later changes to the caller's list do not affect the adapter.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;

/**
 * 选集横向列表适配器，每项为 "集名$地址"，显示集名，点击时回调位置和地址
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    private Context context;
    private List<String> episodes;
    /**
     * The selection starts at 0, and updateEpisodes does not reset it.
     */
    private int selectedPosition = 0;
    private OnEpisodeClickListener listener;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(int position, String episodeUrl);
    }

    public EpisodeAdapter(Context context, List<String> episodes) {
        this.context = context;
        // The list is copied, so getItemCount cannot change without a notification.
        this.episodes = new ArrayList<>(episodes);
    }

    public void setOnEpisodeClickListener(OnEpisodeClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void updateEpisodes(List<String> newEpisodes) {
        this.episodes = new ArrayList<>(newEpisodes);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The dollar sign is escaped because split takes a regex. Example: "EP1$u" gives ["EP1",
        // "u"]. An entry of just "$" splits to an empty array, so the numbered label is used.
        String[] parts = episodes.get(position).split("\\$");
        holder.tvEpisodeName.setText(parts.length > 0 ? parts[0] : "第" + (position + 1) + "集");

        boolean isSelected = position == selectedPosition;
        holder.tvEpisodeName.setBackgroundResource(isSelected ? R.drawable.episode_selector : R.drawable.xuanji);
        holder.tvEpisodeName.setTextColor(ContextCompat.getColor(context, isSelected ? R.color.white : R.color.black));

        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time. NO_POSITION means the row is being removed or is
            // not yet laid out, so the tap is ignored.
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition == RecyclerView.NO_POSITION || listener == null) {
                return;
            }
            String[] clickedParts = episodes.get(clickedPosition).split("\\$");
            // An entry with no dollar sign has only one part, so the listener gets an empty URL.
            listener.onEpisodeClick(clickedPosition, clickedParts.length >= 2 ? clickedParts[1] : "");
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvEpisodeName;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEpisodeName = itemView.findViewById(R.id.tv_episode_name);
        }
    }
}

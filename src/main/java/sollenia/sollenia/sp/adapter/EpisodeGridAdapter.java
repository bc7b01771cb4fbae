/*
 * Shows a grid of episode entries, each a string of the form name$address, and displays only the
 * part before the first $, with one position styled as selected. A click only reports the position
 * and the displayed name to the listener. It does not move the highlight, so the caller must call
 * setSelectedPosition itself. updateEpisodes replaces the whole list and redraws every item.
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
 * 选集弹窗网格适配器，每项为 "集名$地址"，显示集名，点击时回调位置和集名
 */
public class EpisodeGridAdapter extends RecyclerView.Adapter<EpisodeGridAdapter.ViewHolder> {

    private Context context;
    private List<String> episodes;
    private int selectedPosition = 0;
    private OnEpisodeClickListener listener;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(int position, String episodeName);
    }

    public EpisodeGridAdapter(Context context, List<String> episodes) {
        this.context = context;
        // The list is copied, so later changes to the caller's list cannot alter the items behind
        // the adapter's back without a notify call.
        this.episodes = new ArrayList<>(episodes);
    }

    public void setOnEpisodeClickListener(OnEpisodeClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // A full redraw is used because both the previously selected item and the new one must
        // change background and text color.
        notifyDataSetChanged();
    }

    public void updateEpisodes(List<String> newEpisodes) {
        this.episodes = new ArrayList<>(newEpisodes);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_episode_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The dollar sign is escaped because a bare $ is an end-of-input anchor in a regex;
        // "Ep1$addr" splits into "Ep1" and "addr".
        String[] parts = episodes.get(position).split("\\$");
        // The fallback only applies when split returns an empty array, as for an entry of just
        // "$"; at position 2 it shows 第3集 because the count is 1-based.
        String episodeName = parts.length > 0 ? parts[0] : "第" + (position + 1) + "集";
        holder.tvEpisodeName.setText(episodeName);

        boolean isSelected = position == selectedPosition;
        holder.tvEpisodeName.setBackgroundResource(isSelected ? R.drawable.episode_selector : R.drawable.xuanji);
        holder.tvEpisodeName.setTextColor(ContextCompat.getColor(context, isSelected ? R.color.white : R.color.black));

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind time, because items
            // can shift after binding; NO_POSITION means the holder no longer maps to an item.
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION && listener != null) {
                // The name passed back is the displayed text: the part before $ or the fallback
                // label, never the full entry.
                listener.onEpisodeClick(clickedPosition, holder.tvEpisodeName.getText().toString());
            }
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

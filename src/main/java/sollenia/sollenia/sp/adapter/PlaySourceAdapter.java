/*
 * Shows play source names in a list, with one item styled as selected. A click moves the selection
 * itself and then passes the position to the listener, so after a tap the caller has no need to
 * call setSelectedPosition. That method is for setting the selection from outside. The list is
 * kept by reference and is expected to be non-null, since getItemCount reads its size directly.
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

import java.util.List;

import sollenia.sollenia.sp.R;

/**
 * 播放源横向列表适配器：显示播放源名称，点击时选中该项并回调位置
 */
public class PlaySourceAdapter extends RecyclerView.Adapter<PlaySourceAdapter.ViewHolder> {

    private Context context;
    private List<String> playSources;
    /**
     * Starts at 0, so the first source is highlighted until told otherwise; a value outside the
     * list leaves no item highlighted.
     */
    private int selectedPosition = 0;
    private OnPlaySourceClickListener listener;

    public interface OnPlaySourceClickListener {
        void onPlaySourceClick(int position);
    }

    public PlaySourceAdapter(Context context, List<String> playSources) {
        this.context = context;
        this.playSources = playSources;
    }

    public void setOnPlaySourceClickListener(OnPlaySourceClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Redraws everything so both the old and the new selected item pick up their new
        // background and text color.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_play_source, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvPlaySourceName.setText(playSources.get(position));

        boolean isSelected = position == selectedPosition;
        // Uses the same drawables and colors as the selected and unselected states in
        // EpisodeGridAdapter, so the two lists look alike.
        holder.tvPlaySourceName.setBackgroundResource(isSelected ? R.drawable.episode_selector : R.drawable.xuanji);
        holder.tvPlaySourceName.setTextColor(ContextCompat.getColor(context, isSelected ? R.color.white : R.color.black));

        holder.itemView.setOnClickListener(v -> {
            int clickedPosition = holder.getAdapterPosition();
            // The guard covers both the selection change and the callback, so a tap on a holder
            // being removed changes nothing.
            if (clickedPosition != RecyclerView.NO_POSITION) {
                setSelectedPosition(clickedPosition);
                if (listener != null) {
                    listener.onPlaySourceClick(clickedPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return playSources.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPlaySourceName;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPlaySourceName = itemView.findViewById(R.id.tv_play_source_name);
        }
    }
}

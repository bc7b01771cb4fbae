/*
 * Shows a list of play-source names in a RecyclerView and tracks one selected index. The selected
 * row is drawn in purple_200 with its check icon visible, and the other rows use a theme-dependent
 * color with the icon hidden. The selection changes either from outside through
 * setSelectedPosition or by tapping a row. Both paths refresh just the old and new rows, but only
 * a tap reports the new index to the registered OnPlaySourceClickListener. The name list is read
 * by position on every bind and count, so it must not be null.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sollenia.sollenia.sp.R;

public class PlaySourceGridAdapter extends RecyclerView.Adapter<PlaySourceGridAdapter.PlaySourceGridViewHolder> {
    private static final String TAG = "PlaySourceGridAdapter";

    private List<String> playSources;
    private OnPlaySourceClickListener listener;
    private Context context;
    /**
     * Starts at 0, so the first source is highlighted before any tap or call to
     * setSelectedPosition.
     */
    private int selectedPosition = 0;

    public interface OnPlaySourceClickListener {
        void onPlaySourceClick(int position);
    }

    public PlaySourceGridAdapter(Context context, List<String> playSources) {
        this.context = context;
        this.playSources = playSources;
    }

    public void setOnPlaySourceClickListener(OnPlaySourceClickListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the highlight without calling the listener. Rebinding only the old and new rows lets
     * each redraw its color and check icon; for example, moving from 0 to 2 rebinds rows 0 and 2.
     */
    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        this.selectedPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(position);
    }
    
    /**
     * Keeps selectedPosition as it is, so the same index stays highlighted in the new list, and an
     * index past its end highlights no row.
     */
    public void updatePlaySources(List<String> newPlaySources) {
        this.playSources = newPlaySources;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PlaySourceGridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_play_source_list, parent, false);
        return new PlaySourceGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaySourceGridViewHolder holder, int position) {
        holder.bind(playSources.get(position), position == selectedPosition);
        
        holder.itemView.setOnClickListener(v -> {
            Log.e(TAG, "【播放源点击】position=" + holder.getAdapterPosition());
            // Reads the holder's position at tap time rather than the bound position, because rows
            // may have moved since binding. NO_POSITION means the row is being removed, and the
            // tap is ignored.
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                int oldPosition = selectedPosition;
                selectedPosition = clickedPosition;
                
                Log.e(TAG, "【播放源切换】from=" + oldPosition + ", to=" + selectedPosition);
                
                // 更新UI
                if (oldPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(oldPosition);
                }
                notifyItemChanged(selectedPosition);
                
                // 触发监听器
                if (listener != null) {
                    Log.e(TAG, "【播放源回调】position=" + clickedPosition);
                    // The listener receives the same index that was already stored as selected
                    // above.
                    listener.onPlaySourceClick(clickedPosition);
                } else {
                    Log.e(TAG, "【播放源错误】listener为null");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return playSources.size();
    }

    static class PlaySourceGridViewHolder extends RecyclerView.ViewHolder {
        TextView tvPlaySourceName;
        ImageView ivPlaySourceCheck;
        LinearLayout llPlaySourceItem;

        public PlaySourceGridViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPlaySourceName = itemView.findViewById(R.id.tv_play_source_name);
            ivPlaySourceCheck = itemView.findViewById(R.id.iv_play_source_check);
            llPlaySourceItem = itemView.findViewById(R.id.ll_play_source_item);
        }

        /**
         * Both branches set the text color and the check icon's visibility, because holders are
         * reused and would otherwise keep the previous row's selected look.
         */
        public void bind(String playSourceName, boolean isSelected) {
            tvPlaySourceName.setText(playSourceName);
            
            // 设置选中状态
            if (isSelected) {
                tvPlaySourceName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.purple_200));
                ivPlaySourceCheck.setVisibility(View.VISIBLE);
            } else {
                // 根据主题设置不同的文字颜色
                int nightMode = itemView.getContext().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
                // The mask keeps only the night bits of uiMode, so only UI_MODE_NIGHT_YES picks
                // light_gray, while NO or UNDEFINED fall through to white.
                if (nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                    // 夜间模式：使用浅灰色
                    tvPlaySourceName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.light_gray));
                } else {
                    // 日间模式：使用白色
                    tvPlaySourceName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                }
                ivPlaySourceCheck.setVisibility(View.GONE);
            }
        }
    }
}

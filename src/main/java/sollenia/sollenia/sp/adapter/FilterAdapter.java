/*
 * Lists the options of one filter row as single-choice text items, and the row is identified by
 * type. A click first moves the selection to the clicked item and redraws the list. It then
 * reports the item text, row type and position to the listener passed in the constructor, so the
 * highlight has already changed when the callback runs.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sollenia.sollenia.sp.R;

/**
 * 筛选项适配器（分类、地区、年份各一行），单选
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    private Context context;
    private List<String> items;
    /**
     * The type is passed back unchanged in every click callback, so one listener can serve several
     * rows and tell them apart.
     */
    private int type; // 0 分类，1 地区，2 年份
    private OnFilterClickListener listener;
    private int selectedPosition = 0;

    public interface OnFilterClickListener {
        void onFilterClick(String item, int type, int position);
    }

    public FilterAdapter(Context context, List<String> items, int type, OnFilterClickListener listener) {
        this.context = context;
        // The caller's list is kept by reference, so changes to it show up only after a notify
        // call.
        this.items = items;
        this.type = type;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Redraws everything so the old and the new selected item both repaint their text color.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String item = items.get(position);
        holder.nameText.setText(item);
        // 选中项高亮
        holder.nameText.setTextColor(position == selectedPosition ? 0xFF1E88E5 : 0xFF666666);

        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // The selection is updated before the listener is called, so inside onFilterClick the
            // adapter already shows the new choice.
            setSelectedPosition(pos);
            if (listener != null) {
                listener.onFilterClick(items.get(pos), type, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return items != null ? items.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_filter_name);
        }
    }
}

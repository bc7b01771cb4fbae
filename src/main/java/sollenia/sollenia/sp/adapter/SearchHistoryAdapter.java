/*
 * Shows saved search terms as tappable tags. A tap sends the term back so the caller can search
 * again, and a long press sends the adapter position so the caller can delete that entry. A null
 * list passed to the constructor or to updateData becomes an empty list, so getItemCount needs no
 * null check. The adapter never removes items itself; after a deletion the caller must supply new
 * data.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.SearchHistory;

/**
 * 搜索历史标签适配器：点击重新搜索，长按删除
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder> {

    private Context context;
    private List<SearchHistory> historyList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(String searchText);

        void onItemLongClick(int position);
    }

    public SearchHistoryAdapter(Context context, List<SearchHistory> historyList) {
        this.context = context;
        // Replacing null with an empty list lets getItemCount and onBindViewHolder skip null
        // checks.
        this.historyList = historyList != null ? historyList : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void updateData(List<SearchHistory> newList) {
        this.historyList = newList != null ? newList : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SearchHistory history = historyList.get(position);
        holder.searchText.setText(history.getSearchText());

        // The tap handler captures the SearchHistory bound here, so it sends that entry's text
        // even if positions shift later.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(history.getSearchText());
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                // A long press reports the position at press time, which the caller maps back to
                // its own list to find the entry to delete.
                listener.onItemLongClick(holder.getAdapterPosition());
            }
            // Returning true consumes the long press, so no ordinary click fires after it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView searchText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            searchText = itemView.findViewById(R.id.tv_search_text);
        }
    }
}

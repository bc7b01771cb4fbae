/*
 * Adapter for the category strip at the top of the home page, with one selected item highlighted.
 * Taps and programmatic calls both go through selectPosition, which records the index, redraws
 * every row and passes the chosen TypeModel to the listener. The list is the caller's own object,
 * so the caller must notify the adapter after changing it.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.TypeModel;

/**
 * 首页顶部分类导航适配器；列表按引用保存，调用方改动列表后通知刷新
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private Context context;
    private List<TypeModel> typeList;
    private OnItemClickListener listener;
    /**
     * The selection starts at 0, so the first category is highlighted before any tap.
     */
    private int selectedPosition = 0;

    public interface OnItemClickListener {
        void onItemClick(TypeModel type);
    }

    public CategoryAdapter(Context context, List<TypeModel> typeList) {
        this.context = context;
        this.typeList = typeList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * 选中指定分类，与点击该分类相同
     */
    public void selectPosition(int position) {
        // Setting the index and notifying before calling the listener means the highlight is
        // already updated when the listener runs. A full refresh is used because both the old and
        // the new row change.
        selectedPosition = position;
        notifyDataSetChanged();
        if (listener != null) {
            // The listener runs even when the same position is selected again, so reselecting a
            // category fires the callback again.
            listener.onItemClick(typeList.get(position));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TypeModel type = typeList.get(position);
        holder.nameText.setText(type.getTypeName());

        // 选中的分类高亮加粗
        boolean selected = position == selectedPosition;
        // These are fixed ARGB colors: blue for the selected row, dark grey otherwise.
        holder.nameText.setTextColor(selected ? 0xFF1E88E5 : 0xFF333333);
        holder.nameText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);

        // The position is read when the tap happens, not captured at bind time, so it stays
        // correct after items shift.
        holder.itemView.setOnClickListener(v -> selectPosition(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return typeList != null ? typeList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_category_name);
        }
    }
}

/*
 * Adapter that shows a list of strings, one per row in a single TextView. It holds the caller's
 * list by reference, so changes to that list appear only after the caller notifies the adapter.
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
 * 首页文字内容列表适配器；列表按引用保存
 */
public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {

    private Context context;
    private List<String> contentList;

    public ContentAdapter(Context context, List<String> contentList) {
        this.context = context;
        this.contentList = contentList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_content, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // No null check happens here: a null list has a count of 0, so this is never called for
        // it.
        holder.contentText.setText(contentList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so nothing is bound.
        return contentList != null ? contentList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView contentText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.tv_content);
        }
    }
}

/*
 * Adapter for the comment list. It keeps its own list, and the callers fill it in three ways:
 * updateData replaces everything for the first page, addData appends a later page, and addComment
 * puts a newly posted comment on top. Each method sends the narrowest change notification it can,
 * so only the affected rows are redrawn. Rows show the user's name, the text, the posting time and
 * an avatar loaded with Glide.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.CommentItem;

/**
 * 评论列表适配器
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private Context context;
    /**
     * The adapter owns this list; incoming lists are copied into it and never stored.
     */
    private List<CommentItem> comments = new ArrayList<>();

    public CommentAdapter(Context context) {
        this.context = context;
    }

    /** 替换全部评论（第一页） */
    public void updateData(List<CommentItem> list) {
        // The list is cleared before the null check, so passing null empties the adapter.
        comments.clear();
        if (list != null) {
            comments.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** 追加评论（下一页） */
    public void addData(List<CommentItem> list) {
        if (list == null || list.isEmpty()) return;
        int start = comments.size();
        comments.addAll(list);
        // Example: with 10 comments and a page of 5, positions 10 to 14 are reported as inserted.
        notifyItemRangeInserted(start, list.size());
    }

    /** 新发送的评论放在最前面 */
    public void addComment(CommentItem item) {
        comments.add(0, item);
        // Inserting at 0 moves every existing comment down one position.
        notifyItemInserted(0);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CommentItem item = comments.get(position);
        holder.tvUserName.setText(item.getPl_user_name());
        holder.tvContent.setText(item.getPl_content());
        // pl_add_time 为秒
        holder.tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(new Date(item.getPl_add_time() * 1000)));

        String portrait = item.getPl_user_portrait();
        if (portrait == null || portrait.isEmpty()) {
            // The placeholder is set directly because a recycled row may still hold another user's
            // avatar.
            holder.ivAvatar.setImageResource(R.drawable.ic_default_avatar);
        } else {
            // 服务器返回的相对路径拼接 BASE_URL
            String url = portrait.startsWith("http") ? portrait : ApiClient.BASE_URL + portrait;
            Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.ic_default_avatar)
                    .into(holder.ivAvatar);
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvUserName;
        TextView tvContent;
        TextView tvTime;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_comment_avatar);
            tvUserName = itemView.findViewById(R.id.tv_comment_user_name);
            tvContent = itemView.findViewById(R.id.tv_comment_content);
            tvTime = itemView.findViewById(R.id.tv_comment_time);
        }
    }
}

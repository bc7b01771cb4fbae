/*
 * Binds search results, showing a poster, title, score and remarks for each VideoModel, and hands
 * the tapped model to the listener. A null list given to the constructor or to updateData becomes
 * an empty list. updateData swaps the list by reference and redraws every item. Each tap sends the
 * whole model object, not a position, so the caller never needs to index back into the list.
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

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.VideoModel;

/**
 * 搜索结果列表适配器
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    private Context context;
    private List<VideoModel> videoList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(VideoModel video);
    }

    public SearchResultAdapter(Context context, List<VideoModel> videoList) {
        this.context = context;
        // Replacing null with an empty list keeps getItemCount and onBindViewHolder free of null
        // checks.
        this.videoList = videoList != null ? videoList : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void updateData(List<VideoModel> newList) {
        this.videoList = newList != null ? newList : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_sou_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VideoModel video = videoList.get(position);
        holder.titleText.setText(video.getVodName());
        // Without this check, a missing score would be concatenated as the text null; instead it
        // shows 评分: 0.0.
        holder.scoreText.setText("评分: " + (video.getVodScore() != null ? video.getVodScore() : "0.0"));
        // Setting an empty string also clears any remarks a recycled view still shows from a
        // previous result.
        holder.remarksText.setText(video.getVodRemarks() != null ? video.getVodRemarks() : "");

        // A null or empty poster address skips Glide and shows the launcher drawable. A failed
        // load falls back to the same drawable through error().
        if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
            Glide.with(context)
                .load(video.getVodPic())
                .placeholder(R.drawable.ic_launcher_foreground)
                .error(R.drawable.ic_launcher_foreground)
                .into(holder.posterImage);
        } else {
            holder.posterImage.setImageResource(R.drawable.ic_launcher_foreground);
        }

        // The lambda captures the model bound at this position, so the listener gets that object
        // even if the list is later replaced.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(video);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView posterImage;
        TextView titleText;
        TextView scoreText;
        TextView remarksText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.iv_video_poster);
            titleText = itemView.findViewById(R.id.tv_video_title);
            scoreText = itemView.findViewById(R.id.tv_video_score);
            remarksText = itemView.findViewById(R.id.tv_video_remarks);
        }
    }
}

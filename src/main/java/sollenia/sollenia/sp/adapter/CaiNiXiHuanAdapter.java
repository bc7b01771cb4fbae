/*
 * Shows a grid of video cards, each with a title, optional score and remarks labels, and a poster
 * loaded by Glide. Clicks are resolved in the holder's constructor: the holder looks up its
 * current adapter position in videoList and reports only that video's ID to the registered
 * OnVideoItemClickListener. updateData swaps in a whole new list and rebinds everything.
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

import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.VideoModel;

/**
 * 猜你喜欢视频列表适配器
 */
public class CaiNiXiHuanAdapter extends RecyclerView.Adapter<CaiNiXiHuanAdapter.ViewHolder> {
    
    private Context context;
    private List<VideoModel> videoList;
    private OnVideoItemClickListener listener;
    
    /**
     * Receives the vodId of the tapped item rather than the VideoModel.
     */
    public interface OnVideoItemClickListener {
        void onItemClick(int vodId);
    }
    
    public CaiNiXiHuanAdapter(Context context, List<VideoModel> videoList) {
        this.context = context;
        this.videoList = videoList;
    }
    
    /**
     * Holders read this field at click time, so setting or replacing the listener needs no rebind.
     */
    public void setOnVideoItemClickListener(OnVideoItemClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's stored context instead of the parent's.
        View view = LayoutInflater.from(context)
            .inflate(R.layout.item_cainixihuan_grid, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItemCount returns 0 for a null list, so this is only reached with a non-null list and
        // an in-range position.
        VideoModel video = videoList.get(position);
        holder.bind(video);
    }
    
    @Override
    public int getItemCount() {
        return videoList != null ? videoList.size() : 0;
    }
    
    /**
     * ViewHolder 类
     * Non-static so the click handler can read videoList and listener from the adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleTextView;
        private TextView scoreTextView;
        private TextView remarksTextView;
        
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            
            imageView = itemView.findViewById(R.id.iv_video_image);
            titleTextView = itemView.findViewById(R.id.tv_video_title);
            scoreTextView = itemView.findViewById(R.id.tv_video_score);
            remarksTextView = itemView.findViewById(R.id.tv_video_remarks);
            
            // 设置点击事件
            itemView.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind, so the click
                // hits the right row after inserts or removals. NO_POSITION, for example for a row
                // being removed, drops the click.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    VideoModel video = videoList.get(position);
                    if (listener != null) {
                        listener.onItemClick(video.getVodId());
                    }
                }
            });
        }
        
        /**
         * Each optional label sets its visibility in both branches, so a recycled holder never
         * keeps the previous row's label. GONE also removes the label's space when the value is
         * null or empty.
         */
        public void bind(VideoModel video) {
            // 设置标题
            titleTextView.setText(video.getVodName());
            
            // 设置评分
            if (video.getVodScore() != null && !video.getVodScore().isEmpty()) {
                // A score of "8.5" is displayed as "8.5分".
                scoreTextView.setText(video.getVodScore() + "分");
                scoreTextView.setVisibility(View.VISIBLE);
            } else {
                scoreTextView.setVisibility(View.GONE);
            }
            
            // 设置备注
            if (video.getVodRemarks() != null && !video.getVodRemarks().isEmpty()) {
                remarksTextView.setText(video.getVodRemarks());
                remarksTextView.setVisibility(View.VISIBLE);
            } else {
                remarksTextView.setVisibility(View.GONE);
            }
            
            // 加载图片
            if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
                Glide.with(context)
                    .load(video.getVodPic())
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .error(R.drawable.ic_launcher_foreground)
                    .into(imageView);
            } else {
                // With no URL, no Glide request is started and the launcher foreground is shown
                // directly.
                imageView.setImageResource(R.drawable.ic_launcher_foreground);
            }
        }
    }
    
    /**
     * 更新数据
     */
    public void updateData(List<VideoModel> newVideoList) {
        // Keeps the caller's list reference without copying it, and notifyDataSetChanged rebinds
        // every visible row.
        this.videoList = newVideoList;
        notifyDataSetChanged();
    }
}

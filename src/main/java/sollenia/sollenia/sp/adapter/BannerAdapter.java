/*
 * Feeds a RecyclerView banner with a sequence of videos that appears endless. getItemCount reports
 * Integer.MAX_VALUE whenever the list has entries, and onBindViewHolder maps any adapter position
 * back into the list with a modulo. Each holder loads the slide image, or the regular poster when
 * there is none, through Glide. A tap opens VideoPlayerActivity with the video's ID under the
 * "video_id" extra.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.VideoModel;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {
    
    private Context context;
    private List<VideoModel> bannerList;
    
    public BannerAdapter(Context context, List<VideoModel> bannerList) {
        this.context = context;
        this.bannerList = bannerList;
    }
    
    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_single, parent, false);
        return new BannerViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        // A null or empty list leaves the holder unbound, but getItemCount returns 0 then, so
        // RecyclerView does not normally bind in that case.
        if (bannerList != null && !bannerList.isEmpty()) {
            // 取模得到实际数据位置
            int realPosition = position % bannerList.size();
            // With 3 banners, position 7 gives 7 % 3 = 1, so the second video is shown and the
            // list repeats in order.
            VideoModel video = bannerList.get(realPosition);
            holder.bind(video);
        }
    }
    
    /**
     * Returns Integer.MAX_VALUE for any non-empty list so scrolling does not reach an end in
     * practice, and returns 0 for null or empty.
     */
    @Override
    public int getItemCount() {
        // 设置为无限大，实现无限滚动
        return bannerList != null && !bannerList.isEmpty() ? Integer.MAX_VALUE : 0;
    }
    
    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;
        
        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.banner_image);
            titleView = itemView.findViewById(R.id.banner_title);
        }
        
        /**
         * Both image branches use the same placeholder and error drawables. The click listener is
         * replaced on every bind, so a recycled view always opens the video it currently shows.
         */
        public void bind(VideoModel video) {
            // 优先加载 vod_pic_slide
            if (video.getVodPicSlide() != null && !video.getVodPicSlide().isEmpty()) {
                Glide.with(imageView.getContext())
                    .load(video.getVodPicSlide())
                    .placeholder(R.drawable.lunbo)
                    .error(R.drawable.lunbcw)
                    .into(imageView);
            } else {
                // 回退到 vod_pic
                Glide.with(imageView.getContext())
                    .load(video.getVodPic())
                    .placeholder(R.drawable.lunbo)
                    .error(R.drawable.lunbcw)
                    .into(imageView);
            }
            
            titleView.setText(video.getVodName());
            
            // 点击跳转到播放页
            itemView.setOnClickListener(v -> {
                // Only the ID travels to the player under "video_id"; the model itself is not
                // passed.
                Intent intent = new Intent(itemView.getContext(), VideoPlayerActivity.class);
                intent.putExtra("video_id", video.getVodId());
                itemView.getContext().startActivity(intent);
            });
        }
    }
}

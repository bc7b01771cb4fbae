/*
 * Renders a ranking list. Each row shows a "No.N" rank from its position plus one, the title,
 * score, hit count and remarks. Glide loads the poster twice: once plain into the poster view and
 * once blurred into paihangbggg behind it. A tap passes the bound VideoModel to the
 * OnItemClickListener.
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

import jp.wasabeef.glide.transformations.BlurTransformation;

public class PaihangAdapter extends RecyclerView.Adapter<PaihangAdapter.PaihangViewHolder> {

    private Context context;
    /**
     * Must not be null, because getItemCount and onBindViewHolder use it without a check.
     */
    private List<VideoModel> videoList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(VideoModel video);
    }

    public PaihangAdapter(Context context, List<VideoModel> videoList) {
        this.context = context;
        this.videoList = videoList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public PaihangViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_paihang, parent, false);
        return new PaihangViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaihangViewHolder holder, int position) {
        VideoModel video = videoList.get(position);
        // Position 0 is shown as rank 1, so the third row reads "No.3".
        holder.bind(video, position + 1); // 排名从1开始
        
        // The video is captured at bind time, and the listener field is read when the row is
        // tapped.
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

    static class PaihangViewHolder extends RecyclerView.ViewHolder {
        ImageView posterImage;
        TextView rankNumber;
        TextView titleText;
        TextView scoreText;
        TextView remarksText;

        /**
         * Shows getVodHits, or a fixed fallback string when that is null.
         */
        TextView redu;
        /**
         * Receives the blurred copy of the poster.
         */
        ImageView paihangbggg;

        public PaihangViewHolder(@NonNull View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.iv_video_poster);
            rankNumber = itemView.findViewById(R.id.tv_rank_number);
            titleText = itemView.findViewById(R.id.tv_video_title);
            scoreText = itemView.findViewById(R.id.tv_video_score);
            remarksText = itemView.findViewById(R.id.tv_video_remarks);
            paihangbggg = itemView.findViewById(R.id.paihangbggg);
            redu = itemView.findViewById(R.id.redu);

        }

        /**
         * A null score is shown as "评分: 0.0", but an empty string stays empty after the prefix. A
         * null remark becomes an empty string, so no previous text survives recycling.
         */
        public void bind(VideoModel video, int rank) {
            rankNumber.setText("No."+ String.valueOf(rank));

            // 使用 BlurTransformation 进行模糊处理
            BlurTransformation blurTransformation = new BlurTransformation(40, 5); // 40为模糊半径，5为采样率

            // 设置标题
            titleText.setText(video.getVodName());

            // 设置评分
            scoreText.setText("评分: " + (video.getVodScore() != null ? video.getVodScore() : "0.0"));

            // 设置热度
            redu.setText(video.getVodHits() != null ? video.getVodHits() : "1314520");

            // 设置备注
            remarksText.setText(video.getVodRemarks() != null ? video.getVodRemarks() : "");

            // 加载图片
            if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
                // The plain poster has placeholder and error drawables.
                Glide.with(itemView.getContext())
                    .load(video.getVodPic())
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .error(R.drawable.ic_launcher_foreground)
                    .into(posterImage);

                // The blurred request sets no placeholder or error image, and a new
                // BlurTransformation is created on every bind.
                Glide.with(itemView.getContext())
                        .load(video.getVodPic())
                        .transform( blurTransformation)
                        .into(paihangbggg);
            } else {
                // Without a poster URL the previous row's loads are cleared, which also empties
                // the background, and the poster is reset.
                Glide.with(itemView.getContext()).clear(paihangbggg);
                Glide.with(itemView.getContext()).clear(posterImage);
                posterImage.setImageResource(R.drawable.ic_launcher_foreground);
            }
        }
    }
}

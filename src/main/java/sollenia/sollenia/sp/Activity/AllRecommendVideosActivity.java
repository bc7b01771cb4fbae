/*
 * Shows every video of a recommended block in a grid: the title and a serialized list of
 * VideoModel come from the intent extras, VideoAdapter displays them three per row, and tapping a
 * video opens VideoPlayerActivity with that video's id.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.VideoAdapter;
import sollenia.sollenia.sp.model.VideoModel;

/*
 * 推荐区块的全部视频（查看更多）
 * */
public class AllRecommendVideosActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_recommend_videos);

        ImageView ivBack = findViewById(R.id.iv_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_videos);

        tvTitle.setText(getIntent().getStringExtra("extra_title"));
        // The extra comes from getSerializableExtra, so the unchecked cast relies on the sender
        // having put a List of VideoModel; an absent extra gives null and falls back to an empty
        // grid.
        List<VideoModel> videoList = (List<VideoModel>) getIntent().getSerializableExtra("extra_video_list");
        if (videoList == null) {
            videoList = new ArrayList<>();
        }

        VideoAdapter adapter = new VideoAdapter(this, videoList);
        adapter.setOnItemClickListener(video -> {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            // Only the id is passed, under the key video_id, the same key the favorite and
            // download pages use.
            intent.putExtra("video_id", video.getVodId());
            startActivity(intent);
        });
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);

        ivBack.setOnClickListener(v -> finish());
    }
}

/*
 * Shows the play-history list with newest entries first and lets the user clear it or reopen a
 * video. Each time the screen resumes, loadHistory reads every record from the DAO on a worker
 * thread and then hands the list to showHistory on the UI thread. showHistory swaps the data into
 * HistoryAdapter and toggles between the list and the empty-state text. clearHistory deletes all
 * rows the same way, then shows an empty list without reading the table again. Tapping a row
 * starts VideoPlayerActivity with that record's video id.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.PlayHistory;

/**
 * 观看历史：播放页保存的播放记录，最新的在前
 */
public class PlayHistoryActivity extends AppCompatActivity {

    /**
     * The list and the empty-state text are shown one at a time; showHistory keeps their
     * visibility opposite.
     */
    private RecyclerView recyclerViewHistory;
    private TextView tvEmpty;
    private PlayHistoryDao playHistoryDao;
    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_history);

        // The DAO comes from the shared database instance and is used only from the worker threads
        // started below.
        playHistoryDao = AppDatabase.getDatabase(this).playHistoryDao();

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> finish());

        recyclerViewHistory = findViewById(R.id.recycler_view_history);
        tvEmpty = findViewById(R.id.tv_empty);
        recyclerViewHistory.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter(this);
        recyclerViewHistory.setAdapter(adapter);

        TextView btnClearHistory = findViewById(R.id.btn_clear_history);
        btnClearHistory.setOnClickListener(v -> clearHistory());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume rather than onCreate means that returning from the player, which
        // saves progress, shows the updated position and order.
        loadHistory();
    }

    // 数据库操作在子线程执行
    private void loadHistory() {
        new Thread(() -> {
            List<PlayHistory> list = playHistoryDao.getAllPlayHistory();
            // The query result is built off the main thread, but the adapter and views may only be
            // touched on the UI thread, so the list is posted back.
            runOnUiThread(() -> showHistory(list));
        }).start();
    }

    private void clearHistory() {
        new Thread(() -> {
            playHistoryDao.deleteAll();
            runOnUiThread(() -> {
                // A new empty list is passed instead of re-querying, because deleteAll has just
                // finished on this thread and the table is known to be empty.
                showHistory(new ArrayList<>());
                Toast.makeText(this, "观看历史已清空", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private void showHistory(List<PlayHistory> list) {
        adapter.updateData(list);
        // Both visibilities come from the same isEmpty check, so exactly one of the two views is
        // visible.
        tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerViewHistory.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // 播放位置（毫秒）格式化为 mm:ss 或 h:mm:ss
    private static String formatPosition(long positionMs) {
        // Integer division drops any sub-second part, so 1999 ms counts as 1 second.
        long totalSeconds = positionMs / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        // Example: 3,725,000 ms is 3725 s, giving 1 h, 2 min and 5 s and therefore "1:02:05".
        // 65,000 ms gives 0 h and falls through to "01:05".
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * 观看历史列表适配器
     */
    static class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
        /**
         * This is the hosting activity; it is used for inflating rows, for Glide requests and for
         * starting the player.
         */
        private final Context context;
        private List<PlayHistory> historyList = new ArrayList<>();
        /**
         * A single formatter serves every row bound by this adapter; it turns the stored
         * epoch-millisecond update time into local date and time.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        HistoryAdapter(Context context) {
            this.context = context;
        }

        void updateData(List<PlayHistory> newList) {
            // The caller's list is kept by reference, not copied, and the whole list is redrawn
            // because there is no diff between the old and new data.
            this.historyList = newList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_play_history, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            PlayHistory history = historyList.get(position);
            holder.tvVideoName.setText(history.getVideoTitle());

            String source = history.getCurrentSource();
            // The stored episode index is zero-based, so index 0 is shown as episode 1.
            String episode = "第" + (history.getCurrentEpisode() + 1) + "集";
            // The source name is prefixed only when it is non-empty; otherwise the row shows just
            // the episode label.
            holder.tvSourceAndEpisode.setText(source != null && !source.isEmpty() ? source + " · " + episode : episode);
            holder.tvPlayPosition.setText("观看至 " + formatPosition(history.getPlayPosition()));
            holder.tvLastPlayedTime.setText(timeFormat.format(new Date(history.getUpdateTime())));

            // Rows with no cover URL set the fallback drawable directly. Because views are
            // recycled, skipping this would leave the previous row's cover in place.
            if (history.getCoverImage() != null && !history.getCoverImage().isEmpty()) {
                Glide.with(context)
                        .load(history.getCoverImage())
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .error(R.drawable.ic_launcher_foreground)
                        .into(holder.ivCover);
            } else {
                holder.ivCover.setImageResource(R.drawable.ic_launcher_foreground);
            }

            // The listener captures this row's record, so the intent carries the id of the item
            // that was bound here.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("video_id", history.getVideoId());
                context.startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return historyList.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView ivCover;
            final TextView tvVideoName;
            final TextView tvSourceAndEpisode;
            final TextView tvPlayPosition;
            final TextView tvLastPlayedTime;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivCover = itemView.findViewById(R.id.iv_cover);
                tvVideoName = itemView.findViewById(R.id.tv_video_name);
                tvSourceAndEpisode = itemView.findViewById(R.id.tv_source_and_episode);
                tvPlayPosition = itemView.findViewById(R.id.tv_play_position);
                tvLastPlayedTime = itemView.findViewById(R.id.tv_last_played_time);
            }
        }
    }
}

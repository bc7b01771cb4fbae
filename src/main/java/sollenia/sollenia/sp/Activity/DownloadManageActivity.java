/*
 * Lists download tasks from VideoDownloadManager under two tabs, in progress and completed, in one
 * RecyclerView. switchTab records the tab in showCompleted and refreshList copies the matching
 * tasks from the manager into shownTasks, which the adapter reads. The listener registered in
 * onCreate calls refreshList on each download event and is removed in onDestroy. The adapter picks
 * a layout per tab through its view type, and only completed rows respond to taps, opening
 * VideoPlayerActivity on the local file.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.download.VideoDownloadManager;
import sollenia.sollenia.sp.model.DownloadTask;

/**
 * 下载管理：正在下载 / 已完成 两个标签，点击已完成的视频播放本地文件
 */
public class DownloadManageActivity extends AppCompatActivity {

    private TextView tabDownloading;
    private TextView tabCompleted;
    private TextView tvEmpty;
    private RecyclerView recyclerViewDownloads;

    private VideoDownloadManager downloadManager;
    /**
     * A copy of the current tab's tasks; the adapter reads only this list, and only refreshList
     * changes it.
     */
    private final List<DownloadTask> shownTasks = new ArrayList<>();
    private TaskAdapter taskAdapter;
    // true = 已完成标签
    private boolean showCompleted = false;

    /**
     * Held in a field so that onDestroy removes the same instance onCreate added; the event's task
     * is ignored and the whole tab is reloaded.
     */
    private final VideoDownloadManager.OnDownloadListener downloadListener = task -> refreshList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manage);

        ImageView ivBack = findViewById(R.id.iv_back);
        tabDownloading = findViewById(R.id.tab_downloading);
        tabCompleted = findViewById(R.id.tab_completed);
        tvEmpty = findViewById(R.id.tv_empty);
        recyclerViewDownloads = findViewById(R.id.recycler_view_downloads);

        taskAdapter = new TaskAdapter();
        recyclerViewDownloads.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewDownloads.setAdapter(taskAdapter);

        ivBack.setOnClickListener(v -> finish());
        tabDownloading.setOnClickListener(v -> switchTab(false));
        tabCompleted.setOnClickListener(v -> switchTab(true));

        downloadManager = VideoDownloadManager.getInstance(this);
        downloadManager.addListener(downloadListener);
        // Opening on the downloading tab also does the first load of the list.
        switchTab(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate, using the same listener instance.
        downloadManager.removeListener(downloadListener);
    }

    private void switchTab(boolean completed) {
        showCompleted = completed;
        // The two tabs always take opposite colours of the same pair, one for the chosen tab and
        // the other for the unchosen one.
        tabDownloading.setTextColor(completed ? 0xFF757575 : 0xFF1E88E5);
        tabCompleted.setTextColor(completed ? 0xFF1E88E5 : 0xFF757575);
        refreshList();
    }

    private void refreshList() {
        shownTasks.clear();
        // The list is cleared and refilled from the manager on every call, and
        // notifyDataSetChanged rebinds every row since no per-item changes are tracked.
        shownTasks.addAll(showCompleted ? downloadManager.getCompletedTasks() : downloadManager.getDownloadingTasks());
        taskAdapter.notifyDataSetChanged();
        tvEmpty.setText(showCompleted ? "暂无已完成的下载" : "暂无正在下载的视频");
        // The empty text is set for both tabs but is visible only when the chosen tab has no
        // tasks.
        tvEmpty.setVisibility(shownTasks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void playDownloaded(DownloadTask task) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("video_id", task.getVideoId());
        intent.putExtra("from_download", true);
        intent.putExtra("download_url", task.getFilePath());
        intent.putExtra("episode_index", task.getEpisodeIndex());
        startActivity(intent);
    }

    private static String formatSize(long bytes) {
        // Below 1048576 bytes the size shows in KB, otherwise in MB, with one decimal: 512000
        // gives 500.0KB and 3145728 gives 3.0MB. String.format uses the default locale, so the
        // decimal mark may be a comma.
        if (bytes < 1024 * 1024) {
            return String.format("%.1fKB", bytes / 1024f);
        }
        return String.format("%.1fMB", bytes / 1024f / 1024f);
    }

    private static String statusText(DownloadTask task) {
        // Any status other than waiting, downloading and failed, including an unknown value, reads
        // as completed.
        switch (task.getStatus()) {
            case DownloadTask.STATUS_WAITING:
                return "等待下载";
            case DownloadTask.STATUS_DOWNLOADING:
                return "下载中";
            case DownloadTask.STATUS_FAILED:
                return "下载失败";
            default:
                return "已完成";
        }
    }

    private class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The view type follows the tab rather than the item, so after a tab switch the
            // RecyclerView needs holders of the other type and inflates them from the other
            // layout.
            return showCompleted ? 1 : 0;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.item_downloaded : R.layout.item_downloading;
            View view = LayoutInflater.from(DownloadManageActivity.this).inflate(layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DownloadTask task = shownTasks.get(position);
            holder.tvVideoName.setText(task.getVideoName());
            holder.tvEpisodeName.setText(task.getEpisodeName());
            Glide.with(DownloadManageActivity.this).load(task.getCoverImage()).into(holder.ivCover);

            // This branch and onCreateViewHolder both read showCompleted, so the views used here
            // always exist in the layout the holder was built from.
            if (showCompleted) {
                holder.tvFileSize.setText(formatSize(task.getTotalSize()));
                holder.itemView.setOnClickListener(v -> playDownloaded(task));
            } else {
                holder.progressDownload.setProgress(task.getProgress());
                holder.tvDownloadPercent.setText(task.getProgress() + "%");
                // When the total is unknown (0 or less) only the downloaded amount shows;
                // otherwise it is downloaded over total, e.g. 1.5MB/3.0MB.
                holder.tvDownloadSize.setText(task.getTotalSize() > 0
                        ? formatSize(task.getDownloadedSize()) + "/" + formatSize(task.getTotalSize())
                        : formatSize(task.getDownloadedSize()));
                holder.tvDownloadStatus.setText(statusText(task));
                // Rows that are still downloading get no tap action.
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return shownTasks.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivCover;
            TextView tvVideoName;
            TextView tvEpisodeName;
            // item_downloaded
            TextView tvFileSize;
            // item_downloading
            ProgressBar progressDownload;
            TextView tvDownloadPercent;
            TextView tvDownloadSize;
            TextView tvDownloadStatus;

            /**
             * Each holder looks up every id; the ones absent from its layout stay null and are
             * only read by the branch for the other tab.
             */
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivCover = itemView.findViewById(R.id.iv_cover);
                tvVideoName = itemView.findViewById(R.id.tv_video_name);
                tvEpisodeName = itemView.findViewById(R.id.tv_episode_name);
                tvFileSize = itemView.findViewById(R.id.tv_file_size);
                progressDownload = itemView.findViewById(R.id.progress_download);
                tvDownloadPercent = itemView.findViewById(R.id.tv_download_percent);
                tvDownloadSize = itemView.findViewById(R.id.tv_download_size);
                tvDownloadStatus = itemView.findViewById(R.id.tv_download_status);
            }
        }
    }
}

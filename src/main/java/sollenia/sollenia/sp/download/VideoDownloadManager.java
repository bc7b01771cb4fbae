/*
 * startDownload marks a task as waiting, saves the list and queues the network work on a single
 * background thread. That thread streams the response body into a file and posts each status
 * change, progress step and the final result back through a main-thread Handler. There the task is
 * updated and every listener is told, and on completion or failure the list is saved. The task
 * list, the listeners and the task fields are used without locks, so the public methods are meant
 * to be called on the main thread as well. Progress is not persisted, so after a restart only a
 * task's last saved status survives.
 */
package sollenia.sollenia.sp.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import sollenia.sollenia.sp.model.DownloadTask;

/**
 * 视频下载管理：用 OkHttp 把视频文件下载到应用的 files/downloads 目录，
 * 任务列表以 JSON 保存在 SharedPreferences 中。
 * 任务按加入顺序逐个下载；任务的状态和进度只在主线程修改，监听器也在主线程回调。
 */
public class VideoDownloadManager {
    private static final String TAG = "VideoDownloadManager";
    private static final String PREFS_NAME = "video_downloads";
    private static final String KEY_TASKS = "tasks";

    private static VideoDownloadManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    /**
     * Holds every task, completed ones included, in insertion order; this is the list written to
     * preferences.
     */
    private final List<DownloadTask> tasks;
    private final List<OnDownloadListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread makes queued downloads run one after another, so a long download delays
     * every task queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient();

    public interface OnDownloadListener {
        /** 任务的状态或进度变化 */
        void onDownloadUpdate(DownloadTask task);
    }

    private VideoDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields "[]", which parses to an empty list on first run.
        List<DownloadTask> saved = gson.fromJson(prefs.getString(KEY_TASKS, "[]"),
                new TypeToken<List<DownloadTask>>() {}.getType());
        tasks = saved != null ? saved : new ArrayList<>();
        // 上次进程结束时未完成的任务已中断
        for (DownloadTask task : tasks) {
            // A waiting or downloading task lost its background job when the process ended, so it
            // is marked failed, which also lets startDownload replace it.
            if (task.getStatus() != DownloadTask.STATUS_COMPLETED) {
                task.setStatus(DownloadTask.STATUS_FAILED);
            }
        }
    }

    public static synchronized VideoDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoDownloadManager(context);
        }
        return instance;
    }

    public void addListener(OnDownloadListener listener) {
        // Listeners are not de-duplicated; adding the same one twice means it is called twice per
        // update.
        listeners.add(listener);
    }

    public void removeListener(OnDownloadListener listener) {
        listeners.remove(listener);
    }

    public boolean isDownloaded(String url) {
        DownloadTask task = findTask(url);
        // Matches by download URL, using the first task found with that address.
        return task != null && task.getStatus() == DownloadTask.STATUS_COMPLETED;
    }

    public boolean isDownloading(String url) {
        DownloadTask task = findTask(url);
        return task != null && (task.getStatus() == DownloadTask.STATUS_WAITING
                || task.getStatus() == DownloadTask.STATUS_DOWNLOADING);
    }

    /** 正在下载、等待中和失败的任务 */
    public List<DownloadTask> getDownloadingTasks() {
        // The returned list is new, but the task objects in it are shared and keep changing as
        // downloads progress.
        List<DownloadTask> list = new ArrayList<>();
        for (DownloadTask task : tasks) {
            if (task.getStatus() != DownloadTask.STATUS_COMPLETED) {
                list.add(task);
            }
        }
        return list;
    }

    public List<DownloadTask> getCompletedTasks() {
        List<DownloadTask> list = new ArrayList<>();
        for (DownloadTask task : tasks) {
            if (task.getStatus() == DownloadTask.STATUS_COMPLETED) {
                list.add(task);
            }
        }
        return list;
    }

    public void startDownload(DownloadTask task) {
        // 同一地址失败过的任务由新任务代替
        DownloadTask old = findTask(task.getDownloadUrl());
        // Only a failed predecessor is removed; an old task in any other state stays in the list.
        if (old != null && old.getStatus() == DownloadTask.STATUS_FAILED) {
            tasks.remove(old);
        }

        File dir = new File(context.getFilesDir(), "downloads");
        // The name combines the content id and the creation time; content id 42 and creation time
        // 123 give downloads/42_123.mp4.
        task.setFilePath(new File(dir, task.getContentId() + "_" + task.getCreateTime() + ".mp4").getAbsolutePath());
        task.setStatus(DownloadTask.STATUS_WAITING);
        tasks.add(task);
        // Saving and notifying before the job is queued means the task is already listed when its
        // first status post arrives.
        saveTasks();
        notifyUpdate(task);

        executor.execute(() -> download(task));
    }

    /** 在下载线程中运行 */
    private void download(DownloadTask task) {
        // The status change is posted rather than set directly, so task fields are written only on
        // the main thread.
        mainHandler.post(() -> {
            task.setStatus(DownloadTask.STATUS_DOWNLOADING);
            notifyUpdate(task);
        });

        File file = new File(task.getFilePath());
        Request request = new Request.Builder().url(task.getDownloadUrl()).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                // A non-success status or a missing body becomes an IOException so the shared
                // catch handles it; a 404 is logged as HTTP 404.
                throw new java.io.IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length, and progress then stays 0 until
            // completion.
            long total = body.contentLength();
            file.getParentFile().mkdirs();
            long done = 0;
            int lastProgress = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With total 200000 and done 50000, progress is 25; the product is computed in
                    // long, so large files do not overflow.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // 进度每变化 1% 通知一次
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        postProgress(task, done, total, progress);
                    }
                }
            }
            // The final size is the number of bytes actually received, so the total is correct
            // even when contentLength was unknown.
            final long size = done;
            mainHandler.post(() -> {
                task.setDownloadedSize(size);
                task.setTotalSize(size);
                task.setProgress(100);
                task.setStatus(DownloadTask.STATUS_COMPLETED);
                saveTasks();
                notifyUpdate(task);
            });
        } catch (Exception e) {
            Log.e(TAG, "下载失败: " + task.getDownloadUrl() + " " + e.getMessage());
            // The partial file is deleted so a failed task leaves no truncated video behind.
            file.delete();
            mainHandler.post(() -> {
                task.setStatus(DownloadTask.STATUS_FAILED);
                saveTasks();
                notifyUpdate(task);
            });
        }
    }

    private void postProgress(DownloadTask task, long done, long total, int progress) {
        mainHandler.post(() -> {
            task.setDownloadedSize(done);
            task.setTotalSize(total);
            task.setProgress(progress);
            notifyUpdate(task);
        });
    }

    private DownloadTask findTask(String url) {
        if (url == null) return null;
        for (DownloadTask task : tasks) {
            if (url.equals(task.getDownloadUrl())) {
                return task;
            }
        }
        return null;
    }

    private void notifyUpdate(DownloadTask task) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (OnDownloadListener listener : new ArrayList<>(listeners)) {
            listener.onDownloadUpdate(task);
        }
    }

    private void saveTasks() {
        // The whole list is serialized on each save; apply writes to disk asynchronously.
        prefs.edit().putString(KEY_TASKS, gson.toJson(tasks)).apply();
    }
}

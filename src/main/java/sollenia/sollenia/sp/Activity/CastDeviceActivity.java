/*
 * Lets the user cast the current episode to a DLNA device found on the network. onCreate reads the
 * URL, title, playlist and starting index from the intent, then starts a device search whose
 * results are appended to the list. Tapping a device casts the URL and title that currentUrl and
 * currentTitle derive from currentEpisodeIndex. The previous and next buttons move that index
 * within the playlist and recast at once when a device is connected, and updateCastInfo rewrites
 * the status text after every change.
 */
package sollenia.sollenia.sp.Activity;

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

import com.cast.dlna.CastDevice;
import com.cast.dlna.DLNACastManager;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;

/**
 * 投屏：搜索设备，把当前集投到选中的设备，可切换上一集/下一集、断开投屏
 */
public class CastDeviceActivity extends AppCompatActivity {

    private TextView tvCurrentCastInfo;
    private TextView tvNoDevices;
    private RecyclerView recyclerViewDevices;

    private DLNACastManager castManager;
    private final List<CastDevice> devices = new ArrayList<>();
    private DeviceAdapter deviceAdapter;

    private String videoUrl;
    private String videoTitle;
    // 每项为 "集名$地址"
    private ArrayList<String> playlist;
    private int startEpisodeIndex;
    private int currentEpisodeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cast);

        videoUrl = getIntent().getStringExtra("VIDEO_URL");
        videoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        playlist = getIntent().getStringArrayListExtra("VIDEO_PLAYLIST");
        // A missing playlist becomes empty: switchEpisode then refuses every move, and
        // currentTitle gives just the video title.
        if (playlist == null) playlist = new ArrayList<>();
        startEpisodeIndex = getIntent().getIntExtra("CURRENT_EPISODE_INDEX", 0);
        // startEpisodeIndex is kept apart from the moving index so currentUrl can tell when the
        // opened episode is current again.
        currentEpisodeIndex = startEpisodeIndex;

        ImageView ivBack = findViewById(R.id.iv_back);
        tvCurrentCastInfo = findViewById(R.id.tv_current_cast_info);
        tvNoDevices = findViewById(R.id.tv_no_devices);
        recyclerViewDevices = findViewById(R.id.recycler_view_cast_devices);
        TextView btnPrev = findViewById(R.id.btn_prev);
        TextView btnNext = findViewById(R.id.btn_next);
        TextView btnDisconnect = findViewById(R.id.btn_disconnect);

        deviceAdapter = new DeviceAdapter();
        recyclerViewDevices.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewDevices.setAdapter(deviceAdapter);

        ivBack.setOnClickListener(v -> finish());
        btnPrev.setOnClickListener(v -> switchEpisode(currentEpisodeIndex - 1));
        btnNext.setOnClickListener(v -> switchEpisode(currentEpisodeIndex + 1));
        btnDisconnect.setOnClickListener(v -> {
            castManager.disconnect();
            Toast.makeText(this, "已断开投屏", Toast.LENGTH_SHORT).show();
            updateCastInfo();
        });

        // The button listeners above read castManager only when clicked, which happens after this
        // assignment.
        castManager = DLNACastManager.getInstance();
        updateCastInfo();

        // 搜索设备，找到后加入列表
        castManager.search(device -> {
            devices.add(device);
            deviceAdapter.notifyItemInserted(devices.size() - 1);
            tvNoDevices.setVisibility(View.GONE);
        });
    }

    private void castTo(CastDevice device) {
        castManager.cast(device, currentUrl(), currentTitle());
        Toast.makeText(this, "正在投屏到 " + device.getName(), Toast.LENGTH_SHORT).show();
        updateCastInfo();
    }

    private void switchEpisode(int index) {
        // Bounds are checked before currentEpisodeIndex changes, so a refused move leaves the
        // index and any cast as they were. Example: with 3 episodes at index 2, next asks for 3,
        // which is not below the size of 3 and only shows the last-episode toast.
        if (index < 0) {
            Toast.makeText(this, "已经是第一集", Toast.LENGTH_SHORT).show();
            return;
        }
        if (index >= playlist.size()) {
            Toast.makeText(this, "已经是最后一集", Toast.LENGTH_SHORT).show();
            return;
        }
        currentEpisodeIndex = index;
        // 已连接设备时直接投新的一集
        if (castManager.isConnected()) {
            // With a device connected the new episode is sent to that same device; castTo also
            // refreshes the status text.
            castTo(castManager.getConnectedDevice());
        } else {
            updateCastInfo();
        }
    }

    /** 打开时的集用传入的播放地址，其他集用播放列表中的地址 */
    private String currentUrl() {
        // The opened episode keeps the URL passed in as VIDEO_URL rather than the playlist's, and
        // an index past the playlist falls back to it too. Otherwise the entry is split on '$':
        // for "EP2$U2" the URL is "U2", and an entry without '$' falls back to videoUrl.
        if (currentEpisodeIndex == startEpisodeIndex || currentEpisodeIndex >= playlist.size()) {
            return videoUrl;
        }
        String[] parts = playlist.get(currentEpisodeIndex).split("\\$");
        return parts.length >= 2 ? parts[1] : videoUrl;
    }

    private String currentTitle() {
        String title = videoTitle != null ? videoTitle : "";
        if (currentEpisodeIndex >= 0 && currentEpisodeIndex < playlist.size()) {
            // The episode name is the part before the first '$': title "Show" with entry "EP2$U2"
            // gives "Show EP2"; a null title becomes empty, giving " EP2".
            title = title + " " + playlist.get(currentEpisodeIndex).split("\\$")[0];
        }
        return title;
    }

    private void updateCastInfo() {
        String info = "当前视频：" + currentTitle();
        // The second line names the connected device, or says none is connected.
        if (castManager.isConnected()) {
            info += "\n正在投屏到：" + castManager.getConnectedDevice().getName();
        } else {
            info += "\n未连接设备";
        }
        tvCurrentCastInfo.setText(info);
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(CastDeviceActivity.this).inflate(R.layout.item_cast_device, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            CastDevice device = devices.get(position);
            holder.tvDeviceName.setText(device.getName());
            // The click listener captures the device of this row, so a tap casts to that device
            // even after more devices are inserted.
            holder.itemView.setOnClickListener(v -> castTo(device));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvDeviceName;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            }
        }
    }
}

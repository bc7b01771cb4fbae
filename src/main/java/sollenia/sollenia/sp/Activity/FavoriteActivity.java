/*
 * Shows the favorites saved in the database and lets the user open or clear them. onResume reloads
 * the list on a background thread through FavoriteDao and passes it to showFavorites on the UI
 * thread, which swaps the adapter's data and shows either the list or the empty text. The clear
 * button deletes all rows the same way, then shows an empty list without reading the database
 * again. Tapping a favorite opens VideoPlayerActivity with its video id.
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
import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.Favorite;

/**
 * 我的收藏：播放页保存的收藏，最新的在前
 */
public class FavoriteActivity extends AppCompatActivity {

    private RecyclerView recyclerViewFavorites;
    private TextView tvEmpty;
    private FavoriteDao favoriteDao;
    private FavoriteAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        favoriteDao = AppDatabase.getDatabase(this).favoriteDao();

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> finish());

        recyclerViewFavorites = findViewById(R.id.recycler_view_favorites);
        tvEmpty = findViewById(R.id.tv_empty);
        recyclerViewFavorites.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FavoriteAdapter(this);
        recyclerViewFavorites.setAdapter(adapter);

        TextView btnClearFavorites = findViewById(R.id.btn_clear_favorites);
        btnClearFavorites.setOnClickListener(v -> clearFavorites());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than onCreate reloads the list each time the page comes back
        // to the front, so favorites added or removed on the player page show up.
        loadFavorites();
    }

    // 数据库操作在子线程执行
    private void loadFavorites() {
        // Each call starts a new thread; two quick calls can finish in either order, and whichever
        // posts last decides what is shown.
        new Thread(() -> {
            List<Favorite> list = favoriteDao.getAllFavorites();
            // Views may only be touched on the UI thread, so the result is posted back to it; the
            // worker does not use the list after handing it over.
            runOnUiThread(() -> showFavorites(list));
        }).start();
    }

    private void clearFavorites() {
        new Thread(() -> {
            favoriteDao.deleteAll();
            runOnUiThread(() -> {
                // After deleteAll an empty list is shown directly, with no second query.
                showFavorites(new ArrayList<>());
                Toast.makeText(this, "收藏已清空", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private void showFavorites(List<Favorite> list) {
        // Exactly one of the list and the empty text is visible after this call.
        adapter.updateData(list);
        tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerViewFavorites.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * 收藏列表适配器
     */
    static class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {
        private final Context context;
        private List<Favorite> favoriteList = new ArrayList<>();
        /**
         * One formatter per adapter, with the device's default locale; createTime is read as
         * milliseconds since the epoch, so the same value can print a different hour in another
         * time zone.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        FavoriteAdapter(Context context) {
            this.context = context;
        }

        void updateData(List<Favorite> newList) {
            // Keeps the given list itself, not a copy, and rebinds every row.
            this.favoriteList = newList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_favorite, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Favorite favorite = favoriteList.get(position);
            holder.tvVideoName.setText(favorite.getTitle());

            // Visibility is set in both branches because holders are recycled: a row without a
            // score must hide a score left from its previous item. A score "8.5" shows as "8.5分".
            if (favorite.getScore() != null && !favorite.getScore().isEmpty()) {
                holder.tvScore.setText(favorite.getScore() + "分");
                holder.tvScore.setVisibility(View.VISIBLE);
            } else {
                holder.tvScore.setVisibility(View.GONE);
            }

            // Remarks follow the same rule: shown when present, hidden when null or empty.
            if (favorite.getRemarks() != null && !favorite.getRemarks().isEmpty()) {
                holder.tvRemarks.setText(favorite.getRemarks());
                holder.tvRemarks.setVisibility(View.VISIBLE);
            } else {
                holder.tvRemarks.setVisibility(View.GONE);
            }

            holder.tvFavoriteTime.setText("收藏于 " + timeFormat.format(new Date(favorite.getCreateTime())));

            // A null or empty cover shows the launcher image directly; a cover that fails to load
            // falls back to the same image through error().
            if (favorite.getCoverImage() != null && !favorite.getCoverImage().isEmpty()) {
                Glide.with(context)
                        .load(favorite.getCoverImage())
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .error(R.drawable.ic_launcher_foreground)
                        .into(holder.ivCover);
            } else {
                holder.ivCover.setImageResource(R.drawable.ic_launcher_foreground);
            }

            // A new listener is set on every bind and captures this row's favorite, so a recycled
            // row opens the right video.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("video_id", favorite.getVideoId());
                context.startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return favoriteList.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView ivCover;
            final TextView tvVideoName;
            final TextView tvScore;
            final TextView tvRemarks;
            final TextView tvFavoriteTime;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivCover = itemView.findViewById(R.id.iv_cover);
                tvVideoName = itemView.findViewById(R.id.tv_video_name);
                tvScore = itemView.findViewById(R.id.tv_score);
                tvRemarks = itemView.findViewById(R.id.tv_remarks);
                tvFavoriteTime = itemView.findViewById(R.id.tv_favorite_time);
            }
        }
    }
}

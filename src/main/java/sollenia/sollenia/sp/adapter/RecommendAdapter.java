/*
 * Feeds a vertical list of recommendation groups, each shown either as an auto-advancing image
 * banner or as a titled three-column grid of up to six videos. getItemViewType picks the row kind
 * from each item's getLx value, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands the item to that holder's bind. Banner rows report the current page's
 * image through OnBannerChangeListener and advance one page every three seconds while attached to
 * a window. Grid rows can redraw with a random six of the group's videos, open the player for a
 * tapped video, or open a screen listing the whole group.
 */
package sollenia.sollenia.sp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import sollenia.sollenia.sp.Activity.AllRecommendVideosActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.RecommendResponse;
import sollenia.sollenia.sp.model.VideoModel;

public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "RecommendAdapter";
    private Context context;
    /**
     * Holds only RecommendItem objects, since the constructor and setItems are its only writers.
     * It is typed as Object, so the bind code checks each element with instanceof.
     */
    private List<Object> items;
    /**
     * Only these two view types exist, and any item not recognized as a banner becomes
     * TYPE_RECOMMEND_SECTION.
     */
    private static final int TYPE_BANNER = 0;
    private static final int TYPE_RECOMMEND_SECTION = 1;
    private OnBannerChangeListener onBannerChangeListener;

    public interface OnBannerChangeListener {
        void onBannerChanged(String imageUrl);
    }

    public void setOnBannerChangeListener(OnBannerChangeListener listener) {
        this.onBannerChangeListener = listener;
    }

    /**
     * Copies the given items into a new list, so later changes to the caller's list are not shown
     * until setItems is called. Passing null gives an empty adapter.
     */
    public RecommendAdapter(Context context, List<RecommendResponse.RecommendItem> items) {
        this.context = context;
        this.items = new ArrayList<>();
        if (items != null) {
            this.items.addAll(items);
        }
        Log.d(TAG, "RecommendAdapter created with " + this.items.size() + " items");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder called with viewType: " + viewType);
        
        // getItemViewType only returns 0 or 1, so every type other than TYPE_BANNER gets the
        // section layout.
        if (viewType == TYPE_BANNER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner, parent, false);
            return new BannerViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_recommend_section, parent, false);
            return new RecommendSectionViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder called for position: " + position);
        
        // An out-of-range bind only logs an error and leaves the holder showing what it had
        // before.
        if (items != null && position < items.size()) {
            Object item = items.get(position);
            Log.d(TAG, "Binding item at position " + position + ", type: " + item.getClass().getSimpleName());
            
            // Each holder kind binds only a RecommendItem; a mismatched holder and item pair is
            // left unbound.
            if (holder instanceof BannerViewHolder && item instanceof RecommendResponse.RecommendItem) {
                ((BannerViewHolder) holder).bind((RecommendResponse.RecommendItem) item);
            } else if (holder instanceof RecommendSectionViewHolder && item instanceof RecommendResponse.RecommendItem) {
                ((RecommendSectionViewHolder) holder).bind((RecommendResponse.RecommendItem) item);
            }
        } else {
            Log.e(TAG, "Invalid position: " + position + " or null items");
        }
    }

    @Override
    public int getItemCount() {
        int count = items != null ? items.size() : 0;
        Log.d(TAG, "getItemCount returning: " + count);
        return count;
    }

    /**
     * Replaces the whole list and rebinds every row; as in the constructor, null empties it.
     */
    public void setItems(List<RecommendResponse.RecommendItem> items) {
        this.items = new ArrayList<>();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
        Log.d(TAG, "RecommendAdapter items updated with " + this.items.size() + " items");
    }

    @Override
    public int getItemViewType(int position) {
        Log.d(TAG, "getItemViewType called for position: " + position);
        
        if (items != null && position < items.size()) {
            Object item = items.get(position);
            if (item instanceof RecommendResponse.RecommendItem) {
                RecommendResponse.RecommendItem recommendItem = (RecommendResponse.RecommendItem) item;
                Log.d(TAG, "Item at position " + position + " has type: " + recommendItem.getLx());
                // "轮播图" must match exactly, while "banner" matches in any case, such as "Banner"
                // or "BANNER". A null type matches neither and falls through to the section
                // layout.
                if ("轮播图".equals(recommendItem.getLx()) || "banner".equalsIgnoreCase(recommendItem.getLx())) {
                    return TYPE_BANNER;
                }
            }
        } else {
            Log.e(TAG, "Invalid position for getItemViewType: " + position);
        }
        // Also reached for invalid positions, so the fallback is always the section layout.
        return TYPE_RECOMMEND_SECTION;
    }

    // 轮播图ViewHolder
    class BannerViewHolder extends RecyclerView.ViewHolder {
        TextView bannerTitle;
        ViewPager2 viewPagerBanner;
        LinearLayout indicatorContainer;
        BannerAdapter bannerAdapter;
        /**
         * Bound to the main looper, so the auto-swipe runnable moves the ViewPager2 on the UI
         * thread.
         */
        Handler handler;
        Runnable autoSwipeRunnable;
        ViewPager2.OnPageChangeCallback pageChangeCallback;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            bannerTitle = itemView.findViewById(R.id.banner_title);
            viewPagerBanner = itemView.findViewById(R.id.view_pager_banner);
            indicatorContainer = itemView.findViewById(R.id.ll_indicator_container);
            handler = new Handler(Looper.getMainLooper());
            // The loop runs only while the row is on screen: it stops when the row is scrolled
            // away, recycled or its screen is closed, and starts again when the row is shown.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Skips rows that bind has not yet given a BannerAdapter, since there are no
                    // pages to move through.
                    if (bannerAdapter != null) {
                        startAutoSwipe();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    stopAutoSwipe();
                }
            });
            
            Log.d(TAG, "BannerViewHolder created");
        }

        /**
         * When the video list is null or empty, only the title is set.
         */
        public void bind(RecommendResponse.RecommendItem item) {
            Log.d(TAG, "Binding BannerViewHolder with " + (item.getVideoList() != null ? item.getVideoList().size() : 0) + " videos");
            
            bannerTitle.setText(item.getName());
            
            if (item.getVideoList() != null && !item.getVideoList().isEmpty()) {
                bannerAdapter = new BannerAdapter(context, item.getVideoList());
                viewPagerBanner.setAdapter(bannerAdapter);
                
                // 设置横向滚动
                viewPagerBanner.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
                
                // 创建指示器
                createIndicators(item.getVideoList().size());
                
                // 初始通知第一张图片
                if (item.getVideoList().size() > 0) {
                    // Reports the first video's image directly, so the listener has a background
                    // before any page change.
                    notifyBannerImageChanged(item.getVideoList().get(0));
                }
                
                // 添加页面切换监听器，先移除上次绑定时的监听器
                if (pageChangeCallback != null) {
                    // Without this, each rebind of a recycled holder would add another callback,
                    // and every page change would be reported once per bind.
                    viewPagerBanner.unregisterOnPageChangeCallback(pageChangeCallback);
                }
                pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        // Reduces the pager position modulo the video count so it always indexes a
                        // real video and indicator; with 5 videos, page 7 maps to 2.
                        int actualPosition = position % item.getVideoList().size();
                        updateIndicators(actualPosition);
                        
                        // 通知背景图变化
                        notifyBannerImageChanged(item.getVideoList().get(actualPosition));
                    }
                };
                viewPagerBanner.registerOnPageChangeCallback(pageChangeCallback);
                
                // 开始自动轮播
                startAutoSwipe();
            }
        }

        /**
         * Prefers getVodPicSlide and falls back to getVodPic when it is null or empty. Nothing is
         * sent without a listener or for a null video, and the fallback value itself may still be
         * null.
         */
        private void notifyBannerImageChanged(VideoModel video) {
            if (onBannerChangeListener != null && video != null) {
                // 优先使用轮播图片，没有时使用封面
                String imageUrl = video.getVodPicSlide();
                if (imageUrl == null || imageUrl.isEmpty()) {
                    imageUrl = video.getVodPic();
                }
                onBannerChangeListener.onBannerChanged(imageUrl);
            }
        }

        /**
         * Rebuilds one dot per video, so the dot count matches the current list. LayoutParams and
         * margins are in pixels, so each dot is 20 by 20 px with 8 px on each side.
         */
        private void createIndicators(int count) {
            indicatorContainer.removeAllViews();
            
            for (int i = 0; i < count; i++) {
                View indicator = new View(context);
                indicator.setBackgroundResource(R.drawable.indicator_inactive);
                
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    20, 20);
                params.setMargins(8, 0, 8, 0);
                indicator.setLayoutParams(params);
                
                indicatorContainer.addView(indicator);
            }
            
            // 设置第一个指示器为活跃状态
            if (count > 0) {
                // The first dot starts active because a fresh bind shows the first page.
                View firstIndicator = indicatorContainer.getChildAt(0);
                firstIndicator.setBackgroundResource(R.drawable.indicator_active);
            }
        }

        /**
         * Only the dot at currentPosition becomes active; an index outside the dot range leaves
         * every dot inactive.
         */
        private void updateIndicators(int currentPosition) {
            for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                View indicator = indicatorContainer.getChildAt(i);
                if (i == currentPosition) {
                    indicator.setBackgroundResource(R.drawable.indicator_active);
                } else {
                    indicator.setBackgroundResource(R.drawable.indicator_inactive);
                }
            }
        }

        /**
         * Removing the old runnable first keeps a single loop per holder, even when both bind and
         * the attach listener start it.
         */
        private void startAutoSwipe() {
            if (autoSwipeRunnable != null) {
                handler.removeCallbacks(autoSwipeRunnable);
            }
            
            autoSwipeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (viewPagerBanner != null && bannerAdapter != null) {
                        // Advances one page from whatever page is current, with animation; for
                        // example, page 4 goes to 5. A page the user swiped to becomes the new
                        // starting point.
                        int currentItem = viewPagerBanner.getCurrentItem();
                        int totalItems = bannerAdapter.getItemCount();
                        if (totalItems > 0) {
                            // 直接滑动到下一页，不重置
                            viewPagerBanner.setCurrentItem(currentItem + 1, true);
                        }
                    }
                    // Reschedules itself even when no page moved, so the loop keeps running until
                    // stopAutoSwipe removes it when the row leaves the window.
                    handler.postDelayed(this, 3000); // 3秒后再次轮播
                }
            };
            // The first automatic move comes 3000 ms after starting, not immediately.
            handler.postDelayed(autoSwipeRunnable, 3000);
        }

        /**
         * Only removes pending posts; the runnable is kept until a later startAutoSwipe replaces
         * it.
         */
        public void stopAutoSwipe() {
            if (handler != null && autoSwipeRunnable != null) {
                handler.removeCallbacks(autoSwipeRunnable);
            }
        }
    }

    // 推荐区块ViewHolder
    class RecommendSectionViewHolder extends RecyclerView.ViewHolder {
        TextView recommendTitle;
        ImageView recommend_icon;
        RecyclerView recyclerViewRecommendVideos;

        ImageView huanyihuan;
        TextView quanbu;
        /**
         * A copy of the group's full video list, used as the pool for shuffling and passed whole
         * to the all-videos screen.
         */
        List<VideoModel> originalVideoList;
        /**
         * Holds at most six videos shown in the grid; shuffleVideos refills this same list object
         * in place.
         */
        List<VideoModel> displayedVideoList;

        public RecommendSectionViewHolder(@NonNull View itemView) {
            super(itemView);
            recommendTitle = itemView.findViewById(R.id.recommend_title);
            recommend_icon = itemView.findViewById(R.id.recommend_icon);

            recyclerViewRecommendVideos = itemView.findViewById(R.id.recycler_view_recommend_videos);

            huanyihuan = itemView.findViewById(R.id.huanyihuan);
            quanbu = itemView.findViewById(R.id.quanbu);
            
            Log.d(TAG, "RecommendSectionViewHolder created");
        }

        public void bind(RecommendResponse.RecommendItem item) {
            Log.d(TAG, "Binding RecommendSectionViewHolder with " + (item.getVideoList() != null ? item.getVideoList().size() : 0) + " videos");
            
            recommendTitle.setText(item.getName());
            // The icon is loaded with Glide on every bind, so a recycled holder gets the new
            // group's icon.
            Glide.with(context).load(item.getIcon()).into(recommend_icon);

            // 保存原始视频列表
            originalVideoList = item.getVideoList() != null ? new ArrayList<>(item.getVideoList()) : new ArrayList<>();
            
            // 初始化显示的视频列表（只显示前6个）
            displayedVideoList = new ArrayList<>();
            // For example, 10 videos show indices 0 to 5, and 4 videos show all 4.
            int displayCount = Math.min(6, originalVideoList.size());
            for (int i = 0; i < displayCount; i++) {
                displayedVideoList.add(originalVideoList.get(i));
            }
            
            // 创建适配器
            VideoAdapter adapter = new VideoAdapter(context, displayedVideoList);
            
            // 设置点击事件
            adapter.setOnItemClickListener(video -> {
                // 跳转到视频播放页面
                if (context instanceof Activity) {
                    // The player is opened only from an Activity context and receives the video's
                    // id and name under "video_id" and "video_name".
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("video_id", video.getVodId());
                    intent.putExtra("video_name", video.getVodName());
                    context.startActivity(intent);
                }
            });
            
            // 设置筛选变化监听器
            adapter.setOnFilterChangeListener((classType, area, year, sort) -> {
                // 推荐页面不需要处理筛选变化
            });
            
            // 使用3列网格布局
            GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
            // Three columns, so six videos fill two rows.
            recyclerViewRecommendVideos.setLayoutManager(layoutManager);
            recyclerViewRecommendVideos.setAdapter(adapter);

            // 设置换一换按钮点击事件
            huanyihuan.setOnClickListener(v -> {
                // 随机打乱视频列表
                shuffleVideos();
                // Rebinds the whole grid after displayedVideoList has been refilled.
                adapter.notifyDataSetChanged();
            });

            // 设置全部按钮点击事件
            quanbu.setOnClickListener(v -> {
                // 跳转到显示所有推荐视频的页面
                if (context instanceof Activity) {
                    Intent intent = new Intent(context, AllRecommendVideosActivity.class);
                    intent.putExtra("extra_title", item.getName());
                    // The cast holds because originalVideoList is always an ArrayList built in
                    // bind.
                    intent.putExtra("extra_video_list", (Serializable) originalVideoList);
                    context.startActivity(intent);
                }
            });

        }
        
        /**
         * Refills displayedVideoList with six distinct videos picked at random from
         * originalVideoList. With six or fewer videos, it shows all of them in their original
         * order and skips the shuffle.
         */
        private void shuffleVideos() {
            // 清空当前显示的列表
            displayedVideoList.clear();
            
            // 如果视频数量小于等于6个，直接添加所有视频
            if (originalVideoList.size() <= 6) {
                displayedVideoList.addAll(originalVideoList);
                return;
            }
            
            // 创建随机索引列表
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < originalVideoList.size(); i++) {
                indices.add(i);
            }
            
            // 随机打乱索引
            Random random = new Random();
            // A Fisher–Yates shuffle of the indices: each step swaps position i with a random
            // position from 0 to i, so every order is equally likely.
            for (int i = indices.size() - 1; i > 0; i--) {
                int randomIndex = random.nextInt(i + 1);
                int temp = indices.get(i);
                indices.set(i, indices.get(randomIndex));
                indices.set(randomIndex, temp);
            }
            
            // 选择前6个随机索引对应的视频
            int displayCount = Math.min(6, indices.size());
            for (int i = 0; i < displayCount; i++) {
                int index = indices.get(i);
                displayedVideoList.add(originalVideoList.get(index));
            }
        }
    }
}

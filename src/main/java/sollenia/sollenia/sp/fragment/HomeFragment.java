/*
 * Drives the home screen: a horizontal strip of categories sits above a content area. That area
 * switches between a recommendation list, a personal-customization list, and a paged three-column
 * video grid with filters for each category. Creating the view builds the lists and adapters and
 * wires the listeners, then requests navigation and recommendation data, using DataPreloader's
 * result first when it carries code 1, and checks whether customization content exists. A tap on
 * the strip is routed by type id: -1 shows recommendations, -2 refetches customization items, and
 * any other id shows that category's grid, from its page-1 cache or from the server. The
 * recommendation and customization lists share one RecyclerView and one RecommendAdapter, while
 * the video grid and the category-name list share another; the isShowing flags, isLoading,
 * currentTypeId and currentPage together decide which adapter and layout manager are attached and
 * whether scrolling may fetch the next page.
 */
package sollenia.sollenia.sp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.tvbox.osc.base.BaseLazyFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sollenia.sollenia.sp.Activity.DownloadManageActivity;
import sollenia.sollenia.sp.Activity.PlayHistoryActivity;
import sollenia.sollenia.sp.Activity.SouActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.CategoryAdapter;
import sollenia.sollenia.sp.adapter.ContentAdapter;
import sollenia.sollenia.sp.adapter.RecommendAdapter;
import sollenia.sollenia.sp.adapter.VideoAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.cache.DataPreloader;
import sollenia.sollenia.sp.model.NavResponse;
import sollenia.sollenia.sp.model.RecommendResponse;
import sollenia.sollenia.sp.model.TypeExtend;
import sollenia.sollenia.sp.model.TypeModel;
import sollenia.sollenia.sp.model.VideoListResponse;
import sollenia.sollenia.sp.model.VideoModel;

import jp.wasabeef.glide.transformations.BlurTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    private RecyclerView recyclerViewCategories;
    private RecyclerView recyclerViewLatest;
    private RecyclerView recyclerViewRecommend;
    private CategoryAdapter categoryAdapter;
    private ContentAdapter contentAdapter;
    private VideoAdapter videoAdapter;
    private RecommendAdapter recommendAdapter;
    private LinearLayout search_layout;
    private ImageView lishi;
    private ImageView xiazai;
    /**
     * Entries of the category strip. After processNavData, index 0 is the synthetic "推荐" entry
     * with id -1; the synthetic customization entry with id -2 sits at index 1 when present, and
     * server categories follow.
     */
    private List<TypeModel> typeList;
    /**
     * One "最新内容: name" line per entry of typeList, rebuilt by updateLatestContent for the fallback
     * list shown when recommendation or customization loading fails.
     */
    private List<String> latestContentList;
    /**
     * Items shown in the video grid for currentTypeId. A page-1 response replaces the contents,
     * and later pages are appended.
     */
    private List<VideoModel> videoList;
    /**
     * Last recommendation items received. They are handed back to the shared RecommendAdapter
     * whenever the customization view is left or fails.
     */
    private List<RecommendResponse.RecommendItem> recommendItems;
    private List<RecommendResponse.RecommendItem> sirenItems;//私人定制

    private ImageView homelunbobg;

    /**
     * Set only by processRecommendData, so the first tap on "推荐" fetches and later taps just
     * re-show the stored items.
     */
    private boolean isRecommendLoaded = false; // 标记推荐数据是否已加载

    private boolean isSirenLoaded = false;

    /**
     * Last known outcome of the customization check. A new outcome is compared with it so the
     * strip is changed only when availability flips.
     */
    private boolean hasSirenData = false;

    /**
     * Holds only the page-1 result for each type id. Later pages are appended to videoList alone,
     * so returning to a category shows its first page again.
     */
    private Map<Integer, List<VideoModel>> videoCache; // 每个分类的独立缓存

    /**
     * A category's cache is reused only when this map holds true for its id and videoCache also
     * has the id; true is written only after a successful page-1 load.
     */
    private Map<Integer, Boolean> isVideoTypeLoaded = new HashMap<>(); // 控制每个分类是否已加载
    private boolean isShowingVideos = false; // 当前是否显示视频
    private boolean isShowingRecommend = false; // 当前是否显示推荐
    private boolean isShowingSiren = false;
    /**
     * Highest page appended so far for the current category. Scrolling asks for currentPage + 1,
     * and the field advances only when that page arrives with code 1, so a failed page is
     * requested again on the next scroll to the end.
     */
    private int currentPage = 1; // 当前页码
    /**
     * Starts at -1, the same id as the "推荐" entry. Filter changes and saved positions are keyed by
     * this id. Taps on -1 or -2 leave it unchanged, so it keeps pointing at the last regular
     * category.
     */
    private int currentTypeId = -1; // 当前选中的分类ID
    /**
     * Shared by every loader. It is set when a request starts and cleared in each callback path,
     * which keeps loadMoreVideos from firing again while scroll events keep arriving.
     */
    private boolean isLoading = false; // 是否正在加载数据

    private LinearLayout filterLayout; // 筛选布局

    /**
     * Filter strings sent to the server, keyed by type id. An absent key reads as "" and counts as
     * no filter. Sort order has no matching position map.
     */
    private Map<Integer, String> selectedClassByType = new HashMap<>(); // 每个分类的独立选择
    private Map<Integer, String> selectedAreaByType = new HashMap<>(); // 每个分类的独立选择
    private Map<Integer, String> selectedYearByType = new HashMap<>(); // 每个分类的独立选择
    private Map<Integer, String> selectedOrderByType = new HashMap<>(); // 每个分类的独立选择
    /**
     * Chip positions handed back to VideoAdapter.setSelectedPositions, so each category shows its
     * own selection when revisited. A missing key restores position 0.
     */
    private Map<Integer, Integer> selectedClassPositionByType = new HashMap<>();
    private Map<Integer, Integer> selectedAreaPositionByType = new HashMap<>();
    private Map<Integer, Integer> selectedYearPositionByType = new HashMap<>();

    /**
     * One three-column grid manager, created in initViews and re-attached each time the video grid
     * is shown.
     */
    private GridLayoutManager gridLayoutManager;

    private boolean isDataLoaded = false; // 标记数据是否已加载
    private boolean isLoadingInBackground = false; // 标记是否在后台加载数据

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before the other two calls, because both of them dereference the
        // adapters and lists it creates.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        initViews(view);
        setupRecyclerViewClickListeners();
        loadDataIfNeeded(); // 在创建View时加载数据

        return view;
    }

    // 在 onCreateView 后加载数据
    private void loadDataIfNeeded() {
        // The flag is set as soon as the requests are started, not when they succeed, so a failed
        // load is not retried here; reloadData clears the flag to force a retry.
        if (!isDataLoaded) {
            loadNavigationData();
            loadRecommendData();
            checkSirenDataAvailability(); // 检查私人定制数据
            isDataLoaded = true;
        }
    }

    // 提供一个公共方法来重新加载数据
    public void reloadData() {
        // Re-running loadNavigationData does not duplicate strip entries, because processNavData
        // clears typeList before rebuilding it.
        isDataLoaded = false;
        loadDataIfNeeded();
    }

    // 重新检查私人定制数据
    public void refreshSirenDataCheck() {
        // Only re-probes customization availability. The strip gains or loses the -2 entry if the
        // answer differs from hasSirenData.
        checkSirenDataAvailability();
    }

    // 首页没有子页面（分类内容都在 RecyclerView 中），返回空列表
    public List<BaseLazyFragment> getAllFragments() {
        return new ArrayList<>();
    }

    // 当前选中的分类位置
    public int getTabIndex() {
        // categoryAdapter exists only after onCreateView, so this and scrollToFirstTab must be
        // called after the view is created.
        return categoryAdapter.getSelectedPosition();
    }

    // 回到第一个分类（推荐）；已在第一个分类时返回 false
    public boolean scrollToFirstTab() {
        if (typeList.isEmpty() || categoryAdapter.getSelectedPosition() == 0) {
            return false;
        }
        // Only the strip's selection and scroll position change here; this method itself does not
        // attach a different content view.
        categoryAdapter.selectPosition(0);
        recyclerViewCategories.scrollToPosition(0);
        return true;
    }

    private void checkSirenDataAvailability() {
        // Only adjusts the strip; the items are not stored, and loadSirenData fetches them again
        // when the entry is tapped.
        ApiClient.getApiService().getSirenData().enqueue(new Callback<RecommendResponse>() {
            @Override
            public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                boolean hasContent = false;

                // A code of 1 in the body marks success for every endpoint in this class. Example:
                // a first answer with three items flips hasSirenData from false to true and
                // inserts the entry; a later empty list flips it back and removes the entry.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    List<RecommendResponse.RecommendItem> items = response.body().getList();
                    if (items != null && !items.isEmpty()) {
                        hasContent = true;
                    }

                    // 数据状态发生变化，更新导航栏
                    if (hasContent != hasSirenData) {
                        hasSirenData = hasContent;
                        if (hasSirenData) {
                            addSirenTypeToNavigation();
                        } else {
                            removeSirenTypeFromNavigation();
                        }
                    }
                } else {
                    // 如果请求失败，如果之前有私人定制，则移除
                    if (hasSirenData) {
                        hasSirenData = false;
                        removeSirenTypeFromNavigation();
                    }
                }
            }

            @Override
            public void onFailure(Call<RecommendResponse> call, Throwable t) {
                // 网络请求失败，如果之前有私人定制，则移除
                if (hasSirenData) {
                    // A network failure removes the entry only if one was shown, so a device that
                    // never had customization content sees no change.
                    hasSirenData = false;
                    removeSirenTypeFromNavigation();
                }
            }
        });
    }

    private void addSirenTypeToNavigation() {
        // The scan for id -2 makes repeated calls harmless: the entry is inserted at most once.
        boolean exists = false;
        for (TypeModel type : typeList) {
            if (type.getTypeId() == -2) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            TypeModel sirenType = new TypeModel();
            sirenType.setTypeId(-2);
            sirenType.setTypeName("私人定制");

            // 如果已有数据，添加到推荐后面
            if (typeList.size() >= 1) {
                typeList.add(1, sirenType);
            } else {
                typeList.add(sirenType);
            }

            categoryAdapter.notifyDataSetChanged();
        }
    }

    private void removeSirenTypeFromNavigation() {
        // Stops after the first match from the end; addSirenTypeToNavigation's check keeps at most
        // one -2 entry in the list.
        for (int i = typeList.size() - 1; i >= 0; i--) {
            if (typeList.get(i).getTypeId() == -2) {
                typeList.remove(i);
                categoryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void initViews(View view) {
        recyclerViewCategories = view.findViewById(R.id.recycler_view_categories);
        search_layout = view.findViewById(R.id.search_layout);
        lishi = view.findViewById(R.id.lishi);
        xiazai = view.findViewById(R.id.xiazai);
        homelunbobg = view.findViewById(R.id.homelunbobg);
        recyclerViewLatest = view.findViewById(R.id.recycler_view_latest);
        recyclerViewRecommend = view.findViewById(R.id.recycler_view_recommend);
        filterLayout = view.findViewById(R.id.filter_layout);

        // The lists are created before the adapters that receive them. After this point they are
        // filled and cleared in place and followed by notify calls, rather than being replaced.
        typeList = new ArrayList<>();
        latestContentList = new ArrayList<>();
        videoList = new ArrayList<>();
        recommendItems = new ArrayList<>();
        sirenItems = new ArrayList<>();
        videoCache = new HashMap<>();

        categoryAdapter = new CategoryAdapter(getContext(), typeList);
        contentAdapter = new ContentAdapter(getContext(), latestContentList);
        videoAdapter = new VideoAdapter(getContext(), videoList);
        //最上面模糊封面设置
        recommendAdapter = new RecommendAdapter(getContext(), recommendItems);
        // Every banner change in the recommendation list reloads the blurred header image. The
        // checks on homelunbobg, getContext() and imgUrl skip the load when the fragment has no
        // context or the banner has no image URL.
        recommendAdapter.setOnBannerChangeListener(new RecommendAdapter.OnBannerChangeListener() {
            @Override
            public void onBannerChanged(String imgUrl) {
                // 创建模糊效果
                BlurTransformation blurTransformation = new BlurTransformation(40, 25);

                // 添加空值检查
                if (homelunbobg != null && getContext() != null && imgUrl != null) {
                    // 使用Glide加载并应用模糊效果
                    Glide.with(getContext())
                            .load(imgUrl)
                            .transform(blurTransformation)
                            .into(homelunbobg);
                }
            }
        });


        // The category strip scrolls horizontally, while both content lists scroll vertically.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewCategories.setLayoutManager(layoutManager);
        recyclerViewCategories.setAdapter(categoryAdapter);

        // The content area starts as the plain category-name list and is switched to the grid by
        // showVideoView.
        recyclerViewLatest.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewLatest.setAdapter(contentAdapter);

        // This one list serves both recommendations and customization items; which one it shows
        // depends on what was last passed to recommendAdapter.setItems.
        recyclerViewRecommend.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewRecommend.setAdapter(recommendAdapter);

        // Three videos per row in the grid.
        gridLayoutManager = new GridLayoutManager(getContext(), 3);

        // 设置视频适配器的筛选监听
        videoAdapter.setOnFilterChangeListener((classFilter, areaFilter, yearFilter, orderBy) -> {
            // 保存当前分类的筛选状态
            if (classFilter != null) selectedClassByType.put(currentTypeId, classFilter);
            // A null argument leaves that dimension's stored value unchanged, so the adapter can
            // report one changed filter without erasing the others for currentTypeId.
            if (areaFilter != null) selectedAreaByType.put(currentTypeId, areaFilter);
            if (yearFilter != null) selectedYearByType.put(currentTypeId, yearFilter);
            if (orderBy != null) selectedOrderByType.put(currentTypeId, orderBy);

            // 保存位置
            selectedClassPositionByType.put(currentTypeId, videoAdapter.getSelectedClassPosition());
            // Positions are read back from the adapter after each change, so switching category
            // and returning restores the same chips.
            selectedAreaPositionByType.put(currentTypeId, videoAdapter.getSelectedAreaPosition());
            selectedYearPositionByType.put(currentTypeId, videoAdapter.getSelectedYearPosition());

            // Page 1 replaces both the grid contents and this category's cache with the filtered
            // result.
            loadVideoList(currentTypeId, 1); // 重新加载数据
        });

        videoAdapter.setOnItemClickListener(vod -> {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            // The player receives the video's id and name under the "video_id" and "video_name"
            // extras.
            intent.putExtra("video_id", vod.getVodId());
            intent.putExtra("video_name", vod.getVodName());
            startActivity(intent);
        });

        search_layout.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), SouActivity.class));

        });

        xiazai.setOnClickListener(v -> startActivity(new Intent(getActivity(), DownloadManageActivity.class)));

        lishi.setOnClickListener(v -> startActivity(new Intent(getActivity(), PlayHistoryActivity.class)));

    }

    private void setupRecyclerViewClickListeners() {
        // Taps are routed by type id: -1 and -2 are the synthetic entries, and any other id is a
        // server category.
        categoryAdapter.setOnItemClickListener(type -> {
            if (type.getTypeId() == -1) {
                // 点击"推荐"分类
                if (!isRecommendLoaded) {
                    // 如果推荐数据未加载，则请求数据
                    loadRecommendData();
                } else {
                    // 如果已加载，则显示推荐视图
                    showRecommendView();
                }
                // The filter bar belongs to the video grid only.
                filterLayout.setVisibility(View.GONE); // 隐藏筛选
            } else if (type.getTypeId() == -2) {
                // 点击"私人定制"分类
                loadSirenData();
                // Unlike recommendations, customization items are fetched again on every tap.
                filterLayout.setVisibility(View.GONE); // 隐藏筛选
            } else {
                // 切换到其他正常分类的视频
                hideRecommendView();
                // Both overlay views are hidden first, so the grid or the category list becomes
                // visible again before any load completes.
                hideSirenView();

                // 在切换到新的分类之前，保存当前分类的筛选状态
                if (currentTypeId != -1) {
                    // 保存当前分类的筛选位置
                    selectedClassPositionByType.put(currentTypeId, videoAdapter.getSelectedClassPosition());
                    // currentTypeId is still the category being left, and -1 means no regular
                    // category has been chosen yet, so nothing is saved under -1.
                    selectedAreaPositionByType.put(currentTypeId, videoAdapter.getSelectedAreaPosition());
                    selectedYearPositionByType.put(currentTypeId, videoAdapter.getSelectedYearPosition());
                }

                // Switching the id before loading makes the response check in loadVideoList drop
                // late answers for the category just left.
                currentTypeId = type.getTypeId();

                // Example: tapping category 5 a second time after its page 1 arrived finds both
                // videoCache[5] and isVideoTypeLoaded[5], so the grid is filled without a request.
                if (videoCache.containsKey(currentTypeId) && isVideoTypeLoaded.getOrDefault(currentTypeId, false)) {
                    // 使用该分类的独立缓存数据
                    videoList.clear();
                    // The cached list is copied into videoList, so appended pages do not grow the
                    // cache.
                    videoList.addAll(videoCache.get(currentTypeId));
                    videoAdapter.notifyDataSetChanged();
                    showVideoView();
                    // Resetting to 1 matches the cache holding only page 1; reaching the end then
                    // requests page 2 and appends it after the cached items.
                    currentPage = 1; // 重置页码
                    // 加载该分类的筛选选项
                    showFilterOptions(type);
                    // 恢复该分类的筛选选择
                    restoreFilterSelectionsForType(currentTypeId);
                } else {
                    // 没有缓存，请求数据并缓存
                    loadVideoList(currentTypeId, 1);
                }
            }
        });

        // 设置滚动监听器，实现上拉加载更多
        recyclerViewLatest.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging applies only to the video grid; the overlay states never fetch more
                // pages.
                if (!isShowingRecommend && !isShowingSiren) {
                    // 列表可能使用线性或网格布局
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // The cast covers both layouts because GridLayoutManager extends
                    // LinearLayoutManager.
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                        // Example: 9 children on screen, first visible position 21, 30 items in
                        // total gives 30 >= 30, so the next page is requested.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            if (!isLoading) {
                                loadMoreVideos();
                            }
                        }
                    }
                }
            }
        });
    }

    // 显示分类内容视图
    private void showCategoryView() {
        // Only the adapter is swapped here; the layout manager is whatever the preceding hide call
        // installed, which is a linear one when no grid was showing.
        isShowingVideos = false;
        isShowingRecommend = false;
        recyclerViewLatest.setAdapter(contentAdapter);
        updateLatestContent();
    }

    // 显示视频视图
    private void showVideoView() {
        // Visibility is not changed here; hideRecommendView or hideSirenView has already made
        // recyclerViewLatest visible.
        isShowingVideos = true;
        isShowingRecommend = false;
        recyclerViewLatest.setLayoutManager(gridLayoutManager);
        recyclerViewLatest.setAdapter(videoAdapter);
    }

    // 显示推荐视图
    private void showRecommendView() {
        isShowingVideos = false;
        isShowingRecommend = true;
        isShowingSiren=false;
        // recyclerViewRecommend and recyclerViewLatest are toggled as a pair, so only one of them
        // is visible at a time.
        recyclerViewRecommend.setVisibility(View.VISIBLE);
        recyclerViewLatest.setVisibility(View.GONE);
        if (filterLayout != null) {
            filterLayout.setVisibility(View.GONE); // 隐藏筛选布局
        }
        // 更新推荐适配器数据
        recommendAdapter.setItems(recommendItems);
        recommendAdapter.notifyDataSetChanged();
    }

    // 隐藏推荐视图
    private void hideRecommendView() {
        isShowingRecommend = false;
        recyclerViewRecommend.setVisibility(View.GONE);
        recyclerViewLatest.setVisibility(View.VISIBLE);

        // The content area returns to the grid if videos were last shown there, and otherwise to
        // the linear category-name list.
        if (isShowingVideos) {
            recyclerViewLatest.setLayoutManager(gridLayoutManager);
            recyclerViewLatest.setAdapter(videoAdapter);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerViewLatest.setLayoutManager(layoutManager);
            recyclerViewLatest.setAdapter(contentAdapter);
        }
    }

    //私人定制视图
    private void showSirenView() {
        isShowingVideos = false;
        isShowingRecommend = false;
        isShowingSiren = true;
        recyclerViewRecommend.setVisibility(View.VISIBLE);
        recyclerViewLatest.setVisibility(View.GONE);
        if (filterLayout != null) {
            filterLayout.setVisibility(View.GONE); // 隐藏筛选布局
        }
        // 更新推荐适配器数据
        recommendAdapter.setItems(sirenItems);
        recommendAdapter.notifyDataSetChanged();
    }

    private void hideSirenView() {
        // Mirrors hideRecommendView, so either overlay can be left by the same kind of switch.
        isShowingSiren = false;
        recyclerViewRecommend.setVisibility(View.GONE);
        recyclerViewLatest.setVisibility(View.VISIBLE);

        if (isShowingVideos) {
            recyclerViewLatest.setLayoutManager(gridLayoutManager);
            recyclerViewLatest.setAdapter(videoAdapter);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerViewLatest.setLayoutManager(layoutManager);
            recyclerViewLatest.setAdapter(contentAdapter);
        }
    }

    // 使用当前分类的独立筛选参数加载视频列表
    private void loadVideoList(int typeId, int page) {
        // 获取当前分类的筛选参数
        String curClass = selectedClassByType.getOrDefault(typeId, "");
        // A type id with no stored filters reads "" for all four values, which the overload below
        // treats as unfiltered and sends to the plain list endpoint.
        String curArea = selectedAreaByType.getOrDefault(typeId, "");
        String curYear = selectedYearByType.getOrDefault(typeId, "");
        String order = selectedOrderByType.getOrDefault(typeId, "");

        loadVideoList(typeId, page, curClass, curArea, curYear, order);
    }

    // 按筛选参数加载视频列表
    private void loadVideoList(int typeId, int page, String curClass, String curArea, String curYear, String order) {
        // Set before the request and cleared in every callback branch, including the early return
        // for a stale category.
        isLoading = true;

        // 检查是否有任何筛选参数不为空（除了orderBy）
        boolean hasFilterParams = (curClass != null && !curClass.isEmpty() && !"全部".equals(curClass)) ||
                (curArea != null && !curArea.isEmpty() && !"全部".equals(curArea)) ||
                (curYear != null && !curYear.isEmpty() && !"全部".equals(curYear));

        // "全部" and "" both count as unset, and order is left out, so sorting alone still uses
        // getVideoList. Example: class "全部", area "", year "2023" takes the filtered endpoint with
        // class and area sent as "".
        Call<VideoListResponse> call;

        if (hasFilterParams) {
            // 有筛选参数，使用带筛选的接口
            call = ApiClient.getApiService().getVideoListWithFilters(
                    typeId, page,
                    "全部".equals(curClass) ? "" : (curClass != null ? curClass : ""),
                    "全部".equals(curArea) ? "" : (curArea != null ? curArea : ""),
                    "全部".equals(curYear) ? "" : (curYear != null ? curYear : ""),
                    order // 直接传递order参数，可能为空
            );
        } else {
            // 没有筛选参数，使用普通列表接口
            call = ApiClient.getApiService().getVideoList(typeId, page, order);
        }

        call.enqueue(new Callback<VideoListResponse>() {
            @Override
            public void onResponse(Call<VideoListResponse> call, Response<VideoListResponse> response) {
                // A late answer for a category that is no longer selected changes nothing shown.
                if (typeId != currentTypeId) {
                    isLoading = false;
                    return;
                }
                // typeId and page are captured from this call, so the branches below act on the
                // category and page that were requested.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    // Page 1 rebuilds the grid and refreshes the cache, filter chips and loaded
                    // flag; any other page only appends.
                    if (page == 1) {
                        // 第一页数据，清空并重新加载
                        videoList.clear();
                        videoList.addAll(response.body().getVideoList());

                        // 保存到该分类的缓存中
                        List<VideoModel> cachedData = new ArrayList<>(response.body().getVideoList());
                        // A separate copy is cached, so later pages appended to videoList leave
                        // the page-1 cache unchanged.
                        videoCache.put(typeId, cachedData);

                        videoAdapter.notifyDataSetChanged();
                        currentPage = 1;
                        showVideoView();

                        // 加载该分类的筛选选项
                        TypeModel type = null;
                        // The TypeModel is looked up again by id because typeList may have been
                        // rebuilt while the request was pending. If the id is gone, the filter
                        // options are left as they are.
                        for (TypeModel t : typeList) {
                            if (t.getTypeId() == typeId) {
                                type = t;
                                break;
                            }
                        }
                        if (type != null) {
                            showFilterOptions(type);
                            // 恢复筛选选择
                            restoreFilterSelectionsForType(typeId);
                        }

                        // 标记该分类的视频已经加载
                        if (page == 1) {
                            // Only after this flag is set can a later tap reuse the cache.
                            isVideoTypeLoaded.put(typeId, true);
                        }
                    } else {
                        // 加载更多数据
                        int insertPosition = videoList.size();
                        // Example: with 30 items already shown, a page-2 answer of 30 items is
                        // announced as inserted at positions 30 to 59, and currentPage becomes 2.
                        videoList.addAll(response.body().getVideoList());
                        videoAdapter.notifyItemRangeInserted(insertPosition, response.body().getVideoList().size());
                        currentPage = page;
                    }
                } else {
                    // getContext() is null once the fragment is detached; the toast is skipped in
                    // that case.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "视频数据加载失败", Toast.LENGTH_SHORT).show();
                    }
                }
                isLoading = false;
            }

            @Override
            public void onFailure(Call<VideoListResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "视频网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
                isLoading = false;
            }
        });
    }

    private void loadRecommendData() {
        // Set here too, so scroll paging stays blocked while recommendations load.
        isLoading = true;

        // Preloaded data is used only when it is non-null and carries code 1; otherwise the
        // network request below runs.
        RecommendResponse cachedData = DataPreloader.getInstance().consumeRecommendData();
        if (cachedData != null && cachedData.getCode() == 1) {
            // 使用预加载数据
            processRecommendData(cachedData);
            isLoading = false;
            return;
        }

        ApiClient.getApiService().getRecommendData().enqueue(new Callback<RecommendResponse>() {
            @Override
            public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    processRecommendData(response.body());
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "推荐数据加载失败", Toast.LENGTH_SHORT).show();
                    }
                    // On failure the overlay is hidden and the plain category-name list is shown
                    // in its place.
                    hideRecommendView();
                    showCategoryView();
                }
                isLoading = false;
            }

            @Override
            public void onFailure(Call<RecommendResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "推荐网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
                hideRecommendView();
                showCategoryView();
                isLoading = false;
            }
        });
    }

    // 处理推荐数据
    private void processRecommendData(RecommendResponse response) {
        // A null item list leaves recommendItems empty, yet the recommendation view is still shown
        // and marked as loaded.
        List<RecommendResponse.RecommendItem> items = response.getList();
        recommendItems.clear();
        if (items != null) {
            recommendItems.addAll(items);
        }
        recommendAdapter.setItems(recommendItems);
        recommendAdapter.notifyDataSetChanged();
        showRecommendView();
        isRecommendLoaded = true;
        isSirenLoaded = false; // 确保私人定制未加载
    }

    private void loadSirenData() {
        isLoading = true;
        // Always goes to the network; the items fetched by checkSirenDataAvailability are not
        // reused.
        ApiClient.getApiService().getSirenData().enqueue(new Callback<RecommendResponse>() {
            @Override
            public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    List<RecommendResponse.RecommendItem> items = response.body().getList();
                    // An empty list is handled like a failed load, only with a different message;
                    // hasSirenData and the strip are left unchanged.
                    if (items != null && !items.isEmpty()) {
                        // 有数据，显示私人定制视图
                        sirenItems.clear();
                        sirenItems.addAll(items);
                        recommendAdapter.setItems(sirenItems);
                        recommendAdapter.notifyDataSetChanged();
                        showSirenView();
                        isSirenLoaded = true;
                    } else {
                        // 没有数据，返回分类视图，并更新定制状态
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "暂无私人定制内容", Toast.LENGTH_SHORT).show();
                        }
                        hideSirenView();
                        showCategoryView();
                        isSirenLoaded = false;
                        // 刷新适配器到“推荐”
                        recommendAdapter.setItems(recommendItems);
                        recommendAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "私人定制数据加载失败", Toast.LENGTH_SHORT).show();
                    }
                    hideSirenView();
                    showCategoryView();
                    isSirenLoaded = false;
                    recommendAdapter.setItems(recommendItems);
                    recommendAdapter.notifyDataSetChanged();
                }
                isLoading = false;
            }

            @Override
            public void onFailure(Call<RecommendResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "私人定制网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
                hideSirenView();
                showCategoryView();
                isSirenLoaded = false;
                recommendAdapter.setItems(recommendItems);
                recommendAdapter.notifyDataSetChanged();
                isLoading = false;
            }
        });
    }

    // 加载下一页视频
    private void loadMoreVideos() {
        // The isShowingVideos check keeps paging off while the category-name list is shown, and
        // the stored filters keep page n+1 consistent with page 1.
        if (isShowingVideos && !isLoading) {
            String curClass = selectedClassByType.getOrDefault(currentTypeId, "");
            String curArea = selectedAreaByType.getOrDefault(currentTypeId, "");
            String curYear = selectedYearByType.getOrDefault(currentTypeId, "");
            String order = selectedOrderByType.getOrDefault(currentTypeId, "");
            loadVideoList(currentTypeId, currentPage + 1, curClass, curArea, curYear, order);
        }
    }

    private void loadNavigationData() {
        // Unlike the other loaders, navigation loading does not touch isLoading, so it never
        // blocks grid paging.
        NavResponse cachedData = DataPreloader.getInstance().consumeNavData();
        if (cachedData != null && cachedData.getCode() == 1) {
            // 使用预加载数据
            processNavData(cachedData);
            return;
        }

        ApiClient.getApiService().getNavigationData().enqueue(new Callback<NavResponse>() {
            @Override
            public void onResponse(Call<NavResponse> call, Response<NavResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    processNavData(response.body());
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "分类数据加载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<NavResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "分类网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The -2 entry survives a rebuild only if it was present and hasSirenData is still true.
     * Example: [推荐, 私人定制, A] followed by a response with A and B becomes [推荐, 私人定制, A, B].
     */
    private void processNavData(NavResponse response) {
        // 保存当前是否有私人定制
        boolean hadSirenType = false;
        for (TypeModel type : typeList) {
            if (type.getTypeId() == -2) {
                hadSirenType = true;
                break;
            }
        }

        // 清空列表并重新构建
        typeList.clear();

        // 重新添加"推荐"分类
        TypeModel recommendType = new TypeModel();
        // Id -1 routes taps to the recommendation view in setupRecyclerViewClickListeners.
        recommendType.setTypeId(-1);
        recommendType.setTypeName("推荐");
        typeList.add(recommendType);

        // 添加服务器返回的分类数据
        typeList.addAll(response.getTypeList());

        // 如果之前有私人定制且数据存在，重新添加
        if (hadSirenType && hasSirenData) {
            // The notify below is still needed when no customization entry is re-added.
            addSirenTypeToNavigation();
        }

        categoryAdapter.notifyDataSetChanged();
    }

    private void updateLatestContent() {
        // The synthetic entries are included as well, so the list has one line for every entry on
        // the strip.
        latestContentList.clear();
        for (int i = 0; i < typeList.size(); i++) {
            TypeModel type = typeList.get(i);
            latestContentList.add("最新内容: " + type.getTypeName());
        }
        contentAdapter.notifyDataSetChanged();
    }

    private void showFilterOptions(TypeModel type) {
        // A null extend is passed on as well, which clears filter options left over from the
        // previous category.
        TypeExtend extend = type.getTypeExtend();
        if (extend != null) {
            videoAdapter.setTypeExtend(extend);
            // 强制刷新筛选布局
            videoAdapter.notifyDataSetChanged();
        } else {
            videoAdapter.setTypeExtend(null);
            videoAdapter.notifyDataSetChanged();
        }
    }

    private void restoreFilterSelectionsForType(int typeId) {
        // 获取当前分类的筛选位置
        int classPos = selectedClassPositionByType.getOrDefault(typeId, 0);
        // Categories that were never filtered restore position 0 for all three dimensions.
        int areaPos = selectedAreaPositionByType.getOrDefault(typeId, 0);
        int yearPos = selectedYearPositionByType.getOrDefault(typeId, 0);

        videoAdapter.setSelectedPositions(classPos, areaPos, yearPos);
    }

    // 清除指定分类的缓存
    private void clearTypeCache(int typeId) {
        // Removing the cache entry alone forces a fresh page-1 request on the next tap, because
        // cache reuse needs both this map and isVideoTypeLoaded.
        if (videoCache.containsKey(typeId)) {
            videoCache.remove(typeId);
        }

        // 清除该分类的筛选状态
        selectedClassByType.remove(typeId);
        selectedAreaByType.remove(typeId);
        selectedYearByType.remove(typeId);
        selectedOrderByType.remove(typeId);
        selectedClassPositionByType.remove(typeId);
        selectedAreaPositionByType.remove(typeId);
        selectedYearPositionByType.remove(typeId);
    }

    private void clearAllCache() {
        // Clears cached pages and filter state for every category; the filters and positions then
        // fall back to "" and 0.
        videoCache.clear();
        selectedClassByType.clear();
        selectedAreaByType.clear();
        selectedYearByType.clear();
        selectedOrderByType.clear();
        selectedClassPositionByType.clear();
        selectedAreaPositionByType.clear();
        selectedYearPositionByType.clear();
    }
}

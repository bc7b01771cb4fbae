/*
 * Runs the search screen: a text box, a horizontal row of past searches kept in the local
 * database, and a one-column list of results fetched from the search API. Starting a search saves
 * the term on a worker thread, swaps the history panel for the results panel and fills the results
 * adapter when the network reply arrives; tapping a result opens the player with its id. History
 * reads and writes run on one executor, and each refresh posts its UI update through a main-thread
 * handler. An interstitial ad is shown as soon as it loads, and one feed ad sits at the top,
 * visible only while the history panel is shown.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.v2.feed.DCFeedAd;
import io.dcloud.ads.core.v2.feed.DCFeedAdListener;
import io.dcloud.ads.core.v2.feed.DCFeedAdLoadListener;
import io.dcloud.ads.core.v2.feed.DCFeedAdLoader;
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAd;
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAdListener;
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAdLoadListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.SearchHistoryAdapter;
import sollenia.sollenia.sp.adapter.SearchResultAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dao.SearchHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.manager.AdConfigManager;
import sollenia.sollenia.sp.model.SearchHistory;
import sollenia.sollenia.sp.model.SearchResponse;
import sollenia.sollenia.sp.model.VideoModel;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * 搜索页面作用是作为搜索影视分类界面
 *
 * */
public class SouActivity extends AppCompatActivity {

    private static final String TAG = "SouActivity";

    private EditText etSearchInput;
    private TextView btnSearch;
    private TextView tv_no_history;
    private ImageView ivBack;
    private ImageView ivClearText;
    private ImageView ivDeleteHistory;
    private LinearLayout llSearchHistory;
    private LinearLayout ll_search_history_title;
    private LinearLayout llSearchResults;
    private RecyclerView rvSearchHistory;
    private RecyclerView rvSearchResults;

    // 信息流广告容器（顶部）
    private FrameLayout feedAdContainer;
    private ExecutorService executor;

    /**
     * Bound to the main looper so work started on executor threads can update views on the UI
     * thread.
     */
    private Handler mainHandler;
    private AppDatabase database;
    private SearchHistoryDao searchHistoryDao;
    private SearchHistoryAdapter searchHistoryAdapter;
    private SearchResultAdapter searchResultAdapter;
    
    private AdConfigManager adConfigManager;
    private DCInterstitialAd interstitialAd;  // 插屏广告
    private DCFeedAd headerFeedAd;  // 头部信息流广告（单个）
    /**
     * Stays null until the feed ad renders; showSearchHistory checks it before making the ad
     * container visible.
     */
    private View headerFeedAdView;  // 头部信息流广告的View

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set before super.onCreate so the chosen theme is in force when the
        // activity creates its views.
        applyThemeSetting();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sou);
        // Runs after super.onCreate and setContentView, so the resources it reads already carry
        // the night mode chosen above.
        setStatusBarAppearance();
        // Shared by all history reads and writes; shut down in onDestroy. A reload that a running
        // history task hands it after that is dropped, as there is no screen left to show it.
        executor = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new ThreadPoolExecutor.DiscardPolicy());
        mainHandler = new Handler(Looper.getMainLooper());
        
        // 初始化广告配置管理器
        adConfigManager = AdConfigManager.getInstance(this);
        // Order matters: views must be found before adapters and listeners attach to them, and the
        // DAO and history adapter must exist before loadSearchHistory queues its query and UI
        // update.
        initViews();
        initDatabase();
        setupRecyclerViews();
        setupClickListeners();
        setupTextWatcher();
        loadSearchHistory();
        
        // 加载插屏广告
        loadInterstitialAd();
        
        // 加载头部信息流广告
        loadHeaderFeedAd();
    }
    /**
     * Any stored value other than "dark", including a missing key that reads as "light", forces
     * light mode; setDefaultNightMode applies app-wide, not just to this screen.
     */
    private void applyThemeSetting() {
        // 从SharedPreferences读取主题模式
        SharedPreferences prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        String themeMode = prefs.getString("theme_mode", "light");

        // 根据主题模式应用对应的主题
        if ("dark".equals(themeMode)) {
            // 强制使用暗色主题
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            // 强制使用亮色主题
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void setStatusBarAppearance() {
        // 设置全面屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // 判断当前是否深色主题
        boolean isDarkMode = isDarkModeEnabled();
        // setSystemUiVisibility replaces all flags: 0 clears the light-status-bar flag so icons
        // draw light over a dark theme, while the flag in light mode makes them dark so they stay
        // readable.
        if (isDarkMode) {
            getWindow().getDecorView().setSystemUiVisibility(0);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    // 判断当前是否为深色主题
    private boolean isDarkModeEnabled() {
        // Masking keeps only the night bits: a uiMode of 0x21 masks to 0x20, which equals
        // UI_MODE_NIGHT_YES and returns true, while 0x11 masks to 0x10 and returns false.
        return (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private void initViews() {
        etSearchInput = findViewById(R.id.et_search_input);
        btnSearch = findViewById(R.id.btn_search);
        tv_no_history = findViewById(R.id.tv_no_history);
        ivBack = findViewById(R.id.iv_back);
        ivClearText = findViewById(R.id.iv_clear_text);
        ivDeleteHistory = findViewById(R.id.iv_delete_history);
        llSearchHistory = findViewById(R.id.ll_search_history);
        ll_search_history_title = findViewById(R.id.ll_search_history_title);
        llSearchResults = findViewById(R.id.ll_search_results);
        rvSearchHistory = findViewById(R.id.rv_search_history);
        rvSearchResults = findViewById(R.id.rv_search_results);
        
        // 初始化信息流广告容器
        feedAdContainer = findViewById(R.id.feed_ad_container);
    }

    private void initDatabase() {
        database = AppDatabase.getDatabase(this);
        searchHistoryDao = database.searchHistoryDao();
    }

    private void setupRecyclerViews() {
        // 搜索历史横向滚动
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvSearchHistory.setLayoutManager(horizontalLayoutManager);
        // Both adapters start with null data and are filled later through updateData.
        searchHistoryAdapter = new SearchHistoryAdapter(this, null);
        rvSearchHistory.setAdapter(searchHistoryAdapter);

        // 搜索结果列表
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        rvSearchResults.setLayoutManager(gridLayoutManager);
        searchResultAdapter = new SearchResultAdapter(this, null);
        rvSearchResults.setAdapter(searchResultAdapter);

        // 设置点击事件
        searchHistoryAdapter.setOnItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String searchText) {
                performSearch(searchText);
            }

            @Override
            public void onItemLongClick(int position) {
                deleteSingleHistory(position);
            }
        });

        // 设置搜索结果点击事件，点击后跳转到播放页面
        searchResultAdapter.setOnItemClickListener(videoModel -> {
            // The player receives the result's vod id under the "video_id" extra.
            Intent intent = new Intent(SouActivity.this, VideoPlayerActivity.class);
            intent.putExtra("video_id", videoModel.getVodId());
            startActivity(intent);
        });
    }

    private void setupTextWatcher() {
        // 监听输入文字变化，控制清除按钮的显示
        etSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including setText(""), so the clear button always tracks
                // whether the box holds any text.
                ivClearText.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupClickListeners() {
        // 返回按钮
        ivBack.setOnClickListener(view -> finish());

        // 清除文本按钮
        ivClearText.setOnClickListener(view -> {
            // Clearing the box also returns to the history panel, which re-shows the feed ad if
            // one was rendered.
            etSearchInput.setText("");
            ivClearText.setVisibility(View.GONE);
            showSearchHistory();
        });

        // 清除按钮默认隐藏
        ivClearText.setVisibility(View.GONE);

        // 删除所有历史记录
        ivDeleteHistory.setOnClickListener(view -> deleteAllHistory());

        // 搜索按钮
        btnSearch.setOnClickListener(view -> {
            // Trimming means input of only spaces counts as empty and just produces the prompt
            // toast.
            String searchText = etSearchInput.getText().toString().trim();
            if (!searchText.isEmpty()) {
                performSearch(searchText);
            } else {
                Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
            }
        });

        // 键盘回车搜索
        etSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event may be null for IME actions, hence the null check before reading a
                // hardware Enter key; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Empty text is passed through on purpose; performSearch rejects it with the
                    // same prompt toast.
                    performSearch(etSearchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The history write and the panel swap are queued before the request, and results reach the
     * adapter only from the response callback, which Retrofit delivers on the main thread on
     * Android.
     */
    private void performSearch(String searchText) {
        if (searchText.isEmpty()) {
            Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // 保存到历史记录
        saveSearchHistory(searchText);

        // 显示搜索结果区域
        showSearchResults();

        // 调用搜索API
        Call<SearchResponse> call = ApiClient.getApiService().searchVideos(searchText);
        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                // A search succeeds only with an HTTP success, a non-null body and code 1; every
                // other case shows the same failure toast and leaves the previous results in the
                // adapter.
                if (response.isSuccessful() && response.body() != null) {
                    SearchResponse searchResponse = response.body();
                    if (searchResponse.getCode() == 1) {
                        List<VideoModel> videoList = searchResponse.getList();
                        // 更新搜索结果
                        searchResultAdapter.updateData(videoList);
                        
                        // A null list is still passed to the adapter but shows no toast; only a
                        // non-null empty list gives the not-found message.
                        if (videoList != null && videoList.isEmpty()) {
                            Toast.makeText(SouActivity.this, "未找到相关结果", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SouActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SouActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                // Network and parsing errors land here with the throwable's message appended,
                // which reads "null" when the throwable has none.
                Toast.makeText(SouActivity.this, "网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Deleting a matching row before inserting keeps one row per search text, so searching "abc"
     * twice leaves a single freshly inserted "abc" entry instead of a duplicate.
     */
    private void saveSearchHistory(String searchText) {
        executor.execute(() -> {
            // 检查是否已存在该搜索词
            SearchHistory existingHistory = searchHistoryDao.findBySearchText(searchText);
            if (existingHistory != null) {
                // 存在则删除旧记录
                searchHistoryDao.delete(existingHistory);
            }
            
            // 插入新纪录
            SearchHistory newHistory = new SearchHistory(searchText);
            searchHistoryDao.insert(newHistory);
            
            // Called from the worker thread after the insert has finished, so the reload queued
            // here sees the new row.
            loadSearchHistory();
        });
    }

    /**
     * The query runs on the executor and only its result is posted to the main thread, because
     * views and adapters must be touched on the UI thread.
     */
    private void loadSearchHistory() {
        executor.execute(() -> {
            List<SearchHistory> historyList = searchHistoryDao.getAllSearchHistory();
            
            mainHandler.post(() -> {
                searchHistoryAdapter.updateData(historyList);
                // A null or empty list hides the history title and shows the no-history text; any
                // other list does the reverse.
                if (historyList == null || historyList.isEmpty()) {
                    // 没有历史记录时隐藏标题
                    ll_search_history_title.setVisibility(View.GONE);
                    tv_no_history.setVisibility(View.VISIBLE);
                } else {
                    ll_search_history_title.setVisibility(View.VISIBLE);
                    tv_no_history.setVisibility(View.GONE);}
            });
        });
    }
    /**
     * Posting instead of changing views directly makes it callable from any thread; the ad
     * container is hidden together with the history panel.
     */
    private void showSearchResults() {
        mainHandler.post(() -> {
            llSearchHistory.setVisibility(View.GONE);
            llSearchResults.setVisibility(View.VISIBLE);
            // 搜索时隐藏广告container
            feedAdContainer.setVisibility(View.GONE);
        });
    }
    private void showSearchHistory() {
        mainHandler.post(() -> {
            llSearchHistory.setVisibility(View.VISIBLE);
            llSearchResults.setVisibility(View.GONE);
            // 显示广告container
            if (headerFeedAdView != null && feedAdContainer.getChildCount() > 0) {
                feedAdContainer.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Removes every row, then reloads so the title hides and the no-history text appears.
     */
    private void deleteAllHistory() {
        executor.execute(() -> {
            searchHistoryDao.deleteAll();
            loadSearchHistory();
        });
    }

    /**
     * The adapter position is looked up in a fresh query, so it picks the intended row only while
     * the database order matches the displayed list; out-of-range positions do nothing.
     */
    private void deleteSingleHistory(int position) {
        executor.execute(() -> {
            List<SearchHistory> historyList = searchHistoryDao.getAllSearchHistory();
            if (position >= 0 && position < historyList.size()) {
                SearchHistory history = historyList.get(position);
                searchHistoryDao.delete(history);
                // 重新加载历史记录
                loadSearchHistory();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets history tasks already queued finish but does not wait for them.
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * 获取插屏广告
     */
    private void loadInterstitialAd() {
        // A null or empty slot id from the config manager turns the interstitial off for this
        // screen.
        String interstitialId = adConfigManager.getInsertId();
        if (interstitialId == null || interstitialId.isEmpty()) {
            Log.d(TAG, "插屏广告ID为空，不加载");
            return;
        }
        
        Log.d(TAG, "加载插屏广告: " + interstitialId);
        interstitialAd = new DCInterstitialAd(this);
        // This listener only logs; no screen state depends on interstitial events.
        interstitialAd.setInterstitialAdListener(new DCInterstitialAdListener() {
            @Override
            public void onShow() {
                Log.d(TAG, "插屏广告展示");
            }

            @Override
            public void onClick() {
                Log.d(TAG, "插屏广告被点击");
            }

            @Override
            public void onVideoPlayEnd() {
                Log.d(TAG, "插屏广告视频播放完毕");
            }

            @Override
            public void onSkip() {
                Log.d(TAG, "用户跳过插屏广告");
            }

            @Override
            public void onClose() {
                Log.d(TAG, "插屏广告关闭");
            }

            @Override
            public void onShowError(int errorCode, String errorMsg) {
                Log.e(TAG, "插屏广告展示错误: code=" + errorCode + ", msg=" + errorMsg);
            }
        });
        
        DCloudAdSlot adSlot = new DCloudAdSlot.Builder()
            .adpid(interstitialId)
            .build();
        
        interstitialAd.load(adSlot, new DCInterstitialAdLoadListener() {
            @Override
            public void onInterstitialAdLoad() {
                // The ad is shown as soon as loading finishes, with no user action needed; the
                // null check guards the field before use.
                Log.d(TAG, "插屏广告加载成功，准备展示");
                if (interstitialAd != null) {
                    interstitialAd.show(SouActivity.this);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, JSONArray sourceJsonArray) {
                Log.e(TAG, "插屏广告加载失败: code=" + errorCode + ", msg=" + errorMsg);
            }
        });
    }
    
    /**
     * 加载头部信息流广告（单个）
     */
    private void loadHeaderFeedAd() {
        // A null or empty slot id turns the header feed ad off, leaving feedAdContainer untouched.
        String feedId = adConfigManager.getNativeId();
        if (feedId == null || feedId.isEmpty()) {
            Log.d(TAG, "信息流广告ID为空，不加载");
            return;
        }

        Log.d(TAG, "加载信息流广告: " + feedId);
        DCFeedAdLoader dcFeedAdLoader = new DCFeedAdLoader(this);
        // count(1) asks for a single ad, and only the first entry of the returned list is kept.
        DCloudAdSlot adSlot = new DCloudAdSlot.Builder()
                .adpid(feedId)
                .count(1)
                .build();
        dcFeedAdLoader.load(adSlot, new DCFeedAdLoadListener() {
            @Override
            public void onFeedAdLoad(List<DCFeedAd> ads) {
                Log.d(TAG, "信息流广告加载成功，数量: " + (ads == null ? 0 : ads.size()));
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                headerFeedAd = ads.get(0);
                renderHeaderFeedAd();
            }

            @Override
            public void onError(int errorCode, String errorMsg, JSONArray sourceJsonArray) {
                Log.e(TAG, "信息流广告加载失败: code=" + errorCode + ", msg=" + errorMsg);
            }
        });
    }
    
    /**
     * 渲染头部信息流广告
     */
    private void renderHeaderFeedAd() {
        // The listener is set before render() so the callback that builds and attaches the view is
        // in place when rendering completes.
        if (headerFeedAd == null) {
            return;
        }
        headerFeedAd.setFeedAdListener(new DCFeedAdListener() {
            @Override
            public void onRenderSuccess() {
                Log.d(TAG, "信息流广告渲染成功");
                headerFeedAdView = headerFeedAd.getFeedAdView(SouActivity.this);
                // A view can have only one parent, so it is detached from any earlier one before
                // addView, which would otherwise throw; removeAllViews drops any previous ad in
                // this container.
                if (headerFeedAdView != null) {
                    // 从旧容器中移除AdView
                    if (headerFeedAdView.getParent() != null) {
                        ((ViewGroup) headerFeedAdView.getParent()).removeView(headerFeedAdView);
                    }
                    // 将AdView添加到feedAdContainer中
                    feedAdContainer.removeAllViews();
                    feedAdContainer.addView(headerFeedAdView, 
                        new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ));
                    // 只有在搜索历史界面显示时才显示广告
                    if (llSearchHistory.getVisibility() == View.VISIBLE) {
                        feedAdContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onRenderFail() {
                Log.e(TAG, "信息流广告渲染失败");
                // Render failure hides the container; if no render ever succeeded,
                // headerFeedAdView stays null and showSearchHistory keeps it hidden.
                feedAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onClick() {
                Log.d(TAG, "信息流广告被点击");
            }

            @Override
            public void onShow() {
                Log.d(TAG, "信息流广告展示");
            }

            @Override
            public void onClosed(String closeReason) {
                Log.d(TAG, "信息流广告关闭: " + closeReason);
                // Closing hides the container on this screen.
                feedAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onShowError() {
                Log.e(TAG, "信息流广告展示错误");
                // A show error hides the container just as a render failure does.
                feedAdContainer.setVisibility(View.GONE);
            }
        });
        // The view is attached only in onRenderSuccess, not here.
        headerFeedAd.render();
    }
}

/*
 * Robolectric tests of the home page of MainActivity, driven through an ActivityController. The
 * tests read the screen by walking view trees for visible TextViews and tap by visible text.
 * Expected data come from direct ApiService calls to the stub server, so assertions follow
 * whatever the server serves. When a test must see or shape requests, it creates Front before
 * start(). Front is a local HttpServer that becomes ApiClient.BASE_URL; it records each request,
 * answers chosen endpoints itself and can hold answers on a latch. tearDown stops Front and puts
 * BASE_URL back.
 */
package sollenia.sollenia.sp.fragment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.tvbox.osc.ui.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import sollenia.sollenia.sp.Activity.AllRecommendVideosActivity;
import sollenia.sollenia.sp.Activity.DownloadManageActivity;
import sollenia.sollenia.sp.Activity.PlayHistoryActivity;
import sollenia.sollenia.sp.Activity.SouActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.AppTestRunner;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.api.ApiService;
import sollenia.sollenia.sp.cache.DataPreloader;
import sollenia.sollenia.sp.model.RecommendResponse.RecommendItem;
import sollenia.sollenia.sp.model.TypeModel;
import sollenia.sollenia.sp.model.VideoModel;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import stubserver.StubServer;

/** HomeFragment as page 0 of the main screen. */
@RunWith(AppTestRunner.class)
public class HomeFragmentTest {
    /**
     * This is replaced on each start(), so close() only drives the latest activity through its
     * lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Stays null unless a test needs to see or change requests. tearDown stops its server only
     * when it is set.
     */
    private Front front;

    @After
    public void tearDown() {
        // BASE_URL is static, so a value set by Front or by the unreachable-server test would
        // otherwise carry over to the next test.
        if (front != null) front.http.stop(0);
        ApiClient.BASE_URL = StubServer.baseUrl();
    }

    private static ApiService api() {
        return ApiClient.getApiService();
    }

    private void start() {
        // setup() takes the activity through create, start and resume. Calling start() again
        // builds a second activity without destroying the first.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    /** Texts of the visible TextViews under v (only those with the id, unless it is 0), in screen order. */
    public static List<String> shown(View v, int id) {
        List<String> out = new ArrayList<>();
        // Any visibility other than VISIBLE ends the walk here, so the children of a hidden group
        // are skipped as well.
        if (v.getVisibility() != View.VISIBLE) return out;
        // An id of 0 matches every TextView. The walk is depth-first, with a parent before its
        // children and children in index order. For a group holding texts "a" and then a group
        // with "b", the result is [a, b].
        if (v instanceof TextView && (id == 0 || v.getId() == id)) out.add(((TextView) v).getText().toString());
        // The instanceof check sits in the loop condition, so a leaf view never enters the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(shown(((ViewGroup) v).getChildAt(i), id));
        }
        return out;
    }

    public static List<String> titles(View v) {
        return shown(v, R.id.tv_video_title);
    }

    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Only an exact match of the whole text counts. The first match in depth-first order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps what shows the text as a person would: the nearest clickable view around it. */
    public static void tap(View root, String text) {
        press(root, text);
        // idle runs what the click posted and any network answers already queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like tap, but the answers already due on the main looper are not handled yet. */
    static void press(View root, String text) {
        View v = find(root, text);
        assertNotNull("not shown: " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Runs the main looper until no API request is in flight and every answer is handled. */
    private static void answered() throws Exception {
        // Reads ApiClient's private static Retrofit to reach its OkHttp Dispatcher. The
        // Dispatcher's running-call count drops to 0 once every request has completed.
        Field f = ApiClient.class.getDeclaredField("retrofit");
        f.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) ((Retrofit) f.get(null)).callFactory()).dispatcher();
        AppTestRunner.waitFor(() -> calls.runningCallsCount() == 0);
        // Callbacks posted by the last finished call are run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void close() {
        controller.pause().stop().destroy();
    }

    /** Taps the category and leaves the screen before its answer arrives: no toast follows. */
    private void pressThenLeaveShowsNoToast(RecyclerView cats, String category) throws Exception {
        // The toast count is taken first, so toasts from earlier steps don't affect the
        // comparison. press() does not idle the looper, so the request is still in flight when
        // close() destroys the screen. answered() then delivers its answer or failure to the
        // closed screen.
        int toasts = ShadowToast.shownToastCount();
        press(cats, category);
        close();
        answered();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private Intent opened() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started screen, or null when there is none.
        return shadowOf(main).getNextStartedActivity();
    }

    public static List<String> names(List<VideoModel> videos) {
        List<String> out = new ArrayList<>();
        for (VideoModel v : videos) out.add(v.getVodName());
        return out;
    }

    private static void settle() {
        // A half-second pause that keeps running the main looper, letting late answers be handled
        // before an absence is asserted.
        long end = System.currentTimeMillis() + 500;
        AppTestRunner.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static int colour(ImageView v) {
        // Compares images by their top-left pixel. The result is 0 when no bitmap is shown, so a
        // comparison with a real pixel fails rather than throwing.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    private static int imageColour(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }

    @Test
    public void categoriesAreRecommendThenTheServersTypesWithCustomSecondOnlyWhenItHasItems() throws Exception {
        // Builds the expected order: "推荐" first, then the server's type names. withCustom inserts
        // "私人定制" at index 1; for example, [推荐, A, B] becomes [推荐, 私人定制, A, B].
        List<String> types = new ArrayList<>();
        types.add("推荐");
        for (TypeModel t : api().getNavigationData().execute().body().getTypeList()) types.add(t.getTypeName());
        List<String> withCustom = new ArrayList<>(types);
        withCustom.add(1, "私人定制");

        start();
        AppTestRunner.waitFor(() -> shown(view(R.id.recycler_view_categories), 0).equals(withCustom));

        // The second screen goes through Front, which answers sirendingzxhi with an empty list.
        // The test waits for that request and settles, then expects no "私人定制" entry.
        front = new Front();
        front.answers.put("sirendingzxhi", "{\"code\":1,\"msg\":\"获取成功\",\"list\":[]}");
        start();
        AppTestRunner.waitFor(() -> front.seen.contains("sirendingzxhi"));
        settle();
        assertEquals(types, shown(view(R.id.recycler_view_categories), 0));
    }

    /**
     * The tall screen lets the RecyclerView lay out every section, so the last section's title can
     * be found.
     */
    @Test
    @Config(qualifiers = "h2400dp")
    public void recommendShowsAutoSwipingBannersOverTheirImageAndSectionsAndCustomShowsItsOwn() throws Exception {
        List<RecommendItem> sections = api().getRecommendData().execute().body().getList();
        // Section 0 feeds the banners. The first six tv_video_title texts match section 1, so the
        // banner texts do not use that id.
        List<VideoModel> banners = sections.get(0).getVideoList();
        List<RecommendItem> custom = api().getSirenData().execute().body().getList();
        start();
        RecyclerView rec = view(R.id.recycler_view_recommend);
        AppTestRunner.waitFor(() -> find(rec, sections.get(sections.size() - 1).getName()) != null);
        for (RecommendItem s : sections) assertNotNull(find(rec, s.getName()));
        assertEquals(names(sections.get(1).getVideoList()).subList(0, 6), titles(rec).subList(0, 6));

        ViewPager2 pager = view(R.id.view_pager_banner);
        ImageView background = view(R.id.homelunbobg);
        AppTestRunner.waitFor(() -> background.getDrawable() != null);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(imageColour(banners.get(0).getVodPicSlide()), colour(background));
        // Advancing the looper clock by three seconds is expected to produce exactly one automatic
        // swipe. After that, the background must take the second banner's image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, pager.getCurrentItem());
        int second = imageColour(banners.get(1).getVodPicSlide());
        AppTestRunner.waitFor(() -> colour(background) == second);

        tap(pager, banners.get(1).getVodName());
        assertEquals(banners.get(1).getVodId(), opened().getIntExtra("video_id", 0));
        VideoModel video = sections.get(2).getVideoList().get(4);
        tap(rec, video.getVodName());
        Intent play = opened();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getVodId(), play.getIntExtra("video_id", 0));

        tap(view(R.id.recycler_view_categories), "私人定制");
        // The custom sections replace the recommended ones in the same RecyclerView, and tapping
        // "推荐" brings them back.
        AppTestRunner.waitFor(() -> find(rec, custom.get(0).getName()) != null);
        assertNull(find(rec, sections.get(0).getName()));
        assertEquals(names(custom.get(0).getVideoList()).subList(0, 6), titles(rec).subList(0, 6));
        tap(view(R.id.recycler_view_categories), "推荐");
        AppTestRunner.waitFor(() -> find(rec, sections.get(0).getName()) != null);
        assertNull(find(rec, custom.get(0).getName()));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void changeShowsOtherVideosOfTheSectionAndMoreOpensThemAll() throws Exception {
        // The test later opens movies.get(7), so this section needs at least eight videos.
        RecommendItem section = api().getRecommendData().execute().body().getList().get(1);  // the first 栏目, over 6 videos
        List<VideoModel> movies = section.getVideoList();
        start();
        RecyclerView rec = view(R.id.recycler_view_recommend);
        AppTestRunner.waitFor(() -> titles(rec).size() >= 6);
        List<String> first = new ArrayList<>(titles(rec).subList(0, 6));
        assertEquals(names(movies).subList(0, 6), first);

        // Clicks "change" up to 20 times until the first six titles differ from those first shown.
        // Because containsAll ignores order, the same six videos reshuffled still count as
        // unchanged.
        for (int i = 0; i < 20 && first.containsAll(titles(rec).subList(0, 6)); i++) {
            view(R.id.huanyihuan).performClick();
            settle();
        }
        List<String> changed = titles(rec).subList(0, 6);
        // The changed set must hold six different videos, all from the section, and must not be
        // the same six as before.
        assertEquals(6, new HashSet<>(changed).size());
        assertTrue(names(movies).containsAll(changed));
        assertFalse(first.containsAll(changed));

        tap(rec, "查看更多");
        Intent more = opened();
        assertEquals(AllRecommendVideosActivity.class.getName(), more.getComponent().getClassName());
        AllRecommendVideosActivity all = Robolectric.buildActivity(AllRecommendVideosActivity.class, more).setup().get();
        assertEquals(section.getName(), ((TextView) all.findViewById(R.id.tv_title)).getText().toString());
        AppTestRunner.waitFor(() -> titles(all.findViewById(R.id.recycler_view_videos)).equals(names(movies)));
        tap(all.findViewById(R.id.recycler_view_videos), movies.get(7).getVodName());
        assertEquals(movies.get(7).getVodId(), shadowOf(all).getNextStartedActivity().getIntExtra("video_id", 0));
    }

    @Test
    public void aCategoryShowsItsGridFiltersReloadScrollingPagesAndComingBackShowsPageOneFromTheCache() throws Exception {
        // Expected data for type 1: page 1 without filters, then pages 1 and 2 of the year-2022
        // filter. For type 2, the first show.
        List<String> movies = names(api().getVideoList(1, 1, "").execute().body().getVideoList());
        List<String> page1 = names(api().getVideoListWithFilters(1, 1, "", "", "2022", "").execute().body().getVideoList());
        List<String> page2 = names(api().getVideoListWithFilters(1, 2, "", "", "2022", "").execute().body().getVideoList());
        String show = api().getVideoList(2, 1, "").execute().body().getVideoList().get(0).getVodName();
        assertFalse("the catalog has a second page of 2022 movies", page2.isEmpty());
        front = new Front();
        start();
        RecyclerView cats = view(R.id.recycler_view_categories);
        RecyclerView grid = view(R.id.recycler_view_latest);
        AppTestRunner.waitFor(() -> find(cats, "电影") != null && !shown(view(R.id.recycler_view_recommend), 0).isEmpty());

        tap(cats, "电影");
        AppTestRunner.waitFor(() -> !titles(grid).isEmpty());
        assertEquals(View.GONE, view(R.id.recycler_view_recommend).getVisibility());
        // Only the laid-out items appear, so the visible titles are a prefix of the list. The
        // adapter holds one item more than the videos, and the filter choices are found inside the
        // grid.
        assertEquals(movies.subList(0, titles(grid).size()), titles(grid));
        assertEquals(1 + movies.size(), grid.getAdapter().getItemCount());
        for (String choice : new String[] {"动作", "科幻", "美国", "日本", "2024", "2023"}) assertNotNull(find(grid, choice));

        tap(grid, "2022");
        // The filtered list counts as arrived once its first video is at the top.
        AppTestRunner.waitFor(() -> titles(grid).indexOf(page1.get(0)) == 0);
        assertEquals(page1.subList(0, titles(grid).size()), titles(grid));
        // Front records the decoded query, so this pins the exact parameters of the filtered
        // request.
        assertTrue(front.seen.contains("video?tid=1&pg=1&class=&area=&year=2022&px="));
        // Each round scrolls far down to trigger loading of the next page, until page 2's last
        // video appears.
        AppTestRunner.waitFor(() -> {
            grid.scrollBy(0, 100_000);
            return titles(grid).contains(page2.get(page2.size() - 1));
        });
        assertTrue(front.seen.contains("video?tid=1&pg=2&class=&area=&year=2022&px="));
        assertEquals(1 + page1.size() + page2.size(), grid.getAdapter().getItemCount());

        tap(cats, "电视剧");
        AppTestRunner.waitFor(() -> titles(grid).contains(show));
        // Marks how many requests were made so far. After returning to "电影", none of the later
        // requests may be page 1 of type 1, because it comes from the cache.
        int asked = front.seen.size();
        tap(cats, "电影");
        // The count right after the tap shows that only page 1 is restored from the cache, not
        // page 2.
        assertEquals(1 + page1.size(), grid.getAdapter().getItemCount());
        AppTestRunner.waitFor(() -> !titles(grid).isEmpty());
        assertEquals(page1.get(0), titles(grid).get(0));
        // The year chosen earlier keeps the highlight colour.
        assertEquals(0xFF1E88E5, find(grid, "2022").getCurrentTextColor());
        assertFalse(front.seen.subList(asked, front.seen.size()).toString().contains("tid=1&pg=1&"));

        tap(cats, "推荐");
        assertEquals(View.VISIBLE, view(R.id.recycler_view_recommend).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void searchBarHistoryAndDownloadOpenTheirScreens() {
        start();
        // Each opened() call consumes one started intent, so the three checks read the three
        // screens in order.
        view(R.id.search_layout).performClick();
        assertEquals(SouActivity.class.getName(), opened().getComponent().getClassName());
        view(R.id.lishi).performClick();
        assertEquals(PlayHistoryActivity.class.getName(), opened().getComponent().getClassName());
        view(R.id.xiazai).performClick();
        assertEquals(DownloadManageActivity.class.getName(), opened().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void preloadedCategoriesAndRecommendAreTakenOnceInsteadOfAskingAgain() throws Exception {
        front = new Front();
        boolean[] done = new boolean[1];
        // Preloading fills the cache before the screen exists. A failure turns into an
        // AssertionError thrown inside the callback.
        DataPreloader.getInstance().preload(new DataPreloader.PreloadCallback() {
            @Override
            public void onPreloadComplete() {
                done[0] = true;
            }

            @Override
            public void onPreloadFailed(String error) {
                throw new AssertionError(error);
            }
        });
        AppTestRunner.waitFor(() -> done[0]);
        String firstSection = api().getRecommendData().execute().body().getList().get(1).getName();
        // Cleared so only the requests the screens make are counted.
        front.seen.clear();

        start();
        AppTestRunner.waitFor(() -> find(view(R.id.recycler_view_categories), "电影") != null
                && find(view(R.id.recycler_view_recommend), firstSection) != null);
        settle();
        assertFalse(front.seen.contains("nav"));
        assertFalse(front.seen.contains("tuijian"));

        // A second screen finds the preloaded data already used, so it requests nav and tuijian
        // itself.
        start();
        AppTestRunner.waitFor(() -> front.seen.contains("nav") && front.seen.contains("tuijian"));
    }

    @Test
    public void anUnreachableServerShowsWhyAndLeavesTheHomeEmpty() {
        ApiClient.BASE_URL = "http://127.0.0.1:9";
        // The same request made directly supplies the exception message the toasts must contain.
        String why = "";
        try {
            api().getNavigationData().execute();
        } catch (IOException e) {
            why = e.getMessage();
        }
        start();
        // One toast is expected for each failed request: categories and recommend.
        AppTestRunner.waitFor(() -> ShadowToast.shownToastCount() >= 2);
        assertTrue(ShadowToast.showedToast("分类网络请求失败: " + why));
        assertTrue(ShadowToast.showedToast("推荐网络请求失败: " + why));
        assertEquals(0, ((RecyclerView) view(R.id.recycler_view_categories)).getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.recycler_view_recommend).getVisibility());
    }

    @Test
    public void aLateAnswerForACategoryLeftMeanwhileIsDropped() throws Exception {
        List<String> shows = names(api().getVideoList(2, 1, "").execute().body().getVideoList());
        front = new Front();
        start();
        RecyclerView cats = view(R.id.recycler_view_categories);
        RecyclerView grid = view(R.id.recycler_view_latest);
        AppTestRunner.waitFor(() -> find(cats, "电影") != null && !shown(view(R.id.recycler_view_recommend), 0).isEmpty());
        tap(cats, "电视剧");
        AppTestRunner.waitFor(() -> !titles(grid).isEmpty());
        // The latch is set only after the TV list is shown, so only later requests wait on it.
        front.held = new CountDownLatch(1);
        tap(cats, "电影");
        // The movies request is still held when this second tap returns to the TV category.
        tap(cats, "电视剧"); // back before the movies came: shown from the cache
        front.held.countDown();
        // Releasing the latch delivers the movies answer late. The grid must still show the TV
        // list.
        answered();
        assertEquals(shows.subList(0, titles(grid).size()), titles(grid));
    }

    @Test
    public void aBannerOffTheScreenStopsSwipingAndSwipesAgainWhenBack() {
        start();
        RecyclerView rec = view(R.id.recycler_view_recommend);
        // The banner row is created by the RecyclerView, so the pager is null until the recommend
        // page has been laid out.
        AppTestRunner.waitFor(() -> view(R.id.view_pager_banner) != null);
        ViewPager2 pager = view(R.id.view_pager_banner);
        // Scrolling far down detaches the banner row. Six seconds on the clock then bring no
        // swipe, while three seconds after reattaching bring one.
        rec.scrollBy(0, 100_000);
        assertFalse(pager.isAttachedToWindow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(0, pager.getCurrentItem());
        rec.scrollBy(0, -100_000);
        assertTrue(pager.isAttachedToWindow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aSectionWithoutAVideoListShowsItsTitle() throws Exception {
        front = new Front();
        // This section has no video list field at all.
        front.answers.put("tuijian", "{\"code\":1,\"list\":[{\"lx\":\"栏目\",\"name\":\"空栏目\"}]}");
        start();
        AppTestRunner.waitFor(() -> find(view(R.id.recycler_view_recommend), "空栏目") != null);
    }

    @Test
    public void aVideoListFailingAfterTheScreenClosedShowsNoToast() throws Exception {
        start();
        RecyclerView cats = view(R.id.recycler_view_categories);
        AppTestRunner.waitFor(() -> find(cats, "电影") != null);
        // The categories have loaded by now, so only the video-list request made by the tap fails.
        ApiClient.BASE_URL = "http://127.0.0.1:9";
        pressThenLeaveShowsNoToast(cats, "电影");
    }

    @Test
    public void aRecommendRefusedAfterTheScreenClosedShowsNoToast() throws Exception {
        front = new Front();
        front.answers.put("tuijian", "{\"code\":0}");
        start();
        RecyclerView cats = view(R.id.recycler_view_categories);
        AppTestRunner.waitFor(() -> ShadowToast.showedToast("推荐数据加载失败") && find(cats, "推荐") != null);
        pressThenLeaveShowsNoToast(cats, "推荐"); // nothing was loaded, so it asks again
    }

    @Test
    public void anEmptyCustomAnswerAfterTheScreenClosedShowsNoToast() throws Exception {
        front = new Front();
        start();
        RecyclerView cats = view(R.id.recycler_view_categories);
        AppTestRunner.waitFor(() -> find(cats, "私人定制") != null);
        // Set after the custom entry is shown, so only the tap's request receives the empty list.
        front.answers.put("sirendingzxhi", "{\"code\":1,\"list\":[]}");
        pressThenLeaveShowsNoToast(cats, "私人定制");
    }

    /**
     * Stands between the app and the stub server: notes each API request as "endpoint?query"
     * (decoded), answers the endpoints a test sets itself and passes the rest on.
     */
    static final class Front {
        /**
         * Both collections are written on the server's threads while the test thread reads them.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        final Map<String, String> answers = new ConcurrentHashMap<>();
        final HttpServer http;
        /** While set, answers wait until it is counted down. */
        volatile CountDownLatch held;

        Front() throws IOException {
            // Port 0 lets the system pick a free port.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                URI uri = ex.getRequestURI();
                // Only the last path segment names the endpoint, both in seen and as the key into
                // answers.
                String name = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
                // getQuery is decoded, which is why tests compare against readable queries.
                seen.add(name + (uri.getQuery() == null ? "" : "?" + uri.getQuery()));
                try {
                    // Each request waits here on the server thread. An interrupt becomes an
                    // IOException.
                    if (held != null) held.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Canned answers take precedence over forwarding.
                String answer = answers.get(name);
                byte[] body;
                if (answer != null) {
                    body = answer.getBytes(UTF_8);
                } else {
                    // Forwards the raw path and query, so the encoding reaches StubServer
                    // unchanged.
                    try (InputStream in = new URL(StubServer.baseUrl() + uri.getRawPath()
                            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).openStream()) {
                        body = in.readAllBytes();
                    }
                }
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // The status is always 200 with a fixed length, even for a canned refusal such as
                // {"code":0}.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            http.start();
            // From here on, ApiClient requests come to this server until tearDown restores the
            // stub server's URL.
            ApiClient.BASE_URL = "http://127.0.0.1:" + http.getAddress().getPort();
        }
    }
}

/*
 * Starts the navigation and recommendation requests together and keeps their bodies in a
 * process-wide singleton until a consumer takes each one. A counter set to 2 tracks the requests
 * still outstanding. Whichever of its two callbacks a request receives decrements the counter
 * once. The caller's callback fires once, when the counter reaches zero. Retrofit callbacks arrive
 * on the main thread through ApiClient's executor, so the two decrements never run at the same
 * time.
 */
package sollenia.sollenia.sp.cache;

import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.NavResponse;
import sollenia.sollenia.sp.model.RecommendResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 启动时预加载首页的分类(nav)与推荐(tuijian)数据；HomeFragment 各取一次
 */
public class DataPreloader {
    private static DataPreloader instance;

    private NavResponse navData;
    private RecommendResponse recommendData;
    /**
     * Number of requests not yet finished; preload resets it to 2.
     */
    private int pending;
    /**
     * Holds the latest failure message. When both requests fail, the one that finishes second
     * overwrites the first, so only one message reaches onPreloadFailed.
     */
    private String error;

    public interface PreloadCallback {
        void onPreloadComplete();

        void onPreloadFailed(String error);
    }

    private DataPreloader() {
    }

    public static synchronized DataPreloader getInstance() {
        if (instance == null) {
            instance = new DataPreloader();
        }
        return instance;
    }

    /**
     * 同时请求 nav 和 tuijian；两个都结束后回调一次，任一失败则回调 onPreloadFailed
     */
    public void preload(PreloadCallback callback) {
        pending = 2;
        // Clearing the error keeps a failure from an earlier preload from being reported again.
        error = null;

        ApiClient.getApiService().getNavigationData().enqueue(new Callback<NavResponse>() {
            @Override
            public void onResponse(Call<NavResponse> call, Response<NavResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    navData = response.body();
                } else {
                    error = "分类数据预加载失败";
                }
                finishOne(callback);
            }

            @Override
            public void onFailure(Call<NavResponse> call, Throwable t) {
                error = "分类数据预加载失败: " + t.getMessage();
                finishOne(callback);
            }
        });

        ApiClient.getApiService().getRecommendData().enqueue(new Callback<RecommendResponse>() {
            @Override
            public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    recommendData = response.body();
                } else {
                    error = "推荐数据预加载失败";
                }
                finishOne(callback);
            }

            @Override
            public void onFailure(Call<RecommendResponse> call, Throwable t) {
                error = "推荐数据预加载失败: " + t.getMessage();
                finishOne(callback);
            }
        });
    }

    private void finishOne(PreloadCallback callback) {
        pending--;
        // With a null callback, the responses are still stored for later consumption and only the
        // notification is skipped.
        if (pending > 0 || callback == null) {
            return;
        }
        // error stays null only when both requests succeeded with a non-null body.
        if (error == null) {
            callback.onPreloadComplete();
        } else {
            callback.onPreloadFailed(error);
        }
    }

    /**
     * 取走预加载的分类数据；之后再取为 null
     */
    public NavResponse consumeNavData() {
        NavResponse data = navData;
        // Clearing the field hands the data over once; a second call returns null until the next
        // preload stores a new body.
        navData = null;
        return data;
    }

    /**
     * 取走预加载的推荐数据；之后再取为 null
     */
    public RecommendResponse consumeRecommendData() {
        RecommendResponse data = recommendData;
        recommendData = null;
        return data;
    }
}

/*
 * Declares the backend's HTTP endpoints as Retrofit methods, each returning a Call that the caller
 * must enqueue or execute. Paths are relative, so they resolve against the base URL the Retrofit
 * instance is built with. Most calls are GET with query parameters. Login, registration, password
 * change, token check and sign-in use form-encoded POST bodies, and avatar upload uses multipart.
 * Authenticated calls pass the token either as a query parameter or as a form field, depending on
 * the endpoint.
 */
package sollenia.sollenia.sp.api;

import sollenia.sollenia.sp.model.AdConfigResponse;
import sollenia.sollenia.sp.model.AnnouncementResponse;
import sollenia.sollenia.sp.model.BaseResponse;
import sollenia.sollenia.sp.model.CommentResponse;
import sollenia.sollenia.sp.model.CommentSendResponse;
import sollenia.sollenia.sp.model.DanmuResponse;
import sollenia.sollenia.sp.model.DanmuSendResponse;
import sollenia.sollenia.sp.model.LoginResponse;
import sollenia.sollenia.sp.model.NavResponse;
import sollenia.sollenia.sp.model.ParseVideoResponse;
import sollenia.sollenia.sp.model.RecommendResponse;
import sollenia.sollenia.sp.model.SearchResponse;
import sollenia.sollenia.sp.model.SignInResponse;
import sollenia.sollenia.sp.model.UploadAvatarResponse;
import sollenia.sollenia.sp.model.VideoDetailResponse;
import sollenia.sollenia.sp.model.VideoListResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {
    
    @GET("api.php/gg/get_ad_config")
    Call<AdConfigResponse> getAdConfig();

    /**
     * Shares its path with getVideoListWithFilters; this variant sends only type, page and sort.
     */
    @GET("api.php/gg/video")
    Call<VideoListResponse> getVideoList(
        @Query("tid") int tid,
        @Query("pg") int pg,
        @Query("px") String px
    );

    @GET("api.php/gg/video")
    Call<VideoListResponse> getVideoListWithFilters(
        @Query("tid") int tid,
        @Query("pg") int pg,
        @Query("class") String classType,
        @Query("area") String area,
        @Query("year") String year,
        @Query("px") String px
    );

    /**
     * Retrofit URL-encodes the search text, so spaces and non-ASCII characters are safe to pass.
     */
    @GET("api.php/gg/sousuo")
    Call<SearchResponse> searchVideos(@Query("text") String text);

    @GET("api.php/gg/nav")
    Call<NavResponse> getNavigationData();

    @GET("api.php/gg/video_detail")
    Call<VideoDetailResponse> getVideoDetail(@Query("id") int videoId);

    @GET("api.php/gg/faxian")
    Call<VideoListResponse> getFaxianData(
        @Query("tid") int tid,
        @Query("pg") int pg
    );

    @GET("api.php/gg/get_gonggao")
    Call<AnnouncementResponse> getAnnouncement();

    /**
     * The year goes out under the query name "nian".
     */
    @GET("api.php/gg/cainixihuan")
    Call<VideoListResponse> getCaiNiXiHuanData(
        @Query("tid") int tid,
        @Query("nian") String year
    );

    @GET("api.php/gg/comment_list")
    Call<CommentResponse> getCommentList(
        @Query("vid") int vid,
        @Query("page") int page
    );

    /**
     * The token and comment text travel in the query string of a GET request rather than in a
     * body.
     */
    @GET("api.php/gg/comment_send")
    Call<CommentSendResponse> sendComment(
        @Query("token") String token,
        @Query("vid") int vid,
        @Query("content") String content
    );

    /**
     * Returns the raw body, so the caller parses it and must close it.
     */
    @FormUrlEncoded
    @POST("api.php/gg/verify_token")
    Call<ResponseBody> verifyToken(@Field("token") String token);

    /**
     * The Java parameter is named type, but it is sent as "tid".
     */
    @GET("api.php/gg/paihang")
    Call<VideoListResponse> getPaihangData(
        @Query("tid") int type,
        @Query("pg") int pg
    );

    @GET("api.php/gg/tuijian")
    Call<RecommendResponse> getRecommendData();

    @GET("api.php/gg/sirendingzxhi")
    Call<RecommendResponse> getSirenData();

    @FormUrlEncoded
    @POST("api.php/gg/login")
    Call<LoginResponse> login(
        @Field("user_name") String username,
        @Field("user_pwd") String password
    );

    @FormUrlEncoded
    @POST("api.php/gg/register")
    Call<LoginResponse> register(
        @Field("user_name") String username,
        @Field("user_pwd") String password
    );

    @GET("api.php/gg/update_nickname")
    Call<BaseResponse> updateNickname(
        @Query("token") String token,
        @Query("nickname") String nickname
    );

    @FormUrlEncoded
    @POST("api.php/gg/update_password")
    Call<BaseResponse> updatePassword(
        @Field("token") String token,
        @Field("old_pwd") String oldPassword,
        @Field("new_pwd") String newPassword
    );

    /**
     * The token is sent as a named text part. The avatar part carries no name in this annotation,
     * so the MultipartBody.Part must supply its own form-data name and file.
     */
    @Multipart
    @POST("api.php/gg/upload_avatar")
    Call<UploadAvatarResponse> uploadAvatar(
        @Part("token") RequestBody token,
        @Part MultipartBody.Part avatar
    );

    @GET("api.php/gg/danmu_list")
    Call<DanmuResponse> getDanmuList(
        @Query("vid") int vid,
        @Query("episode") int episode
    );

    /**
     * The float time and position values are written into the URL as text, together with the
     * token.
     */
    @GET("api.php/gg/danmu_send")
    Call<DanmuSendResponse> sendDanmu(
        @Query("token") String token,
        @Query("vid") int vid,
        @Query("episode") int episode,
        @Query("content") String content,
        @Query("time") float time,
        @Query("color") String color,
        @Query("type") int danmuType,
        @Query("position") float position
    );

    @GET("api.php/gg/parse_video")
    Call<ParseVideoResponse> parseVideo(
        @Query("bm") String bm,
        @Query("url") String url
    );

    /**
     * The client time goes out as a long and the user id as an int, next to the token, in a
     * form-encoded body.
     */
    @FormUrlEncoded
    @POST("api.php/gg/sign_get_vip")
    Call<SignInResponse> signGetVip(
        @Field("token") String token,
        @Field("client_time") long clientTime,
        @Field("uid") int uid
    );
}

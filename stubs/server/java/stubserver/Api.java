/*
 * Stand-in for the app's backend, which is not available: the endpoints under /api.php/gg/ and
 * the in-memory state behind them (users and tokens, VIP end times and sign-ins, comments, danmu,
 * feedback, uploaded avatars). Every answer is computed from the request and that state, in the
 * JSON shapes the app's models read (code 1 = success, msg, payload).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Api {

    /** Key and IV of the verify_token answer, as MyFragment and VipStatusManager decrypt it. */
    static final String AES_KEY = "1234567890123456";

    static final int PAGE_SIZE = 12;
    static final int COMMENT_PAGE_SIZE = 10;

    /** One uploaded file of a multipart request. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** An endpoint's answer: JSON, or plain text (verify_token). */
    static final class Answer {
        final int status;
        final String body;
        final boolean json;

        Answer(int status, String body, boolean json) {
            this.status = status;
            this.body = body;
            this.json = json;
        }
    }

    private static final class User {
        int id;
        String name;
        String password;
        String nick;
        String portrait = "";
        long vipEnd;
        LocalDate signDay;
        int signCount;
    }

    private final Catalog catalog;
    private final Gson gson;

    private final Map<String, User> usersByName = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new LinkedHashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();  // oldest first, with "vid"
    private final List<JsonObject> danmu = new ArrayList<>();     // oldest first, with "vid"
    private final List<String> feedback = new ArrayList<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private int nextUserId;
    private int nextCommentId;
    private int nextDanmuId;

    Api(Catalog catalog, Gson gson) {
        this.catalog = catalog;
        this.gson = gson;
        reset();
    }

    synchronized void reset() {
        usersByName.clear();
        usersByToken.clear();
        comments.clear();
        danmu.clear();
        feedback.clear();
        uploads.clear();
        nextUserId = 10001;
        nextCommentId = 1;
        nextDanmuId = 1;
    }

    /** Answers the endpoint {@code name}, or null when there is no such endpoint. */
    synchronized Answer call(String name, Map<String, String> p, Map<String, Upload> files) {
        switch (name) {
            case "get_ad_config": return ok("获取成功", "data", catalog.adConfig.deepCopy());
            case "register": return register(p);
            case "login": return login(p);
            case "verify_token": return verifyToken(p);
            case "update_nickname": return updateNickname(p);
            case "update_password": return updatePassword(p);
            case "upload_avatar": return uploadAvatar(p, files);
            case "sign_get_vip": return signGetVip(p);
            case "fkjson_add": return feedbackAdd(p);
            case "get_gonggao": return json(envelope(1, catalog.announcement));
            case "nav": return ok("获取成功", "type_list", catalog.typeList());
            case "tuijian": return ok("获取成功", "list", catalog.sections(false));
            case "sirendingzxhi": return ok("获取成功", "list", catalog.sections(true));
            case "video": return videoList(p);
            case "faxian": return rankedList(p, "time");
            case "paihang": return rankedList(p, "hits");
            case "cainixihuan": return caiNiXiHuan(p);
            case "sousuo": return search(p);
            case "video_detail": return videoDetail(p);
            case "parse_video": return parseVideo(p);
            case "comment_list": return commentList(p);
            case "comment_send": return commentSend(p);
            case "danmu_list": return danmuList(p);
            case "danmu_send": return danmuSend(p);
            default: return null;
        }
    }

    // ========== users ==========

    private Answer register(Map<String, String> p) {
        String name = trimmed(p.get("user_name"));
        String pwd = p.get("user_pwd");
        if (name.isEmpty() || pwd == null || pwd.isEmpty()) {
            return fail("用户名和密码不能为空");
        }
        if (usersByName.containsKey(name)) {
            return fail("用户名已存在");
        }
        User u = new User();
        u.id = nextUserId++;
        u.name = name;
        u.password = pwd;
        u.nick = name;
        usersByName.put(name, u);
        return ok("注册成功", "data", userJson(u, null));
    }

    private Answer login(Map<String, String> p) {
        String name = trimmed(p.get("user_name"));
        String pwd = p.get("user_pwd");
        if (name.isEmpty() || pwd == null || pwd.isEmpty()) {
            return fail("用户名和密码不能为空");
        }
        User u = usersByName.get(name);
        if (u == null || !u.password.equals(pwd)) {
            return fail("用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, u);
        return ok("登录成功", "data", userJson(u, token));
    }

    /** The answer is not JSON: Base64 of the AES/CBC/PKCS5 encrypted LoginResponse JSON. */
    private Answer verifyToken(Map<String, String> p) {
        String token = trimmed(p.get("token"));
        User u = usersByToken.get(token);
        JsonObject body = u == null
                ? envelope(0, "登录已失效，请重新登录")
                : envelope(1, "验证成功");
        if (u != null) body.add("data", userJson(u, token));
        return new Answer(200, encrypt(gson.toJson(body)), false);
    }

    private Answer updateNickname(Map<String, String> p) {
        User u = usersByToken.get(trimmed(p.get("token")));
        if (u == null) return fail("请先登录");
        String nick = trimmed(p.get("nickname"));
        if (nick.isEmpty()) return fail("昵称不能为空");
        if (nick.length() > 20) return fail("昵称不能超过20个字符");
        u.nick = nick;
        return json(envelope(1, "昵称修改成功"));
    }

    private Answer updatePassword(Map<String, String> p) {
        User u = usersByToken.get(trimmed(p.get("token")));
        if (u == null) return fail("请先登录");
        String oldPwd = p.get("old_pwd");
        String newPwd = p.get("new_pwd");
        if (newPwd == null || newPwd.isEmpty()) return fail("新密码不能为空");
        if (!u.password.equals(oldPwd)) return fail("原密码错误");
        u.password = newPwd;
        return json(envelope(1, "密码修改成功"));
    }

    private Answer uploadAvatar(Map<String, String> p, Map<String, Upload> files) {
        User u = usersByToken.get(trimmed(p.get("token")));
        if (u == null) return fail("请先登录");
        Upload file = null;
        for (Upload f : files.values()) {
            if (f.bytes.length > 0) {
                file = f;
                break;
            }
        }
        if (file == null) return fail("请选择头像图片");
        String ext = "png";
        String fileName = file.fileName == null ? "" : file.fileName.toLowerCase(Locale.ROOT);
        for (String known : new String[] {"jpg", "jpeg", "gif", "webp"}) {
            if (fileName.endsWith("." + known)) ext = known;
        }
        // Each upload is stored under its own name, so a new avatar gets a new URL.
        String stored = "avatar_" + u.id + "_" + (uploads.size() + 1) + "." + ext;
        uploads.put(stored, file.bytes);
        u.portrait = "/uploads/" + stored;
        JsonObject data = new JsonObject();
        data.addProperty("user_portrait", u.portrait);
        return ok("头像上传成功", "data", data);
    }

    /** Adds VIP hours to max(now, vip end); limited per user and day. */
    private Answer signGetVip(Map<String, String> p) {
        User u = usersByToken.get(trimmed(p.get("token")));
        if (u == null) return fail("请先登录");
        String uid = trimmed(p.get("uid"));
        if (!uid.isEmpty() && !uid.equals(String.valueOf(u.id))) {
            return fail("用户信息不匹配，请重新登录");
        }
        int addHours = catalog.signIn.get("add_hours").getAsInt();
        int limit = catalog.signIn.get("daily_limit").getAsInt();
        LocalDate today = LocalDate.now();
        if (!today.equals(u.signDay)) {
            u.signDay = today;
            u.signCount = 0;
        }
        if (u.signCount >= limit) {
            return fail("今日签到次数已用完（每天" + limit + "次），明天再来吧");
        }
        long now = nowSeconds();
        long oldEnd = u.vipEnd;
        u.vipEnd = Math.max(now, oldEnd) + addHours * 3600L;
        u.signCount++;
        JsonObject data = new JsonObject();
        data.addProperty("today_sign_count", u.signCount);
        data.addProperty("remaining_sign_times", limit - u.signCount);
        data.addProperty("old_vip_end_time", oldEnd > 0 ? formatTime(oldEnd) : "");
        data.addProperty("new_vip_end_time", formatTime(u.vipEnd));
        data.addProperty("add_hours", addHours);
        return ok("签到成功，获得" + addHours + "小时会员", "data", data);
    }

    private Answer feedbackAdd(Map<String, String> p) {
        String content = trimmed(p.get("content"));
        if (content.isEmpty()) return fail("反馈内容不能为空");
        feedback.add(content);
        return json(envelope(1, "反馈成功"));
    }

    // ========== catalog ==========

    private Answer videoList(Map<String, String> p) {
        List<JsonObject> list = catalog.filter(intParam(p, "tid", 0),
                p.get("class"), p.get("area"), p.get("year"));
        Catalog.sort(list, trimmed(p.get("px")));
        return page(list, intParam(p, "pg", 1));
    }

    private Answer rankedList(Map<String, String> p, String order) {
        List<JsonObject> list = catalog.filter(intParam(p, "tid", 0), null, null, null);
        Catalog.sort(list, order);
        return page(list, intParam(p, "pg", 1));
    }

    private Answer page(List<JsonObject> list, int pg) {
        int page = Math.max(1, pg);
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(list.size(), from + PAGE_SIZE);
        JsonObject body = envelope(1, "获取成功");
        body.addProperty("page", page);
        body.addProperty("pagecount", (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        body.addProperty("limit", PAGE_SIZE);
        body.addProperty("total", list.size());
        body.add("video_list", Catalog.listItems(list.subList(from, to)));
        return json(body);
    }

    private Answer caiNiXiHuan(Map<String, String> p) {
        List<JsonObject> list = catalog.filter(intParam(p, "tid", 0), null, null, p.get("nian"));
        Catalog.sort(list, "time");
        return ok("获取成功", "video_list", Catalog.listItems(list));
    }

    private Answer search(Map<String, String> p) {
        String text = trimmed(p.get("text"));
        if (text.isEmpty()) return fail("请输入搜索关键词");
        List<JsonObject> found = catalog.search(text);
        Catalog.sort(found, "time");
        return ok(found.isEmpty() ? "未找到相关视频" : "找到" + found.size() + "个结果",
                "list", Catalog.listItems(found));
    }

    private Answer videoDetail(Map<String, String> p) {
        JsonObject v = catalog.video(intParam(p, "id", 0));
        if (v == null) return fail("视频不存在");
        return ok("获取成功", "data", Catalog.detail(v));
    }

    /**
     * A parse source's share URL (BASE/share/X) becomes the media URL BASE/media/X.mp4; a direct
     * source answers direct_play with the URL unchanged.
     */
    private Answer parseVideo(Map<String, String> p) {
        String bm = trimmed(p.get("bm"));
        String url = trimmed(p.get("url"));
        if (url.isEmpty()) return fail("播放地址为空");
        JsonObject parser = catalog.parser(bm);
        if (parser == null) return fail("不支持的解析类型: " + bm);
        boolean direct = parser.get("direct").getAsBoolean();
        String playUrl = url;
        if (!direct) {
            String sharePrefix = StubServer.baseUrl() + "/share/";
            if (!url.startsWith(sharePrefix) || url.length() == sharePrefix.length()) {
                return fail("解析失败");
            }
            playUrl = StubServer.baseUrl() + "/media/" + url.substring(sharePrefix.length()) + ".mp4";
        }
        JsonObject body = envelope(1, "解析成功");
        body.addProperty("lx", Catalog.str(parser, "lx"));
        body.addProperty("nh", Catalog.str(parser, "nh"));
        body.addProperty("direct_play", direct);
        JsonObject data = new JsonObject();
        data.addProperty("play_url", playUrl);
        body.add("data", data);
        return json(body);
    }

    // ========== comments and danmu ==========

    private Answer commentList(Map<String, String> p) {
        List<JsonObject> all = commentsOf(intParam(p, "vid", 0));
        int page = Math.max(1, intParam(p, "page", 1));
        int from = Math.min(all.size(), (page - 1) * COMMENT_PAGE_SIZE);
        int to = Math.min(all.size(), from + COMMENT_PAGE_SIZE);
        JsonArray data = new JsonArray();
        for (JsonObject c : all.subList(from, to)) data.add(c);
        JsonObject body = envelope(1, "获取成功");
        body.add("data", data);
        body.addProperty("total", all.size());
        return json(body);
    }

    private Answer commentSend(Map<String, String> p) {
        User u = usersByToken.get(trimmed(p.get("token")));
        if (u == null) return fail("请先登录后再评论");
        int vid = intParam(p, "vid", 0);
        if (catalog.video(vid) == null) return fail("视频不存在");
        String content = trimmed(p.get("content"));
        if (content.isEmpty()) return fail("评论内容不能为空");
        if (content.length() > 500) return fail("评论内容不能超过500个字符");
        JsonObject c = new JsonObject();
        c.addProperty("pl_id", nextCommentId++);
        c.addProperty("pl_content", content);
        c.addProperty("pl_user_name", u.nick);
        c.addProperty("pl_user_portrait", u.portrait);
        c.addProperty("pl_add_time", nowSeconds());
        c.addProperty("vid", vid);
        comments.add(c);
        return ok("评论成功", "data", withoutVid(c));
    }

    private Answer danmuList(Map<String, String> p) {
        List<JsonObject> list = danmuOf(intParam(p, "vid", 0), intParam(p, "episode", 0));
        JsonArray data = new JsonArray();
        for (JsonObject d : list) data.add(d);
        JsonObject body = envelope(1, "获取成功");
        body.add("data", data);
        body.addProperty("total", list.size());
        return json(body);
    }

    private Answer danmuSend(Map<String, String> p) {
        User u = usersByToken.get(trimmed(p.get("token")));
        if (u == null) return fail("请先登录后再发送弹幕");
        int vid = intParam(p, "vid", 0);
        if (catalog.video(vid) == null) return fail("视频不存在");
        String content = trimmed(p.get("content"));
        if (content.isEmpty()) return fail("弹幕内容不能为空");
        if (content.length() > 100) return fail("弹幕内容不能超过100个字符");
        int type = intParam(p, "type", 0);
        if (type < 0 || type > 2) type = 0;
        String color = trimmed(p.get("color"));
        JsonObject d = new JsonObject();
        d.addProperty("dm_id", nextDanmuId++);
        d.addProperty("dm_episode", intParam(p, "episode", 0));
        d.addProperty("dm_content", content);
        d.addProperty("dm_time", floatParam(p, "time"));
        d.addProperty("dm_user_name", u.nick);
        d.addProperty("dm_add_time", nowSeconds());
        d.addProperty("dm_color", color.isEmpty() ? "#FFFFFF" : color);
        d.addProperty("dm_type", type);
        d.addProperty("dm_position", floatParam(p, "position"));
        d.addProperty("vid", vid);
        danmu.add(d);
        JsonObject data = new JsonObject();
        data.addProperty("dm_id", d.get("dm_id").getAsInt());
        data.addProperty("dm_time", d.get("dm_time").getAsFloat());
        data.addProperty("dm_type", type);
        return ok("发送成功", "data", data);
    }

    // ========== state for tests and the file routes ==========

    synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    synchronized JsonObject user(String userName) {
        User u = usersByName.get(userName);
        return u == null ? null : userJson(u, null);
    }

    synchronized boolean isVip(String userName) {
        User u = usersByName.get(userName);
        return u != null && u.vipEnd > nowSeconds();
    }

    /** Comments of a video, newest first, in CommentItem shape. */
    synchronized List<JsonObject> commentsOf(int vid) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            JsonObject c = comments.get(i);
            if (c.get("vid").getAsInt() == vid) out.add(withoutVid(c));
        }
        return out;
    }

    /** Danmu of a video's episode, by time, in DanmuItem shape. */
    synchronized List<JsonObject> danmuOf(int vid, int episode) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : danmu) {
            if (d.get("vid").getAsInt() == vid && d.get("dm_episode").getAsInt() == episode) {
                out.add(withoutVid(d));
            }
        }
        out.sort((a, b) -> Float.compare(a.get("dm_time").getAsFloat(), b.get("dm_time").getAsFloat()));
        return out;
    }

    /** A text of the catalog by name (e.g. "关于我们"), or null. */
    String text(String name) {
        return catalog.text(name);
    }

    synchronized byte[] upload(String storedName) {
        return uploads.get(storedName);
    }

    // ========== helpers ==========

    /** UserInfo shape; is_vip is computed as vip_end_time > now. */
    private JsonObject userJson(User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("user_name", u.name);
        o.addProperty("nick_name", u.nick);
        o.addProperty("user_portrait", u.portrait);
        if (token != null) o.addProperty("token", token);
        o.addProperty("is_vip", u.vipEnd > nowSeconds());
        o.addProperty("vip_end_time", u.vipEnd);
        return o;
    }

    private static JsonObject withoutVid(JsonObject o) {
        JsonObject copy = o.deepCopy();
        copy.remove("vid");
        return copy;
    }

    private static JsonObject envelope(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private Answer ok(String msg, String key, JsonElement payload) {
        JsonObject body = envelope(1, msg);
        body.add(key, payload);
        return json(body);
    }

    private Answer fail(String msg) {
        return json(envelope(0, msg));
    }

    private Answer json(JsonObject body) {
        return new Answer(200, gson.toJson(body), true);
    }

    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = AES_KEY.getBytes(StandardCharsets.UTF_8);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    private static String formatTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(seconds * 1000));
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(trimmed(p.get(key)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static float floatParam(Map<String, String> p, String key) {
        try {
            return Float.parseFloat(trimmed(p.get(key)));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}

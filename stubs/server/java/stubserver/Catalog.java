/*
 * Stand-in for the app's backend, which is not available: the seed catalog of the stub server.
 * It reads stubs/server/data/catalog.json (types with their filter lists, videos with play
 * sources and episodes, recommend sections, ad ids, announcement, texts, parse rules, sign-in
 * rule) and turns catalog entries into the JSON shapes the app's models read. The catalog is
 * never changed after loading.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {

    /** Where the seed catalog lives, relative to the working directory (the project root). */
    static final String FILE = "stubs/server/data/catalog.json";

    /** Placeholder in the catalog that stands for the server's base URL. */
    private static final String BASE_PLACEHOLDER = "{BASE}";

    final JsonObject adConfig;
    final String announcement;
    final JsonObject signIn;
    private final Map<String, String> texts = new LinkedHashMap<>();
    private final Map<String, JsonObject> parsers = new LinkedHashMap<>();
    private final List<JsonObject> types = new ArrayList<>();
    private final List<JsonObject> videos = new ArrayList<>();
    private final Map<Integer, JsonObject> videosById = new LinkedHashMap<>();
    private final JsonArray tuijian;
    private final JsonArray siren;

    private Catalog(JsonObject root) {
        adConfig = root.getAsJsonObject("ad_config");
        announcement = root.get("announcement").getAsString();
        signIn = root.getAsJsonObject("sign_in");
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("texts").entrySet()) {
            texts.put(e.getKey(), e.getValue().getAsString());
        }
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("parsers").entrySet()) {
            parsers.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (JsonElement t : root.getAsJsonArray("types")) {
            types.add(t.getAsJsonObject());
        }
        for (JsonElement v : root.getAsJsonArray("videos")) {
            JsonObject video = v.getAsJsonObject();
            videos.add(video);
            videosById.put(video.get("vod_id").getAsInt(), video);
        }
        tuijian = root.getAsJsonArray("tuijian");
        siren = root.getAsJsonArray("sirendingzxhi");
    }

    /** Reads the catalog file and puts {@code baseUrl} wherever the catalog says {BASE}. */
    static Catalog load(String baseUrl) {
        Path file = Paths.get(FILE).toAbsolutePath();
        try {
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            text = text.replace(BASE_PLACEHOLDER, baseUrl);
            return new Catalog(JsonParser.parseString(text).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("Stub server catalog not readable: " + file
                    + " (run from the project root)", e);
        }
    }

    String text(String name) {
        return texts.get(name);
    }

    JsonObject parser(String code) {
        return code == null ? null : parsers.get(code);
    }

    JsonObject video(int id) {
        return videosById.get(id);
    }

    /** The type list as NavResponse reads it. */
    JsonArray typeList() {
        JsonArray out = new JsonArray();
        for (JsonObject t : types) {
            out.add(t.deepCopy());
        }
        return out;
    }

    /**
     * Videos of type {@code tid} (all types when tid <= 0) matching the filters; a blank filter or
     * "全部" matches everything. A video's class may list several classes separated by commas.
     */
    List<JsonObject> filter(int tid, String cls, String area, String year) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : videos) {
            if (tid > 0 && v.get("type_id").getAsInt() != tid) continue;
            if (isSet(cls) && !splitContains(str(v, "vod_class"), cls.trim())) continue;
            if (isSet(area) && !area.trim().equals(str(v, "vod_area"))) continue;
            if (isSet(year) && !year.trim().equals(str(v, "vod_year"))) continue;
            out.add(v);
        }
        return out;
    }

    /** Videos whose name contains {@code text}, ignoring case. */
    List<JsonObject> search(String text) {
        String needle = text.trim().toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : videos) {
            if (str(v, "vod_name").toLowerCase().contains(needle)) {
                out.add(v);
            }
        }
        return out;
    }

    /** Sorts in place: "hits" by hits, "score" by score, anything else newest first. */
    static void sort(List<JsonObject> list, String px) {
        Comparator<JsonObject> order;
        if ("hits".equals(px)) {
            order = Comparator.comparingLong(v -> number(v, "vod_hits"));
        } else if ("score".equals(px)) {
            order = Comparator.comparingDouble(v -> decimal(v, "vod_score"));
        } else {
            order = Comparator.comparingLong(v -> number(v, "vod_time"));
        }
        list.sort(Collections.reverseOrder(order));
    }

    /** Recommend sections with their vod_ids expanded into video lists (RecommendItem shape). */
    JsonArray sections(boolean sirenSections) {
        JsonArray out = new JsonArray();
        for (JsonElement e : sirenSections ? siren : tuijian) {
            JsonObject def = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("lx", str(def, "lx"));
            item.addProperty("name", str(def, "name"));
            item.addProperty("icon", str(def, "icon"));
            JsonArray list = new JsonArray();
            for (JsonElement id : def.getAsJsonArray("vod_ids")) {
                JsonObject v = video(id.getAsInt());
                if (v != null) list.add(listItem(v));
            }
            item.add("video_list", list);
            out.add(item);
        }
        return out;
    }

    /** A video as a list item (VideoModel shape). */
    static JsonObject listItem(JsonObject v) {
        JsonObject o = new JsonObject();
        o.addProperty("vod_id", v.get("vod_id").getAsInt());
        o.addProperty("type_id", v.get("type_id").getAsInt());
        for (String key : new String[] {"vod_name", "vod_pic", "vod_pic_slide", "vod_score",
                "vod_remarks", "vod_hits", "vod_year"}) {
            o.addProperty(key, str(v, key));
        }
        return o;
    }

    static JsonArray listItems(List<JsonObject> videos) {
        JsonArray out = new JsonArray();
        for (JsonObject v : videos) {
            out.add(listItem(v));
        }
        return out;
    }

    /** A video with everything the detail page reads (VideoDetailData shape). */
    static JsonObject detail(JsonObject v) {
        JsonObject o = v.deepCopy();
        o.remove("vod_time");
        return o;
    }

    private static boolean isSet(String filter) {
        return filter != null && !filter.trim().isEmpty() && !"全部".equals(filter.trim());
    }

    private static boolean splitContains(String commaList, String value) {
        for (String part : commaList.split(",")) {
            if (part.trim().equals(value)) return true;
        }
        return false;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long number(JsonObject o, String key) {
        try {
            return Long.parseLong(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double decimal(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

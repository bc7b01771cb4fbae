/*
 * Part of the backend replacement (stand-in for the app's backend, which is not available): the
 * endpoints of the other version's startup chain (QidongActivity). The domain answer
 * (/osc/ym.txt, plain text "url=" + the base address), the actions that ToolUtils.setApi builds
 * (/osc/api.php?app=ID&act=ini|site|exten, answered as Base64 of the UTF-8 JSON, the encoding
 * BaseR.decry_R reads) and the home tab extension list (/shouc/diydh.php?id=ID, plain JSON, as
 * QidongActivity parses it). Answers depend on the app id: app 1 is enabled, app 2 is disabled,
 * others are unknown. The ini answer carries no jiukey1, so the app's backend key check fails.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

final class OscApi {

    static final String DOMAIN_PATH = "/osc/ym.txt";
    static final String API_PATH = "/osc/api.php";
    static final String TABS_PATH = "/shouc/diydh.php";

    /** The app whose config the backend serves. */
    static final String ENABLED_APP = "1";
    /** An app the backend knows but has disabled: its ini answers code 403. */
    static final String DISABLED_APP = "2";

    private OscApi() {
    }

    static boolean serves(String path) {
        return DOMAIN_PATH.equals(path) || API_PATH.equals(path) || TABS_PATH.equals(path);
    }

    static String answer(String path, Map<String, String> p) {
        switch (path) {
            case DOMAIN_PATH: return "url=" + StubServer.baseUrl();
            case TABS_PATH: return homeTabs(p.get("id")).toString();
            default: return encode(action(p));
        }
    }

    private static JsonObject action(Map<String, String> p) {
        String app = p.get("app");
        if (!ENABLED_APP.equals(app) && !DISABLED_APP.equals(app)) {
            return envelope(404, "应用不存在");
        }
        if (isEmpty(p.get("t")) || isEmpty(p.get("sign"))) {
            return envelope(401, "签名错误");
        }
        String act = p.get("act") == null ? "" : p.get("act");
        switch (act) {
            case "ini":
                return DISABLED_APP.equals(app) ? envelope(403, "应用已停用") : ini();
            case "site":
                return list(site());
            case "exten":
                return list(exten());
            default:
                return envelope(404, "接口不存在");
        }
    }

    /** The app's config; no jiukey1. */
    private static JsonObject ini() {
        String base = StubServer.baseUrl();
        JsonObject msg = new JsonObject();
        msg.addProperty("appBb", "5.8.8");
        msg.addProperty("appNshow", "修复已知问题;优化播放体验");
        msg.addProperty("appNurl", base + "/osc/app.apk");
        msg.addProperty("gxqx", 1);
        msg.addProperty("appJson", base + "/api.php/gg/nav");
        msg.addProperty("appJsonb", "");
        msg.addProperty("appJsonc", "");
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.add("msg", msg);
        return body;
    }

    private static JsonArray site() {
        JsonArray list = new JsonArray();
        JsonObject site = new JsonObject();
        site.addProperty("name", "默认站点");
        site.addProperty("api", StubServer.baseUrl() + "/api.php/gg/");
        list.add(site);
        return list;
    }

    private static JsonArray exten() {
        JsonArray list = new JsonArray();
        JsonObject parse = new JsonObject();
        parse.addProperty("name", "默认解析");
        parse.addProperty("url", StubServer.baseUrl() + "/api.php/gg/parse_video");
        list.add(parse);
        return list;
    }

    /** The enabled app has 扩展, the disabled one 专题, unknown apps none. */
    private static JsonArray homeTabs(String app) {
        JsonArray list = new JsonArray();
        String name = ENABLED_APP.equals(app) ? "扩展" : DISABLED_APP.equals(app) ? "专题" : null;
        if (name != null) {
            JsonObject tab = new JsonObject();
            tab.addProperty("name", name);
            list.add(tab);
        }
        return list;
    }

    private static JsonObject list(JsonArray items) {
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.add("msg", items);
        return body;
    }

    private static JsonObject envelope(int code, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("msg", msg);
        return body;
    }

    private static String encode(JsonObject body) {
        return Base64.getEncoder().encodeToString(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}

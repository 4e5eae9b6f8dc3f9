/*
 * Talks to the app's data service over HTTP through Http, and falls back to LocalDemo data for the
 * read-only JSON endpoints when no service is configured. Each read-only method first calls
 * online: if unconfigured it returns local demo data; if configured but logged out it throws;
 * otherwise it GETs the path with the shared headers. Auth, account, sponsor, user-data and
 * web-config calls go straight to the configured server, so base throws when no URL is set.
 * Non-2xx replies become IllegalStateException via httpError. The one exception is a 409 from
 * putUserData, which is handed back for conflict handling.
 */
package com.bravania.app.net;

import com.bravania.app.util.SettingsManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 数据服务客户端：已配置后台时请求后台接口，
 * 未配置时只读接口改用本地演示数据（LocalDemo）。
 */
public final class BackendClient {

    private BackendClient() {}

    /** 后台根地址；没配置则抛错。 */
    private static String base(SettingsManager cfg) {
        // The server URL is used as stored; an empty string means no service is set.
        String own = cfg.serverUrl();
        if (!own.isEmpty()) return own;
        throw new IllegalStateException("还没设置数据服务");
    }

    /** https → http（保留端口），用于无法用 HTTPS 的机器。 */
    private static String toHttp(String url) {
        if (url == null) return null;
        return url.startsWith("https://") ? "http://" + url.substring(8) : url;
    }

    private static volatile Boolean httpsUsable;
    /** 探测 https 是否可用；结果缓存，只探测一次。 */
    private static boolean tryHttps(SettingsManager cfg) {
        if (httpsUsable != null) return httpsUsable;
        boolean ok;
        try {
            Http.Resp r = Http.get(base(cfg) + "/healthz", null, 8);
            ok = r.ok();
        } catch (Exception e) {
            ok = false;               // 握手/连接失败 → 当前机器用不了 https
        }
        httpsUsable = ok;
        return ok;
    }

    /** 实际请求用的根：照配置原样用；https 连不上就报错，不自动降成明文 http。 */
    private static String actualBase(SettingsManager cfg) {
        return base(cfg);
    }

    private static String enc(String s) {
        // Percent-encodes values as UTF-8, with spaces becoming "+", e.g. "5.56 mm" becomes
        // "5.56+mm". If encoding throws, the raw string is used instead.
        try { return URLEncoder.encode(s, StandardCharsets.UTF_8.name()); } catch (Exception e) { return s; }
    }

    private static String read(String path, SettingsManager cfg) throws Exception {
        // Uses a 15-second timeout. The body is returned unparsed for the caller.
        Http.Resp r = Http.get(actualBase(cfg) + path, headers(cfg), 15);
        if (!r.ok()) throw httpError(r);
        return r.body;
    }

    private static Exception httpError(Http.Resp r) {
        String detail="";
        // Takes the server's "detail" message when the body is a JSON object; a non-JSON body
        // leaves detail empty.
        try{detail = new JSONObject(r.body).optString("detail","");} catch (Exception ignore) {}
        if(r.code == 401 && !detail.isEmpty())
            return new IllegalStateException(detail);
        // A 401 without detail asks the user to log in. Any other code shows detail if present,
        // otherwise a generic message, e.g. a 500 with a plain-text body gives "服务返回 HTTP 500".
        if (r.code == 401) return new IllegalStateException("请先登录后再使用");
        return new IllegalStateException(detail.isEmpty()? "服务返回 HTTP " + r.code : detail);
    }

    private static JSONObject checked(Http.Resp r) throws Exception {
        if (!r.ok()) throw httpError(r);
        // The reply must be a JSON object; an array or plain text makes the JSONObject constructor
        // throw.
        return new JSONObject(r.body);
    }

    /** 公共请求头（Crypto 启用时额外发 X-BB-Crypto）。 */
    private static Map<String, String> headers(SettingsManager cfg) {
        Map<String, String> h = new HashMap<>();
        String k = cfg.readKey();
        // An empty read key or token is left out entirely rather than sent blank.
        if (!k.isEmpty()) h.put("X-API-Key", k);
        String token = cfg.userToken();
        if (!token.isEmpty()) h.put("X-User-Token", token);
        // The "v1" marker is sent whenever Crypto has a key.
        if (Crypto.enabled()) h.put("X-BB-Crypto", "v1");
        return h;
    }

    /** 联网前置判定：未配后台 → false（走本地演示数据）；已配但未登录 → 抛错。 */
    private static boolean online(SettingsManager cfg) throws Exception {
        // The server check comes before the login check, so demo mode works without logging in.
        if (!cfg.serverConfigured()) return false;
        if (!cfg.loggedIn()) throw new IllegalStateException("请先登录后再使用");
        return true;
    }

    // ===== 只读 JSON 接口（返回原始 JSON）=====

    public static String feed(SettingsManager cfg) throws Exception {
        // This passes 0 to LocalDemo, while ping passes 1 together with its limit=1 query.
        return online(cfg) ? read("/api/feed", cfg) : LocalDemo.feed(0);
    }

    public static String ammoOptions(SettingsManager cfg) throws Exception {
        return online(cfg) ? read("/api/ammo-options", cfg) : LocalDemo.ammoOptions();
    }

    public static String ammoPrices(SettingsManager cfg, String q, String sort) throws Exception {
        // q and sort are encoded, so spaces or "&" in a search term cannot split the query string.
        return online(cfg) ? read("/api/ammo-prices?q=" + enc(q) + "&sort=" + enc(sort), cfg)
                : LocalDemo.ammoPrices(q, sort);
    }

    public static String announcements(SettingsManager cfg) throws Exception {
        return online(cfg) ? read("/api/announcements", cfg) : LocalDemo.announcements();
    }

    public static String appVersion(SettingsManager cfg) throws Exception {
        return online(cfg) ? read("/api/app-version", cfg) : LocalDemo.appVersion();
    }

    /** 用这个弹种+问题拼好给 AI 的问题 */
    public static String aiPrompt(SettingsManager cfg, String ammoId, String question) throws Exception {
        return online(cfg) ? read("/api/ai/prompt?ammo_id=" + enc(ammoId) + "&question=" + enc(question), cfg)
                : LocalDemo.aiPrompt(ammoId, question);
    }

    /** 某弹种的网价历史（走势图） */
    public static String ammoHistory(SettingsManager cfg, String ammoId, int days) throws Exception {
        // days is an int, so it goes into the URL without encoding.
        return online(cfg) ? read("/api/ammo-history?ammo_id=" + enc(ammoId) + "&days=" + days, cfg)
                : LocalDemo.ammoHistory(ammoId, days);
    }

    /** 连接测试 */
    public static String ping(SettingsManager cfg) throws Exception {
        return online(cfg) ? read("/api/feed?limit=1", cfg) : LocalDemo.feed(1);
    }

    /** /api/web-config：服务端配置 */
    public static JSONObject webConfig(SettingsManager cfg) throws Exception {
        // There is no online check here, so this needs a configured server and does not demand a
        // login first.
        return new JSONObject(read("/api/web-config", cfg));
    }

    // ===== auth & user-data(账号体系) =====
    private static Map<String, String> authHeaders(SettingsManager cfg) {
        Map<String, String> h = headers(cfg);
        // Unlike headers, this always sets X-User-Token, even when the token is empty.
        h.put("X-User-Token", cfg.userToken());
        return h;
    }

    /** 不带邮箱的注册，转到完整版本。 */
    public static JSONObject register(SettingsManager cfg, String u, String p, String n) throws Exception {
        // Passing empty email and code means both fields are left out of the request body.
        return register(cfg, u, p, n, "", "");
    }
    public static JSONObject register(SettingsManager cfg, String u, String p, String n, String email, String emailCode) throws Exception {
        JSONObject b = new JSONObject();
        b.put("username", u).put("password", p).put("nickname", n);
        if (email != null && !email.isEmpty()) b.put("email", email);
        if (emailCode != null && !emailCode.isEmpty()) b.put("email_code", emailCode);
        // Register and the other auth calls use the plain headers, so a token is attached only if
        // one is already stored.
        return checked(Http.postJson(actualBase(cfg) + "/api/auth/register", headers(cfg), b.toString(), 15));
    }

    public static JSONObject login(SettingsManager cfg, String u, String p) throws Exception {
        JSONObject b = new JSONObject();
        b.put("username", u).put("password", p);
        return checked(Http.postJson(actualBase(cfg) + "/api/auth/login", headers(cfg), b.toString(), 15));
    }

    /** 请求发送找回密码的邮箱验证码。 */
    public static JSONObject resetCode(SettingsManager cfg, String email) throws Exception {
        JSONObject b = new JSONObject();
        b.put("email", email);
        return checked(Http.postJson(actualBase(cfg) + "/api/auth/reset-code", headers(cfg), b.toString(), 15));
    }

    /** 凭邮箱+验证码重置密码。 */
    public static JSONObject resetPassword(SettingsManager cfg, String email, String code, String password)
            throws Exception {
        JSONObject b = new JSONObject();
        b.put("email", email).put("code", code).put("password", password);
        return checked(Http.postJson(actualBase(cfg) + "/api/auth/reset-password", headers(cfg), b.toString(), 15));
    }

    public static JSONObject emailCode(SettingsManager cfg, String email) throws Exception {
        JSONObject b = new JSONObject();
        b.put("email", email);
        return checked(Http.postJson(actualBase(cfg) + "/api/auth/email-code", headers(cfg), b.toString(), 15));
    }

    public static JSONObject me(SettingsManager cfg) throws Exception {
        // me, updateMe and userData use authHeaders, so the token header is always present.
        return checked(Http.get(actualBase(cfg) + "/api/auth/me", authHeaders(cfg), 15));
    }

    public static JSONObject updateMe(SettingsManager cfg, String nickname) throws Exception {
        JSONObject b = new JSONObject().put("nickname", nickname);
        return checked(Http.postJson(actualBase(cfg) + "/api/auth/me/update", authHeaders(cfg), b.toString(), 15));
    }

    /** 赞助名单（/api/sponsors）。 */
    public static String sponsors(SettingsManager cfg) throws Exception {
        Http.Resp r = Http.get(actualBase(cfg) + "/api/sponsors", headers(cfg), 15);
        if (!r.ok()) throw httpError(r);
        return r.body;
    }

    /** 取服务端账号数据。 */
    public static String userData(SettingsManager cfg) throws Exception {
        Http.Resp r = Http.get(actualBase(cfg) + "/api/user-data", authHeaders(cfg), 15);
        if (!r.ok()) throw httpError(r);
        return r.body;
    }

    /** 上传账号数据（带乐观锁 base_updated_at）。409 冲突时原样返回响应 JSON。 */
    public static JSONObject putUserData(SettingsManager cfg, String jsonBody, long baseUpdatedAt) throws Exception {
        // jsonBody is parsed so that "data" is nested as a JSON object, not a string; malformed
        // JSON throws before anything is sent. The result looks like
        // {"data":{...},"base_updated_at":123}.
        String body = new JSONObject().put("data", new JSONObject(jsonBody))
                .put("base_updated_at", baseUpdatedAt).toString();
        Http.Resp r = Http.request("PUT", actualBase(cfg) + "/api/user-data", authHeaders(cfg), body, 15);
        // This is checked before ok(), so a conflict is returned to the caller instead of being
        // turned into an exception.
        if (r.code == 409) return new JSONObject(r.body); // 冲突结果交由调用方处理
        if (!r.ok()) throw httpError(r);
        return new JSONObject(r.body);
    }

    /** 后端登出（失败忽略）。 */
    public static void logout(SettingsManager cfg) {
        // With no server URL or no stored token there is no session to end, so nothing is sent.
        if (cfg.serverUrl().isEmpty() || cfg.userToken().isEmpty()) return;
        try {
            // The reply is not read and any failure is dropped; logout uses a shorter 10-second
            // timeout.
            Http.postJson(actualBase(cfg) + "/api/auth/logout", authHeaders(cfg), "{}", 10);
        } catch (Exception ignore) {
        }
    }
}

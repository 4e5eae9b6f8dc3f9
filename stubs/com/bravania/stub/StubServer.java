/*
 * StubServer: a small stand-in for the app's back end and for an OpenAI-compatible AI service, for
 * tests and for trying the app here. It is NOT the real back end nor a real AI: accounts and cloud
 * data live in memory, "mailed" codes are printed to the console, the market data comes from the
 * plain file stubs/market.json (system property "stub.data"), and the "AI" answers with a short
 * text built from the numbers it finds in the prompt. It serves only what BackendClient, AiClient
 * and their callers use, with the JSON shapes of LocalDemo. Start: StubServer.start(0) in a test,
 * or main with the port as the first argument (default 8787).
 */
package com.bravania.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    /** An error answered as {"detail": message} (or, under /v1, {"error": {"message": ...}}). */
    private static final class Fail extends RuntimeException {
        final int code;
        final JSONObject extra;
        Fail(int code, String detail) { this(code, detail, null); }
        Fail(int code, String detail, JSONObject extra) { super(detail); this.code = code; this.extra = extra; }
    }

    private static final class User {
        String username, password, nickname, userId, email;
        String data;            // cloud user data as JSON text, null when nothing stored
        long updatedAt;         // 0 when nothing stored
    }

    private static final String APK_PATH = "/download/bravania-1.2.0.apk";

    private final HttpServer server;
    private final ExecutorService pool;
    private final JSONObject market;
    private final byte[] apk;
    private final SecureRandom random = new SecureRandom();
    // All account state below is guarded by "this".
    private final Map<String, User> users = new HashMap<>();          // by username
    private final Map<String, User> tokens = new HashMap<>();         // token -> user
    private final Map<String, String> registerCodes = new HashMap<>(); // email -> code
    private final Map<String, String> resetCodes = new HashMap<>();    // email -> code
    private final Map<String, String> mailed = new HashMap<>();        // email -> last code sent
    private int nextUserId = 1001;

    private StubServer(int port) throws IOException {
        String path = System.getProperty("stub.data", "stubs/market.json");
        try {
            market = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("bad stub data file " + path + ": " + e.getMessage(), e);
        }
        apk = fakeApk();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port) throws IOException { return new StubServer(port); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** The last 6-digit code "mailed" to this address, or null. */
    public synchronized String mailedCode(String email) { return mailed.get(norm(email)); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        StubServer s = start(port);
        System.out.println("StubServer (stand-in back end + AI, not the real ones): " + s.url()
                + "  · server_url = " + s.url() + "  · AI base URL = " + s.url() + "/v1");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            respond(ex);
        } catch (Exception e) {
            send(ex, 500, ("{\"detail\": \"替身服务出错：" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void respond(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals(APK_PATH) && ex.getRequestMethod().equals("GET")) {
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            send(ex, 200, apk);
            return;
        }
        int code = 200;
        Object out;
        try {
            out = route(ex.getRequestMethod(), path, query(ex), ex);
        } catch (Fail f) {
            code = f.code;
            // OpenAI error objects also carry "param" and "code" fields. Here the error has only
            // "message" and "type", and the type is picked from the status alone: invalid_api_key
            // for 401, invalid_request_error for everything else.
            if (path.startsWith("/v1/")) {
                out = new JSONObject().put("error", new JSONObject().put("message", f.getMessage())
                        .put("type", code == 401 ? "invalid_api_key" : "invalid_request_error"));
            } else {
                out = (f.extra != null ? f.extra : new JSONObject()).put("detail", f.getMessage());
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, code, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object route(String method, String path, Map<String, String> q, HttpExchange ex) throws Exception {
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
        switch (path) {
            case "/healthz": return new JSONObject().put("ok", true);
            case "/api/feed": if (get) return feed(intArg(q.get("limit"), 0)); break;
            case "/api/ammo-options": if (get) return ammoOptions(); break;
            case "/api/ammo-prices": if (get) return ammoPrices(q.get("q"), q.get("sort")); break;
            case "/api/ammo-history": if (get) return ammoHistory(q.get("ammo_id"), intArg(q.get("days"), 30)); break;
            case "/api/ai/prompt": if (get) return aiPrompt(q.get("ammo_id"), q.get("question")); break;
            case "/api/announcements": if (get) return announcements(); break;
            case "/api/app-version": if (get) return new JSONObject(market.getJSONObject("app-version").toString()); break;
            case "/api/sponsors": if (get) return new JSONObject(market.getJSONObject("sponsors").toString()); break;
            case "/api/web-config": if (get) return new JSONObject(market.getJSONObject("web-config").toString()); break;
            case "/api/auth/email-code": if (post) return emailCode(body(ex), false); break;
            case "/api/auth/reset-code": if (post) return emailCode(body(ex), true); break;
            case "/api/auth/register": if (post) return register(body(ex)); break;
            case "/api/auth/login": if (post) return login(body(ex)); break;
            case "/api/auth/reset-password": if (post) return resetPassword(body(ex)); break;
            case "/api/auth/logout": if (post) return logout(ex); break;
            case "/api/auth/me": if (get) return userJson(auth(ex)); break;
            case "/api/auth/me/update": if (post) return updateMe(auth(ex), body(ex)); break;
            case "/api/user-data":
                if (get) return getUserData(auth(ex));
                if (put) return putUserData(auth(ex), body(ex));
                break;
            case "/v1/models": if (get) { bearer(ex); return models(); } break;
            case "/v1/chat/completions": if (post) { bearer(ex); return chat(body(ex)); } break;
            case "/v1/responses": if (post) { bearer(ex); return responses(body(ex)); } break;
            default: throw new Fail(404, "没有这个接口：" + path);
        }
        throw new Fail(405, "不支持这个请求方式：" + method);
    }

    // ---------------------------------------------------------------- accounts

    private synchronized JSONObject emailCode(JSONObject b, boolean reset) throws Exception {
        String email = norm(b.optString("email", ""));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "邮箱格式不对");
        boolean known = byEmail(email) != null;
        if (!reset && known) throw new Fail(409, "这个邮箱已经注册过了");
        if (reset && !known) throw new Fail(404, "这个邮箱没有注册过");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        (reset ? resetCodes : registerCodes).put(email, code);
        mailed.put(email, code);
        System.out.println("[stub mail] to " + email + " (" + (reset ? "找回密码" : "注册") + "): " + code);
        return new JSONObject().put("ok", true).put("message", "验证码已发送，请查收邮箱");
    }

    private synchronized JSONObject register(JSONObject b) throws Exception {
        String u = b.optString("username", "").trim(), p = b.optString("password", "");
        String n = b.optString("nickname", "").trim(), email = norm(b.optString("email", ""));
        if (u.length() < 3) throw new Fail(400, "用户名至少 3 位");
        if (p.length() < 6) throw new Fail(400, "密码至少 6 位");
        if (users.containsKey(u)) throw new Fail(409, "用户名已被占用");
        if (email.isEmpty()) throw new Fail(400, "请填写邮箱并获取验证码");
        if (byEmail(email) != null) throw new Fail(409, "这个邮箱已经注册过了");
        String code = registerCodes.get(email);
        if (code == null || !code.equals(b.optString("email_code", "").trim())) throw new Fail(400, "验证码不对或已过期");
        registerCodes.remove(email);
        User user = new User();
        user.username = u; user.password = p; user.nickname = n.isEmpty() ? u : n;
        user.email = email; user.userId = "u" + (nextUserId++);
        users.put(u, user);
        return session(user);
    }

    private synchronized JSONObject login(JSONObject b) throws Exception {
        User user = users.get(b.optString("username", "").trim());
        if (user == null || !user.password.equals(b.optString("password", ""))) throw new Fail(401, "用户名或密码错误");
        return session(user);
    }

    private synchronized JSONObject resetPassword(JSONObject b) throws Exception {
        String email = norm(b.optString("email", "")), p = b.optString("password", "");
        String code = resetCodes.get(email);
        User user = byEmail(email);
        if (user == null || code == null || !code.equals(b.optString("code", "").trim())) throw new Fail(400, "验证码不对或已过期");
        if (p.length() < 6) throw new Fail(400, "密码至少 6 位");
        resetCodes.remove(email);
        user.password = p;
        tokens.values().removeIf(x -> x == user);   // old sessions end with the old password
        return new JSONObject().put("ok", true).put("message", "密码已重置，请用新密码登录");
    }

    private synchronized JSONObject logout(HttpExchange ex) throws Exception {
        String t = ex.getRequestHeaders().getFirst("X-User-Token");
        if (t != null) tokens.remove(t);
        return new JSONObject().put("ok", true);
    }

    private synchronized JSONObject updateMe(User user, JSONObject b) throws Exception {
        String n = b.optString("nickname", "").trim();
        if (n.isEmpty()) throw new Fail(400, "昵称不能为空");
        user.nickname = n;
        return userJson(user);
    }

    private synchronized JSONObject getUserData(User user) throws Exception {
        return new JSONObject().put("data", user.data == null ? JSONObject.NULL : new JSONObject(user.data))
                .put("updated_at", user.updatedAt);
    }

    private synchronized JSONObject putUserData(User user, JSONObject b) throws Exception {
        JSONObject data = b.optJSONObject("data");
        if (data == null) throw new Fail(400, "data 必须是一个对象");
        if (b.optLong("base_updated_at", -1) != user.updatedAt) {
            throw new Fail(409, "云端数据已被其他设备更新", new JSONObject()
                    .put("data", user.data == null ? JSONObject.NULL : new JSONObject(user.data))
                    .put("updated_at", user.updatedAt));
        }
        user.data = data.toString();
        user.updatedAt = Math.max(now(), user.updatedAt + 1);
        return new JSONObject().put("ok", true).put("updated_at", user.updatedAt);
    }

    private synchronized User auth(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("X-User-Token");
        if (t == null || t.isEmpty()) throw new Fail(401, "请先登录后再使用");
        User user = tokens.get(t);
        if (user == null) throw new Fail(401, "登录已失效，请重新登录");
        return user;
    }

    private JSONObject session(User user) throws Exception {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), user);
        return new JSONObject().put("token", t.toString()).put("user", userJson(user));
    }

    private static JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("username", u.username).put("nickname", u.nickname)
                .put("user_id", u.userId).put("email", u.email);
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equals(email)) return u;
        return null;
    }

    // ---------------------------------------------------------------- market data

    /** The data file's entry for this id; 404 when there is none. */
    private JSONObject ammo(String id) throws Exception {
        JSONArray all = market.getJSONArray("ammo");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        throw new Fail(404, "没有这个弹种：" + id);
    }

    private List<JSONObject> allAmmo() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = market.getJSONArray("ammo");
        for (int i = 0; i < all.length(); i++) out.add(all.getJSONObject(i));
        return out;
    }

    private static double[] prices(JSONObject a) throws Exception {
        JSONArray p = a.getJSONArray("prices");
        double[] v = new double[p.length()];
        for (int i = 0; i < v.length; i++) v[i] = p.getDouble(i);
        return v;
    }

    private static double[] last(double[] v, int n) { return Arrays.copyOfRange(v, Math.max(0, v.length - n), v.length); }
    private static double mean(double[] v) { double s = 0; for (double x : v) s += x; return s / v.length; }
    private static double std(double[] v) {
        double m = mean(v), s = 0;
        for (double x : v) s += (x - m) * (x - m);
        return Math.sqrt(s / v.length);
    }
    private static double median(double[] v) {
        double[] s = v.clone();
        Arrays.sort(s);
        int n = s.length;
        return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2;
    }
    /** Share of v at or below x, 0..100 (inclusive count, as LocalDemo). */
    private static double pct(double[] v, double x) { int c = 0; for (double y : v) if (y <= x) c++; return r1(c * 100.0 / v.length); }
    private static double trend(double[] v, int days) { return r1((v[v.length - 1] / v[Math.max(0, v.length - 1 - days)] - 1) * 100); }
    private static double reference(double[] v) { return r2(median(last(v, 30))); }

    /** The full item of the feed and of /api/ai/prompt: figures from the series, index fields from the file. */
    private JSONObject item(JSONObject a, int rank) throws Exception {
        double[] v = prices(a), w30 = last(v, 30), w14 = last(v, 14);
        double price = v[v.length - 1], ref = reference(v), m30 = mean(w30), s30 = std(w30);
        JSONObject o = new JSONObject();
        o.put("ammo_id", a.getString("id")).put("name", a.getString("name")).put("caliber", a.getString("caliber"));
        o.put("price", price).put("reference_price", ref);
        o.put("buy_index", a.getDouble("buy_index")).put("grade", a.getString("grade"));
        o.put("rank", rank).put("components", a.getJSONObject("components"));
        o.put("percentile_30d", pct(w30, price)).put("trend_7d", trend(v, 7));
        o.put("volatility_14d", Math.round(std(w14) / mean(w14) * 1000) / 1000.0);
        o.put("mean_30d", r2(m30)).put("z_score", s30 > 0 ? r2((price - m30) / s30) : 0);
        o.put("optimal_sell_price", a.optDouble("optimal_sell_price", 0)).put("profit_room", a.optDouble("profit_room", 0));
        o.put("signals", a.getJSONArray("signals")).put("hold_window", a.optString("hold_window", ""));
        o.put("reasons", a.getJSONArray("reasons"));
        return o;
    }

    private JSONObject feed(int limit) throws Exception {
        List<JSONObject> list = allAmmo();
        list.sort(Comparator.comparingDouble((JSONObject a) -> a.optDouble("buy_index", 0)).reversed());
        JSONArray items = new JSONArray();
        for (JSONObject a : list) {
            if (limit > 0 && items.length() >= limit) break;
            items.put(item(a, items.length() + 1));
        }
        return new JSONObject().put("as_of", asOf()).put("count", list.size()).put("items", items).put("source", "stub");
    }

    private JSONObject ammoOptions() throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject a : allAmmo()) {
            double[] v = prices(a);
            arr.put(new JSONObject().put("ammo_id", a.getString("id")).put("name", a.getString("name"))
                    .put("caliber", a.getString("caliber")).put("price", v[v.length - 1])
                    .put("reference_price", reference(v)).put("buy_index", a.getDouble("buy_index")));
        }
        return new JSONObject().put("count", arr.length()).put("options", arr);
    }

    private JSONObject ammoPrices(String q, String sort) throws Exception {
        String kw = q == null ? "" : q.trim().toLowerCase(Locale.CHINA);
        String srt = sort == null || sort.isEmpty() ? "name" : sort;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : allAmmo()) {
            String id = a.getString("id"), name = a.getString("name"), cal = a.getString("caliber");
            if (!kw.isEmpty() && !name.toLowerCase(Locale.CHINA).contains(kw)
                    && !cal.toLowerCase(Locale.CHINA).contains(kw) && !id.contains(kw)) continue;
            double[] v = prices(a), w30 = last(v, 30);
            double price = v[v.length - 1];
            list.add(new JSONObject().put("ammo_id", id).put("name", name).put("caliber", cal)
                    .put("price", price).put("reference_price", reference(v))
                    .put("buy_index", a.getDouble("buy_index")).put("grade", a.getString("grade"))
                    .put("percentile_30d", pct(w30, price))
                    .put("trend_7d", trend(v, 7)).put("mean_30d", r2(mean(w30)))
                    .put("optimal_sell_price", a.optDouble("optimal_sell_price", 0))
                    .put("low_30d", r2(Arrays.stream(w30).min().getAsDouble()))
                    .put("high_30d", r2(Arrays.stream(w30).max().getAsDouble()))
                    .put("samples_30d", w30.length).put("signals", a.getJSONArray("signals")));
        }
        list.sort((x, y) -> {
            switch (srt) {
                case "price_asc":  return Double.compare(x.optDouble("price", 0), y.optDouble("price", 0));
                case "price_desc": return Double.compare(y.optDouble("price", 0), x.optDouble("price", 0));
                case "index_desc": return Double.compare(y.optDouble("buy_index", 0), x.optDouble("buy_index", 0));
                case "pct_asc":    return Double.compare(x.optDouble("percentile_30d", 0), y.optDouble("percentile_30d", 0));
                default:           return x.optString("name").compareTo(y.optString("name"));
            }
        });
        return new JSONObject().put("as_of", asOf()).put("computed_by", "stub")
                .put("total", market.getJSONArray("ammo").length()).put("count", list.size())
                .put("q", q == null ? "" : q).put("sort", srt).put("items", new JSONArray(list));
    }

    /** The last `days` days of the series (days+1 daily points, days clamped to 1..90, ts in seconds, the last one now). */
    private JSONObject ammoHistory(String id, int days) throws Exception {
        JSONObject a = ammo(id);
        double[] all = prices(a);
        int d = Math.max(1, Math.min(90, days));
        double[] v = last(all, d + 1), sorted = v.clone();
        Arrays.sort(sorted);
        int n = v.length;
        long nowSec = now() / 1000;
        JSONArray points = new JSONArray();
        for (int i = 0; i < n; i++) {
            points.put(new JSONObject().put("ts", nowSec - (long) (n - 1 - i) * 86400).put("price", v[i])
                    .put("percentile", pct(v, v[i])));
        }
        // Forecast: a plain drift from the last price toward the last 7 days' mean.
        double futureDays = d <= 1 ? 0.5 : (d <= 7 ? 1 : (d <= 30 ? 3 : 7));
        double lastP = v[n - 1], target = mean(last(v, 7));
        JSONArray fc = new JSONArray();
        for (int i = 1; i <= 14; i++) {
            double t = futureDays * i / 14.0;
            double p = lastP + (target - lastP) * (1 - Math.exp(-t / 3.0));
            fc.put(new JSONObject().put("ts", nowSec + Math.max(i, (long) (t * 86400))).put("price", r2(p))
                    .put("percentile", Math.max(1, Math.min(99, pct(v, p)))));
        }
        JSONObject forecast = new JSONObject().put("days", futureDays).put("points", fc)
                .put("method", "替身服务 · 向近 7 日均价回归")
                .put("note", "stubs/ 的替身后端按简单规则生成，不是真实预测。");
        return new JSONObject().put("ammo_id", a.getString("id")).put("days", d).put("count", n)
                .put("min", sorted[0]).put("max", sorted[n - 1]).put("mean", r2(mean(v))).put("std", r2(std(v)))
                .put("reference_price", reference(all))
                .put("forecast", forecast).put("points", points);
    }

    private JSONObject aiPrompt(String id, String question) throws Exception {
        JSONObject it = item(ammo(id), 1);
        String q = question == null || question.trim().isEmpty() ? "这批子弹现在适合囤吗？什么时候抛售最合适？" : question.trim();
        String prompt = "【输出要求】\n"
                + "1. 直接给最终结论，不要复述题目或规则，不要自问自答，不要展示思考过程。\n"
                + "2. 先一句话结论，再列 2~3 条简短依据，总字数 150 字以内。\n"
                + "3. 用纯文本和口语，不要用 Markdown 符号（#、**、- 等）。\n"
                + "4. 不要编造公告、版本号或来源；拿不到的信息就不提。\n\n"
                + "【行情数据（替身后端 stubs/，非真实行情）】\n"
                + "- 弹种：" + it.getString("name") + "（" + it.getString("caliber") + "）\n"
                + "- 购买指数：" + it.getDouble("buy_index") + "/100，评级：" + it.getString("grade") + "\n"
                + "- 现价 " + it.getDouble("price") + "，参考价 " + it.getDouble("reference_price") + "\n"
                + "- 30日分位 " + it.getDouble("percentile_30d") + "，7日趋势 " + it.getDouble("trend_7d")
                + "%，14日波动率 " + it.getDouble("volatility_14d") + "，z=" + it.getDouble("z_score") + "\n"
                + "【税费模型】\n"
                + "保证金=max(P*0.03, R*0.003)；费率 P<=R 为 0.10，R<P<=4.2R 为 0.10+0.001*ceil((P-R)/(0.04R))，P>4.2R 为惩罚区 0.13+0.005*(P/R-4.2)；"
                + "到手=P-保证金-P*费率；利润=到手-B。单发哈夫币。\n\n"
                + "【用户问题】\n" + q + "\n"
                + "【客户端补充的本地持仓利润数据】\n（由 APP 追加）\n";
        return new JSONObject().put("prompt", prompt).put("ammo", it).put("news_available", false)
                .put("news_note", "替身后端不联网核实").put("computed_by", "stub");
    }

    private JSONObject announcements() throws Exception {
        JSONArray arr = new JSONArray(market.getJSONArray("announcements").toString());
        return new JSONObject().put("count", arr.length()).put("announcements", arr);
    }

    // ---------------------------------------------------------------- AI stand-in

    private void bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty Bearer value is accepted and the key itself is never checked. OpenAI, by
        // contrast, answers 401 for an unknown or revoked key.
        if (h == null || !h.startsWith("Bearer ") || h.substring(7).trim().isEmpty()) throw new Fail(401, "缺少 API Key（Authorization: Bearer …）");
    }

    /**
     * Returns a fixed list of two model ids. Unlike OpenAI's model objects, these entries have no
     * "created" timestamp.
     */
    private JSONObject models() throws Exception {
        JSONArray data = new JSONArray();
        for (String m : new String[]{"stub-analyst", "stub-analyst-mini"})
            data.put(new JSONObject().put("id", m).put("object", "model").put("owned_by", "stub"));
        return new JSONObject().put("object", "list").put("data", data);
    }

    /**
     * Only the content of the last message whose role is "user" is read. System and assistant
     * messages are ignored, and so are options such as stream and temperature, so a client asking
     * for streaming still gets one plain JSON completion. OpenAI also returns a unique id and a
     * usage block; here the id is always "chatcmpl-stub" and there is no usage. Any model name is
     * echoed back, where OpenAI rejects an unknown model.
     */
    private JSONObject chat(JSONObject b) throws Exception {
        JSONArray msgs = b.optJSONArray("messages");
        String prompt = "";
        if (msgs != null) for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role"))) prompt = m.optString("content", "");
        }
        if (prompt.isEmpty()) throw new Fail(400, "messages 里没有用户消息");
        String text = answer(prompt);
        return new JSONObject().put("id", "chatcmpl-stub").put("object", "chat.completion").put("created", now() / 1000)
                .put("model", b.optString("model", "stub-analyst"))
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "stop")
                        .put("message", new JSONObject().put("role", "assistant").put("content", text))));
    }

    /**
     * Reads only the last text found in input, which is either the string itself or the last text
     * part of the last message. Instructions, tools and every other option are ignored. Each reply
     * has the same id "resp-stub", status "completed" and no usage block, unlike OpenAI. Any model
     * name is echoed back without being checked.
     */
    private JSONObject responses(JSONObject b) throws Exception {
        Object in = b.opt("input");
        String prompt = in instanceof String ? (String) in : "";
        if (in instanceof JSONArray) {   // [{role, content}] with content a string or [{type, text}]
            JSONArray arr = (JSONArray) in;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m == null) continue;
                JSONArray parts = m.optJSONArray("content");
                if (parts == null) prompt = m.optString("content", prompt);
                else for (int j = 0; j < parts.length(); j++) prompt = parts.optJSONObject(j).optString("text", prompt);
            }
        }
        if (prompt.isEmpty()) throw new Fail(400, "input 为空");
        String text = answer(prompt);
        return new JSONObject().put("id", "resp-stub").put("object", "response").put("status", "completed")
                .put("model", b.optString("model", "stub-analyst")).put("output_text", text)
                .put("output", new JSONArray().put(new JSONObject().put("type", "message").put("role", "assistant")
                        .put("content", new JSONArray().put(new JSONObject().put("type", "output_text").put("text", text)))));
    }

    /** The stand-in's "analysis": a few sentences made from the numbers found in the prompt. */
    static String answer(String prompt) {
        String name = find(prompt, "弹种：([^（\\n]+)");
        Double index = num(prompt, "购买指数：([-\\d.]+)"), price = num(prompt, "现价\\s*([-\\d.]+)");
        Double ref = num(prompt, "参考价\\s*([-\\d.]+)"), pct = num(prompt, "30日分位\\s*([-\\d.]+)");
        Double trend = num(prompt, "7日趋势\\s*([-+\\d.]+)"), profit = num(prompt, "总利润\\s*([-\\d.]+)");
        String grade = find(prompt, "评级：([^\\s，,]+)");
        String question = find(prompt, "【用户问题】\\n([^\\n]+)");
        if (question == null) question = prompt.trim().length() > 40 ? prompt.trim().substring(0, 40) + "…" : prompt.trim();
        if (price == null || ref == null) {
            return "（替身 AI，不是真实模型）没在提示词里找到现价和参考价，没法给出结论。你的问题是：" + question;
        }
        double diff = (price / ref - 1) * 100;
        String level = diff < -3 ? String.format(Locale.CHINA, "比参考价低 %.1f%%，价格偏低", -diff)
                : diff > 3 ? String.format(Locale.CHINA, "比参考价高 %.1f%%，价格偏高", diff) : "和参考价差不多";
        double idx = index == null ? 50 : index;
        String head;
        if (question.contains("偏高") || question.contains("偏低")) head = "现价" + level + "。";
        else if (question.contains("赚")) head = profit == null ? "你还没有这个弹种的持仓，按现价卖出到手约为现价的 87%。"
                : String.format(Locale.CHINA, "按现价卖出，扣掉保证金和手续费，总共%s约 %.2f。", profit < 0 ? "亏" : "赚", Math.abs(profit));
        else if (question.contains("卖")) head = price >= ref
                ? String.format(Locale.CHINA, "现价已在参考价 %.0f 之上，可以分批卖出，到手约为现价的 87%%（约 %.0f）。", ref, price * 0.87)
                : String.format(Locale.CHINA, "等价格回到参考价 %.0f 以上再分批卖，现价 %.0f 时卖出到手只有约 %.0f。", ref, price, price * 0.87);
        else if (question.contains("涨") || question.contains("跌")) head = trend == null ? "看不出明显方向。"
                : trend < 0 ? String.format(Locale.CHINA, "近 7 日跌了 %.1f%%，短期可能还在回调，分位低时有反弹空间。", -trend)
                : String.format(Locale.CHINA, "近 7 日涨了 %.1f%%，短期偏强，但追高有回落风险。", trend);
        else head = idx >= 60 ? "可以分批囤。" : idx >= 45 ? "先观望，等回调再买。" : "不建议现在囤。";
        StringBuilder sb = new StringBuilder("（替身 AI，不是真实模型）");
        if (name != null) sb.append(name.trim()).append("：");
        sb.append(head).append("\n依据：现价 ").append(fmt(price)).append("，参考价 ").append(fmt(ref)).append("，").append(level).append("；");
        if (index != null) sb.append("购买指数 ").append(fmt(index)).append(grade != null ? "（" + grade + "）" : "").append("；");
        if (pct != null) sb.append("30日分位 ").append(fmt(pct)).append("；");
        if (trend != null) sb.append("7日趋势 ").append(String.format(Locale.CHINA, "%+.1f%%", trend)).append("。");
        return sb.toString();
    }

    private static String find(String s, String re) { Matcher m = Pattern.compile(re).matcher(s); return m.find() ? m.group(1) : null; }
    private static Double num(String s, String re) {
        String v = find(s, re);
        try { return v == null ? null : Double.valueOf(v); } catch (NumberFormatException e) { return null; }
    }
    private static String fmt(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(r2(v)); }

    // ---------------------------------------------------------------- plumbing

    /** Wall-clock millis (through java.time, so no test clock can stand in for the server's own). */
    private static long now() { return java.time.Clock.systemUTC().millis(); }
    private static String asOf() { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(now())); }
    private static double r1(double v) { return Math.round(v * 10) / 10.0; }
    private static double r2(double v) { return Math.round(v * 100) / 100.0; }
    private static String norm(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }
    private static int intArg(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; } }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try { return s.isEmpty() ? new JSONObject() : new JSONObject(s); }
        catch (Exception e) { throw new Fail(400, "请求体不是 JSON"); }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** A ZIP of a bit over 1 MiB (starts with "PK", as AppUpdater checks); not a real, signed APK. */
    private static byte[] fakeApk() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry("stub-payload.bin"));
            byte[] noise = new byte[1200 * 1024];
            new Random(42).nextBytes(noise);       // random bytes do not compress, so the file stays > 1 MiB
            zip.write(noise);
            zip.closeEntry();
        }
        return bos.toByteArray();
    }
}

/*
 * Wraps one private SharedPreferences file with typed getters and setters. Missing strings read
 * back as "" and null writes are stored as "", so callers test for emptiness rather than null. The
 * login state is derived from the token alone, and serverConfigured and aiConfigured are likewise
 * computed from stored strings rather than kept as flags. Every write goes through apply, so
 * setters return before the data reaches disk.
 */
package com.bravania.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/** 本地设置：登录会话、数据服务地址、缓存与 AI 配置，存在 bravania_settings 里。 */
public class SettingsManager {
    private final SharedPreferences sp;

    public SettingsManager(Context c) { sp = c.getSharedPreferences("bravania_settings", Context.MODE_PRIVATE); }

    private String str(String k) { return sp.getString(k, ""); }
    /**
     * Storing "" for null keeps the rule that an empty string means unset.
     */
    private void put(String k, String v) { sp.edit().putString(k, v == null ? "" : v).apply(); }

    // ===== 会话 =====
    public boolean loggedIn() { return !userToken().isEmpty(); }
    /**
     * Only the four session keys are removed; the server address, caches, sync times, onboarding
     * flag and AI settings survive logout.
     */
    public void logout() { sp.edit().remove("user_token").remove("user_name").remove("user_nick").remove("user_id").apply(); }
    public String userToken() { return str("user_token"); }
    public void setUserToken(String v) { put("user_token", v); }
    public String userName() { return str("user_name"); }
    public void setUserName(String v) { put("user_name", v); }
    public String userNick() { return str("user_nick"); }
    public void setUserNick(String v) { put("user_nick", v); }
    public void setUserId(String v) { put("user_id", v); }

    // ===== 数据服务 =====
    /** 后台地址；为空表示没有服务器，只读数据走 LocalDemo。 */
    public String serverUrl() { return str("server_url").trim(); }
    public boolean serverConfigured() { return !serverUrl().isEmpty(); }
    public String readKey() { return str("read_key"); }

    // ===== 缓存与时间 =====
    public String cachedFeed() { return str("cached_feed"); }
    public void setCachedFeed(String v) { put("cached_feed", v); }
    public String cachedOptions() { return str("cached_options"); }
    public void setCachedOptions(String v) { put("cached_options", v); }
    public String cachedModels() { return str("cached_models"); }
    public void setCachedModels(String v) { put("cached_models", v); }
    /**
     * 0 means no sync has been recorded yet.
     */
    public long lastSyncAt() { return sp.getLong("last_sync_at", 0); }
    public void setLastSyncAt(long v) { sp.edit().putLong("last_sync_at", v).apply(); }
    /** 上次云同步时服务器数据的版本时间（毫秒）。 */
    public long cloudSyncAt() { return sp.getLong("cloud_sync_at", 0); }
    public void setCloudSyncAt(long v) { sp.edit().putLong("cloud_sync_at", v).apply(); }

    // ===== 首次引导 =====
    public boolean onboarded() { return sp.getBoolean("onboarded", false); }
    public void setOnboarded(boolean v) { sp.edit().putBoolean("onboarded", v).apply(); }

    // ===== AI =====
    public String aiBase() { return str("ai_base"); }
    public void setAiBase(String v) { put("ai_base", v); }
    public String aiKey() { return str("ai_key"); }
    public void setAiKey(String v) { put("ai_key", v); }
    public String aiModel() { return str("ai_model"); }
    public void setAiModel(String v) { put("ai_model", v); }
    /**
     * Defaults to 45 seconds when never set.
     */
    public int aiTimeoutSec() { return sp.getInt("ai_timeout_sec", 45); }
    public void setAiTimeoutSec(int v) { sp.edit().putInt("ai_timeout_sec", v).apply(); }
    public boolean aiWebSearch() { return sp.getBoolean("ai_web_search", false); }
    public void setAiWebSearch(boolean v) { sp.edit().putBoolean("ai_web_search", v).apply(); }
    /**
     * Any stored value other than exactly "responses", including an unset one, selects "chat".
     */
    public String aiApiStyle() { return "responses".equals(str("ai_api_style")) ? "responses" : "chat"; }
    /**
     * Both the key and the model must be non-empty; the base address is not checked.
     */
    public boolean aiConfigured() { return !aiKey().isEmpty() && !aiModel().isEmpty(); }

    /** 只露出前后几位，中间打码。 */
    public static String mask(String key) {
        if (key == null || key.isEmpty()) return "未设置";
        // Keys of 8 characters or fewer are hidden entirely, because showing the first four and
        // last four would reveal all of them; "abcdefghij" becomes "abcd****ghij".
        if (key.length() <= 8) return "****";
        return key.substring(0, 4) + "****" + key.substring(key.length() - 4);
    }
}

/*
 * Syncs local holdings data with the backend in both directions, off the main thread. sync starts
 * a worker thread, run decides whether to pull the server copy or push the local export, and the
 * result sentence is posted back on the main looper. The stored cloudSyncAt is the server
 * timestamp from the last exchange, and it is what run compares the fresh server timestamp
 * against.
 */
package com.bravania.app.util;

import android.content.Context;
import android.os.Handler;

import com.bravania.app.db.Repository;
import com.bravania.app.net.BackendClient;

import java.io.IOException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云同步：持仓与已成交记录和后台 /api/user-data 双向同步。
 * 云端自本机上次同步后改过 → 取云端；否则上传本机（base_updated_at 乐观锁，409 时改取云端）。
 * 服务端的 updated_at 记为 cloudSyncAt，同时当作「上次同步」时间显示。
 */
public final class SyncManager {

    private SyncManager() { }

    /** 后台线程同步，结束后在主线程把一句中文小结交给 done（出错时是错误说明）。 */
    public static void sync(Context ctx, Repository repo, SettingsManager st, Consumer<String> done) {
        Handler main = new Handler(ctx.getMainLooper());
        new Thread(() -> {
            String summary;
            try {
                summary = run(repo, st);
            } catch (IllegalStateException e) {
                // An IllegalStateException's own message is shown as it is. Network I/O failures
                // get a fixed retry hint. Any other exception shows its message, or its class name
                // when it has none.
                summary = e.getMessage() == null ? "同步失败" : e.getMessage();
            } catch (IOException e) {
                summary = "暂时没连上数据服务，请检查网络后重试。本机数据不受影响。";
            } catch (Exception e) {
                summary = "同步失败：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
            // Copied into a final local because summary is assigned in several branches and the
            // lambda needs an effectively final value.
            String s = summary;
            main.post(() -> done.accept(s));
        }, "bb-sync").start();
    }

    private static String run(Repository repo, SettingsManager st) throws Exception {
        if (!st.serverConfigured()) return "还没设置数据服务，无法云同步。";
        if (!st.loggedIn()) return "请先登录后再同步。";
        JSONObject remote = new JSONObject(BackendClient.userData(st));
        long serverAt = remote.optLong("updated_at", 0);
        JSONObject data = remote.optJSONObject("data");
        // A server copy that is not newer than the last sync means local edits win. A missing data
        // object also leads to the upload path.
        if (data != null && serverAt > st.cloudSyncAt()) {
            // 云端在本机上次同步之后改过 → 以云端为准
            repo.importJson(data.toString());
            st.setCloudSyncAt(serverAt);
            return "云端 → 本机：已取回 " + holdings(data) + " 笔持仓";
        }
        String local = repo.exportJson();
        JSONObject r = BackendClient.putUserData(st, local, serverAt);
        // Any reply without "ok" is handled as the conflict case below, even if it carries no
        // data.
        if (r.has("ok")) {
            st.setCloudSyncAt(r.optLong("updated_at", 0));
            return "本机 → 云端：已上传 " + holdings(new JSONObject(local)) + " 笔持仓";
        }
        // 409：上传期间云端被别的设备改了，改取云端那份
        JSONObject server = r.optJSONObject("data");
        if (server != null) repo.importJson(server.toString());
        st.setCloudSyncAt(r.optLong("updated_at", 0));
        return "云端已有更新，已改用云端数据：" + (server == null ? 0 : holdings(server)) + " 笔持仓";
    }

    private static int holdings(JSONObject data) {
        JSONArray a = data.optJSONArray("holdings");
        // A missing array counts as 0 holdings instead of throwing.
        return a == null ? 0 : a.length();
    }
}

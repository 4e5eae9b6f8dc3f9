/*
 * Drives the settings tab of MainActivity under Robolectric and checks what each settings page
 * shows, saves and sends. Each test signs in, either locally through T.signedIn or with a real
 * account registered on the stub. It may start a StubServer and point server_url at it, then opens
 * a page by clicking the settings nav item and tapping a row by its text. Network work runs on
 * background threads, so every click passes through T.settle before the assertions read the
 * screen. A started stub is kept in a field so down() stops it after each test, even when an
 * assertion fails.
 */
package com.bravania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.bravania.app.db.Repository;
import com.bravania.app.model.Position;
import com.bravania.app.net.BackendClient;
import com.bravania.app.util.SettingsManager;
import com.bravania.app.util.SyncManager;
import com.bravania.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Null when the test uses the local demo data or has already stopped the stub itself; down()
     * then has nothing to stop.
     */
    private StubServer s;
    @After public void down() { if (s != null) s.stop(); }

    /**
     * Port 0 lets the stub take any free port; its address is then written to server_url, so only
     * activities started after this call talk to it.
     */
    private void stub() throws Exception { s = StubServer.start(0); T.server(s); }
    private static ActivityController<MainActivity> main() { return T.start(MainActivity.class); }
    /**
     * A settings row may put its text on a child view, so the loop climbs from the matched text
     * view to the first ancestor that has a click listener.
     */
    private static void tap(View root, String txt) {
        View v = T.text(root, txt);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick(); T.settle();
    }
    /**
     * Switches to the settings tab through its nav item, lets the switch finish, and returns the
     * window's decor view for text searches.
     */
    private static View me(MainActivity a) { a.findViewById(R.id.nav_settings).performClick(); T.settle(); return T.root(a); }
    private static View open(MainActivity a, String row) { View r = me(a); tap(r, row); return r; }
    private static String txt(View r, String hint) { return T.edit(r, hint).getText().toString(); }
    /**
     * Builds an unsaved open position of 100 rounds in one group; only the name and the buy price
     * differ between callers.
     */
    private static Position pos(String name, double buy) {
        Position p = new Position(); p.name = name; p.caliber = "5.56"; p.buyPrice = buy; p.qty = 100; p.qtyPerGroup = 1; return p;
    }
    /**
     * Requests an email code, reads back the code the stub recorded for that address, and
     * registers with it; the returned token becomes the session. The fixed password lets
     * cloudSyncBetweenTwoDevices log in again later.
     */
    private String account(SettingsManager st, String user) throws Exception {
        String mail = user + "@x.cn";
        BackendClient.emailCode(st, mail);
        return BackendClient.register(st, user, "secret1", "", mail, s.mailedCode(mail)).getString("token");
    }

    /**
     * Walks the AI page through three launches: fill and save, check that every value is read
     * back, then save an edited address and check it is kept as typed.
     */
    @Test public void aiSettingsSavedAndShownAgain() throws Exception {
        stub(); T.signedIn();
        String base = s.url() + "/v1";
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "AI 接口");
            // Spinners are found in view-tree order: index 0 is the preset list, index 1 the model
            // list.
            Spinner preset = T.all(r, Spinner.class, x -> true).get(0);
            // Choosing preset 0 fills the address field and, as the next assertion shows, stores
            // that address in settings at once, before Save is pressed.
            preset.setSelection(0); T.settle();
            assertEquals("https://api.deepseek.com/v1", txt(r, "接口地址"));
            assertEquals("https://api.deepseek.com/v1", T.st().aiBase());
            T.type(r, "接口地址", base); T.type(r, "API Key", "sk-stub-123456789"); T.type(r, "超时", "30");
            // The stub answers the model-list request with two models; the second one is the model
            // expected to be saved.
            T.click(r, "读取模型列表");
            assertTrue(T.dump(r), T.has(r, "已读取 2 个模型"));
            Spinner model = T.all(r, Spinner.class, x -> true).get(1);
            assertEquals(2, model.getCount());
            model.setSelection(1); T.settle();
            T.all(r, CheckBox.class, x -> true).get(0).performClick();
            T.click(r, "保存设置");
            SettingsManager st = T.st();
            assertEquals(base, st.aiBase()); assertEquals("sk-stub-123456789", st.aiKey());
            assertEquals("stub-analyst-mini", st.aiModel()); assertEquals(30, st.aiTimeoutSec()); assertTrue(st.aiWebSearch());
            // After saving, the key field is emptied and only a masked form is shown: the first
            // four and last four characters of the 17-character key with four asterisks between.
            assertEquals("", txt(r, "API Key"));
            assertTrue(T.has(r, "sk-s****6789"));
        }
        // A fresh activity must restore every value from settings, including the selected model
        // and the checked web-search box.
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "AI 接口");
            assertEquals(base, txt(r, "接口地址")); assertEquals("30", txt(r, "超时")); assertEquals("", txt(r, "API Key"));
            assertTrue(T.has(r, "sk-s****6789"));
            assertEquals("stub-analyst-mini", T.all(r, Spinner.class, x -> true).get(1).getSelectedItem());
            assertTrue(T.all(r, CheckBox.class, x -> true).get(0).isChecked());
            // An address that extends the preset's address instead of matching it exactly is saved
            // for the next launch.
            T.type(r, "接口地址", "https://api.deepseek.com/v1/beta"); T.click(r, "保存设置");
        }
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "AI 接口");
            // The third launch still shows the first preset selected for that extended address,
            // while the stored address stays as typed rather than being reset to the preset's.
            assertEquals("DeepSeek", T.all(r, Spinner.class, x -> true).get(0).getSelectedItem());
            assertEquals("https://api.deepseek.com/v1/beta", txt(r, "接口地址"));
            assertEquals("https://api.deepseek.com/v1/beta", T.st().aiBase());
        }
    }

    /**
     * Checks that picking a theme fades the screen out, recreates the activity with the new
     * colors, and keeps the choice across launches.
     */
    @Test public void themeFadesRebuildsAndSticks() {
        T.signedIn();
        try (ActivityController<MainActivity> c = main()) {
            assertTrue(T.has(me(c.get()), "当前主题 晴空蓝"));
            View r = open(c.get(), "主题外观");
            View root = c.get().findViewById(R.id.root);
            MainActivity before = c.get();
            // Tapping a theme starts a fade on the root view; 100 ms in, its alpha is already
            // below 1.
            tap(r, "子弹金");
            T.idleFor(100);
            assertTrue(root.getAlpha() < 1f);
            // Once the rest of the fade has run, the activity is recreated, so the controller
            // holds a new instance and the root view must be looked up again from it.
            T.idleFor(300); T.settle();
            assertNotSame(before, c.get());
            // Compares against the packed ARGB color that the new theme gives the root background.
            assertEquals(0xFFFAF6EE, ((android.graphics.drawable.ColorDrawable) c.get().findViewById(R.id.root).getBackground()).getColor());
            assertTrue(T.has(me(c.get()), "当前主题 子弹金"));
        }
        // A second launch shows the choice was stored, not only applied to the recreated activity.
        try (ActivityController<MainActivity> c = main()) {
            assertTrue(T.has(me(c.get()), "当前主题 子弹金"));
            assertTrue(T.has(open(c.get(), "主题外观"), "✓ 当前使用中"));
        }
    }

    /**
     * Without a server, the page shows local demo text: already up to date and no announcements.
     * Once the stub is started, the same page lists the stub's newer version, its download path
     * and its announcements.
     */
    @Test public void noticesAboutAndVersion() throws Exception {
        T.signedIn();
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "公告与更新");
            assertTrue(T.has(r, "已经是最新版本（1.1.0）")); assertTrue(T.has(r, "当前是演示数据，暂时没有公告。"));
            r = open(c.get(), "关于");
            for (String x : new String[]{"版本 1.1.0", "功能说明", "鸣谢", "免责声明", "本应用与《三角洲行动》官方无关"}) assertTrue(x, T.has(r, x));
        }
        stub();
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "公告与更新");
            assertTrue(T.dump(r), T.has(r, "有新版本：1.2.0（走势预测与云同步）"));
            assertTrue(T.has(r, "下载地址：/download/bravania-1.2.0.apk"));
            assertTrue(T.has(r, "1.2.0 已发布")); assertTrue(T.has(r, "【重要】交易行税费调整"));
        }
    }

    @Test public void sponsorQrAndBoard() throws Exception {
        stub(); T.signedIn();
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "赞助");
            // The QR code is the first ImageView whose drawable is a bitmap.
            ImageView qr = T.all(r, ImageView.class, v -> v.getDrawable() instanceof BitmapDrawable).get(0);
            assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
            assertTrue(T.has(r, "支付宝"));
            T.click(r, "切换到微信支付");
            assertEquals("微信支付", T.text(r, "微信支付").getText().toString());
            assertTrue(T.has(r, "切换到支付宝"));
            ShadowContentResolver cr = shadowOf(c.get().getContentResolver());
            byte[] png = c.get().getAssets().open("sponsor_wechat.png").readAllBytes();
            // Gallery saves insert rows into this collection; the shadow resolver numbers inserted
            // rows /1, /2 in order, so the stream registered for /1 serves the first save attempt.
            Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // 相册写不进去时退回系统保存面板
            cr.registerOutputStream(Uri.parse(media + "/1"), new java.io.OutputStream() {
                @Override public void write(int b) throws java.io.IOException { throw new java.io.IOException("full"); } });
            // The failing gallery write makes the first save fall back to a chooser; the URI
            // returned in its result must receive the asset's bytes unchanged.
            T.click(r, "保存当前收款码");
            Intent pick = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
            Uri doc = Uri.parse("content://docs/qr");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cr.registerOutputStream(doc, out);
            shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc)); T.settle();
            assertArrayEquals(png, out.toByteArray());
            assertEquals("收款码已保存", ShadowToast.getTextOfLatestToast());
            // The buffer is reused: the second save goes to gallery row /2 and must succeed there.
            out.reset();
            cr.registerOutputStream(Uri.parse(media + "/2"), out);
            T.click(r, "保存当前收款码");
            // Index 1 is the insert made by this second save; index 0 came from the failed first
            // attempt.
            ContentValues v = cr.getInsertStatements().get(1).getContentValues();
            assertEquals("子弹宝-收款码-微信支付.png", v.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
            assertEquals("Pictures/子弹宝", v.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
            assertArrayEquals(png, out.toByteArray());
            // The gallery row is later updated with IS_PENDING set to 0, which the platform uses
            // to make a row visible once its bytes are written.
            assertEquals(Integer.valueOf(0), cr.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
            assertEquals("已保存到相册 Pictures/子弹宝", ShadowToast.getTextOfLatestToast());

            // The board opens on the newest of two periods; the newer-page button is disabled
            // there and drawn in a different color from the enabled one.
            T.click(r, "展开赞助榜");
            assertTrue(T.dump(r), T.has(r, "共 2 期 · 本期 3 位 · 感谢支持"));
            assertTrue(T.has(r, "第 2 期 · 2025-06")); assertTrue(T.has(r, "老王的子弹库"));
            assertFalse(T.text(r, "更新 ›").isEnabled());
            assertNotEquals(T.text(r, "‹ 更早").getCurrentTextColor(), T.text(r, "更新 ›").getCurrentTextColor());
            // Going back one period shows only that period's entries and disables the older-page
            // button, since period 1 is the first.
            T.click(r, "‹ 更早");
            assertTrue(T.has(r, "第 1 期 · 2025-05")); assertTrue(T.has(r, "第一位赞助者")); assertFalse(T.has(r, "老王的子弹库"));
            assertFalse(T.text(r, "‹ 更早").isEnabled());
            T.click(r, "更新 ›");
            assertTrue(T.has(r, "第 2 期 · 2025-06"));
        }
    }

    /**
     * Runs a round trip between two devices sharing one account: the first uploads one open and
     * one sold position, counted as 2, and the second pulls them back into an empty store.
     */
    @Test public void cloudSyncBetweenTwoDevices() throws Exception {
        stub();
        SettingsManager st = T.st();
        st.setUserToken(account(st, "alice")); st.setOnboarded(true);
        Repository a = new Repository(T.app());
        a.addPosition(pos("M855A1", 300));
        // markSold needs the stored id, so the id returned by addPosition is written back before
        // selling.
        Position sold = pos("M61", 400); sold.id = a.addPosition(sold); a.markSold(sold, 500);
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "云同步");
            assertTrue(T.has(r, "上次同步：还没有同步过"));
            T.click(r, "立即同步");
            assertTrue(T.dump(r), T.has(r, "本机 → 云端：已上传 2 笔持仓"));
        }
        // 换一台设备：本机数据清空后重新登录
        T.app().deleteDatabase("bravania_native.db");
        // Clearing the preferences also drops server_url and the token, so the stub address is set
        // again and a new token is obtained by logging in with the same password.
        T.app().getSharedPreferences("bravania_settings", 0).edit().clear().commit();
        T.server(s);
        st.setUserToken(BackendClient.login(st, "alice", "secret1").getString("token")); st.setOnboarded(true);
        // Confirms the local store is empty before the pull, so the counts below can only come
        // from the cloud.
        assertTrue(new Repository(T.app()).listPositions(-1).isEmpty());
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "云同步");
            T.click(r, "立即同步");
            assertTrue(T.dump(r), T.has(r, "云端 → 本机：已取回 2 笔持仓"));
            Repository b = new Repository(T.app());
            // Of the two pulled records, one is open and listed here, and the other comes back
            // through listClosed with its sell price of 500.
            List<Position> l = b.listPositions(0);
            assertEquals(1, l.size()); assertEquals("M855A1", l.get(0).name); assertEquals(300, l.get(0).buyPrice, 1e-9);
            assertEquals(1, b.listClosed().size()); assertEquals("M61", b.listClosed().get(0).name); assertEquals(500, b.listClosed().get(0).sellPrice, 1e-9);
            assertTrue(st.cloudSyncAt() > 0);
            // A third position added after the pull makes the next upload count 3.
            b.addPosition(pos("M995", 500));
            T.click(r, "立即同步");
            assertTrue(T.has(r, "本机 → 云端：已上传 3 笔持仓"));
        }
    }

    /**
     * Covers the cases where sync stops or gives way: no server set, no login, a cloud copy that
     * changed during the upload, and an unreachable server.
     */
    @Test public void syncRefusalsAndStaleUpload() throws Exception {
        T.signedIn();
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "云同步");
            // A local session with no server_url is refused with a message instead of a network
            // call.
            T.click(r, "立即同步");
            assertTrue(T.has(r, "还没设置数据服务，无法云同步。"));
        }
        stub();
        SettingsManager st = T.st();
        // After logout the stub is set but there is no token, so sync asks the user to log in.
        st.logout();
        assertEquals("请先登录后再同步。", sync(new Repository(T.app())));
        st.setUserToken(account(st, "bob"));
        // 另一台设备先传了 2 笔
        BackendClient.putUserData(st, "{\"holdings\":[{\"name\":\"A\",\"buy\":1,\"qty\":1},{\"name\":\"B\",\"buy\":2,\"qty\":1}],\"closed\":[]}", 0);
        // The server's updated_at after the other device's upload becomes this device's last-sync
        // mark, so this device starts in step with the cloud.
        long serverAt = new JSONObject(BackendClient.userData(st)).getLong("updated_at");
        st.setCloudSyncAt(serverAt);
        // exportJson is overridden to write a different holding to the server after sync has
        // started and before it uploads, based on the same mark. Sync then reports the cloud as
        // newer, replaces local data, including Mine, with the single holding C, and adopts the
        // server's new updated_at.
        Repository repo = new Repository(T.app()) {
            @Override public String exportJson() {
                try { BackendClient.putUserData(st, "{\"holdings\":[{\"name\":\"C\",\"buy\":3,\"qty\":1}],\"closed\":[]}", serverAt); }
                catch (Exception e) { throw new RuntimeException(e); }
                return super.exportJson();
            }
        };
        repo.addPosition(pos("Mine", 9));
        assertEquals("云端已有更新，已改用云端数据：1 笔持仓", sync(repo));
        List<Position> l = repo.listPositions(-1);
        assertEquals(1, l.size()); assertEquals("C", l.get(0).name);
        assertEquals(new JSONObject(BackendClient.userData(st)).getLong("updated_at"), st.cloudSyncAt());
        // With the stub gone, sync reports a connection failure; only the opening words of that
        // message are matched.
        s.stop(); s = null;
        assertTrue(sync(repo).startsWith("暂时没连上数据服务"));
    }

    /**
     * SyncManager reports through a callback; a one-slot array captures the message, and settle
     * waits for the background work. The result is null if no callback arrives in time.
     */
    private static String sync(Repository repo) {
        String[] out = new String[1];
        SyncManager.sync(T.app(), repo, T.st(), x -> out[0] = x);
        T.settle();
        return out[0];
    }

    /** 当前数据源（stub 或本地演示）全部品种的个数。 */
    private static int kinds() throws Exception { return new JSONObject(BackendClient.feed(T.st())).getJSONArray("items").length(); }

    /**
     * The connection test reports the item count of whichever source is active, so the expected
     * count is read from that same feed rather than fixed. After the stub stops, the failure is
     * shown as a toast.
     */
    @Test public void dataServiceConnectionTest() throws Exception {
        T.signedIn();
        // A fixed past timestamp, so the last-update line can be compared with Fmt.date of the
        // same value.
        long t = 1700000000000L;
        T.st().setLastSyncAt(t);
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "数据服务");
            assertTrue(T.has(r, "上次更新：" + com.bravania.app.util.Fmt.date(t)));
            T.click(r, "测试连接");
            assertTrue(T.dump(r), T.has(r, "连接正常 · 共 " + kinds() + " 个品种"));
        }
        stub();
        try (ActivityController<MainActivity> c = main()) {
            View r = open(c.get(), "数据服务");
            T.click(r, "测试连接");
            assertTrue(T.has(r, "连接正常 · 共 " + kinds() + " 个品种"));
            s.stop(); s = null;
            T.click(r, "测试连接");
            assertEquals("暂时没连上，请检查网络后重试。已记录的数据不受影响。", ShadowToast.getTextOfLatestToast());
        }
    }
}

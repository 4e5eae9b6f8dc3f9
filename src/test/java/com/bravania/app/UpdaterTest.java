/*
 * Tests the in-app updater shown when MainActivity starts: the update dialog, the rules for
 * optional and required updates, downloading the package, the signature and content checks, the
 * install-permission request and the installer intent. Each scenario rebuilds the stub's data from
 * stubs/market.json with chosen overrides and restarts the stub. The package-manager shadow gives
 * the installed app a signature and, when wanted, makes the downloaded file report the same one.
 * The id of the first announcement decides whether that notice counts as already seen.
 */
package com.bravania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.bravania.stub.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private StubServer s;
    /** FileProvider 把根目录缓存在静态表里，而每个测试的外部目录都不同。 */
    @Before public void up() throws Exception {
        // Empties the provider's static cache through reflection, so each test's URIs resolve
        // against that test's own directory.
        java.lang.reflect.Field f = FileProvider.class.getDeclaredField("sCache"); f.setAccessible(true); ((java.util.Map<?, ?>) f.get(null)).clear();
    }
    /**
     * Clearing stub.data stops one test's overridden data file from reaching later tests that
     * start the stub without it.
     */
    @After public void down() { if (s != null) s.stop(); System.clearProperty("stub.data"); }

    /** 按 market.json 起 stub：首条公告的 id 换成 annId，latest 里按键值对改写。 */
    private void stub(int annId, Object... kv) throws Exception {
        // A test may restart the stub several times, so the previous one is stopped first.
        if (s != null) s.stop();
        JSONObject m = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/market.json")), StandardCharsets.UTF_8));
        JSONObject latest = m.getJSONObject("app-version").getJSONObject("latest");
        // Overrides come as key, value pairs, e.g. ("version_code", 2, "min_version_code", 3).
        for (int i = 0; i < kv.length; i += 2) latest.put((String) kv[i], kv[i + 1]);
        m.getJSONArray("announcements").getJSONObject(0).put("id", annId);
        Path p = Files.createTempFile("market", ".json");
        Files.write(p, m.toString().getBytes(StandardCharsets.UTF_8));
        // The temporary file's path is published as the stub.data system property before the stub
        // starts; the stub then takes a free port, becomes server_url, and a local session is
        // signed in.
        System.setProperty("stub.data", p.toString());
        s = StubServer.start(0); T.server(s); T.signedIn();
    }
    private static Dialog dialog(String text) {
        List<Dialog> l = ShadowDialog.getShownDialogs();
        // Searches from the most recently shown dialog backwards and only among those still
        // showing, so an earlier closed dialog with the same text is skipped; returns null when
        // none matches.
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).isShowing() && T.has(view(l.get(i)), text)) return l.get(i);
        return null;
    }
    private static View view(Dialog d) { return d.getWindow().getDecorView(); }
    private static Intent started() { return shadowOf((android.app.Application) T.app()).getNextStartedActivity(); }
    /**
     * Counts every dialog shown so far in this test, open or closed, that contains the text; used
     * to count how often a notice appeared.
     */
    private static long shown(String text) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> T.has(view(d), text)).count();
    }
    /**
     * The download target, a fixed file name in the app's external Downloads directory.
     */
    private static File apk() { return new File(T.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bravania-update.apk"); }
    /**
     * Gives the installed package one signature. With archiveSigned, the file at apk() reports the
     * same package name and signature; without it, the download is rejected for a signature
     * mismatch. Install requests are allowed unless the caller turns them off.
     */
    private static ShadowPackageManager pm(boolean archiveSigned) {
        ShadowPackageManager pm = shadowOf(T.app().getPackageManager());
        Signature sig = new Signature("c0ffee01");
        pm.getInternalMutablePackageInfo("com.bravania.app").signatures = new Signature[]{sig};
        if (archiveSigned) {
            PackageInfo a = new PackageInfo(); a.packageName = "com.bravania.app"; a.signatures = new Signature[]{sig};
            pm.setPackageArchiveInfo(apk().getAbsolutePath(), a);
        }
        pm.setCanRequestPackageInstalls(true);
        return pm;
    }
    private static void assertInstaller(Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The file is exposed through the FileProvider under its downloads path, and the installer
        // is granted read access to it.
        assertEquals("content://com.bravania.app.fileprovider/downloads/bravania-update.apk", i.getData().toString());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * A newer version opens the dialog with both version numbers and a later button; updating
     * downloads a file over 1 MiB and starts the installer. Announcement id 3 is shown once and
     * not again on the next launch, while id 4 counts as new, so the count rises to 2.
     */
    @Test public void newerVersionDownloadsToInstallerAndNoticeOnce() throws Exception {
        stub(3); pm(true);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            View d = view(dialog("版本更新"));
            assertTrue(T.has(d, "新版本 v1.2.0（当前 v1.1.0）")); assertTrue(T.has(d, "走势预测与云同步")); assertTrue(T.has(d, "稍后"));
            assertEquals(1, shown("新增价格走势图的预测尾巴和云同步"));
            T.click(d, "立即更新");
            assertTrue(T.dump(d), T.has(d, "下载完成，正在打开安装…"));
            assertInstaller(started());
            assertTrue(apk().length() > 1024 * 1024);
        }
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            assertEquals(1, shown("新增价格走势图的预测尾巴和云同步"));
        }
        stub(4);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            assertEquals(2, shown("新增价格走势图的预测尾巴和云同步"));
        }
    }

    /**
     * A version_code of 2 shows no dialog. Adding min_version_code 3 makes the update required: no
     * later button and a dialog that cannot be cancelled. force_update true on its own also shows
     * the required dialog.
     */
    @Test public void versionRules() throws Exception {
        stub(3, "version_code", 2);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) { assertNull(dialog("版本更新")); }
        stub(3, "version_code", 2, "min_version_code", 3);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            Dialog d = dialog("版本更新");
            assertTrue(T.has(view(d), "⚠ 这是必须升级的版本")); assertFalse(T.has(view(d), "稍后"));
            assertFalse(shadowOf(d).isCancelable());
        }
        stub(3, "version_code", 2, "force_update", true);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) { assertNotNull(dialog("⚠ 这是必须升级的版本")); }
    }

    private static View update() {
        View d = view(dialog("版本更新"));
        T.click(d, "立即更新");
        return d;
    }

    /**
     * Each refusal leaves a message in the dialog: an unsigned archive, which also re-enables the
     * button and starts no installer, a 404, and a path that answers with something that is not a
     * package. An empty download_url only shows a toast.
     */
    @Test public void refusedDownloads() throws Exception {
        stub(3); pm(false);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            View d = update();
            assertTrue(T.dump(d), T.has(d, "下载失败：安装包签名不一致"));
            assertTrue(T.text(d, "立即更新").isEnabled());
            assertNull(started());
        }
        stub(3, "download_url", "/download/none.apk");
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            assertTrue(T.has(update(), "下载失败：下载失败 HTTP 404"));
        }
        stub(3, "download_url", "/healthz");
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            assertTrue(T.has(update(), "下载失败：下载到的文件不对，请稍后再试"));
        }
        stub(3, "download_url", "");
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            update();
            assertEquals("暂时还没有可用的安装包", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void installPermissionAskedThenDownloadResumes() throws Exception {
        stub(3);
        ShadowPackageManager pm = pm(true);
        // With install permission denied, updating opens the unknown-sources settings screen for
        // this package instead of downloading.
        pm.setCanRequestPackageInstalls(false);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            View d = update();
            Intent ask = started();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
            assertEquals("package:com.bravania.app", ask.getDataString());
            // A cancelled result keeps the dialog usable. The second attempt asks again, and
            // because permission is granted before the OK result arrives, the download continues
            // through to the installer.
            shadowOf(c.get()).receiveResult(ask, Activity.RESULT_CANCELED, null); T.settle();
            assertEquals("还没拿到安装权限，点「立即更新」可以重新授权", ShadowToast.getTextOfLatestToast());
            assertTrue(T.text(d, "立即更新").isEnabled());
            T.click(d, "立即更新");
            ask = started();
            pm.setCanRequestPackageInstalls(true);
            shadowOf(c.get()).receiveResult(ask, Activity.RESULT_OK, null); T.settle();
            assertTrue(T.has(d, "下载完成，正在打开安装…"));
            assertInstaller(started());
        }
    }
}

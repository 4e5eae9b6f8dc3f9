/*
 * Checks a backend version endpoint off the main thread and, when the reply announces a newer or
 * mandatory build, shows a dialog whose button downloads the package into app-specific external
 * storage, verifies its size, ZIP header, package name and signer, then passes it to the system
 * installer through a FileProvider URI. On Android O and later, if installing unknown apps is not
 * yet allowed, the URL and dialog views are parked in static fields and the settings page is
 * opened for a result. onPermissionResult must then be called from onActivityResult to resume the
 * download. After the version check, the same background thread fetches the newest announcement
 * and shows it once per id. Network and parse failures are logged or swallowed and never shown as
 * errors.
 */
package com.bravania.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bravania.app.net.BackendClient;
import com.bravania.app.ui.Ui;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用内升级：启动时拉一次版本接口，有新版就弹窗。
 *
 * 流程：弹框 -> 点立即更新 -> 下 APK 到包内目录 -> 校验大小和 ZIP 头 -> 拉起安装器。
 *
 * 静默策略：拉失败就当没更新，只打日志，不弹"检查失败"打扰用户。
 * 顺带检查最新一条公告，没看过的弹一次。
 */
public final class AppUpdater {

    /** 跳系统"允许安装未知应用"那页用的请求码，回来后会收到 onActivityResult */
    public static final int REQ_INSTALL_PERMISSION = 7412;

    private AppUpdater() { }

    // 权限回来后要接着下的那份包，记在这里
    private static String pendingUrl;
    /**
     * The dialog and its progress views are parked with the URL so a resumed download updates the
     * same dialog; clearPending resets all five together, and a non-null pendingUrl is the only
     * signal that a resume is waiting.
     */
    private static AlertDialog pendingDialog;
    private static ProgressBar pendingBar;
    private static TextView pendingStatus;
    private static boolean pendingForce;

    /** 启动时调一下就行，失败全吞掉 */
    public static void check(Activity activity, SettingsManager settings) {
        // Returns before any thread starts when there is no live activity to attach a dialog to.
        if (activity == null || settings == null || activity.isFinishing()) return;
        new Thread(() -> {
            try {
                // Blocks on the network, so it runs on this worker thread; handleVersion builds
                // views and therefore goes to the UI thread.
                String json = BackendClient.appVersion(settings);
                Log.d("BB_UPDATE", "版本接口返回: " + json);
                activity.runOnUiThread(() -> handleVersion(activity, settings, json));
            } catch (Exception e) {
                Log.w("BB_UPDATE", "版本检查失败", e);
            }
            // Runs whether or not the version request threw, so an announcement can still appear
            // when the version endpoint fails; it keeps this worker thread and posts its own
            // dialog.
            checkAnnouncements(activity, settings);
        }, "bb-update-check").start();
    }

    private static void handleVersion(Activity activity, SettingsManager settings, String json) {
        // Checked again because the activity may have started finishing while the request was in
        // flight.
        if (activity.isFinishing()) return;
        try {
            JSONObject root = new JSONObject(json);
            if (!root.optBoolean("has_update", false)) return;
            JSONObject latest = root.optJSONObject("latest");
            if (latest == null) return;

            // 当前版本号为 2
            int latestCode = latest.optInt("version_code", 0);
            int minCode = latest.optInt("min_version_code", 0);
            // The server flag or a minimum code above the built-in 2 forces the update; e.g.
            // min_version_code 3 forces the dialog even if version_code is also 2.
            boolean force = latest.optBoolean("force_update", false)
                    || (minCode > 0 && 2 < minCode);
            // Without force, only a strictly newer code gets through: version_code 3 shows the
            // dialog, version_code 2 returns.
            if (latestCode <= 2 && !force) return;

            // An empty download_url still shows the dialog; that case is handled when the update
            // button is pressed.
            String url = latest.optString("download_url", "");
            showDialog(activity, settings, latest, url, force);
        } catch (Exception e) {
            Log.w("BB_UPDATE", "版本解析失败", e);
        }
    }

    private static void showDialog(Activity activity, SettingsManager settings,
            JSONObject latest, String downloadUrl, boolean force) {
        // The body is built by hand so the progress bar and status label live inside the dialog
        // and can be updated during the download.
        LinearLayout box = Ui.column(activity);
        box.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 8), Ui.dp(activity, 24), 0);

        TextView head = Ui.wrap(activity, "新版本 v" + latest.optString("version", "")
                + "（当前 v1.1.0）");
        head.setTextColor(ThemeManager.primary(activity));
        head.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(head);

        String title = latest.optString("title", "");
        String content = latest.optString("content", "");
        if (!title.isEmpty()) {
            TextView t = Ui.wrap(activity, title);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setPadding(0, Ui.dp(activity, 10), 0, 0);
            box.addView(t);
        }
        if (!content.isEmpty()) {
            TextView c = Ui.wrap(activity, content);
            c.setPadding(0, Ui.dp(activity, 4), 0, 0);
            box.addView(c);
        }
        if (force) {
            TextView tip = Ui.wrap(activity, "⚠ 这是必须升级的版本，不更新无法继续使用。");
            tip.setTextColor(ThemeManager.up(activity));
            tip.setTypeface(Typeface.DEFAULT_BOLD);
            tip.setPadding(0, Ui.dp(activity, 12), 0, 0);
            box.addView(tip);
        }

        // 下载进度（默认藏着，点更新才亮）
        ProgressBar bar = Ui.horizontalProgress(activity);
        bar.setVisibility(View.GONE);
        box.addView(bar);
        TextView status = Ui.label(activity, "");
        status.setVisibility(View.GONE);
        box.addView(status);

        // The positive listener is null here and is replaced on the button after show, so a click
        // does not auto-dismiss the dialog, which must stay open to show progress.
        MaterialAlertDialogBuilder b = Dialogs.builder(activity)
                .setTitle("版本更新")
                .setView(box)
                .setCancelable(!force)
                .setPositiveButton("立即更新", null);
        // Only optional updates get a way out; forced ones are also made non-cancelable above.
        if (!force) b.setNegativeButton("稍后", null);

        AlertDialog dialog = Dialogs.show(activity, b);
        // Returning true for KEYCODE_BACK consumes both key down and up, so back cannot close a
        // forced dialog.
        if (force) {
            dialog.setOnKeyListener((d, keyCode, event) ->
                    keyCode == KeyEvent.KEYCODE_BACK);
        }

        // Resolved once while building the dialog, so every click reuses the same absolute URL.
        String finalUrl = resolveUrl(settings, downloadUrl);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (finalUrl.isEmpty()) {
                toast(activity, "暂时还没有可用的安装包");
                return;
            }
            // Disabled to prevent a second concurrent download; the failure paths re-enable it.
            v.setEnabled(false);
            requestPermissionThenDownload(activity, finalUrl, dialog, bar, status, force);
        });
        // Only reachable for optional updates, since forced dialogs add no negative button.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.dismiss());
    }

    /** 相对路径(以 / 开头)补上后台地址；已经是完整 URL 就原样用 */
    private static String resolveUrl(SettingsManager settings, String raw) {
        // Null or blank input yields an empty string, which the click handler treats as no package
        // available.
        if (raw == null || raw.trim().isEmpty()) return "";
        String r = raw.trim();
        // Concatenated as is: a server URL S and path /a.apk give S/a.apk, so a trailing slash on
        // S would give a double slash.
        if (r.startsWith("/")) return settings.serverUrl() + r;
        return r;
    }

    /** 没开"允许安装未知应用"就去开；开了直接下 */
    private static void requestPermissionThenDownload(Activity activity, String url,
            AlertDialog dialog, ProgressBar bar, TextView status, boolean force) {
        // The per-app install permission check exists only from Android O; older releases go
        // straight to the download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            // 记下来，等系统设置页回来接着下
            pendingUrl = url;
            pendingDialog = dialog;
            pendingBar = bar;
            pendingStatus = status;
            pendingForce = force;
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                // The result returns to the activity's onActivityResult with
                // REQ_INSTALL_PERMISSION, which should forward to onPermissionResult.
                activity.startActivityForResult(i, REQ_INSTALL_PERMISSION);
                toast(activity, "请允许「安装未知应用」，回来后会自动下载");
            } catch (Exception e) {
                toast(activity, "打不开安装权限设置：" + e.getMessage());
                // Re-enables the button the click disabled so the user can retry; the pending
                // fields stay set.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
            return;
        }
        download(activity, url, dialog, bar, status, force);
    }

    /** onActivityResult 调这里：权限开了就接着下 */
    public static void onPermissionResult(Activity activity) {
        // A no-op unless requestPermissionThenDownload parked a download, so calling it for any
        // result does nothing extra.
        if (pendingUrl == null || activity == null || activity.isFinishing()) return;
        String url = pendingUrl;
        AlertDialog dialog = pendingDialog;
        ProgressBar bar = pendingBar;
        TextView status = pendingStatus;
        boolean force = pendingForce;
        // Copied to locals and cleared before the permission is checked again, so a refusal leaves
        // nothing stale; the next click parks the state again.
        clearPending();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            toast(activity, "还没拿到安装权限，点「立即更新」可以重新授权");
            if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            return;
        }
        download(activity, url, dialog, bar, status, force);
    }

    private static void clearPending() {
        pendingUrl = null;
        pendingDialog = null;
        pendingBar = null;
        pendingStatus = null;
        pendingForce = false;
    }

    /** 把包拉到包内目录再校验；坏包不喂安装器 */
    private static void download(Activity activity, String url, AlertDialog dialog,
            ProgressBar bar, TextView status, boolean force) {
        // Runs on the UI thread: reveals the progress views and disables the negative button while
        // the download runs.
        bar.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        status.setText("0%");
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // A fixed name in the app-specific downloads folder means each attempt replaces
                // the last package; if the old file cannot be deleted, the attempt fails.
                File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        "bravania-update.apk");
                if (apk.exists() && !apk.delete()) {
                    throw new IllegalStateException("旧安装包删不掉");
                }

                conn = (HttpURLConnection) new URL(url).openConnection();
                // Allows 15 s to connect and 60 s between reads.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("Accept", "application/vnd.android.package-archive");
                int code = conn.getResponseCode();
                // Any non-2xx status aborts before the output file is created.
                if (code < 200 || code >= 300) {
                    throw new IllegalStateException("下载失败 HTTP " + code);
                }
                // Returns -1 when the server sends no length, in which case no percentage is
                // published until completion.
                long total = conn.getContentLength();
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int n;
                    int lastPct = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // Long arithmetic keeps done*100 from overflowing; e.g. 3,500,000 of
                            // 10,000,000 bytes gives 35.
                            int pct = (int) (done * 100 / total);
                            // Posting only when the whole percent changes caps UI updates at about
                            // 101 per download.
                            if (pct != lastPct) {
                                lastPct = pct;
                                publish(activity, bar, status, pct, false);
                            }
                        }
                    }
                }
                // 大小和 ZIP 魔数校验：APK 本质就是 ZIP
                if (apk.length() < 1024 * 1024) {
                    throw new IllegalStateException("下载到的文件不对，请稍后再试");
                }
                try (FileInputStream fis = new FileInputStream(apk)) {
                    byte[] sig = new byte[2];
                    // "PK" are the first two bytes of a ZIP local file header; a short read fails
                    // too.
                    if (fis.read(sig) != 2 || sig[0] != 'P' || sig[1] != 'K') {
                        throw new IllegalStateException("下载到的不是安装包");
                    }
                }
                // 包名和签名必须与当前安装的应用一致
                if (!sameSigner(activity, apk)) {
                    throw new IllegalStateException("安装包签名不一致");
                }
                // Both posts go through runOnUiThread from this thread in order, so the completion
                // text is set before the installer is launched.
                publish(activity, bar, status, 100, true);
                activity.runOnUiThread(() -> install(activity, apk));
            } catch (Exception e) {
                // The check messages above are user-readable; other exceptions may carry none,
                // hence the fallback text.
                String msg = e.getMessage() == null ? "下载失败" : e.getMessage();
                activity.runOnUiThread(() -> {
                    status.setText("下载失败：" + msg);
                    if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "bb-apk-download").start();
    }

    /**
     * Parses the downloaded archive, requires its package name to equal this app's and its
     * signature set to equal the installed one, compared as sets so order does not matter;
     * GET_SIGNATURES and the signatures field are deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private static boolean sameSigner(Activity activity, File apk) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        // An archive the package manager cannot parse yields null and counts as a mismatch.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        PackageInfo self = pm.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNATURES);
        return self.signatures != null
                && new HashSet<>(Arrays.asList(self.signatures))
                        .equals(new HashSet<>(Arrays.asList(archive.signatures)));
    }

    /**
     * Formats text on the calling thread and posts only the view updates; done switches to the
     * fixed completion text while pct still sets the bar.
     */
    private static void publish(Activity activity, ProgressBar bar, TextView status,
            int pct, boolean done) {
        String text = done ? "下载完成，正在打开安装…"
                : String.format(Locale.CHINA, "正在下载 %d%%", pct);
        activity.runOnUiThread(() -> {
            bar.setProgress(pct);
            status.setText(text);
        });
    }

    /** 通过 FileProvider 把下载好的包交给系统安装器 */
    private static void install(Activity activity, File apk) {
        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider" that covers this path; otherwise getUriForFile throws and the toast
            // below is shown.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK starts it in
            // its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            toast(activity, "打不开安装界面：" + e.getMessage());
        }
    }

    private static void toast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the update-check worker thread; only the first array element is considered, and the
     * dialog is posted to the UI thread.
     */
    private static void checkAnnouncements(Activity activity, SettingsManager settings) {
        try {
            String json = BackendClient.announcements(settings);
            JSONArray arr = new JSONObject(json)
                    .optJSONArray("announcements");
            if (arr == null || arr.length() == 0) return;

            JSONObject ann = arr.optJSONObject(0);
            if (ann == null) return;

            int annId = ann.optInt("id", 0);
            // A missing id defaults to 0, so it and any negative id are ignored.
            if (annId <= 0) return;

            SharedPreferences prefs = activity.getSharedPreferences("bravania_notice", Context.MODE_PRIVATE);
            // The -1 default makes any positive id new on first run; only equality is tested, so
            // any id different from the stored one is shown.
            int lastShown = prefs.getInt("last_ann_id", -1);
            if (lastShown == annId) return;

            // Stored before the dialog is posted, so the id counts as seen even if the activity
            // finishes first and nothing appears.
            prefs.edit().putInt("last_ann_id", annId).apply();

            String title = ann.optString("title", "公告");
            String content = ann.optString("content", "");

            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                Dialogs.show(activity, Dialogs.builder(activity)
                        .setTitle(title)
                        .setMessage(content.isEmpty() ? "暂无详细内容" : content)
                        .setPositiveButton("知道了", null)
                        .setCancelable(true));
            });
        } catch (Exception ignore) { }
    }
}

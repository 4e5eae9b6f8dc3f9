/*
 * Hosts the four bottom-navigation tabs in one container and manages a single level of sub-page on
 * top of them. Only a logged-in session gets this far; otherwise control goes back to
 * LoginActivity before any layout is set. Tab pages are swapped without back stack entries, while
 * openSub pushes one entry and puts a back arrow in the toolbar; the back stack listener and
 * restoreMainChrome undo that toolbar state once the stack is empty. Startup also reports a
 * previous crash once, opens onboarding on first run and asks AppUpdater to check for a new
 * version.
 */
package com.bravania.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravania.app.net.BackendClient;
import com.bravania.app.ui.AssetsFragment;
import com.bravania.app.ui.EntryFragment;
import com.bravania.app.ui.IndexFragment;
import com.bravania.app.ui.ProfileFragment;
import com.bravania.app.ui.SubPageFragment;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.AppUpdater;
import com.bravania.app.util.CrashHandler;
import com.bravania.app.util.Dialogs;
import com.bravania.app.util.SettingsManager;
import com.bravania.app.util.ThemeManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/** 主界面：底部四栏（资产/指标/录入/个人）。 */
public class MainActivity extends AppCompatActivity {
    private BottomNavigationView nav;

    @Override protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        SettingsManager s = new SettingsManager(this);
        // Checked before the crash handler and layout so a logged-out start does no other setup.
        if (!s.loggedIn()) { goLogin(); return; }
        CrashHandler.install(this);
        setContentView(R.layout.activity_main);
        findViewById(R.id.root).setBackgroundColor(ThemeManager.bg(this));
        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setBackgroundColor(ThemeManager.bg(this));
        tb.setTitleTextColor(ThemeManager.text(this));
        tb.setSubtitleTextColor(ThemeManager.sub(this));
        tb.setTitle(getString(R.string.app_name));
        tb.setSubtitle(null);

        nav = findViewById(R.id.bottomNav);
        // With saving disabled the bar does not restore a saved selection after recreation; the
        // tab is set explicitly below.
        nav.setSaveEnabled(false);
        nav.setBackgroundColor(ThemeManager.card(this));
        nav.setElevation(0f);
        nav.setItemActiveIndicatorColor(ColorStateList.valueOf(ThemeManager.primaryContainer(this)));

        // 上次若闪退过，启动时提示一句。
        showCrashIfAny();

        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Fires after a sub-page is popped; an empty stack means a tab page is showing again,
            // so the back arrow goes away and the title follows the selected tab.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) restoreMainChrome(true);
        });

        // The selection is set before the listener exists, so it creates no fragment; the
        // AssetsFragment is shown explicitly after clearing the back stack.
        nav.setSelectedItemId(R.id.nav_assets);
        nav.setOnItemSelectedListener(item -> {
            View itemView = nav.findViewById(item.getItemId());
            if (itemView != null) AnimUtil.pulse(itemView);
            int id = item.getItemId();
            if (id == R.id.nav_assets) { show(new AssetsFragment(), R.string.nav_assets, false); return true; }
            if (id == R.id.nav_index) { show(new IndexFragment(), R.string.nav_index, false); return true; }
            if (id == R.id.nav_entry) { show(new EntryFragment(), R.string.nav_entry, false); return true; }
            if (id == R.id.nav_settings) { show(new ProfileFragment(), R.string.nav_settings, false); return true; }
            return false;
        });
        // Clearing the back stack first makes sure no leftover sub-page sits above the first tab.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); show(new AssetsFragment(), R.string.nav_assets, false);
        // 首次进入做一次引导。
        if (!s.onboarded()) startActivity(new Intent(this, OnboardingActivity.class));
        // 自更新：启动时检查新版本。
        AppUpdater.check(this, s);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 自更新授权页返回后交给 AppUpdater 处理。
        if (requestCode == AppUpdater.REQ_INSTALL_PERMISSION) AppUpdater.onPermissionResult(this);
    }

    public void logout() { SettingsManager s = new SettingsManager(this); String token = s.userToken();
        // The server logout runs on its own thread with the token read here and its errors are
        // ignored; the local session is cleared and login opened without waiting for it.
        SettingsManager was = new SettingsManager(this) { @Override public String userToken() { return token; } };
        new Thread(() -> { try { BackendClient.logout(was); } catch (Exception ignored) {} }, "bb-logout").start();
        s.logout(); goLogin(); }
    private void goLogin() { Intent i = new Intent(this, LoginActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); finish(); }

    /** 若上次闪退过，弹一句提示并清除记录。 */
    private void showCrashIfAny() {
        String crash = CrashHandler.readCrash(this);
        if (crash.isEmpty()) return;
        // The record is cleared before the dialog is shown, so each crash is reported once.
        CrashHandler.clear(this);
        String first = "上次启动时出了点问题，已经记下来了。";
        for (String line : crash.split("\n")) {
            // The first line naming an Exception or Error replaces the generic text; if none
            // matches, the generic text stays.
            if (line.contains("Exception") || line.contains("Error")) { first = line.trim(); break; }
        }
        // Longer lines are cut to 300 characters plus an ellipsis to keep the dialog short.
        if (first.length() > 300) first = first.substring(0, 300) + "…";
        Dialogs.show(this,
            Dialogs.builder(this)
                .setTitle("上次出了点小问题")
                .setMessage(first)
                .setPositiveButton("知道了", null));
    }
    private MaterialToolbar toolbar() { return findViewById(R.id.toolbar); }

    private void show(Fragment f, int titleRes, boolean fromSubPage) {
        // A tab chosen while a sub-page shows ends that sub-page, so Back can't bring it back over the tab.
        if (!fromSubPage) getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        if (fromSubPage) tx.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_left);
        // commitAllowingStateLoss avoids an exception when a tab is chosen after state was saved;
        // only sub-pages are added to the back stack, so switching tabs never builds history.
        tx.replace(R.id.container, f); if (fromSubPage) tx.addToBackStack(null); tx.commitAllowingStateLoss();
        if (titleRes != 0) toolbar().setTitle(getString(titleRes));
        // A tab switch drops any back arrow; titleRes 0 skips the title so callers can set one
        // themselves, as openSub does.
        if (!fromSubPage) restoreMainChrome(false);
    }

    /** 打开子页：标题放到 Toolbar，并显示返回按钮。 */
    public void openSub(String key, String title) {
        // Popping everything first keeps at most one sub-page on the stack, so a single back press
        // always returns to the tabs.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        show(SubPageFragment.of(key, title), 0, true);
        MaterialToolbar tb = toolbar(); tb.setTitle(title); tb.setSubtitle(null);
        tb.setNavigationIcon(backArrowIcon(this)); tb.setNavigationContentDescription(getString(R.string.go_back));
        tb.setNavigationOnClickListener(v -> getSupportFragmentManager().popBackStack());
    }

    /**
     * mutate is called before tinting so the tint does not change other users of the same
     * drawable; an empty GradientDrawable is used if the resource is missing.
     */
    static Drawable backArrowIcon(Activity a) { Drawable d = ContextCompat.getDrawable(a, R.drawable.ic_arrow_back); Drawable tinted = DrawableCompat.wrap((d == null ? new GradientDrawable() : d.mutate())); DrawableCompat.setTint(tinted, ThemeManager.text(a)); return tinted; }
    /**
     * With rememberCurrentTab false only the navigation icon, its listener and subtitle are
     * cleared, since show has just set the title.
     */
    private void restoreMainChrome(boolean rememberCurrentTab) {
        MaterialToolbar tb = toolbar(); tb.setNavigationIcon(null); tb.setNavigationOnClickListener(null); tb.setSubtitle(null);
        if (!rememberCurrentTab) return;
        // The title follows the selected tab, and any unknown id falls back to the assets title.
        int id = nav == null ? R.id.nav_assets : nav.getSelectedItemId();
        if (id == R.id.nav_index) tb.setTitle(getString(R.string.nav_index));
        else if (id == R.id.nav_entry) tb.setTitle(getString(R.string.nav_entry));
        else if (id == R.id.nav_settings) tb.setTitle(getString(R.string.nav_settings));
        else tb.setTitle(getString(R.string.nav_assets));
    }
    /**
     * Rounds to the nearest pixel: 10 at density 2.75 gives 27.5 plus 0.5, so 28.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }

    /** 切换主题：整窗渐隐后重建生效。 */
    public void applyTheme(String mode) {
        View content = findViewById(R.id.root);
        // The root fades to transparent over 190 ms, and only then does ThemeManager.setAndRestart
        // apply the mode, so the rebuild happens behind the faded window.
        content.animate().alpha(0f).setDuration(190).withEndAction(() -> ThemeManager.setAndRestart(this, mode)).start();
    }
}

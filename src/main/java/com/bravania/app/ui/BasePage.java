/*
 * Base fragment shared by the pages. onCreateView creates a fresh Repository and SettingsManager
 * and an empty page column inside a full-height ScrollView. It then calls the subclass's build
 * and, unless pageEnterAnimation returns false, animates page. Subclasses therefore have repo, st
 * and page ready when build runs. They also get helpers for toasts, posting to the main thread,
 * and running a string-returning task on a new thread.
 */
package com.bravania.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravania.app.db.Repository;
import com.bravania.app.util.SettingsManager;
import com.bravania.app.util.ThemeManager;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * 各业务页的统一外壳：建 Repository + 设置、准备页面容器 + 滚动视图、
 * 入场动画、以及提示/切主线程/后台任务等通用小活。子类只用实现 {@link #build()}。
 */
public abstract class BasePage extends Fragment {

    protected Repository repo;
    protected SettingsManager st;
    /** 内容容器：子类在 {@link #build()} 里往它上面加卡片/组件。 */
    protected LinearLayout page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // New instances are made on every view creation, so a recreated view gets its own
        // repository and settings objects.
        repo = new Repository(context);
        st = new SettingsManager(context);
        page = Ui.page(context);

        ScrollView sv = new ScrollView(context);
        sv.setBackgroundColor(ThemeManager.bg(context));
        // fillViewport lets short content still stretch to the full screen height.
        sv.setFillViewport(true);
        sv.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // build runs only after page exists and is attached to the ScrollView, so subclasses can
        // add to it directly.
        build();
        if (pageEnterAnimation()) Ui.animate(page);
        return sv;
    }

    /** 建页面内容（在 page 容器创建好之后调用）。 */
    protected abstract void build();

    /** 子类若自带入场动画可返回 false，避免重复动画。默认 true。 */
    protected boolean pageEnterAnimation() { return true; }

    /** 简短提示。 */
    protected void toast(String m) { if (isAdded()) Toast.makeText(ctx(), m, Toast.LENGTH_SHORT).show(); }

    /**
     * requireContext throws IllegalStateException once the fragment is detached, which is why
     * toast checks isAdded first.
     */
    protected Context ctx() { return requireContext(); }

    /** 切回主线程。带 isAdded 防离开页面后更新。 */
    protected void post(Runnable r) { if (isAdded()) requireActivity().runOnUiThread(r); }

    /** 在后台线程执行耗时任务，结果切回主线程（onOk），异常走 onErr，默认 toast 易懂提示。 */
    protected void async(Callable<String> task, Consumer<String> onOk) { async(task, onOk, null); }

    protected void async(Callable<String> task, Consumer<String> onOk, Consumer<Exception> onErr) {
        // Each call starts its own thread named "bb-net" with no cancellation; post drops the
        // result if the fragment has been removed by the time it arrives.
        new Thread(() -> {
            try {
                String r = task.call();
                post(() -> onOk.accept(r));
            } catch (Exception e) {
                // Without onErr the exception becomes a toast through friendly.
                post(() -> { if (onErr != null) onErr.accept(e); else toast(friendly(e)); });
            }
        }, "bb-net").start();
    }

    /** 把网络/异常转成给人看的话：连不上直说没连上，不影响数据。 */
    protected static String friendly(Exception e) {
        // Matching is on the class's simple name, so UnknownHostException, ConnectException and
        // SocketTimeoutException all give the offline message. A message containing the login word
        // is returned as is; anything else gets a prefix plus the message, or the class name when
        // the message is empty.
        String cls = e.getClass().getSimpleName();
        String m = e.getMessage() == null ? "" : e.getMessage();
        if (cls.contains("UnknownHost") || cls.contains("Connect") || cls.contains("Timeout") || m.contains("failed to connect"))
            return "暂时没连上，请检查网络后重试。已记录的数据不受影响。";
        if (m.contains("登录")) return m;                       // 消息已是中文，直接给
        return "失败：" + (m.isEmpty() ? cls : m);              // 其它情况带上简短原因
    }

    /** 设置某控件「执行中」：禁用 + 变暗，结束恢复。 */
    protected void busy(View v, boolean on) { v.setEnabled(!on); v.setAlpha(on ? 0.55f : 1f); }
}

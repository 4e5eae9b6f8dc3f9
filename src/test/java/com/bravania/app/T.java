/*
 * Shared helpers for the Robolectric tests: setting up the session and the server address in the
 * app's settings, running the paused main looper while waiting for the app's background threads,
 * and finding, filling and clicking views by their text or hint. start and click both end in
 * settle, so callers can assert right after them. text, edit and click throw an AssertionError
 * that includes every on-screen text when nothing matches.
 */
package com.bravania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bravania.app.util.SettingsManager;
import com.bravania.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** 测试帮手：跑主线程队列、等后台线程、按文字找控件，以及启停 stubs/ 后台。 */
public final class T {
    private T() {}

    public static Context app() { return RuntimeEnvironment.getApplication(); }
    /**
     * Each call builds a new SettingsManager over the current stored values.
     */
    public static SettingsManager st() { return new SettingsManager(app()); }

    /** 把 server_url 指向 stub（null 表示不设服务器）。 */
    public static void server(StubServer s) {
        // commit rather than apply, so the value is written before the next activity reads it.
        app().getSharedPreferences("bravania_settings", Context.MODE_PRIVATE).edit()
                .putString("server_url", s == null ? "" : s.url()).commit();
    }

    /** 已登录的本地会话，引导已看过：直接进主界面用。 */
    public static void signedIn() {
        // The token is a fixed local value rather than one issued by a server.
        SettingsManager s = st();
        s.setUserToken("local-demo-token"); s.setUserName("tester"); s.setUserNick("tester"); s.setOnboarded(true);
    }

    /**
     * idle runs only tasks that are already due; idleFor also moves the looper clock forward,
     * which releases delayed posts such as fades.
     */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    public static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** 跑主线程并等 bb-* 后台线程结束，直到都安静（最多 20 秒）。 */
    public static void settle() {
        // Alternates 50 ms of looper time with 15 ms of real sleep so background threads can post
        // their results. The wait ends when no bb- thread is alive and the looper is idle; idle
        // then runs once more and the threads are checked again, in case a last task started
        // another thread. After 20 s, or on interrupt, it returns without failing.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idleFor(50);
            if (!busy() && shadowOf(Looper.getMainLooper()).isIdle()) { idle(); if (!busy()) return; }
            try { Thread.sleep(15); } catch (InterruptedException e) { return; }
        }
    }
    private static boolean busy() {
        // Only threads whose name starts with bb- count; every other thread is ignored.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().startsWith("bb-")) return true;
        return false;
    }

    public static <A extends Activity> ActivityController<A> start(Class<A> cls) { return start(cls, null); }
    /**
     * setup takes the activity through create, start and resume; settle then lets its startup
     * loading finish.
     */
    public static <A extends Activity> ActivityController<A> start(Class<A> cls, Intent i) {
        ActivityController<A> c = i == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, i);
        c.setup(); settle();
        return c;
    }

    public static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** 所有可见的 T 型控件（含对话框里的，调用方给根）。 */
    public static <V extends View> List<V> all(View root, Class<V> cls, Predicate<V> p) {
        List<V> out = new ArrayList<>(); walk(root, cls, p, out); return out;
    }
    /**
     * Depth-first and parent before children, so matches come in view-tree order and get(0) is the
     * first in that order; the predicate is the only filter applied.
     */
    private static <V extends View> void walk(View v, Class<V> cls, Predicate<V> p, List<V> out) {
        if (cls.isInstance(v) && p.test(cls.cast(v))) out.add(cls.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), cls, p, out);
    }

    /** 文字正好是 s 的 TextView（按钮也是），没有就取第一个含 s 的。 */
    public static TextView text(View root, String s) {
        // An exact match wins over a partial one, so a label is preferred over a longer button
        // text that contains it.
        List<TextView> l = all(root, TextView.class, t -> t.getText() != null && t.getText().toString().equals(s));
        if (l.isEmpty()) l = all(root, TextView.class, t -> t.getText() != null && t.getText().toString().contains(s));
        if (l.isEmpty()) throw new AssertionError("no view with text: " + s + "\n" + dump(root));
        return l.get(0);
    }
    public static boolean has(View root, String s) { return !all(root, TextView.class, t -> t.getText() != null && t.getText().toString().contains(s)).isEmpty(); }

    /** 提示文字含 hint 的输入框。 */
    public static EditText edit(View root, String hint) {
        List<EditText> l = all(root, EditText.class, e -> e.getHint() != null && e.getHint().toString().contains(hint));
        if (l.isEmpty()) throw new AssertionError("no edit with hint: " + hint + "\n" + dump(root));
        return l.get(0);
    }
    public static void type(View root, String hint, String value) { edit(root, hint).setText(value); }

    /** 点文字为 s 的可点控件（同字的标题等不算）。 */
    public static void click(View root, String s) {
        // Requiring a click listener skips headings and labels that share the text.
        List<TextView> l = all(root, TextView.class, t -> t.hasOnClickListeners() && t.getText() != null && t.getText().toString().equals(s));
        if (l.isEmpty()) l = all(root, TextView.class, t -> t.hasOnClickListeners() && t.getText() != null && t.getText().toString().contains(s));
        if (l.isEmpty()) throw new AssertionError("nothing to click: " + s + "\n" + dump(root));
        l.get(0).performClick(); settle();
    }

    /** 像手指一样点 v：先滚进屏幕，再在它中心按下、抬起（高为 0 或被挡住就点不到）。 */
    public static void tapOnScreen(View v) {
        // Scrolls the view into the visible area, then computes its center in window coordinates
        // and sends the events to the root view, so the touch reaches whatever view lies on top at
        // that point.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true); idle();
        int[] at = new int[2]; v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Ticks every checkbox under root, whatever its current state.
     */
    public static void checkAll(View root) { for (CheckBox c : all(root, CheckBox.class, x -> true)) c.setChecked(true); }

    /** 全部文字，断言用。 */
    public static String dump(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : all(root, TextView.class, x -> true)) sb.append(t.getText()).append(" | ");
        return sb.toString();
    }
}

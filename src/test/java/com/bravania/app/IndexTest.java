/*
 * Robolectric tests of MainActivity's index tab. They cover the buy-index card list from cached
 * and freshly fetched feeds, the expandable card details, and the price chart panel with its range
 * buttons, forecast and touch inspection. They also cover the paged all-prices list with sort and
 * search against a StubServer, and LocalDemo's filtering, sorting and history shapes called
 * directly. Cards are identified by the ammo-id tag on their LinearLayout, so order checks read
 * tags in view order. Chart checks draw the view onto a bitmap canvas and read back its text
 * through Robolectric's legacy canvas shadow, where the inspection bubble is the last text drawn.
 */
package com.bravania.app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravania.app.net.LocalDemo;
import com.bravania.app.ui.ChartPanel;
import com.bravania.app.ui.LiquidTabs;
import com.bravania.app.ui.PriceChartView;
import com.bravania.app.util.ThemeManager;
import com.bravania.stub.StubServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    private static View tab(ActivityController<MainActivity> m) {
        m.get().findViewById(R.id.nav_index).performClick(); T.settle(); T.idleFor(1000);
        return T.root(m.get());
    }
    private static void click(View r, String s) { T.click(r, s); T.idleFor(1000); }
    /**
     * Only TextViews that are actually shown count, so collapsed details and a hidden panel do not
     * match.
     */
    private static boolean shown(View r, String s) { return T.all(r, TextView.class, t -> t.isShown() && t.getText().toString().contains(s)).size() > 0; }
    /** ammo ids of the cards on screen, in order. */
    private static List<Object> cards(View r) {
        List<Object> l = new ArrayList<>();
        // Only the card layouts carry a tag, so the untagged containers around them are skipped.
        for (LinearLayout v : T.all(r, LinearLayout.class, v -> v.getTag() != null)) l.add(v.getTag());
        return l;
    }
    /** Texts the chart draws (axis, mean, reference, forecast label, inspection bubble last). */
    private static List<String> drawn(PriceChartView c) {
        ShadowLegacyCanvas s = paint(c);
        List<String> l = new ArrayList<>();
        // The shadow records each drawText call in draw order, so the list follows the chart's
        // drawing sequence.
        for (int i = 0; i < s.getTextHistoryCount(); i++) l.add(s.getDrawnTextEvent(i).text);
        return l;
    }
    private static ShadowLegacyCanvas paint(PriceChartView c) {
        // The bitmap takes the view's laid-out size, so the chart must already have non-zero width
        // and height.
        Canvas cv = new Canvas(Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888));
        c.draw(cv);
        return Shadow.extract(cv);
    }
    /** x of the middle of text t where the chart draws it. */
    private static float xOf(PriceChartView c, String t) {
        ShadowLegacyCanvas s = paint(c);
        for (int i = 0; i < s.getTextHistoryCount(); i++)
            if (s.getDrawnTextEvent(i).text.equals(t)) return s.getDrawnTextEvent(i).x + s.getDrawnTextEvent(i).paint.measureText(t) / 2;
        // The missing text goes into the error so a failed lookup names what was expected.
        throw new AssertionError(t);
    }
    private static String last(List<String> l) { return l.get(l.size() - 1); }
    private static void tap(PriceChartView c, float x) {
        // Only ACTION_DOWN is sent, at height 50 and event time 0.
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
    }

    @Test public void indexShowsCachedFeedThenRefreshedCardsWithDetails() throws Exception {
        StubServer s = StubServer.start(0); T.server(s); s.stop();   // background refresh fails
        // Seeds a one-card feed so the tab has cached content to show when the fetch fails.
        T.st().setCachedFeed("{\"as_of\":\"昨天\",\"count\":1,\"items\":[{\"ammo_id\":\"9\",\"name\":\"Cached\",\"buy_index\":12,\"rank\":1}]}");
        T.signedIn();
        try (ActivityController<MainActivity> m = T.start(MainActivity.class)) {
            View r = tab(m);
            assertEquals(List.of("9"), cards(r));
            assertTrue(shown(r, "#1  Cached") && shown(r, "暂时没连上，下面是已缓存的数据。"));
            click(r, "刷新指数");
            assertTrue(shown(r, "暂时没连上，下面是已缓存的数据。"));
            T.server(null);
            click(r, "刷新指数");
            // With the demo data the six cards come back in index order, replacing the cached one.
            assertEquals(List.of("90002", "90003", "90001", "90005", "90004", "90006"), cards(r));
            assertTrue(shown(r, "演示数据 更新 · 共 6 个品种"));
            // A successful refresh caches the demo feed and records a sync time.
            assertTrue(T.st().cachedFeed().contains("local-demo") && T.st().lastSyncAt() > 0);
            assertTrue(shown(r, "#1  5.45x39mm BT") && shown(r, "74.2"));
            // The score breakdown stays hidden until the card's composition is expanded.
            assertFalse(shown(r, "24.6 / 30"));
            click(r, "查看指数构成");
            assertTrue(shown(r, "24.6 / 30") && shown(r, "8.6 / 20") && shown(r, "收起"));
            click(r, "关键指标");
            assertTrue(shown(r, "现价 287.00\n参考价 360.00"));
            click(r, "信号 3");
            // The signal section replaces the key-metrics text, and a second click on the same
            // signal collapses it.
            assertTrue(shown(r, "· 近7日回调 9.4%，可分批建仓") && !shown(r, "现价 287.00"));
            click(r, "信号 3");
            assertFalse(shown(r, "近7日回调"));
        }
    }

    @Test public void chartPanelSpansBandsForecastInspectionAndClose() throws Exception {
        T.signedIn();
        try (ActivityController<MainActivity> m = T.start(MainActivity.class)) {
            View r = tab(m);
            ChartPanel p = T.all(r, ChartPanel.class, x -> true).get(0);
            PriceChartView c = T.all(p, PriceChartView.class, x -> true).get(0);
            // The chart panel is hidden until a card asks for its curve.
            assertFalse(p.isShown());
            click(r, "查看分位曲线");
            assertTrue(p.isShown() && shown(p, "近 7 天  低 "));
            click(p, "30 天");
            assertTrue(shown(p, "近 30 天  低 ") && shown(p, "预测：演示数据"));
            JSONObject h = new JSONObject(LocalDemo.ammoHistory("90002", 30));
            List<String> d = drawn(c);
            // The mean label uses one decimal in Locale.CHINA. "+3天" matches the 3-day forecast
            // that LocalDemo gives a 30-day history, as the last test checks.
            assertTrue(d.toString(), d.contains("均价 " + String.format(Locale.CHINA, "%.1f", h.getDouble("mean"))) && d.contains("+3天"));
            assertTrue(d.toString(), d.stream().anyMatch(t -> t.startsWith("参考价 360")));
            JSONArray pts = h.getJSONArray("points");
            String lastP = String.format(Locale.CHINA, "¥%.2f", pts.getJSONObject(pts.length() - 1).getDouble("price"));
            // Before any tap, the bubble shows the latest real point, not the forecast.
            assertTrue(last(d).contains(lastP) && !last(d).startsWith("预测"));
            // The middle date on the axis sits under its own point, forecast shown or not.
            String mid = new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date(pts.getJSONObject(pts.length() / 2).getLong("ts") * 1000L));
            // Tapping the centre of the middle date label inspects the point under it.
            tap(c, xOf(c, mid));
            assertTrue(last(drawn(c)), last(drawn(c)).startsWith(mid));
            // The left edge selects the first point, and the right edge reaches the forecast.
            tap(c, 0);
            assertTrue(last(drawn(c)).contains(String.format(Locale.CHINA, "¥%.2f", pts.getJSONObject(0).getDouble("price"))));
            tap(c, c.getWidth());
            assertTrue(last(drawn(c)).startsWith("预测 "));
            // The first checkbox turns the forecast off, which removes "+3天" and sends the bubble
            // back to the last real point.
            T.all(p, CheckBox.class, x -> true).get(0).performClick(); T.idleFor(500);
            d = drawn(c);
            assertTrue(d.toString(), !d.contains("+3天") && last(d).contains(lastP) && !last(d).startsWith("预测"));
            // Closing hides the panel but keeps the card's curve button, and "收起" also hides a
            // reopened panel.
            click(p, "关闭");
            assertFalse(p.isShown());
            assertTrue(shown(r, "查看分位曲线"));
            click(r, "查看分位曲线");
            assertTrue(p.isShown());
            click(r, "收起");
            assertFalse(p.isShown());
        }
    }

    @Test public void allPricesSearchSortAndPagesAgainstStub() throws Exception {
        StubServer s = StubServer.start(0);
        try {
            T.server(s); T.signedIn();
            try (ActivityController<MainActivity> m = T.start(MainActivity.class)) {
                View r = tab(m);
                click(r, "所有价格");
                // Six items at five per page make two pages.
                assertTrue(shown(r, "共 6 个品种") && shown(r, "1 / 2"));
                assertEquals(List.of("90002", "90001", "90006", "90003", "90004"), cards(r));
                click(r, "下一页");
                assertEquals(List.of("90005"), cards(r));
                // The second page holds only 90005, priced ¥88.
                assertTrue(shown(r, "2 / 2") && shown(r, "¥88"));
                click(r, "上一页");
                assertTrue(shown(r, "1 / 2"));
                // Sort option 2 moves 90005 to the front.
                T.all(r, Spinner.class, x -> true).get(0).setSelection(2); T.settle(); T.idleFor(1000);
                assertEquals("90005", cards(r).get(0));
                // Typing into the field whose hint starts with "例如" runs a search, and the two
                // matches fit on one page.
                T.type(r, "例如", "7.62"); T.idleFor(500); T.settle(); T.idleFor(1000);
                assertTrue(shown(r, "搜索「7.62」 · 共 2 个品种") && shown(r, "1 / 1"));
                assertEquals(List.of("90003", "90004"), cards(r));
                T.type(r, "例如", "zzz"); T.idleFor(500); T.settle(); T.idleFor(1000);
                assertTrue(cards(r).isEmpty() && shown(r, "没有匹配的弹种"));
                // The capsule under 所有价格 follows a new width, and new labels after layout.
                LiquidTabs tabs = T.all(r, LiquidTabs.class, x -> true).get(0);
                // The dimmed label colour is the theme's sub colour with alpha forced to fully
                // opaque, so it compares equal to the text colour.
                int off = ThemeManager.sub(m.get()) | 0xFF000000;
                // Laying the tabs out at half width must keep "所有价格" highlighted and "购买指数"
                // dimmed.
                tabs.layout(0, 0, tabs.getWidth() / 2, tabs.getHeight());
                assertTrue(T.text(tabs, "所有价格").getCurrentTextColor() != off && T.text(tabs, "购买指数").getCurrentTextColor() == off);
                // Replacing the labels recolours them at once, with "甲" highlighted and "乙"
                // dimmed.
                tabs.setLabels(new String[]{"甲", "乙", "丙"});
                assertTrue(T.text(tabs, "甲").getCurrentTextColor() != off && T.text(tabs, "乙").getCurrentTextColor() == off);
            }
        } finally { s.stop(); }
    }

    @Test public void localDemoFiltersSortsAndHistoryBounds() throws Exception {
        // The query is trimmed and case-insensitive, and matches names as well as ammo ids.
        assertEquals(List.of("90005"), ids(LocalDemo.ammoPrices(" 9X19 ", null)));
        assertEquals(List.of("90001"), ids(LocalDemo.ammoPrices("m855", "name")));
        assertEquals(List.of("90004"), ids(LocalDemo.ammoPrices("90004", "name")));
        // price_desc returns all six items in descending price order.
        assertEquals(List.of("90006", "90004", "90001", "90002", "90003", "90005"), ids(LocalDemo.ammoPrices("", "price_desc")));
        assertEquals("90005", ids(LocalDemo.ammoPrices("", "price_asc")).get(0));
        assertEquals("90002", ids(LocalDemo.ammoPrices("", "index_desc")).get(0));
        assertEquals("90006", ids(LocalDemo.ammoPrices("", "pct_asc")).get(5));
        // An unknown sort key still returns the list, here with 90001 second.
        assertEquals("90001", ids(LocalDemo.ammoPrices("", "bogus")).get(1));
        // Each row is requested days, returned days and point count. 0 is raised to 1 and 500 is
        // capped at 90. Up to 30 days there are six points per day, and 90 days give 360.
        int[][] cases = {{0, 1, 6}, {7, 7, 42}, {30, 30, 180}, {500, 90, 360}};
        // Forecast horizon in days expected for each row above.
        double[] fc = {0.5, 1, 3, 7};
        for (int i = 0; i < 4; i++) {
            JSONObject h = new JSONObject(LocalDemo.ammoHistory("nope", cases[i][0]));
            // An unknown id falls back to 90002's history.
            assertEquals("90002", h.getString("ammo_id"));
            assertEquals(cases[i][1], h.getInt("days"));
            assertEquals(cases[i][2], h.getJSONArray("points").length());
            JSONObject f = h.getJSONObject("forecast");
            assertEquals(fc[i], f.getDouble("days"), 0);
            JSONArray pts = f.getJSONArray("points");
            assertEquals(14, pts.length());
            long lastTs = h.getJSONArray("points").getJSONObject(cases[i][2] - 1).getLong("ts");
            for (int j = 0; j < 14; j++) {
                JSONObject p = pts.getJSONObject(j);
                // Each of the 14 forecast points is strictly later than the one before and the
                // last history point, and its price lies within its lower and upper band.
                assertTrue(p.getLong("ts") > lastTs && p.getDouble("lower") <= p.getDouble("price") && p.getDouble("price") <= p.getDouble("upper"));
                lastTs = p.getLong("ts");
            }
        }
    }
    private static List<String> ids(String json) throws Exception {
        // Collects the ammo ids of the items array in order.
        JSONArray a = new JSONObject(json).getJSONArray("items");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString("ammo_id"));
        return l;
    }
}

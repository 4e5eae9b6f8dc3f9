/*
 * Robolectric tests of the assets page in MainActivity. Each test seeds positions through
 * Repository, opens the activity and reads the rendered overview cells, position rows, toasts and
 * dialogs. hold writes an ammo entry, an optional price snapshot and a position, and val finds the
 * text printed next to an overview label, so assertions compare exact formatted strings against
 * hand-worked fee arithmetic. The last test runs with a stopped stub server to check the
 * empty-list and offline paths.
 */
package com.bravania.app;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravania.app.db.Repository;
import com.bravania.app.model.Position;
import com.bravania.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    /**
     * Stays null until the first hold call, so a test that never calls hold never creates it.
     */
    private Repository repo;
    /**
     * Buy timestamp for the next position. It starts at 1000 and rises by one per hold, so
     * positions added later carry larger timestamps.
     */
    private long ts = 1000;

    /** A position as the entry page stores it; later ones list first. price 0 = no snapshot. */
    private long hold(String name, double ref, double price, double buy, long qty) {
        if (repo == null) repo = new Repository(T.app());
        // The returned ammo id ties the price snapshot and the position to the same ammo row.
        long id = repo.ensureAmmo(name, "", ref);
        if (price > 0) repo.addPrice(id, price);
        Position p = new Position();
        // ts++ hands out the current value and then bumps it, so each position gets a strictly
        // later buyTs than the one before.
        p.ammoId = id; p.name = name; p.caliber = ""; p.buyPrice = buy; p.qty = qty; p.qtyPerGroup = 1; p.refPrice = ref; p.buyTs = ts++;
        repo.addPosition(p);
        return id;
    }

    private static ActivityController<MainActivity> open() {
        T.signedIn(); ActivityController<MainActivity> m = T.start(MainActivity.class); T.idleFor(1000); return m;
    }

    /** The value shown after an overview label (its cells put the label in a row with "?"). */
    private static String val(View r, String label) {
        // If the label sits in a horizontal row with its "?" cell, the row stands in for the
        // label, and the value is that row's next sibling; otherwise it is the label's own next
        // sibling.
        View l = T.text(r, label); ViewGroup p = (ViewGroup) l.getParent();
        if (((LinearLayout) p).getOrientation() == LinearLayout.HORIZONTAL) { l = p; p = (ViewGroup) p.getParent(); }
        return ((TextView) p.getChildAt(p.indexOfChild(l) + 1)).getText().toString();
    }

    @Test public void overviewShowsTotalsBreakdownAndFullNumbers() {
        hold("5.45x39mm BT", 360, 300, 250, 100);   // net 300-9-30=261/round: value 26100, profit 1100
        hold("Foo", 0, 0, 10, 50);                  // no price yet: valued at its cost 500
        try (ActivityController<MainActivity> m = open()) {
            View r = T.root(m.get());
            // Cost is 25000 + 500 = 25500 and value is 26100 + 500 = 26600, which gives the
            // K-formatted cells. The rate is 1100 / 25500 = 4.3137%, shown as +4.31%.
            assertEquals("+1100.00", val(r, "总盈亏"));
            assertEquals("25.50K", val(r, "总投入"));
            assertEquals("26.60K", val(r, "当前估值"));
            assertEquals("+4.31%", val(r, "涨跌幅"));
            assertEquals("2", val(r, "品种数"));
            assertTrue(T.has(r, "买入 250.00 · 现价 300.00"));
            assertTrue(T.has(r, "待同步实际价格"));
            // The short figure toasts its full value with the currency unit, and the "?" cell
            // opens a dialog holding the unrounded total cost.
            T.click(r, "+1100.00");
            assertEquals("1100.00 哈夫币", ShadowToast.getTextOfLatestToast());
            T.click(r, "?");
            assertTrue(T.has(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "25500.00 哈夫币"));
        }
    }

    @Test public void refreshPricesWritesAmmoSnapshotsAndValuation() {
        long id = hold("5.45x39mm BT", 0, 0, 200, 10);
        try (ActivityController<MainActivity> m = open()) {
            View r = T.root(m.get());
            assertTrue(T.has(r, "待同步实际价格"));
            T.click(r, "刷新价格"); T.idleFor(1000);
            assertTrue(T.has(r, "已同步 6 个品种的最新价格"));
            assertEquals(6, repo.listAmmo().size());
            // The refresh stores a 287 snapshot for the held ammo and sets the catalogue reference
            // to 360, but the position keeps its own zero reference.
            assertEquals(287, repo.latestPrice(id), 0);
            assertEquals(360, repo.getAmmo(id).refPrice, 0);
            assertTrue(T.st().cachedFeed().contains("local-demo"));
            // position has no ref: R = P = 287, net 287-8.61-28.7 = 249.69 per round
            assertTrue(T.has(r, "买入 200.00 · 现价 287.00"));
            assertEquals("+496.90", val(r, "总盈亏"));
            assertEquals("2496.90", val(r, "当前估值"));
        }
    }

    @Test public void sellSimulationQuotesChosenPositionAndRefusesEmptyPrice() {
        hold("A", 360, 300, 250, 100);
        hold("B", 100, 100, 90, 10);   // listed first
        try (ActivityController<MainActivity> m = open()) {
            View r = T.root(m.get());
            T.click(r, "开始模拟");
            // An empty asked price is refused with a toast before any quote is computed.
            assertEquals("请填大于 0 的假设挂售价", ShadowToast.getTextOfLatestToast());
            // B was added later, so it sits at index 0, and selecting 1 quotes A (ref 360, buy
            // 250, qty 100).
            T.all(r, Spinner.class, x -> true).get(0).setSelection(1);
            // Profit is (346.8 - 250) × 100 = 9680, a rate of 9680 / 25000 = 38.72%. The
            // break-even price 287.36 nets back the 250 buy price. The cap 255 is 1.02 × 250, just
            // as CalcTest's suggestedPriceCap(100, 300.0) gives 306.
            T.type(r, "假设挂售价", "400"); T.click(r, "开始模拟");
            // P 400 > R 360: tier ceil(40/14.4)=3 -> 0.103; deposit 12, fee 41.2, net 346.8
            assertEquals("挂售价 400.00 ｜ 费率 0.103\n保证金 12.00 ｜ 手续费 41.20 ｜ 单发到手 346.80\n"
                    + "总投入 25000.00 ｜ 总利润 +9680.00 ｜ 利润率 +38.72%\n保本价 287.36 ｜ 建议上限 255.00\n结论：按这个价卖是赚的",
                    T.text(r, "挂售价 ").getText().toString());
            T.type(r, "假设挂售价", "2000"); T.click(r, "开始模拟");   // > 4.2R = 1512: penalty zone
            String s = T.text(r, "挂售价 ").getText().toString();
            // 2000 / 360 ≈ 5.556 is 1.356 reference multiples past 4.2, so the rate is 0.13 +
            // 0.005 × 1.356 ≈ 0.1368, shown as 0.137. The suggested cap does not move with the
            // asked price.
            assertTrue(s, s.contains("（惩罚区）") && s.contains("费率 0.137") && s.contains("建议上限 255.00"));
        }
    }

    @Test public void noPositionsOrNoFeedAreReported() throws Exception {
        // The stub is stopped before the page opens, so the refresh below cannot connect.
        StubServer s = StubServer.start(0); T.server(s); s.stop();
        try (ActivityController<MainActivity> m = open()) {
            View r = T.root(m.get());
            assertTrue(T.has(r, "还没有记录"));
            T.type(r, "假设挂售价", "100"); T.click(r, "开始模拟");
            // With no positions recorded, the simulation is refused with a toast pointing to the
            // entry page.
            assertEquals("先去「录入」页记一笔持仓", ShadowToast.getTextOfLatestToast());
            T.click(r, "刷新价格");
            assertEquals("暂时没连上，请检查网络后重试。已记录的数据不受影响。", ShadowToast.getTextOfLatestToast());
            // A failed refresh leaves the cached feed empty rather than writing a partial one.
            assertTrue(T.st().cachedFeed().isEmpty());
        }
    }
}

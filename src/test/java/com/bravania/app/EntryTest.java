/*
 * Robolectric tests of MainActivity's entry tab and of AiHistory. They switch tabs through the
 * bottom navigation, drive the ammo picker dialog, save positions, ask a stub AI analyst, and
 * settle, undo and delete holdings. Positions are seeded through Repository with pos and read back
 * with listPositions and listClosed to confirm what the screens wrote. Dialog contents come from
 * the latest dialog's decor view, and list rows are clicked by walking up from their text to the
 * first ancestor with a click listener.
 */
package com.bravania.app;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bravania.app.db.Repository;
import com.bravania.app.model.Position;
import com.bravania.app.util.AiHistory;
import com.bravania.app.util.SettingsManager;
import com.bravania.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /**
     * Each call builds a new Repository on the app context, and the tests rely on every instance
     * seeing the same stored rows.
     */
    private static Repository repo() { return new Repository(T.app()); }
    private static View tab(ActivityController<MainActivity> c, int id) {
        c.get().findViewById(id).performClick(); T.settle(); return T.root(c.get());
    }
    private static View dlg() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
    /** 点文字所在的可点行（选项行、历史行）。 */
    private static void tap(View root, String s) {
        // The text must sit inside a view that has a click listener, or the climb runs past the
        // root.
        View v = T.text(root, s);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick(); T.settle();
    }
    private static void pos(String name, double ref, double buy, long qty) {
        Position p = new Position();
        p.ammoId = repo().ensureAmmo(name, "", ref); p.name = name; p.buyPrice = buy; p.qty = qty; p.refPrice = ref;
        repo().addPosition(p);
    }

    @Test public void manualEntryPicksAmmoAndSaves() {
        T.signedIn(); T.server(null);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            View r = tab(c, R.id.nav_entry);
            // The picker lists six ammo types here, with no recent section before anything has
            // been picked.
            T.click(r, "点这里选择弹种");
            View d = dlg();
            assertTrue(T.dump(d), T.has(d, "共 6 个弹种"));
            assertFalse(T.has(d, "最近用过"));
            // Searching "7.62" narrows the list to two, and clearing the search restores the full
            // list for the caliber filter below.
            T.type(d, "搜索名称", "7.62"); assertTrue(T.has(d, "共 2 个弹种"));
            T.type(d, "搜索名称", "");
            // The caliber button filters the list down to the single 9x19mm entry.
            T.click(d, "9x19mm"); assertTrue(T.dump(d), T.has(d, "共 1 个弹种"));
            tap(d, "9x19mm Pst");
            // Picking an option closes the picker.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            T.type(r, "买入单价", "80"); T.type(r, "数量", "100");
            T.click(r, "保存");
            assertTrue(T.dump(r), T.has(r, "已录入：9x19mm Pst · 买入 80.00 × 100 发"));
            Position p = repo().listPositions(0).get(0);
            // The saved position takes the caliber and the reference price 110 from the picked
            // ammo, and a price snapshot of 96 is stored for that ammo.
            assertEquals("9x19mm", p.caliber); assertEquals(110, p.refPrice, 0); assertEquals(100, p.qty);
            assertEquals(96, repo().latestPrice(p.ammoId), 0);
            // Reopening the picker from the selected-ammo row now shows the recently-used section.
            T.click(r, "9x19mm Pst  ·  指数 49");
            assertTrue(T.dump(dlg()), T.has(dlg(), "最近用过"));
            ShadowDialog.getLatestDialog().dismiss();
            r = tab(c, R.id.nav_assets);
            assertTrue(T.has(r, "9x19mm Pst"));
        }
    }

    @Test public void pickerLoadsMoreAndNameIsTypedWithoutOptions() throws Exception {
        StubServer s = StubServer.start(0); T.server(s); s.stop();   // 后台连不上
        T.signedIn();
        StringBuilder sb = new StringBuilder("{\"options\":[");
        // Builds 45 options, x0..x44 named A0..A44, with a comma before each one but the first.
        for (int i = 0; i < 45; i++) sb.append(i > 0 ? "," : "").append("{\"ammo_id\":\"x").append(i).append("\",\"name\":\"A").append(i).append("\"}");
        SettingsManager st = T.st(); st.setCachedOptions(sb + "]}");
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            View r = tab(c, R.id.nav_entry);
            // The free-text name field stays hidden while cached options exist.
            assertEquals(View.GONE, T.edit(r, "弹种名称").getVisibility());
            T.click(r, "点这里选择弹种");
            View d = dlg();
            // A44 is absent and the button reports 5 more, so the first page shows 40. Loading the
            // rest shows A44 and removes the button.
            assertTrue(T.has(d, "共 45 个弹种")); assertFalse(T.has(d, "A44"));
            T.click(d, "继续加载（还有 5 个）");
            assertTrue(T.has(d, "A44")); assertFalse(T.has(d, "继续加载"));
            ShadowDialog.getLatestDialog().dismiss();
            st.setCachedOptions("");
            // Leaving the tab and returning rebuilds the entry form, now with no options, so the
            // name field appears.
            tab(c, R.id.nav_assets); r = tab(c, R.id.nav_entry);
            EditText name = T.edit(r, "弹种名称");
            assertEquals(View.VISIBLE, name.getVisibility());
            name.setText("自带弹"); T.type(r, "买入单价", "50"); T.type(r, "数量", "3");
            T.click(r, "保存");
            Position p = repo().listPositions(0).get(0);
            assertEquals("自带弹", p.name); assertEquals(3, p.qty);
        }
    }

    @Test public void askAiWithLocalProfit() throws Exception {
        StubServer s = StubServer.start(0);
        try {
            T.signedIn(); T.server(s);
            // The AI endpoint points at the stub's /v1 path with a dummy key and the stub's
            // analyst model.
            SettingsManager st = T.st(); st.setAiBase(s.url() + "/v1"); st.setAiKey("k"); st.setAiModel("stub-analyst");
            pos("9x19mm Pst", 110, 80, 10);
            // ensureAmmo is called with the same name, so the 100 price lands on the held
            // position's ammo.
            repo().addPrice(repo().ensureAmmo("9x19mm Pst", "", 0), 100);
            try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
                View r = tab(c, R.id.nav_entry);
                T.click(r, "问问 AI");
                T.click(r, "点这里选择弹种"); tap(dlg(), "9x19mm Pst");
                // Index 3 of the first spinner picks the question the stub answers with a profit
                // figure.
                T.all(r, Spinner.class, x -> true).get(0).setSelection(3);
                T.click(r, "开始分析");
                // At price 100 and reference 110, the deposit is 3 and the fee 10, a net of 87, so
                // (87 - 80) × 10 = 70.
                assertTrue(T.dump(r), T.has(r, "9x19mm Pst：按现价卖出，扣掉保证金和手续费，总共赚约 70.00"));
                assertEquals(1, AiHistory.list(T.app()).size());
                // Tapping the saved history row opens its full answer in a dialog.
                tap(r, "9x19mm Pst");
                assertTrue(T.has(dlg(), "总共赚约 70.00"));
                ShadowDialog.getLatestDialog().dismiss();
                T.click(r, "清空历史");
                assertTrue(T.has(r, "还没有分析记录"));
                assertTrue(AiHistory.list(T.app()).isEmpty());
            }
        } finally { s.stop(); }
    }

    @Test public void holdingsSettleUndoAndDelete() {
        T.signedIn(); T.server(null);
        pos("自带弹", 0, 50, 2); pos("9x19mm Pst", 110, 80, 10);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            View r = tab(c, R.id.nav_entry);
            T.click(r, "我的持仓");
            assertTrue(T.has(r, "自带弹"));
            // The later-added 9x19mm Pst lists first, so its row is the one settled. The prefilled
            // 96 gives a deposit of 2.88 and a fee of 9.6, a net of 83.52, and a profit of (83.52
            // - 80) × 10 = 35.20.
            T.click(r, "结算已售");
            View d = dlg();
            assertEquals("96.00", T.edit(d, "实际卖出单发价").getText().toString());
            assertTrue(T.dump(d), T.has(d, "单发到手 83.52（精确）｜ 已实现利润 +35.20"));
            T.type(d, "实际卖出单发价", "100");
            assertTrue(T.has(d, "已实现利润 +70.00"));
            T.click(d, "确认结算");
            assertTrue(T.dump(r), T.has(r, "已实现总利润 +70.00"));
            assertTrue(T.has(r, "买入 80.00 → 卖出 100.00 ｜ 10 发"));
            // Undo moves the position back into the open list and the realized total returns to
            // zero.
            T.click(r, "撤销这笔结算");
            assertEquals(2, repo().listPositions(0).size());
            assertTrue(T.has(r, "已实现总利润 +0.00"));
            T.click(r, "结算已售"); T.click(dlg(), "确认结算");
            // Deleting the archived settlement leaves no closed rows, while one position remains
            // in listPositions(1).
            T.click(r, "删除归档"); T.click(dlg(), "确认删除");
            assertTrue(repo().listClosed().isEmpty());
            assertEquals(1, repo().listPositions(1).size());
            // Deleting the remaining record still leaves one row each for listPositions(-1) and
            // listPositions(1).
            T.click(r, "删除记录"); T.click(dlg(), "确认删除");
            assertEquals(1, repo().listPositions(-1).size()); assertEquals(1, repo().listPositions(1).size());
        }
    }

    @Test public void badInputIsRefused() {
        T.signedIn(); T.server(null); pos("自带弹", 0, 50, 2);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            View r = tab(c, R.id.nav_entry);
            // Saving without a picked ammo is refused with a toast.
            T.type(r, "买入单价", "50"); T.type(r, "数量", "3"); T.click(r, "保存");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请选弹种"));
            T.click(r, "点这里选择弹种"); tap(dlg(), "9x19mm Pst");
            // A fractional quantity is refused, so only the seeded position remains.
            T.type(r, "买入单价", "50"); T.type(r, "数量", "0.5"); T.click(r, "保存");
            assertEquals(1, repo().listPositions(0).size());
            // Asking the AI with no AI endpoint configured is refused with a toast naming the AI
            // interface.
            T.click(r, "问问 AI"); T.click(r, "开始分析");
            assertTrue(ShadowToast.getTextOfLatestToast().contains("AI 接口"));
            T.click(r, "我的持仓"); T.click(r, "结算已售");
            // An empty sell price shows an inline hint, and confirming then toasts an error and
            // archives nothing.
            T.type(dlg(), "实际卖出单发价", "");
            assertTrue(T.has(dlg(), "请填有效成交价"));
            T.click(dlg(), "确认结算");
            assertEquals("成交价无效", ShadowToast.getTextOfLatestToast());
            assertTrue(repo().listClosed().isEmpty());
        }
    }

    @Test public void aiHistoryKeepsNewest30() {
        // Adds 31 entries with a null name. Only the newest 30 are kept, newest first, so q0 is
        // dropped, and the null name reads back as "".
        for (int i = 0; i < 31; i++) AiHistory.add(T.app(), "x", null, "q" + i, "a");
        List<AiHistory.Item> l = AiHistory.list(T.app());
        assertEquals(30, l.size());
        assertEquals("q30", l.get(0).question); assertEquals("q1", l.get(29).question); assertEquals("", l.get(0).name);
    }
}

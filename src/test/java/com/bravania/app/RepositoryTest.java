/*
 * Exercises Repository directly against its SQLite store: ammo rows and their prices, price
 * statistics over a day window, open positions and how they are valued, closed trades, and JSON
 * export and import with rollback. The hold helper creates the ammo row first, so each position
 * carries a valid ammoId, and get finds a position by id whatever its status. The worked numbers
 * show that a sale nets the price minus 3% and 10% of it.
 */
package com.bravania.app;

import static org.junit.Assert.*;

import com.bravania.app.db.DbHelper;
import com.bravania.app.db.Repository;
import com.bravania.app.model.ClosedTrade;
import com.bravania.app.model.Eval;
import com.bravania.app.model.Position;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    static final double E = 1e-9;
    final Repository r = new Repository(T.app());
    final long now = System.currentTimeMillis(), day = 86400000L;

    /**
     * Creates or updates the ammo row, whose reference price changes only when ref is nonzero, and
     * returns the new position's id.
     */
    long hold(String name, double buy, long qty, double ref, long ts) {
        Position p = new Position();
        p.ammoId = r.ensureAmmo(name, "5.56", ref); p.name = name; p.buyPrice = buy; p.qty = qty; p.refPrice = ref; p.buyTs = ts;
        return r.addPosition(p);
    }
    /**
     * Passing -1 lists positions of every status, so sold ones are found as well.
     */
    Position get(long id) {
        for (Position p : r.listPositions(-1)) if (p.id == id) return p;
        return null;
    }

    @Test public void job29AmmoPricesStatsPositions() {
        // Names are trimmed, so the two spellings give the same row; a zero reference price and a
        // different caliber leave the stored values, while 120 replaces 100.
        long a = r.ensureAmmo(" M855 ", "5.56", 100);
        assertEquals(a, r.ensureAmmo("M855", "7.62", 0));
        assertEquals(100, r.getAmmo(a).refPrice, E);
        assertEquals(a, r.ensureAmmo("M855", null, 120));
        assertEquals(120, r.getAmmo(a).refPrice, E); assertEquals("5.56", r.getAmmo(a).caliber);
        // Null and blank names share one placeholder row, listed second.
        assertEquals(r.ensureAmmo(null, "", 0), r.ensureAmmo("  ", "", 0));
        assertEquals("未命名弹种", r.listAmmo().get(1).name);
        assertNull(r.latestPrice(a));
        // The 40-day-old 999 lies outside the 30-day window; of the two prices on the same day,
        // the later insert, 6, counts as latest.
        r.addPrice(a, 999, now - 40 * day);
        r.addPrice(a, 5, now - 4 * day); r.addPrice(a, 7, now - 3 * day); r.addPrice(a, 9, now - 2 * day);
        r.addPrice(a, 8, now - day); r.addPrice(a, 6, now - day);
        assertEquals(6, r.latestPrice(a), E);
        assertEquals(6, r.priceCount(a));
        assertEquals(2, r.recentPrices(a, 30, 2).size());
        assertEquals(5, r.recentPrices(a, 30, 2).get(0).price, E);
        // Window prices 5, 7, 9, 8, 6 give an average of 35/5 = 7 and a change of (6−5)/5 = 20%; a
        // percentile of 40 matches 2 of the 5 prices (5 and 6) being at or below the last.
        Repository.Stats s = r.stats(a, 30);
        assertEquals(5, s.count); assertEquals(5, s.first, E); assertEquals(6, s.last, E);
        assertEquals(5, s.min, E); assertEquals(9, s.max, E); assertEquals(7, s.avg, E);
        assertEquals(20, s.changePct, E); assertEquals(40, s.percentile, E); assertEquals("5, 7, 9, 8, 6", s.seriesText);
        assertEquals(0, r.stats(a, 0).count); assertEquals("", r.stats(a, 0).seriesText);
        // Adding a price by name records the price but leaves the reference price at 120.
        r.addPriceByName("M855", 3);
        assertEquals(3, r.latestPrice(a), E); assertEquals(120, r.getAmmo(a).refPrice, E);
        // A zero buy time is replaced with the current time, so the new position sorts first.
        long old = hold("M855", 5, 10, 6, now - day), neu = hold("X", 50, 2, 0, 0);
        List<Position> ps = r.listPositions(0);
        assertEquals(neu, ps.get(0).id); assertEquals(old, ps.get(1).id);
        assertTrue(ps.get(0).buyTs >= now);
        List<Eval> ev = r.evaluations();
        // X has no price, so its cost is 50×2 = 100 and its market value falls back to cost. M855
        // nets 3 − 0.09 − 0.3 = 2.61 per round, so the profit is (2.61−5)×10 = −23.9 on a total
        // cost of 150.
        assertFalse(ev.get(0).priced); assertEquals(100, ev.get(0).costTotal, E); assertEquals(100, ev.get(0).marketValue, E);
        assertTrue(ev.get(1).priced); assertEquals(3 - 0.09 - 0.3, ev.get(1).netPerRound, E);
        assertEquals(2, r.summary().positionCount);
        assertEquals(-23.9 / 150, r.summary().profitRate, E);
    }

    @Test public void closedTradesMarkUndoDelete() {
        // A sells at 100, nets 87 and makes (87−80)×100 = 700. B has no reference price, so the
        // sell price of 50 is recorded instead; it nets 43.5 and loses 365.
        long id = hold("A", 80, 100, 100, 0), id2 = hold("B", 80, 10, 0, 0);
        long c = r.markSold(get(id), 100);
        assertEquals(1, get(id).status); assertEquals(1, r.evaluations().size());
        ClosedTrade t = r.listClosed().get(0);
        assertEquals(c, t.id); assertEquals(id, t.positionId); assertEquals(87, t.netPerRound, E);
        assertEquals(700, t.profitTotal, E); assertEquals(100, t.referencePrice, E);
        long c2 = r.markSold(get(id2), 50);
        assertEquals(50, r.listClosed().get(0).referencePrice, E);
        assertEquals(700 + (43.5 - 80) * 10, r.realizedProfit(), E);
        // Undo reopens the position and removes its trade; deleting a trade leaves the position
        // sold; an unknown id changes nothing.
        r.undoSold(c);
        assertEquals(0, get(id).status); assertEquals(1, r.listClosed().size());
        r.deleteClosed(c2);
        assertEquals(1, get(id2).status); assertTrue(r.listClosed().isEmpty()); assertEquals(0, r.realizedProfit(), E);
        r.undoSold(12345);
        assertEquals(1, get(id2).status);
    }

    @Test public void exportImportAndRollback() {
        long id = hold("A", 80, 100, 100, 1000);
        hold("B", 7, 3, 9, 2000);
        r.markSold(get(id), 120);
        String json = r.exportJson();
        r.deletePosition(id);
        r.undoSold(r.listClosed().get(0).id);
        // Import must restore the snapshot exactly, link A to its ammo row again, and store the
        // trade with positionId 0.
        r.importJson(json);
        assertEquals(json, r.exportJson());
        List<Position> ps = r.listPositions(-1);
        assertEquals("B", ps.get(0).name); assertEquals(1, ps.get(1).status); assertEquals(100, ps.get(1).qty);
        assertEquals(r.ensureAmmo("A", "", 0), ps.get(1).ammoId);
        assertEquals(r.realizedProfit(), r.listClosed().get(0).profitTotal, E);
        assertEquals(0, r.listClosed().get(0).positionId);
        // Text that is not JSON, JSON without holdings, and null are all ignored.
        for (String bad : new String[]{"not json", "{\"closed\":[]}", null}) {
            r.importJson(bad);
            assertEquals(json, r.exportJson());
        }
        // The trigger aborts every delete from closed_trades, so this otherwise valid import fails
        // partway; the unchanged export shows its earlier deletes were rolled back.
        try (DbHelper h = new DbHelper(T.app())) {
            h.getWritableDatabase().execSQL("CREATE TRIGGER t BEFORE DELETE ON closed_trades BEGIN SELECT RAISE(ABORT,'x'); END");
        }
        r.importJson("{\"holdings\":[]}");
        assertEquals(json, r.exportJson());
    }
}

/*
 * Keeps the app's ammo catalog, price snapshots, positions and closed trades in SQLite through a
 * DbHelper, and builds valuations and price statistics from them. Reads go through a query whose
 * cursor is closed before the method returns. Selling writes a closed_trades row and flips the
 * position to SOLD. undoSold deletes that row and sets the position back to HOLDING. Valuation
 * takes HOLDING positions, attaches each one's latest snapshot price and hands the work to
 * PortfolioCalculator. exportJson and importJson round-trip positions and closed trades, and
 * import replaces both tables inside one transaction.
 */
package com.bravania.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravania.app.calc.FeeCalculator;
import com.bravania.app.calc.PortfolioCalculator;
import com.bravania.app.model.Ammo;
import com.bravania.app.model.ClosedTrade;
import com.bravania.app.model.Eval;
import com.bravania.app.model.Position;
import com.bravania.app.model.PricePoint;
import com.bravania.app.model.Summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Repository {
    /**
     * The only state this class holds; every read and write goes through the database objects this
     * helper returns.
     */
    private final DbHelper helper;

    public Repository(Context context) {
        this.helper = new DbHelper(context);
    }

    private SQLiteDatabase readableDatabase() {
        return helper.getReadableDatabase();
    }

    private SQLiteDatabase writableDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Returns the id of the ammo row with this trimmed name, creating it when absent. Matching
     * uses the name alone, so caliber is ignored on lookup and is never changed on an existing
     * row. If the insert fails, the -1 from SQLiteDatabase.insert is returned.
     */
    public long ensureAmmo(String name, String caliber, double refPrice) {
        String safeName = name == null ? "" : name.trim();
        // Null, empty and whitespace-only names all map to one fixed placeholder name, so they
        // share a single ammo row.
        if (safeName.isEmpty()) {
            safeName = "未命名弹种";
        }

        Cursor cursor = readableDatabase().query(
            "ammo",
            new String[] {"_id"},
            "name=?",
            new String[] {safeName},
            null,
            null,
            null
        );
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            cursor.close();
            // A zero or negative refPrice leaves the stored reference price untouched;
            // addPriceByName depends on this by passing 0.
            if (refPrice > 0) {
                ContentValues values = new ContentValues();
                values.put("ref_price", refPrice);
                values.put("updated_at", System.currentTimeMillis());
                writableDatabase().update(
                    "ammo",
                    values,
                    "_id=?",
                    new String[] {String.valueOf(id)}
                );
            }
            return id;
        }
        // An empty cursor still has to be closed before falling through to the insert.
        if (cursor != null) {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("name", safeName);
        values.put("caliber", caliber == null ? "" : caliber);
        // A new row stores refPrice as given, so it can be 0.
        values.put("ref_price", refPrice);
        values.put("updated_at", System.currentTimeMillis());
        return writableDatabase().insert("ammo", null, values);
    }

    /**
     * Returns all ammo rows in name order, or an empty list when the table is empty or no cursor
     * comes back.
     */
    public List<Ammo> listAmmo() {
        List<Ammo> result = new ArrayList<>();
        Cursor cursor = readableDatabase().query("ammo", null, null, null, null, null, "name ASC");
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            Ammo ammo = new Ammo();
            ammo.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            ammo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            ammo.caliber = cursor.getString(cursor.getColumnIndexOrThrow("caliber"));
            ammo.refPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("ref_price"));
            ammo.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
            result.add(ammo);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns null when no row has this id.
     */
    public Ammo getAmmo(long id) {
        Cursor cursor = readableDatabase().query(
            "ammo",
            null,
            "_id=?",
            new String[] {String.valueOf(id)},
            null,
            null,
            null
        );
        if (cursor != null && cursor.moveToFirst()) {
            Ammo ammo = new Ammo();
            ammo.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            ammo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            ammo.caliber = cursor.getString(cursor.getColumnIndexOrThrow("caliber"));
            ammo.refPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("ref_price"));
            ammo.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
            cursor.close();
            return ammo;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public long addPrice(long ammoId, double price) {
        return addPrice(ammoId, price, System.currentTimeMillis());
    }

    /**
     * ts is in epoch milliseconds. latestPrice orders by it and recentPrices filters on it.
     * Returns the new row id.
     */
    public long addPrice(long ammoId, double price, long ts) {
        ContentValues values = new ContentValues();
        values.put("ammo_id", ammoId);
        values.put("price", price);
        values.put("ts", ts);
        return writableDatabase().insert("price_snapshot", null, values);
    }

    /**
     * Passing refPrice 0 keeps an existing ammo's reference price. An unknown name creates an ammo
     * with an empty caliber and a reference price of 0.
     */
    public long addPriceByName(String name, double price) {
        long ammoId = ensureAmmo(name, "", 0);
        return addPrice(ammoId, price);
    }

    /**
     * Returns null, not 0, when the ammo has no snapshots. evaluations treats null and
     * non-positive prices alike.
     */
    public Double latestPrice(long ammoId) {
        // Orders by newest ts first, and on equal timestamps the higher _id (the later insert)
        // wins; the limit of 1 keeps only that row.
        Cursor cursor = readableDatabase().query(
            "price_snapshot",
            new String[] {"price"},
            "ammo_id=?",
            new String[] {String.valueOf(ammoId)},
            null,
            null,
            "ts DESC, _id DESC",
            "1"
        );
        if (cursor != null && cursor.moveToFirst()) {
            double value = cursor.getDouble(0);
            cursor.close();
            return value;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * The window starts limitDays days before now. For example, 7 days gives 7 × 86,400,000 =
     * 604,800,000 ms earlier. The long literal keeps the multiplication out of int overflow.
     */
    public List<PricePoint> recentPrices(long ammoId, int limitDays, int limitCount) {
        long fromTs = System.currentTimeMillis() - limitDays * 86400000L;
        List<PricePoint> result = new ArrayList<>();
        // Rows are sorted oldest first before the limit, so a positive limitCount keeps the oldest
        // limitCount points in the window. Zero or a negative limitCount means no limit.
        Cursor cursor = readableDatabase().query(
            "price_snapshot",
            null,
            "ammo_id=? AND ts>=?",
            new String[] {String.valueOf(ammoId), String.valueOf(fromTs)},
            null,
            null,
            "ts ASC",
            limitCount > 0 ? String.valueOf(limitCount) : null
        );
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            PricePoint point = new PricePoint();
            point.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            point.ammoId = cursor.getLong(cursor.getColumnIndexOrThrow("ammo_id"));
            point.price = cursor.getDouble(cursor.getColumnIndexOrThrow("price"));
            point.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
            result.add(point);
        }
        cursor.close();
        return result;
    }

    /**
     * COUNT(*) always yields one row, so the result is 0 only when the ammo has no snapshots.
     */
    public int priceCount(long ammoId) {
        int count = 0;
        Cursor cursor = readableDatabase().rawQuery(
            "SELECT COUNT(*) FROM price_snapshot WHERE ammo_id=?",
            new String[] {String.valueOf(ammoId)}
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * position.id is not written, because the database assigns it. Returns the new row id, or -1
     * if the insert fails.
     */
    public long addPosition(Position position) {
        ContentValues values = new ContentValues();
        values.put("ammo_id", position.ammoId);
        values.put("name", position.name);
        values.put("caliber", position.caliber);
        values.put("buy_price", position.buyPrice);
        values.put("qty", position.qty);
        values.put("qty_per_group", position.qtyPerGroup);
        values.put("ref_price", position.refPrice);
        values.put("target_rate", position.targetRate);
        // A buyTs of 0 or less is replaced with the current time, which lets importJson pass
        // entries that have no timestamp.
        values.put("buy_ts", position.buyTs > 0 ? position.buyTs : System.currentTimeMillis());
        values.put("status", position.status);
        return writableDatabase().insert("position", null, values);
    }

    /**
     * A negative status returns positions of every status, which is how exportJson calls it;
     * otherwise only matching rows come back. Newest purchase comes first, with ties broken by
     * higher id.
     */
    public List<Position> listPositions(int status) {
        List<Position> result = new ArrayList<>();
        Cursor cursor = readableDatabase().query(
            "position",
            null,
            status >= 0 ? "status=?" : null,
            status >= 0 ? new String[] {String.valueOf(status)} : null,
            null,
            null,
            "buy_ts DESC, _id DESC"
        );
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            Position position = new Position();
            position.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            position.ammoId = cursor.getLong(cursor.getColumnIndexOrThrow("ammo_id"));
            position.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            position.caliber = cursor.getString(cursor.getColumnIndexOrThrow("caliber"));
            position.buyPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("buy_price"));
            position.qty = cursor.getLong(cursor.getColumnIndexOrThrow("qty"));
            position.qtyPerGroup = cursor.getInt(cursor.getColumnIndexOrThrow("qty_per_group"));
            position.refPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("ref_price"));
            position.targetRate = cursor.getDouble(cursor.getColumnIndexOrThrow("target_rate"));
            position.buyTs = cursor.getLong(cursor.getColumnIndexOrThrow("buy_ts"));
            position.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            result.add(position);
        }
        cursor.close();
        return result;
    }

    /**
     * An id with no matching row updates nothing and raises no error.
     */
    public void setStatus(long positionId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        writableDatabase().update(
            "position",
            values,
            "_id=?",
            new String[] {String.valueOf(positionId)}
        );
    }

    /**
     * Only the position row is removed; closed_trades rows that reference it through position_id
     * stay.
     */
    public void deletePosition(long positionId) {
        writableDatabase().delete(
            "position",
            "_id=?",
            new String[] {String.valueOf(positionId)}
        );
    }

    /**
     * Records the sale of the whole quantity at sellPrice, then marks the position SOLD. The
     * reference price falls back to sellPrice when the position has none. Profit is (net per round
     * − buy price) × qty; for instance, if netProceeds returned 9.5 for a buy price of 8 and a qty
     * of 100, profit would be 150.
     */
    public long markSold(Position position, double sellPrice) {
        double refPrice = position.refPrice > 0 ? position.refPrice : sellPrice;
        double net = FeeCalculator.netProceeds(sellPrice, refPrice);
        double profit = (net - position.buyPrice) * position.qty;

        ContentValues values = new ContentValues();
        values.put("position_id", position.id);
        values.put("name", position.name);
        values.put("qty", position.qty);
        values.put("buy_price", position.buyPrice);
        values.put("sell_price", sellPrice);
        values.put("reference_price", refPrice);
        values.put("net_per_round", net);
        values.put("profit_total", profit);
        values.put("sold_ts", System.currentTimeMillis());

        long id = writableDatabase().insert("closed_trades", null, values);
        setStatus(position.id, Position.SOLD);
        return id;
    }

    /**
     * Most recent sale first, with ties broken by higher id.
     */
    public List<ClosedTrade> listClosed() {
        List<ClosedTrade> result = new ArrayList<>();
        Cursor cursor = readableDatabase().query(
            "closed_trades",
            null,
            null,
            null,
            null,
            null,
            "sold_ts DESC, _id DESC"
        );
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            ClosedTrade trade = new ClosedTrade();
            trade.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            trade.positionId = cursor.getLong(cursor.getColumnIndexOrThrow("position_id"));
            trade.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            trade.qty = cursor.getLong(cursor.getColumnIndexOrThrow("qty"));
            trade.buyPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("buy_price"));
            trade.sellPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("sell_price"));
            trade.referencePrice = cursor.getDouble(cursor.getColumnIndexOrThrow("reference_price"));
            trade.netPerRound = cursor.getDouble(cursor.getColumnIndexOrThrow("net_per_round"));
            trade.profitTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("profit_total"));
            trade.soldTs = cursor.getLong(cursor.getColumnIndexOrThrow("sold_ts"));
            result.add(trade);
        }
        cursor.close();
        return result;
    }

    /**
     * COALESCE turns the NULL that SUM gives on an empty table into 0.
     */
    public double realizedProfit() {
        double total = 0;
        Cursor cursor = readableDatabase().rawQuery(
            "SELECT COALESCE(SUM(profit_total),0) FROM closed_trades",
            null
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                total = cursor.getDouble(0);
            }
            cursor.close();
        }
        return total;
    }

    /**
     * The linked position id has to be read before the trade row is deleted, because it cannot be
     * recovered afterwards.
     */
    public void undoSold(long closedId) {
        Cursor cursor = readableDatabase().query(
            "closed_trades",
            new String[] {"position_id"},
            "_id=?",
            new String[] {String.valueOf(closedId)},
            null,
            null,
            null
        );
        // -1 means the trade was not found. The delete then matches nothing and no status changes.
        long positionId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                positionId = cursor.getLong(0);
            }
            cursor.close();
        }
        writableDatabase().delete("closed_trades", "_id=?", new String[] {String.valueOf(closedId)});
        if (positionId >= 0) {
            setStatus(positionId, Position.HOLDING);
        }
    }

    /**
     * Unlike undoSold, this leaves the linked position in SOLD status.
     */
    public void deleteClosed(long closedId) {
        writableDatabase().delete("closed_trades", "_id=?", new String[] {String.valueOf(closedId)});
    }

    /**
     * Builds one Eval per HOLDING position, in listPositions order, and runs one latestPrice query
     * for each. The priced flag tells callers whether a real snapshot price was used.
     */
    public List<Eval> evaluations() {
        List<Eval> result = new ArrayList<>();
        List<Position> positions = listPositions(Position.HOLDING);
        for (Position position : positions) {
            Double current = latestPrice(position.ammoId);
            Eval eval;
            if (current == null || current <= 0) {
                // No usable price yet: value the position at its buy price
                eval = new Eval();
                eval.position = position;
                eval.currentPrice = position.buyPrice;
                // Falls back to the buy price when the position has no positive reference price.
                eval.referencePrice = position.refPrice > 0 ? position.refPrice : position.buyPrice;
                eval.netPerRound = position.buyPrice;
                eval.profitPerRound = 0;
                // For example, a buy price of 12 and a qty of 50 give a cost and market value of
                // 600 each, with profit 0.
                eval.costTotal = position.buyPrice * position.qty;
                eval.marketValue = eval.costTotal;
                eval.profitTotal = 0;
                eval.profitRate = 0;
                eval.priced = false;
            } else {
                eval = PortfolioCalculator.evaluate(position, current);
                eval.priced = true;
            }
            result.add(eval);
        }
        return result;
    }

    /**
     * Reads positions and prices from the database again on every call.
     */
    public Summary summary() {
        return PortfolioCalculator.summarize(evaluations());
    }

    /**
     * Computes statistics over every snapshot in the last days days; the limit of 0 means no cap
     * on rows. An empty window returns count 0, all numeric fields 0 and an empty seriesText.
     */
    public Stats stats(long ammoId, int days) {
        List<PricePoint> points = recentPrices(ammoId, days, 0);
        Stats stats = new Stats();
        stats.count = points.size();
        if (points.isEmpty()) {
            return stats;
        }

        List<Double> prices = new ArrayList<>();
        StringBuilder series = new StringBuilder();
        double sum = 0;
        // min and max start at the extremes so the first price replaces both.
        stats.min = Double.MAX_VALUE;
        stats.max = -Double.MAX_VALUE;

        for (PricePoint point : points) {
            prices.add(point.price);
            sum += point.price;
            stats.min = Math.min(stats.min, point.price);
            stats.max = Math.max(stats.max, point.price);
            if (series.length() > 0) {
                series.append(", ");
            }
            // %.0f rounds each price to a whole number, so 3.6 becomes "4". Entries are joined
            // with ", ".
            series.append(String.format(Locale.CHINA, "%.0f", point.price));
        }

        // Points arrive in ascending ts order, so first is the oldest price and last is the
        // newest.
        stats.first = prices.get(0);
        stats.last = prices.get(prices.size() - 1);
        stats.avg = sum / prices.size();
        // Percent change. For example, a first price of 3 and a last of 4 give 33.33. A first
        // price of 0 or below yields 0 to avoid dividing by it.
        stats.changePct = stats.first > 0 ? (stats.last - stats.first) / stats.first * 100.0 : 0;

        // Share of prices in the window that are at or below the latest price
        List<Double> sorted = new ArrayList<>(prices);
        Collections.sort(sorted);
        int atOrBelow = 0;
        for (double value : sorted) {
            if (value <= stats.last) {
                atOrBelow++;
            }
        }
        // The latest price always counts itself, so the result is above 0. For example, prices 3,
        // 5 and 4 with a last of 4 give 2 of 3, which is 66.67.
        stats.percentile = atOrBelow * 100.0 / sorted.size();
        stats.seriesText = series.toString();
        return stats;
    }

    /**
     * Writes positions of every status and all closed trades. Row ids, ammo ids and price
     * snapshots are left out, so importJson re-links ammo by name. The recent array and theme
     * value are always written empty.
     */
    public String exportJson() {
        try {
            JSONObject root = new JSONObject();
            // A format marker that importJson does not read.
            root.put("v", 1);

            JSONArray holdings = new JSONArray();
            for (Position position : listPositions(-1)) {
                JSONObject item = new JSONObject();
                item.put("name", position.name == null ? "" : position.name);
                item.put("caliber", position.caliber == null ? "" : position.caliber);
                item.put("buy", position.buyPrice);
                item.put("qty", position.qty);
                item.put("ref", position.refPrice);
                item.put("buy_ts", position.buyTs);
                item.put("qty_per_group", position.qtyPerGroup);
                item.put("target_rate", position.targetRate);
                item.put("status", position.status);
                holdings.put(item);
            }
            root.put("holdings", holdings);

            JSONArray closed = new JSONArray();
            for (ClosedTrade trade : listClosed()) {
                JSONObject item = new JSONObject();
                item.put("name", trade.name == null ? "" : trade.name);
                item.put("qty", trade.qty);
                item.put("buy", trade.buyPrice);
                item.put("sell", trade.sellPrice);
                item.put("ref", trade.referencePrice);
                item.put("net", trade.netPerRound);
                item.put("profit", trade.profitTotal);
                item.put("ts", trade.soldTs);
                closed.put(item);
            }
            root.put("closed", closed);
            root.put("recent", new JSONArray());
            root.put("theme", "");
            return root.toString();
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, so callers are not forced to catch it.
            throw new IllegalStateException("导出本地数据失败", e);
        }
    }

    /**
     * Replaces all positions and closed trades with the contents of json. Unparseable text, or a
     * missing holdings array, returns before anything is deleted. Ammo and price tables are not
     * cleared, and ensureAmmo reuses existing ammo rows by name.
     */
    public void importJson(String json) {
        JSONObject root;
        JSONArray holdings;
        JSONArray closed;
        try {
            root = new JSONObject(json);
            holdings = root.optJSONArray("holdings");
            closed = root.optJSONArray("closed");
        } catch (Exception ignored) {
            return;
        }
        if (holdings == null) {
            return;
        }
        // A missing closed array counts as empty, so existing closed trades are still wiped.
        if (closed == null) {
            closed = new JSONArray();
        }

        SQLiteDatabase db = writableDatabase();
        // The deletes and inserts share one transaction. Any exception skips
        // setTransactionSuccessful, so endTransaction rolls everything back and the earlier data
        // stays.
        db.beginTransaction();
        try {
            db.delete("position", null, null);
            db.delete("closed_trades", null, null);

            for (int i = 0; i < holdings.length(); i++) {
                JSONObject item = holdings.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (item == null) {
                    continue;
                }
                String name = item.optString("name", "");
                String caliber = item.optString("caliber", "");
                double ref = item.optDouble("ref", 0);
                // The reference price from the file updates an existing ammo row only when it is
                // positive.
                long ammoId = ensureAmmo(name, caliber, ref);
                Position position = new Position();
                position.ammoId = ammoId;
                position.name = name;
                position.caliber = caliber;
                position.buyPrice = item.optDouble("buy", 0);
                position.qty = item.optLong("qty", 0);
                // Defaults for absent fields are qty_per_group 1, target_rate 0.15 and status 0. A
                // buy_ts of 0 makes addPosition use the current time.
                position.qtyPerGroup = item.optInt("qty_per_group", 1);
                position.refPrice = ref;
                position.targetRate = item.optDouble("target_rate", 0.15);
                position.buyTs = item.optLong("buy_ts", 0);
                position.status = item.optInt("status", 0);
                addPosition(position);
            }

            for (int i = 0; i < closed.length(); i++) {
                JSONObject item = closed.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                // Exported trades carry no position ids, so every imported trade gets position_id
                // 0.
                values.put("position_id", 0);
                values.put("name", item.optString("name", ""));
                values.put("qty", item.optLong("qty", 0));
                values.put("buy_price", item.optDouble("buy", 0));
                values.put("sell_price", item.optDouble("sell", 0));
                values.put("reference_price", item.optDouble("ref", 0));
                values.put("net_per_round", item.optDouble("net", 0));
                values.put("profit_total", item.optDouble("profit", 0));
                values.put("sold_ts", item.optLong("ts", 0));
                db.insert("closed_trades", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Holds the result of stats. changePct and percentile are percentages, and percentile ranges
     * from above 0 up to 100.
     */
    public static class Stats {
        public int count;
        public double first;
        public double last;
        public double min;
        public double max;
        public double avg;
        public double percentile;
        public double changePct;
        /**
         * Starts as an empty string, so an empty window yields "" rather than null.
         */
        public String seriesText = "";
    }
}

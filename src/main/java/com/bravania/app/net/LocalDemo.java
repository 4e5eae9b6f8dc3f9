/*
 * Answers the app's data requests offline from a fixed in-memory table of six ammo items,
 * returning every response as a JSON string. The feed, price list, option list and AI prompt read
 * item fields directly, and detail objects come from itemJson, which adds tax figures from
 * deposit, feeRate and netProceeds and a break-even price from breakEven. ammoHistory synthesizes
 * a price series from an item's price and 7-day trend, then passes it to buildDemoForecast for a
 * 14-point projection. DATA is only read here, so the public methods can be called in any order.
 */
package com.bravania.app.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class LocalDemo {
    private LocalDemo() {}

    /**
     * Per-item metrics: pct30 is a 0–100 percentile, trend7 a percent change, cv a volatility
     * ratio and z a z-score. confidence is not a constructor argument and stays 1.0.
     */
    private static final class Item {
        String id, name, caliber, grade, color;
        double price, ref, index, pct30, trend7, cv, z, optimal, confidence = 1.0;

        Item(String id, String name, String caliber, double price, double ref,
             double index, double pct30, double trend7, double cv, double z,
             double optimal, String grade, String color) {
            this.id = id; this.name = name; this.caliber = caliber; this.price = price;
            this.ref = ref; this.index = index; this.pct30 = pct30; this.trend7 = trend7;
            this.cv = cv; this.z = z; this.optimal = optimal; this.grade = grade; this.color = color;
        }
    }

    /**
     * Array order matters: feed assigns rank by position, starting at 1, and find falls back to
     * the first entry.
     */
    private static final Item[] DATA = new Item[]{
            new Item("90002", "5.45x39mm BT", "5.45x39mm", 287, 360, 74.2, 18.0, -9.4, 0.052, -1.12, 293, "可以囤", "good"),
            new Item("90003", "7.62x39mm PS", "7.62x39mm", 251, 300, 66.8, 26.0, -6.1, 0.061, -0.72, 256, "可以囤", "good"),
            new Item("90001", "5.56x45mm M855A1", "5.56x45mm", 405, 500, 58.3, 38.0, -3.2, 0.071, -0.31, 413, "观望", "watch"),
            new Item("90005", "9x19mm Pst", "9x19mm", 96, 110, 49.1, 52.0, 1.4, 0.083, 0.18, 98, "观望", "watch"),
            new Item("90004", "7.62x51mm M61", "7.62x51mm", 1212, 1300, 41.6, 68.0, 6.7, 0.094, 0.63, 1236, "观望", "watch"),
            new Item("90006", "6.8x51mm AP", "6.8x51mm", 2158, 2400, 32.4, 82.0, 11.2, 0.112, 1.24, 2201, "不建议囤", "low")
    };

    /**
     * Linear scan by id. A null or unknown id returns DATA[0] instead of failing, so history and
     * prompt requests always get an item.
     */
    private static Item find(String ammoId) {
        for (Item it : DATA) if (it.id.equals(ammoId)) return it;
        return DATA[0];
    }

    /**
     * Builds the full detail object for one item. rank is supplied by the caller, and all derived
     * fields are computed from the item's stored metrics.
     */
    private static JSONObject itemJson(Item it, int rank) throws Exception {
        JSONObject o = new JSONObject();
        o.put("ammo_id", it.id).put("name", it.name).put("caliber", it.caliber);
        o.put("price", it.price).put("reference_price", it.ref);
        o.put("buy_index", it.index).put("grade", it.grade).put("grade_color", it.color);
        o.put("rank", rank);

        JSONObject c = new JSONObject();
        // Component scores scale the metrics. For the first item, pct30 18 gives 0.3*82 = 24.6,
        // and trend7 -9.4 gives 0.6*(9.4+5) = 8.64, rounded to 8.6. The other three components are
        // constants.
        c.put("percentile", round1(0.3 * (100.0 - it.pct30))).put("trend", round1(0.6 * (-it.trend7 + 5.0)))
                .put("volatility", 9.0).put("profit_room", 15.0).put("liquidity", 8.0);
        o.put("components", c);

        // The 7-day and same-window percentiles are fixed offsets from pct30 and are not clamped,
        // so 82 becomes 86.
        o.put("percentile_7d", it.pct30 + 4.0).put("percentile_30d", it.pct30).put("same_window_percentile", it.pct30 + 2.0);
        o.put("trend_3d", it.trend7 / 2.0).put("trend_7d", it.trend7).put("trend_14d", it.trend7 * 0.6);
        o.put("volatility_14d", it.cv).put("liquidity_score", 78.0);
        // The 30-day mean moves against z: 287*(1+1.12*0.05) = 303.072, rounded to 303.07. The
        // median is price*0.99 and is not rounded.
        o.put("mean_30d", Math.round(it.price * (1.0 - it.z * 0.05) * 100.0) / 100.0).put("median_30d", it.price * 0.99);
        o.put("z_score", it.z).put("confidence", it.confidence).put("anomaly_penalty", 0);
        o.put("optimal_sell_price", it.optimal).put("profit_room", 0.18);
        o.put("reference_price_desc", "代理估值中枢（默认近 30 日成交价中位数）");
        // For example, 287/360 = 0.79722…, which rounds to 0.7972.
        o.put("price_over_reference", round4(it.price / it.ref));

        // The tax object is kept because the reasons list below reads its rate fields back by key,
        // so those keys must match taxJson.
        JSONObject tax = taxJson(it.price, it.ref);
        o.put("tax", tax);
        // The break-even price is the sale price whose net proceeds cover the current price. For
        // 287 against ref 360, 287/0.87 ≈ 329.89, so the upside is 0.1494.
        double bp = breakEven(it.price, it.ref);
        o.put("break_even_price", round2(bp));
        o.put("break_even_upside", round4(bp / it.price - 1.0));

        JSONArray sigs = new JSONArray();
        // Each signal is added independently. The first item passes the z, trend and cv checks
        // (-1.12, -9.4, 0.052) but not the pct30 > 70 check.
        if (it.z < -0.5) sigs.put("低于30日均价 " + String.format(Locale.CHINA, "%.2f", -it.z) + " 个标准差，存在均值回归空间");
        if (it.trend7 < -5) sigs.put("近7日回调 " + String.format(Locale.CHINA, "%.1f", -it.trend7) + "%，可分批建仓");
        if (it.cv < 0.06) sigs.put("波动率低，价格稳定，适合慢慢囤");
        if (it.pct30 > 70) sigs.put("当前处于近30日高位，追高风险");
        o.put("signals", sigs);
        o.put("hold_window", "条件化建议：分 2~3 批建仓，达到目标利润率分批出。");

        JSONArray reasons = new JSONArray();
        reasons.put("融合分位 " + it.pct30 + "，价格越低于历史越适合囤");
        reasons.put("7日趋势 " + String.format(Locale.CHINA, "%+.1f", it.trend7) + "%");
        reasons.put("14日波动率 " + String.format(Locale.CHINA, "%.3f", it.cv));
        reasons.put("按税费模型算的税费后利润空间");
        // optDouble yields NaN if a key is missing, which would show up in the text.
        reasons.put("当前价卖出：保证金 " + tax.optDouble("deposit_rate") + "% + 手续费 " + tax.optDouble("fee_rate") + "%（总成本 " + tax.optDouble("total_cost_rate") + "%），到手 " + tax.optDouble("net_rate") + "%");
        reasons.put("流动性快照密度");
        o.put("reasons", reasons);
        return o;
    }

    /**
     * A limit of zero or less returns every item. Otherwise items are taken in DATA order until
     * limit is reached.
     */
    public static String feed(int limit) throws Exception {
        JSONObject root = new JSONObject();
        root.put("as_of", "演示数据").put("computed_by", "local-demo").put("algorithm", "v3-tax-aware");
        root.put("index_scale", "0-100，越高越推荐囤货");
        JSONObject w = new JSONObject();
        w.put("percentile", 30).put("trend", 20).put("volatility", 15).put("profit_room", 25).put("liquidity", 10);
        root.put("weights", w);
        JSONObject cm = new JSONObject();
        cm.put("deposit", "保证金约 3%，上架即扣且不退还");
        cm.put("fee", "手续费约 10%，售出后扣除；挂售价高于参考价越多，费率按档位递增");
        cm.put("effective", "总成本通常 13%~15%，到手约 87%（官方未公布公式，此处按分段模型测算）");
        cm.put("reference_price", "没有系统参考价，R 为估算中枢（默认近 30 日成交价中位数）");
        cm.put("source", "玩家实测 + 官方公开资料核实");
        root.put("cost_model", cm);
        JSONArray arr = new JSONArray();
        int i = 0;
        for (Item it : DATA) {
            if (limit > 0 && i >= limit) break;
            // Pre-increment makes ranks start at 1.
            arr.put(itemJson(it, ++i));
        }
        // count is always the table size, so it can exceed the length of items when limit cuts the
        // list.
        root.put("count", DATA.length).put("items", arr).put("source", "local-demo")
                .put("offline_note", "当前是演示数据，登录后会自动换成真实行情。");
        return root.toString();
    }

    /**
     * Returns a short record for every item, in table order; count equals the table size.
     */
    public static String ammoOptions() throws Exception {
        JSONArray arr = new JSONArray();
        for (Item it : DATA) {
            JSONObject o = new JSONObject();
            o.put("ammo_id", it.id).put("name", it.name).put("caliber", it.caliber)
                    .put("price", it.price).put("reference_price", it.ref).put("buy_index", it.index);
            arr.put(o);
        }
        return new JSONObject().put("count", arr.length()).put("options", arr).toString();
    }

    /**
     * Filters by keyword, then sorts. A null or blank query keeps all items.
     */
    public static String ammoPrices(String q, String sort) throws Exception {
        if (q == null) q = "";
        // The keyword is trimmed and lowercased so matching ignores case. The id is compared as
        // stored, without lowercasing.
        final String kw = q.trim().toLowerCase(Locale.CHINA);
        final List<JSONObject> list = new ArrayList<>();
        for (Item it : DATA) {
            if (!kw.isEmpty()
                    && !it.name.toLowerCase(Locale.CHINA).contains(kw)
                    && !it.caliber.toLowerCase(Locale.CHINA).contains(kw)
                    && !it.id.contains(kw)) continue;
            JSONObject o = new JSONObject();
            o.put("ammo_id", it.id).put("name", it.name).put("caliber", it.caliber)
                    .put("price", it.price).put("reference_price", it.ref)
                    .put("buy_index", it.index).put("grade", it.grade).put("grade_color", it.color)
                    .put("percentile_30d", it.pct30).put("percentile_7d", it.pct30 + 4.0)
                    .put("trend_7d", it.trend7).put("mean_30d", Math.round(it.price * (1.0 - it.z * 0.05) * 100.0) / 100.0)
                    .put("median_30d", it.price * 0.99).put("optimal_sell_price", it.optimal)
                    .put("confidence", 1.0).put("low_30d", Math.round(it.price * 0.9 * 100) / 100.0)
                    .put("high_30d", Math.round(it.price * 1.09 * 100) / 100.0).put("samples_30d", 90);
            JSONArray s = new JSONArray(); s.put("演示数据，不是真实行情");
            o.put("signals", s);
            list.add(o);
        }
        // A null sort means name order. Any unrecognized key also falls to the name comparison in
        // the default branch.
        final String srt = sort != null ? sort : "name";
        // Collections.sort is stable, so ties keep table order.
        Collections.sort(list, (a, b) -> {
            switch (srt) {
                case "price_asc":  return Double.compare(a.optDouble("price", 0), b.optDouble("price", 0));
                case "price_desc": return Double.compare(b.optDouble("price", 0), a.optDouble("price", 0));
                case "index_desc": return Double.compare(b.optDouble("buy_index", 0), a.optDouble("buy_index", 0));
                case "pct_asc":    return Double.compare(a.optDouble("percentile_30d", 50), b.optDouble("percentile_30d", 50));
                default:           return String.valueOf(a.optString("name")).compareTo(b.optString("name"));
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject o : list) arr.put(o);
        // total is the table size and count the number of matches. q echoes the query untrimmed,
        // and sort echoes the key actually used.
        return new JSONObject().put("as_of", "演示数据").put("computed_by", "local-demo")
                .put("total", DATA.length).put("count", arr.length())
                .put("q", q != null ? q : "").put("sort", srt)
                .put("note", "当前是演示数据，登录后会自动换成真实行情。")
                .put("items", arr).toString();
    }

    /**
     * Synthesizes a price series for one item and attaches summary statistics and a forecast.
     */
    public static String ammoHistory(String ammoId, int days) throws Exception {
        Item it = find(ammoId);
        long now = System.currentTimeMillis() / 1000L;
        // days is clamped to 1..90, and there are six samples per day, clamped to 6..360. d=7
        // gives n=42 and step=604800/42=14400 s (4 h). d=90 gives n=360 and step=21600 s.
        int d = Math.max(1, Math.min(90, days));
        int n = Math.max(6, Math.min(360, d * 6));
        long step = Math.max(900, (d * 86400L) / n);
        double[] vals = new double[n];
        double mn = Double.MAX_VALUE, mx = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // t is in days and is at most 0, so the newest sample has t=0.
            double t = (i - (n - 1)) * step / 86400.0;
            // Adds a 6% wave with a 1.2-day period, a 2% wave with a 0.5-day period, and a ramp
            // from trend7% at the oldest sample to 0 at the newest. A negative trend therefore
            // makes older prices higher. At the newest sample only the cosine term remains, so the
            // price is price*0.98.
            double cyc = Math.sin(t * 2.0 * Math.PI / 1.2) * 0.06
                    + Math.cos(t * 2.0 * Math.PI / 0.5) * 0.02
                    + ((double) (n - 1 - i) / (n - 1)) * (it.trend7 / 100.0);
            // Floors each value at 1.0, which keeps the later log calls non-negative.
            vals[i] = Math.max(1.0, it.price * (1.0 - cyc));
            mn = Math.min(mn, vals[i]); mx = Math.max(mx, vals[i]);
        }
        // The sorted copy serves percentiles, median, p20/p80 and the forecast's percentiles.
        double[] sorted = vals.clone(); Arrays.sort(sorted);
        double sum = 0; for (double v : vals) sum += v;
        double mean = sum / n;
        double var = 0; for (double v : vals) { double dd = v - mean; var += dd * dd; }
        // This is the population standard deviation (divided by n).
        double std = Math.sqrt(var / n);

        JSONArray points = new JSONArray();
        for (int i = 0; i < n; i++) {
            // The percentile is the share of samples at or below the value, so the highest sample
            // scores 100.
            int cnt = 0; for (double s : sorted) if (s <= vals[i]) cnt++;
            JSONObject p = new JSONObject();
            // The newest point is one step before now, and the oldest is n steps before.
            p.put("ts", now - (n - i) * step)
                    .put("price", Math.round(vals[i] * 100) / 100.0)
                    .put("percentile", Math.round((cnt * 100.0 / n) * 10.0) / 10.0)
                    .put("window_tag", i % 3 == 0 ? "evening" : "day");
            points.put(p);
        }
        // The forecast horizon grows with the window: 1 day gives 0.5, up to 7 gives 1, up to 30
        // gives 3, otherwise 7 days.
        double futureDays = d <= 1 ? 0.5 : (d <= 7 ? 1 : (d <= 30 ? 3 : 7));
        JSONObject forecast = buildDemoForecast(vals, step, futureDays, now, sorted);
        return new JSONObject().put("ammo_id", it.id).put("days", d).put("count", n)
                .put("min", Math.round(mn * 100) / 100.0).put("max", Math.round(mx * 100) / 100.0)
                .put("mean", Math.round(mean * 100) / 100.0).put("std", Math.round(std * 100) / 100.0)
                .put("median", sorted.length % 2 == 1
                        ? sorted[sorted.length / 2]
                        : (sorted[sorted.length / 2 - 1] + sorted[sorted.length / 2]) / 2.0)
                .put("reference_price", it.ref)
                .put("p20", sorted[Math.max(0, (int) (0.20 * n))])
                .put("p80", sorted[Math.min(n - 1, (int) (0.80 * n))])
                .put("forecast", forecast)
                .put("points", points).toString();
    }

    /** 演示版预测：加权对数趋势 + 残差回复 + 周期拟合。 */
    private static JSONObject buildDemoForecast(double[] vals, long step, double futureDays,
                                                long now, double[] sorted) throws JSONException {
        // Fits only the most recent samples, at most 96 of them.
        int n = vals.length;
        int window = Math.min(n, 96);
        int start = n - window, end = n - 1;
        double[] x = new double[window], yLog = new double[window], w = new double[window];
        // The window span in days is floored at 0.25 so later divisions stay finite.
        double spanDays = Math.max(0.25, (end - start) * step / 86400.0);
        // With k=-1.6, weights are exp(1.6*x/span). Because x is at most 0, the newest point
        // weighs 1 and the oldest about exp(-1.6) ≈ 0.20.
        double k = -1.6, wSumX = 0, wSumY = 0, sumWW = 0;
        for (int i = 0; i < window; i++) {
            // x is in days relative to the newest sample in the window, so x[window-1] = 0.
            x[i] = -(end - (start + i)) * step / 86400.0;
            yLog[i] = Math.log(Math.max(1.0, vals[start + i]));
            w[i] = Math.exp(-x[i] * k / spanDays);
            sumWW += w[i]; wSumX += x[i] * w[i]; wSumY += w[i] * yLog[i];
        }
        // 加权中心
        double xc = wSumX / sumWW, yc = wSumY / sumWW;
        // Weighted sums for least squares on log price against days.
        double sxx = 0, sxy = 0, syy = 0;
        for (int i = 0; i < window; i++) {
            sxx += w[i] * (x[i] - xc) * (x[i] - xc);
            sxy += w[i] * (x[i] - xc) * (yLog[i] - yc);
            syy += w[i] * (yLog[i] - yc) * (yLog[i] - yc);
        }
        // The slope is in log price per day and is clamped to ±0.10. It is 0 when x has no spread,
        // as with a single point.
        double slope = sxx > 0 ? Math.max(-0.10, Math.min(0.10, sxy / sxx)) : 0.0;
        double intercept = yc - slope * xc;
        // yEnd is the fitted log price at x=0, the anchor for every forecast point.
        double yEnd = intercept + slope * x[window - 1];
        // Residual spread is kept in weighted form for R² and unweighted form for the noise
        // estimates.
        double ssRes = 0, rawSS = 0, sxSS = 0;
        double[] residual = new double[window];
        for (int i = 0; i < window; i++) {
            double fit = intercept + slope * x[i];
            residual[i] = yLog[i] - fit;
            ssRes += w[i] * residual[i] * residual[i];
            rawSS += residual[i] * residual[i];
            sxSS += (x[i] - xc) * (x[i] - xc);
        }
        // Weighted R² of the trend, clamped to 0..1.
        double trendR2 = syy > 0 ? Math.max(0.0, Math.min(1.0, 1.0 - ssRes / syy)) : 0.0;
        // Uses window-2 degrees of freedom, floored at 1, so tiny windows do not divide by zero.
        double residStd = Math.sqrt(rawSS / Math.max(1, window - 2));
        double snr = sxSS > 0 ? Math.abs(slope) * Math.sqrt(sxSS) / (residStd + 1e-12) : 0.0;
        // Maps R² linearly so that 0.05 gives 0 and 0.60 gives 1. For example, R² 0.30 gives about
        // 0.45.
        double confidence = Math.max(0.0, Math.min(1.0, (trendR2 - 0.05) / 0.55));
        // The fraction of the slope carried forward. An SNR of 2 gives (1-e^-1)*0.85 ≈ 0.54, which
        // is then scaled by confidence and by window/24, capped at 1 (a window of 6 gives 0.25).
        double slopeDrift = (1.0 - Math.exp(-snr / 2.0)) * 0.85
                * confidence * Math.min(1.0, window / 24.0);

        // 周期拟合（波峰波谷振荡）：扫频率，OLS 拟合 sin+cos，残差不解释就置零
        double residVar = 0; for (double r : residual) residVar += r * r;
        // RMS of the trend residuals; it sets the minimum and maximum accepted cycle amplitude.
        double residRms = Math.sqrt(residVar / Math.max(1, window));
        // cycleR2 starts at -1 so the first usable period always replaces the defaults.
        double amp = 0, theta = 0, cycle = 0, cycleR2 = -1;
        // The shortest period is two sample steps, and never under 0.25 day. A 4-hour step gives
        // 0.333 day.
        double pmin = Math.max(step / 86400.0, 1.0 / 1440.0) * 2.0;
        pmin = Math.max(pmin, 0.25);
        // The longest period is half the span, capped at the larger of 3 days and three horizons.
        // For d=7 this is min(3.417, 3) = 3.
        double pmax = Math.min(spanDays * 0.5, Math.max(3.0, futureDays * 3.0));
        // The sweep runs only with enough points, a real period range and non-zero residuals.
        // Otherwise the defaults lead to rejection below.
        if (window >= 14 && pmax > pmin * 1.2 && residVar > 1e-12) {
            for (int t = 0; t < 24; t++) {
                // 24 periods spaced geometrically from pmin to pmax inclusive.
                double p = pmin * Math.pow(pmax / pmin, t / 23.0);
                double omega = 2.0 * Math.PI / p;
                double[] sc = new double[window], cc = new double[window];
                double sc2 = 0, cc2 = 0, scc = 0, scry = 0, ccry = 0;
                for (int i = 0; i < window; i++) {
                    sc[i] = Math.sin(x[i] * omega); cc[i] = Math.cos(x[i] * omega);
                    sc2 += sc[i] * sc[i]; cc2 += cc[i] * cc[i]; scc += sc[i] * cc[i];
                    scry += sc[i] * residual[i]; ccry += cc[i] * residual[i];
                }
                // Solves the 2×2 normal equations for the sin and cos coefficients. Near-singular
                // systems, where the columns are collinear or vanish, are skipped.
                double det = sc2 * cc2 - scc * scc;
                if (det < 1e-9) continue;
                double sinCoef = (cc2 * scry - ccry * scc) / det;
                double cosCoef = (ccry * sc2 - scry * scc) / det;
                double rss = 0;
                for (int i = 0; i < window; i++) {
                    double e = residual[i] - (sinCoef * sc[i] + cosCoef * cc[i]);
                    rss += e * e;
                }
                // R² is measured against the unweighted residual variance; the best period wins.
                double r2 = 1.0 - rss / residVar;
                if (r2 > cycleR2) {
                    cycleR2 = r2;
                    // Rewrites a·sin+b·cos as amp·sin(ωx+theta), with theta = atan2(b, a).
                    amp = Math.hypot(sinCoef, cosCoef);
                    theta = Math.atan2(cosCoef, sinCoef);
                    cycle = p;
                }
            }
        }
        // Drops a weak cycle (R² under 0.18, or amplitude under 0.3 RMS) by zeroing amp, which
        // disables every later cycle term. An accepted amplitude is capped at 1.6 RMS.
        if (cycleR2 < 0.18 || amp < residRms * 0.3) { amp = 0; cycle = 1.0; theta = 0; }
        else amp = Math.min(amp, residRms * 1.6);

        // 向中枢回归
        double[] sortedLog = yLog.clone(); Arrays.sort(sortedLog);
        // For an even window this takes the upper-middle log value.
        double median = sortedLog[window / 2];
        double varLog = 0; for (double v : yLog) varLog += (v - yc) * (v - yc);
        // The spread is measured around the weighted center yc, not the plain mean.
        double std = Math.sqrt(varLog / window);
        double lastLog = Math.log(Math.max(1.0, vals[n - 1]));
        double gap = Math.abs(lastLog - median);
        double scale = Math.max(std * 2.5, 1e-6);
        // The last price's distance from the median, in units of 2.5 std, capped at 1.
        double reversion = Math.min(1.0, gap / scale);
        // A larger gap shortens the decay: 5 days with no gap, 2.5 days at full reversion. It also
        // weakens the trend, down to 0.7.
        double decayDays = 5.0 / (reversion + 1.0);
        double slopeAtten = 1.0 - reversion * 0.3;
        // Cycles near a 1-day period (within 0.15 day) fade over 5 days, others over 2.5 days.
        double cyclePersist = amp > 0 && Math.abs(cycle - 1.0) < 0.15 ? 5.0 : 2.5;
        // The part of the last log price explained by neither trend nor cycle (the cycle at x=0 is
        // sin(theta)*amp). It decays exponentially in the forecast.
        double randomRemain = lastLog - yEnd - Math.sin(theta) * amp;

        JSONArray pts = new JSONArray();
        // 14 points evenly spaced over the horizon.
        for (int i = 1; i <= 14; i++) {
            double t = futureDays * i / 14.0;
            // t/(t/4+1) saturates, so trend drift never exceeds four days' worth: t=4 gives 2.
            double value = yEnd + slopeDrift * slopeAtten * slope * (t / (t / 4.0 + 1.0))
                    + Math.exp(-t / decayDays) * randomRemain;
            if (amp > 0) value += Math.sin(t * 2.0 * Math.PI / cycle + theta) * amp * Math.exp(-t / cyclePersist);
            double p = Math.exp(value);
            // The log-space band widens with √t and is capped at 0.25.
            double band = Math.min(0.25, residStd * (Math.sqrt(t) * 0.5 + 1.0));
            // Percentiles are ranked against the whole history and clamped to 1..99.
            int below = 0; for (double s : sorted) if (s <= p) below++;
            // Guarantees each timestamp is at least i seconds after now.
            long ts = now + Math.max(i, (long) (t * 86400.0));
            JSONObject pt = new JSONObject();
            pt.put("ts", ts).put("price", Math.round(p * 100) / 100.0)
                    .put("percentile", Math.round(Math.max(1, Math.min(99, (below * 100.0 / sorted.length))) * 10) / 10.0)
                    .put("lower", Math.round(Math.exp(value - band) * 100) / 100.0)
                    .put("upper", Math.round(Math.exp(value + band) * 100) / 100.0);
            pts.put(pt);
        }

        return new JSONObject().put("days", futureDays).put("points", pts)
                .put("method", "演示数据 · 显著性趋势 + 残差回复 + 周期")
                .put("note", "本地演示用与服务器同款的方向中性模型生成；联网后由服务器按真实往期数据计算。");
    }

    /**
     * Builds a prompt from fixed instructions, the item's metrics, the tax rules as text and the
     * question, and returns it alongside the item's detail object. A null or blank question is
     * replaced by a default one.
     */
    public static String aiPrompt(String ammoId, String question) throws Exception {
        Item it = find(ammoId);
        String q = (question == null || question.trim().isEmpty())
                ? "这批子弹现在适合囤吗？什么时候抛售最合适？"
                : question.trim();
        // The tax formula text mirrors deposit and feeRate. It ends with a heading for the app to
        // append local holding-profit data.
        StringBuilder sb = new StringBuilder();
        sb.append("【输出要求】\n")
                .append("1. 直接给最终结论，不要复述题目或规则，不要自问自答，不要展示思考过程（不要写「我们需要/应该/结论是」这类话）。\n")
                .append("2. 先一句话结论，再列 2~3 条简短依据，总字数 150 字以内。\n")
                .append("3. 用纯文本和口语，不要用 Markdown 符号（#、**、- 等）。\n")
                .append("4. 不要编造公告、版本号或来源；拿不到的信息就不提，不要说明访问失败。\n\n")
                .append("【演示数据（非真实行情）】\n")
                .append("- 弹种：").append(it.name).append("（").append(it.caliber).append("）\n")
                .append("- 购买指数：").append(it.index).append("/100，评级：").append(it.grade).append("\n")
                .append("- 现价 ").append(it.price).append("，参考价 ").append(it.ref).append("\n")
                .append("- 30日分位 ").append(it.pct30).append("，7日趋势 ").append(it.trend7)
                .append("%，14日波动率 ").append(it.cv).append("，z=").append(it.z).append("\n")
                .append("【税费模型】\n")
                .append("保证金=max(P*0.03, R*0.003)；费率 P<=R 为 0.10，R<P<=4.2R 为 0.10+0.001*ceil((P-R)/(0.04R))，P>4.2R 为惩罚区 0.13+0.005*(P/R-4.2)；")
                .append("到手=P-保证金-P*费率；利润=到手-B。单发哈夫币。\n\n")
                .append("【参考来源（可选）】\n")
                .append("- 我们的数据站：https://data-site.example/v/ammo_zr_yz")
                .append("（昨日倒子弹最高收益，收益已扣除手续费和保证金）\n")
                .append("- B 站博主 sample_creator：https://space.bilibili.com/100000001\n")
                .append("能获取就用上；获取不到就不用，不要在回答里说明访问失败。\n\n")
                .append("【用户问题】\n").append(q).append("\n")
                .append("【客户端补充的本地持仓利润数据】\n")
                .append("（由 APP 追加）\n");
        // The attached detail always carries rank 1.
        JSONObject ammo = itemJson(it, 1);
        JSONObject r = new JSONObject();
        r.put("prompt", sb.toString()).put("ammo", ammo)
                .put("news_available", false).put("news_note", "演示数据，未联网核实").put("computed_by", "local-demo");
        return r.toString();
    }

    /**
     * Always returns an empty announcement list.
     */
    public static String announcements() throws Exception {
        return new JSONObject().put("count", 0).put("announcements", new JSONArray())
                .put("note", "当前是演示数据，暂时没有公告。").toString();
    }

    /**
     * latest is JSON null, not an empty string.
     */
    public static String appVersion() throws Exception {
        return new JSONObject().put("has_update", false).put("latest", JSONObject.NULL)
                .put("note", "当前是演示数据，暂无版本信息。").toString();
    }

    // ---- 税费数学：保证金 / 费率 / 到手 ----

    private static double deposit(double price, double ref) {
        // 3% of price, with a floor of 0.3% of ref: 287 against 360 gives 8.61.
        return Math.max(price * 0.03, ref * 0.003);
    }

    /**
     * 10% up to ref. Above ref, the rate rises 0.1 point for each started 4%-of-ref step: 1.1R
     * gives ceil(2.5) = 3, so 0.103. Above 4.2R the penalty formula applies.
     */
    private static double feeRate(double price, double ref) {
        if (price <= ref) return 0.10;
        if (price > ref * 4.2) return 0.13 + 0.005 * (price / ref - 4.2);
        double tier = Math.ceil((price - ref) / (0.04 * ref));
        return 0.10 + 0.001 * tier;
    }

    private static double netProceeds(double price, double ref) {
        return price - deposit(price, ref) - price * feeRate(price, ref);
    }

    /**
     * Percentages are price-relative and rounded to 2 places. For 287 against 360: deposit 8.61,
     * fee 28.7, net 249.69, net rate 87.0, total cost 13.0.
     */
    private static JSONObject taxJson(double price, double ref) throws Exception {
        double dep = deposit(price, ref);
        double rate = feeRate(price, ref);
        double fee = price * rate;
        double net = price - dep - fee;
        JSONObject t = new JSONObject();
        t.put("deposit", round2(dep))
                .put("deposit_rate", round2(dep / price * 100.0))
                .put("fee_rate", round2(rate * 100.0))
                .put("fee", round2(fee))
                .put("net", round2(net))
                .put("net_rate", round2(net / price * 100.0))
                .put("penalty_zone", price > ref * 4.2)
                .put("total_cost_rate", round2((dep + fee) / price * 100.0));
        return t;
    }

    /** 收支平衡价：先倍增找上界，再二分求 netProceeds(B) >= P 的 B。 */
    private static double breakEven(double price, double ref) {
        // Starts at max(ref, price) and doubles at most 64 times until net proceeds cover price.
        // For 287 against 360, net(360) = 313.2 already does.
        double hi = Math.max(ref, price);
        for (int i = 0; i < 64 && netProceeds(hi, ref) < price; i++) hi *= 2.0;
        double lo = 0.0;
        // 128 halvings from 0 to hi. hi always meets the condition, so it is returned.
        for (int i = 0; i < 128; i++) {
            double mid = (lo + hi) / 2.0;
            if (netProceeds(mid, ref) >= price) hi = mid; else lo = mid;
        }
        return hi;
    }

    /**
     * Rounds half up at the given number of decimal places via scaling (round1 and round4 work the
     * same way).
     */
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }

    private static double round4(double v) { return Math.round(v * 10000.0) / 10000.0; }
}

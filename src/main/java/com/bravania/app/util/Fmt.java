/*
 * Static helpers that format amounts, ratios and timestamps in the Chinese locale, and parse typed
 * numbers with a fallback. abbrev falls back to num, and signedAbbrev builds on abbrev, so all
 * amounts share one two-decimal style.
 */
package com.bravania.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 数字 / 百分比 / 日期的统一格式（Locale.CHINA）。 */
public final class Fmt {

    private Fmt() { }

    /** 完整金额，两位小数，例如 1234567.5 → "1234567.50"。 */
    public static String num(double v) {
        return String.format(Locale.CHINA, "%.2f", v);
    }

    /** 简写金额：一万以下照常两位小数，往上缩成 K / M / B，例如 12345 → "12.35K"。 */
    public static String abbrev(double v) {
        double a = Math.abs(v);
        if (a >= 1e9) return String.format(Locale.CHINA, "%.2fB", v / 1e9);
        if (a >= 1e6) return String.format(Locale.CHINA, "%.2fM", v / 1e6);
        // The thresholds test the absolute value, so losses shrink too: -2500000 gives "-2.50M".
        // Below 10000 nothing is shortened, so 9999 stays "9999.00".
        if (a >= 1e4) return String.format(Locale.CHINA, "%.2fK", v / 1e3);
        return num(v);
    }

    /** 带符号的简写：零和盈利带 "+"，亏损本身带 "-"。 */
    public static String signedAbbrev(double v) {
        return (v >= 0 ? "+" : "") + abbrev(v);
    }

    /** 比例转带符号百分比：0.125 → "+12.50%"。 */
    public static String pct(double ratio) {
        // The %+ flag prints a sign on every result: -0.05 gives "-5.00%" and 0 gives "+0.00%".
        return String.format(Locale.CHINA, "%+.2f%%", ratio * 100);
    }

    /** 解析用户输入的数字；空白、解析失败或非有限值 → fallback。 */
    public static double parse(String s, double fallback) {
        if (s == null || s.trim().isEmpty()) return fallback;
        try {
            double v = Double.parseDouble(s.trim());
            // The strings "NaN" and "Infinity" parse without an exception, so this check is what
            // sends them to the fallback.
            return Double.isNaN(v) || Double.isInfinite(v) ? fallback : v;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** 毫秒时间戳 → "yyyy-MM-dd HH:mm"。 */
    public static String date(long millis) {
        // A new formatter is built on each call and uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }
}

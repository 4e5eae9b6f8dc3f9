/*
 * Stores the chosen theme id in its own preferences file and maps it by array position to a style,
 * a name, a description and preview colours. apply sets the style on an activity. color then reads
 * values from whatever theme the Context carries, so the typed accessors follow the selected theme
 * without storing any colour.
 */
package com.bravania.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import com.bravania.app.R;

/**
 * 主题：四套配色，选择存在 bravania_theme 里。
 * 颜色一律从当前主题的 bb* 属性取，换主题只需重建界面。
 */
public final class ThemeManager {
    private ThemeManager() { }

    /** 主题 id；未知 id 一律按晴空蓝处理。NAME_RES / DESC / PREVIEW 与它一一对应。 */
    public static final String[] IDS = {"sky", "warm", "mint", "dark"};
    public static final int[] NAME_RES = {
            R.string.theme_sky, R.string.theme_warm, R.string.theme_mint, R.string.theme_dark};
    public static final String[] DESC = {
            "清爽浅蓝，默认配色",
            "暖白底配黄铜金，像弹壳的光泽",
            "淡淡的薄荷绿，久看不累",
            "深底亮字，夜里看不刺眼"};
    /** 预览色：背景、卡片、主色、容器色（与 themes.xml 保持一致）。 */
    public static final int[][] PREVIEW = {
            {0xFFF3F7FC, 0xFFFFFFFF, 0xFF1E6FD9, 0xFFD8E7FC},
            {0xFFFAF6EE, 0xFFFFFFFF, 0xFFA36B10, 0xFFF6E3BC},
            {0xFFF1F8F5, 0xFFFFFFFF, 0xFF17896A, 0xFFC8EDDF},
            {0xFF10141A, 0xFF1A2029, 0xFF7FB2FF, 0xFF1F3A5F}};
    /**
     * Same order as IDS; index 0 also serves as the fallback style in color.
     */
    private static final int[] STYLES = {
            R.style.Theme_Bravania_Sky, R.style.Theme_Bravania_Warm,
            R.style.Theme_Bravania_Mint, R.style.Theme_Bravania_Dark};

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("bravania_theme", Context.MODE_PRIVATE);
    }

    private static int index(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        // Unknown or null ids map to position 0, so a stale stored value never indexes past the
        // arrays.
        return 0;
    }

    /** 当前主题 id（存的值不认识时给 sky）。 */
    public static String current(Context c) { return IDS[index(sp(c).getString("theme", IDS[0]))]; }

    /** 在 super.onCreate 之前调：套上存下的主题。 */
    public static void apply(Activity a) { a.setTheme(STYLES[index(current(a))]); }

    /** 存下新主题并重建当前页面。 */
    public static void setAndRestart(Activity a, String id) {
        // The id is stored as given, even if unknown; current maps it back to "sky" on read.
        sp(a).edit().putString("theme", id).apply();
        // recreate reruns the activity's creation, so apply there picks up the new value.
        a.recreate();
    }

    public static int bg(Context c) { return color(c, R.attr.bbBg); }
    public static int card(Context c) { return color(c, R.attr.bbCard); }
    public static int cardAlt(Context c) { return color(c, R.attr.bbCardAlt); }
    public static int text(Context c) { return color(c, R.attr.bbText); }
    public static int sub(Context c) { return color(c, R.attr.bbSub); }
    public static int primary(Context c) { return color(c, R.attr.bbPrimary); }
    public static int primaryContainer(Context c) { return color(c, R.attr.bbPrimaryContainer); }
    public static int outline(Context c) { return color(c, R.attr.bbOutline); }
    /** 涨：红。 */
    public static int up(Context c) { return color(c, R.attr.bbUp); }
    /** 跌：绿。 */
    public static int down(Context c) { return color(c, R.attr.bbDown); }

    /** 从当前主题取颜色属性；Context 没套主题时退回晴空蓝的值。 */
    public static int color(Context c, int attr) {
        TypedValue tv = new TypedValue();
        // Only a plain colour integer is accepted; a missing attribute, or one that resolves to
        // another type, falls through to the fallback.
        if (c.getTheme().resolveAttribute(attr, tv, true)
                && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        // The fallback reads the attribute from the first style and gives gray if that style lacks
        // it too; recycle runs in finally even if getColor throws.
        TypedArray a = c.obtainStyledAttributes(STYLES[0], new int[]{attr});
        try { return a.getColor(0, Color.GRAY); } finally { a.recycle(); }
    }
}

/*
 * Static helpers that build views in code, so screens need no layout XML. Sizes go through dp, and
 * colours come from ThemeManager at call time, so a view takes the theme that is active when it is
 * built. Containers, text fields and buttons carry LinearLayout.LayoutParams; card, outlined and
 * flex rely on that when they cast or replace them, and a caller putting such a view into another
 * kind of parent passes its own params. Every button starts in base; all but the solid primary
 * ones are then recoloured through tint, whose colour lists fade fill and text together when the
 * button is disabled.
 */
package com.bravania.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.ThemeManager;
import com.google.android.material.button.MaterialButton;

import java.util.List;

/** 代码建界面用的小工厂：容器、文字、输入、按钮。颜色全从 ThemeManager 取，尺寸都过 dp。 */
public final class Ui {
    /**
     * Private, so the class is used only through its static methods.
     */
    private Ui() { }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 6dp at density 2.75 is 16.5 +
     * 0.5 = 17px.
     */
    public static int dp(Context c, int v) { return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f); }

    /** 两色按 t（0~1）逐通道混合。 */
    public static int blend(int from, int to, float t) {
        // t is clamped first, so values outside 0..1 return an endpoint colour rather than pushing
        // a channel out of range.
        t = Math.max(0f, Math.min(1f, t));
        // Each channel moves linearly and the cast truncates, e.g. red going from 0 to 255 at t =
        // 0.5 gives 127.
        return Color.argb(
                (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t),
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    /** 圆角底；strokePx 为 0 时不描边。 */
    public static Drawable rounded(int color, int radiusPx, int strokePx, int strokeColor) {
        // A new drawable is made on each call, so two views never receive the same background
        // object from here.
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radiusPx);
        if (strokePx > 0) g.setStroke(strokePx, strokeColor);
        return g;
    }

    private static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    // ===== 容器 =====

    /** 页面主列：放进 ScrollView 里。 */
    public static LinearLayout page(Context c) {
        LinearLayout p = new LinearLayout(c);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 24));
        return p;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        // The params set here are LinearLayout ones, which card casts to set its bottom margin.
        l.setLayoutParams(lp(MATCH_PARENT, WRAP_CONTENT));
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setLayoutParams(lp(MATCH_PARENT, WRAP_CONTENT));
        return l;
    }

    public static LinearLayout card(Context c) { return card(c, false); }

    /** 卡片；selected 时描一圈主色边（主题页标出当前主题）。 */
    public static LinearLayout card(Context c, boolean selected) {
        LinearLayout l = column(c);
        // When not selected, the stroke width is 0 and rounded skips the stroke altogether.
        l.setBackground(rounded(ThemeManager.card(c), dp(c, 18),
                selected ? dp(c, 2) : 0, ThemeManager.primary(c)));
        // Cards stack with a 12dp bottom margin, set next through the column's params.
        l.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        ((LinearLayout.LayoutParams) l.getLayoutParams()).bottomMargin = dp(c, 12);
        return l;
    }

    /** 玻璃卡片：半透明底 + 亮边，首屏概览用。 */
    public static LinearLayout glassCard(Context c) {
        LinearLayout l = card(c);
        // Only the background is swapped; the padding and the bottom margin from card stay.
        l.setBackground(glass(c, dp(c, 18)));
        return l;
    }

    /** 玻璃胶囊底（LiquidTabs 用）。 */
    public static Drawable glass(Context c) { return glass(c, dp(c, 24)); }

    private static Drawable glass(Context c, int radius) {
        int card = ThemeManager.card(c);
        // The top stop is the card colour blended 8% toward white at alpha 240, and the bottom
        // stop is the plain card colour at alpha 214, so the fill brightens slightly toward the
        // top and lets some of the backdrop through.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                ColorUtils.setAlphaComponent(blend(card, Color.WHITE, 0.08f), 240),
                ColorUtils.setAlphaComponent(card, 214)});
        g.setCornerRadius(radius);
        // The border is at least 1px even when 1dp rounds to 0, and it uses the outline colour
        // blended 40% toward white at alpha 170.
        g.setStroke(Math.max(1, dp(c, 1)),
                ColorUtils.setAlphaComponent(blend(ThemeManager.outline(c), Color.WHITE, 0.4f), 170));
        return g;
    }

    /** 往容器里加一段空白。 */
    public static void gap(Context c, LinearLayout parent) {
        View v = new View(c);
        v.setLayoutParams(lp(MATCH_PARENT, dp(c, 12)));
        parent.addView(v);
    }

    // ===== 文字 =====

    public static TextView text(Context c, String s, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        // Only the two default typefaces are used, and sizes passed in are in sp.
        t.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return t;
    }

    public static TextView title(Context c, String s) {
        TextView t = text(c, s, 17, ThemeManager.text(c), true);
        t.setPadding(0, 0, 0, dp(c, 8));
        return t;
    }

    /** 小字说明，次要色。 */
    public static TextView label(Context c, String s) {
        TextView t = text(c, s, 13, ThemeManager.sub(c), false);
        t.setPadding(0, dp(c, 2), 0, dp(c, 2));
        return t;
    }

    /** 多行正文。 */
    public static TextView wrap(Context c, String s) {
        TextView t = text(c, s, 14, ThemeManager.text(c), false);
        // A 1.25 multiplier with no added spacing widens the line gaps for long paragraphs.
        t.setLineSpacing(0, 1.25f);
        t.setPadding(0, dp(c, 4), 0, dp(c, 4));
        // Full width, so long text wraps inside its parent instead of growing sideways.
        t.setLayoutParams(lp(MATCH_PARENT, WRAP_CONTENT));
        return t;
    }

    /** 大号数字。 */
    public static TextView big(Context c, String s) { return text(c, s, 30, ThemeManager.text(c), true); }

    // ===== 输入 =====

    public static EditText edit(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setTextSize(15);
        e.setTextColor(ThemeManager.text(c));
        e.setHintTextColor(ThemeManager.sub(c));
        // The rounded cardAlt background replaces the EditText's default background, and the
        // padding below supplies the inner spacing.
        e.setBackground(rounded(ThemeManager.cardAlt(c), dp(c, 14), 0, 0));
        e.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        LinearLayout.LayoutParams p = lp(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(0, dp(c, 5), 0, dp(c, 5));
        e.setLayoutParams(p);
        return e;
    }

    /** 数字输入（可带小数）。 */
    public static EditText number(Context c, String hint) {
        // The decimal flag allows a fractional part; without the signed flag, no minus sign is
        // accepted.
        return edit(c, hint, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /** 下拉框，适配器直接用传进来的 list。 */
    public static Spinner spinner(Context c, List<String> items) {
        Spinner s = new Spinner(c);
        ArrayAdapter<String> a = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a);
        LinearLayout.LayoutParams p = lp(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(0, dp(c, 4), 0, dp(c, 4));
        s.setLayoutParams(p);
        return s;
    }

    /** 选中项的字用主题正文色，深色下也看得清。 */
    public static void markSelected(Spinner s, int position) {
        View v = s.getSelectedView();
        // getSelectedView can be null before layout, and then instanceof fails and nothing
        // changes; the colour is also left alone unless position is the current selection.
        if (v instanceof TextView && s.getSelectedItemPosition() == position) {
            ((TextView) v).setTextColor(ThemeManager.text(s.getContext()));
        }
    }

    // ===== 按钮 =====

    private static MaterialButton base(Context c, String s, View.OnClickListener l, int width) {
        MaterialButton b = new MaterialButton(c);
        b.setText(s);
        // With a null listener none is set, so callers can attach one later, as the register
        // screen does.
        if (l != null) b.setOnClickListener(l);
        LinearLayout.LayoutParams p = lp(width, WRAP_CONTENT);
        p.setMargins(0, dp(c, 4), 0, dp(c, 4));
        b.setLayoutParams(p);
        return b;
    }

    /** 实心主按钮（颜色随主题的 colorPrimary）。 */
    public static MaterialButton button(Context c, String s, View.OnClickListener l) {
        // No tint is applied, so the fill and text colours are whatever the theme gives
        // MaterialButton.
        return base(c, s, l, MATCH_PARENT);
    }

    /** 浅色容器底的次要按钮。 */
    public static MaterialButton tonal(Context c, String s, View.OnClickListener l) {
        MaterialButton b = base(c, s, l, MATCH_PARENT);
        tint(b, ThemeManager.primaryContainer(c), ThemeManager.primary(c));
        return b;
    }

    /** 描边按钮，宽度随字。 */
    public static MaterialButton outlined(Context c, String s, View.OnClickListener l) {
        MaterialButton b = base(c, s, l, WRAP_CONTENT);
        ((LinearLayout.LayoutParams) b.getLayoutParams()).rightMargin = dp(c, 8);
        // A fill of 0 is a fully transparent colour, so only the text and the stroke show.
        tint(b, 0, ThemeManager.primary(c));
        b.setStrokeColor(dimmedWhenDisabled(ThemeManager.outline(c)));
        // At least 1px, so the outline does not vanish when 1dp rounds to 0.
        b.setStrokeWidth(Math.max(1, dp(c, 1)));
        // Material 默认的左右留白太宽，一排等宽的短字按钮会被挤成一字一行。
        b.setPadding(dp(c, 8), b.getPaddingTop(), dp(c, 8), b.getPaddingBottom());
        return b;
    }

    /** 纯文字按钮。 */
    public static MaterialButton textButton(Context c, String s, View.OnClickListener l) {
        MaterialButton b = base(c, s, l, WRAP_CONTENT);
        tint(b, 0, ThemeManager.primary(c));
        return b;
    }

    /** 一行两个的半宽按钮。 */
    private static MaterialButton flex(MaterialButton b) {
        Context c = b.getContext();
        // Width 0 with weight 1 replaces base's params, so two such buttons in a row split it
        // evenly whatever their text.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        p.setMargins(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4));
        b.setLayoutParams(p);
        return b;
    }

    public static MaterialButton primaryFlex(Context c, String s, View.OnClickListener l) { return flex(button(c, s, l)); }

    public static MaterialButton tonalFlex(Context c, String s, View.OnClickListener l) { return flex(tonal(c, s, l)); }

    /** 红色危险按钮（删除用）。 */
    public static MaterialButton dangerFlex(Context c, String s, View.OnClickListener l) {
        MaterialButton b = flex(button(c, s, l));
        int red = ThemeManager.up(c);
        // The fill is cardAlt blended 14% toward the theme's up colour, and that same colour is
        // used for the text.
        tint(b, blend(ThemeManager.cardAlt(c), red, 0.14f), red);
        return b;
    }

    /** 改按钮底色和字色；fill 为 0 即无底色。停用时两者都变淡，一看就知道点不了。 */
    public static void tint(MaterialButton b, int fill, int textColor) {
        b.setBackgroundTintList(dimmedWhenDisabled(fill));
        b.setTextColor(dimmedWhenDisabled(textColor));
    }

    /** 启用时就是 color；停用时同色只留 38% 的不透明度。 */
    private static ColorStateList dimmedWhenDisabled(int color) {
        // A ColorStateList takes the first matching state set: {-state_enabled} matches only
        // disabled, and {} matches everything else. The disabled alpha is 38% of the colour's own
        // alpha in integer maths, e.g. an opaque 255 gives 96 and a transparent 0 stays 0.
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{ColorUtils.setAlphaComponent(color, Color.alpha(color) * 38 / 100), color});
    }

    // ===== 其他 =====

    /** 细分隔线。 */
    public static View divider(Context c) {
        View d = new View(c);
        // The height is at least 1px, so the line stays visible when 1dp rounds down.
        LinearLayout.LayoutParams p = lp(MATCH_PARENT, Math.max(1, dp(c, 1)));
        p.setMargins(0, dp(c, 6), 0, dp(c, 6));
        d.setLayoutParams(p);
        d.setBackgroundColor(ThemeManager.outline(c));
        return d;
    }

    /** 横向进度条，0~100，圆头。 */
    public static ProgressBar horizontalProgress(Context c) {
        ProgressBar bar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams p = lp(MATCH_PARENT, dp(c, 6));
        p.setMargins(0, dp(c, 8), 0, dp(c, 4));
        bar.setLayoutParams(p);
        bar.setMax(100);
        // The track tint matches the colour roundProgress gives its track layer, a 60% blend of
        // cardAlt toward outline.
        bar.setProgressTintList(ColorStateList.valueOf(ThemeManager.primary(c)));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(
                blend(ThemeManager.cardAlt(c), ThemeManager.outline(c), 0.6f)));
        roundProgress(bar, dp(c, 3));
        return bar;
    }

    /** 进度条换成圆角的底和条（已设的着色照样生效）。 */
    public static void roundProgress(ProgressBar bar, int radiusPx) {
        Context c = bar.getContext();
        GradientDrawable track = new GradientDrawable();
        track.setColor(blend(ThemeManager.cardAlt(c), ThemeManager.outline(c), 0.6f));
        track.setCornerRadius(radiusPx);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(ThemeManager.primary(c));
        fill.setCornerRadius(radiusPx);
        LayerDrawable d = new LayerDrawable(new Drawable[]{
                track, new ScaleDrawable(fill, Gravity.START, 1f, -1f)});
        // The ids tell ProgressBar which layer is the track and which one to scale with progress;
        // without them the fill would not follow the value.
        d.setId(0, android.R.id.background);
        d.setId(1, android.R.id.progress);
        bar.setProgressDrawable(d);
    }

    /** 小色块。 */
    public static View swatch(Context c, int color, int sizeDp) {
        View v = new View(c);
        LinearLayout.LayoutParams p = lp(dp(c, sizeDp), dp(c, sizeDp));
        p.setMargins(0, 0, dp(c, 6), 0);
        v.setLayoutParams(p);
        // A square of sizeDp on each side with a 6dp gap after it, and an outline of at least 1px
        // so light colours still show an edge.
        v.setBackground(rounded(color, dp(c, 5), Math.max(1, dp(c, 1)), ThemeManager.outline(c)));
        return v;
    }

    /** 主题缩略图：palette 依次是背景、卡片、主色、容器色。 */
    public static View themePreview(Context c, int[] palette) {
        // An array with fewer than four entries throws once a missing index is read.
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        // A fixed 64×80dp tile, so previews line up in a row whatever the palette.
        box.setLayoutParams(lp(dp(c, 64), dp(c, 80)));
        box.setPadding(dp(c, 7), dp(c, 7), dp(c, 7), dp(c, 7));
        box.setBackground(rounded(palette[0], dp(c, 12), Math.max(1, dp(c, 1)), ThemeManager.outline(c)));

        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the inner card fill the box inside its 7dp padding.
        card.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        card.setPadding(dp(c, 5), dp(c, 5), dp(c, 5), dp(c, 5));
        card.setBackground(rounded(palette[1], dp(c, 7), 0, 0));

        View bar = new View(c);
        bar.setLayoutParams(lp(MATCH_PARENT, dp(c, 8)));
        bar.setBackground(rounded(palette[2], dp(c, 4), 0, 0));
        card.addView(bar);

        View chip = new View(c);
        LinearLayout.LayoutParams cp = lp(dp(c, 24), dp(c, 8));
        cp.topMargin = dp(c, 5);
        chip.setLayoutParams(cp);
        chip.setBackground(rounded(palette[3], dp(c, 4), 0, 0));
        card.addView(chip);

        box.addView(card);
        return box;
    }

    /** 入场动画：子项依次上浮淡入。 */
    public static void animate(ViewGroup root) { AnimUtil.staggerIn(root); }
}

/*
 * Central helpers for app dialogs: builder returns a Material builder, and show creates the
 * dialog, registers tune's styling and shows it. Styling runs in an OnShowListener because the
 * window, title, message and buttons are only in place once the dialog is shown. tune replaces any
 * OnShowListener set earlier, so callers should not rely on their own. Colours are read from
 * ThemeManager each time the dialog is shown.
 */
package com.bravania.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * 应用内弹窗统一出这里：Material 弹窗 + 圆角卡片底 + 统一的字号、颜色和按钮着色。
 */
public final class Dialogs {
    private Dialogs() { }

    /** 替换老的 new AlertDialog.Builder(ctx)，直接获得 Material 弹窗 */
    public static MaterialAlertDialogBuilder builder(Context ctx) {
        return new MaterialAlertDialogBuilder(ctx);
    }

    /** 构建、套样式并弹出，等于 .create() + tune() + .show() */
    public static AlertDialog show(Context ctx, AlertDialog.Builder b) {
        // tune must register before show, since its listener only fires on a show that follows.
        AlertDialog dialog = b.create();
        tune(dialog, ctx);
        dialog.show();
        return dialog;
    }

    /** show 之前调，弹出时贴圆角底、限宽、调整内容边距、字号和按钮颜色 */
    public static void tune(AlertDialog dialog, Context ctx) {
        dialog.setOnShowListener(d -> {
            // 圆角底替换默认矩形底，宽度不超过 360dp
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(roundCard(ctx, dp(ctx, 28)));
                // e.g. a 1080 px screen at density 3 gives 1080 − 144 = 936 px against a cap of
                // 1080 px, so 936 is used; on wide tablets the 360dp cap wins.
                int w = ctx.getResources().getDisplayMetrics().widthPixels - dp(ctx, 48);
                int maxW = dp(ctx, 360);
                dialog.getWindow().setLayout(Math.min(w, maxW), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // setView() 塞入的自定义视图若自身没有留边距，统一补上水平 20dp、上下 8/4dp
            View customView = dialog.findViewById(android.R.id.custom);
            if (customView instanceof ViewGroup) {
                ViewGroup cv = (ViewGroup) customView;
                // A first child with at least 16dp of left padding counts as already spaced; the
                // 24dp-padded box from AppUpdater is left alone this way.
                boolean alreadyPadded = cv.getChildCount() > 0
                        && cv.getChildAt(0).getPaddingLeft() >= dp(ctx, 16);
                boolean noPadding = customView.getPaddingLeft() == 0
                        && customView.getPaddingRight() == 0;
                // Padding is added only when the container has no side padding and its first child
                // is not already spaced.
                if (!alreadyPadded && noPadding) {
                    int h = dp(ctx, 20);
                    customView.setPadding(h, dp(ctx, 8), h, dp(ctx, 4));
                }
            }
            // message 字号放大、行距加宽、左右多留一点边
            TextView msg = dialog.findViewById(android.R.id.message);
            if (msg != null) {
                msg.setTextColor(ThemeManager.text(ctx));
                msg.setTextSize(15f);
                msg.setLineSpacing(0, 1.25f);
                // Adds 6dp on each side on top of whatever padding the message already has.
                int pad = dp(ctx, 6);
                msg.setPadding(msg.getPaddingLeft() + pad, msg.getPaddingTop(),
                        msg.getPaddingRight() + pad, msg.getPaddingBottom());
            }
            // 标题适度加大一点
            TextView title = dialog.findViewById(ctx.getResources()
                    .getIdentifier("alertTitle", "id", ctx.getPackageName()));
            if (title != null) {
                title.setTextColor(ThemeManager.text(ctx));
                title.setTextSize(18f);
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // All three buttons use the primary colour, so positive and negative look the same.
            tintButton(dialog, ctx, AlertDialog.BUTTON_POSITIVE);
            tintButton(dialog, ctx, AlertDialog.BUTTON_NEGATIVE);
            tintButton(dialog, ctx, AlertDialog.BUTTON_NEUTRAL);
        });
    }

    /** 圆角卡片底，底色跟随主题 */
    public static GradientDrawable roundCard(Context ctx, float corner) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ThemeManager.card(ctx));
        gd.setCornerRadius(corner);
        return gd;
    }

    private static int dp(Context ctx, int value) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; e.g. 20dp at density 2.625 is 52.5, plus 0.5 truncates to
        // 53.
        return (int) (value * density + 0.5f);
    }

    private static void tintButton(AlertDialog dialog, Context ctx, int which) {
        Button btn = dialog.getButton(which);
        // Buttons a dialog does not expose are skipped.
        if (btn != null) btn.setTextColor(ThemeManager.primary(ctx));
    }
}

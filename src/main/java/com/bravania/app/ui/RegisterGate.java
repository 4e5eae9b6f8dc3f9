/*
 * Shows a two-step gate before registration inside one dialog. The first step shows the rules with
 * a button that stays locked while a fifteen-second countdown runs. The second step replaces the
 * same box with a random addition question, answered by keyboard or an on-screen number pad.
 * `show` builds the scrolling box and dialog and starts the timer. The unlocked button hands the
 * box and dialog to `showQuestion`, which rebuilds the content. A one-element flag shared with the
 * dismiss listener tells a completed pass apart from a cancel.
 */
package com.bravania.app.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravania.app.util.Dialogs;
import com.bravania.app.util.ThemeManager;
import com.google.android.material.button.MaterialButton;

import java.util.Random;

public final class RegisterGate {
    private static final String RULES = "1. 账户只用来记录你的持仓，不是游戏账号，也不会要你的游戏密码。\n\n2. 注册需要邮箱验证，邮箱只用来找回密码和接收重要通知。\n\n3. 本应用不会在游戏里自动买入或卖出，所有推荐仅供参考。\n\n4. 价格和利润按交易行税费估算，实际成交以游戏内为准。\n\n5. 一个账号够用，请不要重复注册。\n\n6. 没联网时，持仓只保存在这台手机上。";

    private RegisterGate() {
    }

    /**
     * Passes a null cancel callback, so closing the dialog without passing runs nothing.
     */
    public static void show(Context context, Runnable onPass) {
        show(context, onPass, null);
    }

    public static void show(Context context, Runnable onPass, Runnable onCancel) {
        // Set once the check is passed, so dismissing the dialog does not count as a cancel.
        boolean[] passed = {false};
        LinearLayout box = Ui.column(context);
        box.setPadding(Ui.dp(context, 20), Ui.dp(context, 8), Ui.dp(context, 20), Ui.dp(context, 8));

        box.addView(Ui.title(context, "注册前，先了解这几条"));
        box.addView(Ui.wrap(context, RULES));

        TextView status = Ui.label(context, "看完下面几条，按钮会自动解锁。");
        status.setPadding(0, Ui.dp(context, 14), 0, Ui.dp(context, 6));
        box.addView(status);

        // The button starts disabled and dimmed to 0.55 alpha; only the timer's `onFinish` enables
        // it and restores full opacity.
        MaterialButton next = Ui.button(context, "请阅读 15 秒", null);
        next.setEnabled(false);
        next.setAlpha(0.55f);
        box.addView(next);

        // Both steps can be taller than a small screen, so the box scrolls inside the dialog.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(box);
        // The negative button has no listener of its own, so "取消" just closes the dialog, and the
        // dismiss listener below handles the cancel.
        AlertDialog dialog = Dialogs.show(context, Dialogs.builder(context)
                .setTitle("注册须知")
                .setView(scroll)
                .setNegativeButton("取消", null));

        // Runs for 15000 ms and ticks about once per 1000 ms, updating both the button label and
        // the status line.
        CountDownTimer timer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millis) {
                // Rounds the remaining time up to whole seconds. For example, 14990 ms gives
                // (14990+999)/1000 = 15, and 10 ms gives 1, so the label never reads 0 before
                // `onFinish`.
                long seconds = (millis + 999) / 1000;
                next.setText("请阅读 " + seconds + " 秒");
                status.setText("看完这几条后按钮解锁（剩余 " + seconds + " 秒）。");
            }

            @Override
            public void onFinish() {
                next.setEnabled(true);
                next.setAlpha(1f);
                next.setText("我已读完，下一步");
                status.setText("阅读完成，下一步做一道简单验算。");
            }
        };
        timer.start();
        // Cancelling the timer here stops its callbacks from changing views after the dialog is
        // gone, whether it closed by cancel or after passing.
        dialog.setOnDismissListener(d -> {
            timer.cancel();
            if (!passed[0] && onCancel != null) onCancel.run();
        });

        // The second step reuses the same box and dialog rather than opening a new one. The
        // wrapper marks the pass before running the caller's callback.
        next.setOnClickListener(v -> showQuestion(context, box, dialog, () -> {
            passed[0] = true;
            onPass.run();
        }));
    }

    /**
     * Lays out keys 1–9 in three rows of three, then puts 0 and delete in the first two cells of
     * the fourth row.
     */
    private static GridLayout numberPad(EditText target) {
        Context context = target.getContext();
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        grid.setRowCount(4);
        grid.setPadding(0, Ui.dp(context, 6), 0, 0);
        for (int i = 1; i <= 9; i++) {
            grid.addView(digit(context, target, String.valueOf(i)));
        }
        grid.addView(digit(context, target, "0"));
        grid.addView(digit(context, target, "删除"));
        return grid;
    }

    /**
     * Delete removes the last character of the trimmed text. A digit is appended only while the
     * text is shorter than 5 characters, so "1234" becomes "12345" and a further digit is ignored.
     * The cursor is moved to the end after each edit.
     */
    private static MaterialButton digit(Context context, EditText target, String value) {
        MaterialButton button = Ui.tonal(context, value, v -> {
            String old = target.getText().toString().trim();
            if ("删除".equals(value)) {
                if (!old.isEmpty()) {
                    target.setText(old.substring(0, old.length() - 1));
                    target.setSelection(target.getText().length());
                }
            } else if (old.length() < 5) {
                target.setText(old + value);
                target.setSelection(target.getText().length());
            }
        });
        button.setTextSize(18);
        button.setPadding(0, Ui.dp(context, 12), 0, Ui.dp(context, 12));
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // A zero width with column weight 1 makes the three columns share the grid's width
        // equally.
        params.width = 0;
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
        params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
        params.setMargins(Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4));
        button.setLayoutParams(params);
        return button;
    }

    private static void showQuestion(Context context, LinearLayout box, AlertDialog dialog, Runnable onPass) {
        box.removeAllViews();
        Random random = new Random();
        // `left` is 7–29 and `right` is 3–19, so the answer is always 10–48, two digits and well
        // under the pad's 5-character limit.
        int left = 7 + random.nextInt(23);
        int right = 3 + random.nextInt(17);
        int answer = left + right;

        box.addView(Ui.title(context, "最后一步：简单验算"));
        box.addView(Ui.wrap(context, "请算出下面这道题，确认是真人操作后再创建账户。"));
        TextView question = Ui.text(context, left + " + " + right + " = ?", 30, ThemeManager.primary(context), true);
        question.setPadding(0, Ui.dp(context, 18), 0, Ui.dp(context, 18));
        box.addView(question);
        EditText input = Ui.number(context, "输入答案");
        input.setFocusableInTouchMode(true);
        input.setShowSoftInputOnFocus(true);
        box.addView(input);
        TextView msg = Ui.label(context, "");
        box.addView(msg);
        box.addView(Ui.label(context, "也可以直接点下面的数字键"));
        box.addView(numberPad(input));
        MaterialButton verify = Ui.button(context, "验证", null);
        box.addView(verify);
        // `getWindow` can return null, so the check guards the call. The flags keep the keyboard
        // shown and let the dialog resize around it.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Focus and the keyboard request are posted 260 ms later on the input's queue instead of
        // running at once.
        input.postDelayed(() -> {
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 260);

        verify.setOnClickListener(v -> {
            int value;
            try {
                // Empty or non-numeric text throws, so the hint is shown and the typed text is
                // kept for correction.
                value = Integer.parseInt(input.getText().toString().trim());
            } catch (Exception e) {
                msg.setText("请填一个数字");
                return;
            }
            // A wrong answer clears the input but keeps the same question, since `left` and
            // `right` are fixed for this step.
            if (value != answer) {
                msg.setText("答错了，请重新计算 " + left + " + " + right + "。");
                input.setText("");
                return;
            }
            dialog.dismiss();
            onPass.run();
        });
    }
}

/*
 * Builds the sign-in screen in code and signs the user in, either against the backend or, when no
 * server is configured, as a local demo account. onCreate jumps straight to MainActivity when
 * SettingsManager already reports a session; otherwise it assembles the toolbar, a scrolling card
 * with the inputs, the two agreement checkboxes and the register and password-reset entry points.
 * Every network call runs on its own named thread and posts results back with runOnUiThread,
 * because views may only be touched on the main thread. A successful login stores token, name,
 * nickname and id in SettingsManager, then goMain replaces the whole task with MainActivity.
 */
package com.bravania.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bravania.app.net.BackendClient;
import com.bravania.app.ui.Ui;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.Dialogs;
import com.bravania.app.util.SettingsManager;
import com.bravania.app.util.ThemeManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

/** 账号登录 + 用户协议/免责声明 + 找回密码。 */
public class LoginActivity extends AppCompatActivity {
    /**
     * userEdit, passEdit, the two checkboxes and tip are assigned only while building the layout,
     * so doLogin relies on onCreate having run past the logged-in check.
     */
    private SettingsManager s; private EditText userEdit, passEdit; private CheckBox agreeUser, agreeDisclaimer; private TextView tip;
    /**
     * The theme is applied before super.onCreate so every view created below picks up its colours;
     * an existing session returns early and never builds this layout.
     */
    @Override protected void onCreate(Bundle b) { ThemeManager.apply(this); super.onCreate(b); s=new SettingsManager(this);
        if (s.loggedIn()) { goMain(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeManager.bg(this));
        root.setFitsSystemWindows(true); root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        MaterialToolbar bar = new MaterialToolbar(this); bar.setBackgroundColor(ThemeManager.bg(this));
        bar.setTitleTextColor(ThemeManager.text(this)); bar.setTitle(getString(R.string.login_title)); bar.setSubtitle(null); bar.setSubtitleTextColor(ThemeManager.sub(this));
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, actionBarHeight(this)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout page = Ui.page(this); page.setGravity(Gravity.CENTER_VERTICAL); scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Height 0 with weight 1 lets the scroll area take all space left under the toolbar, and
        // setFillViewport lets the centred page fill it even when the content is short.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        LinearLayout card = Ui.glassCard(this); LinearLayout box = Ui.column(this);
        TextView hint = Ui.label(this, getString(R.string.login_hint)); hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 14)); box.addView(hint);
        // Only the password field gets the password variation; the transformation method below
        // masks the characters explicitly as well.
        userEdit = centeredEdit("用户名（至少 3 位）", InputType.TYPE_CLASS_TEXT); passEdit = centeredEdit("密码（至少 6 位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance()); box.addView(userEdit); box.addView(passEdit);

        box.addView(agreementRow());
        tip = Ui.label(this, ""); tip.setGravity(Gravity.CENTER); tip.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 8)); box.addView(tip);
        MaterialButton login = Ui.button(this, "登录", null); box.addView(login); login.setOnClickListener(v->doLogin());
        MaterialButton reg = Ui.tonal(this, "注册新账户", null); box.addView(reg); reg.setOnClickListener(v -> {
            startActivity(new Intent(this, RegisterActivity.class)); overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
        });
        TextView forget = Ui.label(this, "忘记密码？用邮箱找回 ›"); forget.setGravity(Gravity.CENTER); forget.setPadding(0, Ui.dp(this, 12), 0, 0);
        forget.setOnClickListener(v -> showResetDialog());
        box.addView(forget);
        card.addView(box); page.addView(card);
        TextView note = Ui.label(this, "账户只用来标记这台设备，不会读取或保存任何游戏账号密码。");
        note.setPadding(Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 4), 0); page.addView(note); setContentView(root);
        // Posting to the page delays the entrance animations until the views are attached and laid
        // out; the note starts 110 ms after the card.
        page.post(() -> { AnimUtil.riseIn(card, 0, 460); AnimUtil.riseIn(note, 110, 380); });
    }
    /**
     * Full width with small side margins and centred text, so both login fields line up inside the
     * card.
     */
    private EditText centeredEdit(String hint, int input) { EditText e = Ui.edit(this, hint, input); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(Ui.dp(this,6),Ui.dp(this,5),Ui.dp(this,6),Ui.dp(this,5)); e.setLayoutParams(lp); e.setGravity(Gravity.CENTER_HORIZONTAL); return e; }

    /** 用户协议 / 免责声明勾选行，附查看全文链接。 */
    private LinearLayout agreementRow() {
        // A column holding the agreement prefix, a row of two checkboxes and a row of two links to
        // the full texts.
        LinearLayout box = Ui.column(this);
        box.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 2));

        TextView prefix = Ui.label(this, getString(R.string.agree_prefix));
        prefix.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        prefix.setGravity(Gravity.CENTER_HORIZONTAL);
        prefix.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 2));
        box.addView(prefix);

        LinearLayout checks = Ui.row(this);
        agreeUser = checkBox();
        agreeDisclaimer = checkBox();
        LinearLayout userCell = checkCell(getString(R.string.agreement_user), agreeUser);
        LinearLayout disclaimerCell = checkCell(getString(R.string.agreement_disclaimer), agreeDisclaimer);
        // Width 0 with weight 1 splits the row into equal halves, one per agreement.
        userCell.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        disclaimerCell.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        checks.addView(userCell);
        checks.addView(disclaimerCell);
        box.addView(checks);

        LinearLayout links = Ui.row(this);
        TextView userLink = Ui.label(this, "查看《用户协议》全文 ›");
        userLink.setOnClickListener(v -> openAgreement("user"));
        TextView disclaimerLink = Ui.label(this, "查看《免责声明》全文 ›");
        disclaimerLink.setOnClickListener(v -> openAgreement("disclaimer"));
        // The link row uses the same equal-weight split, so each link sits under its matching
        // checkbox.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        userLink.setGravity(Gravity.CENTER_HORIZONTAL); disclaimerLink.setGravity(Gravity.CENTER_HORIZONTAL);
        userLink.setLayoutParams(lp); disclaimerLink.setLayoutParams(lp);
        links.addView(userLink); links.addView(disclaimerLink);
        links.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), 0, Ui.dp(this, 6));
        box.addView(links);
        return box;
    }

    private LinearLayout checkCell(String label, CheckBox box) {
        LinearLayout row = Ui.row(this); row.setGravity(Gravity.CENTER);
        TextView t = Ui.text(this, label, 12, ThemeManager.sub(this), false);
        t.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // Tapping the label toggles the checkbox too, so the whole cell works as one target.
        t.setOnClickListener(v -> box.toggle());
        row.addView(t); row.addView(box);
        return row;
    }

    private CheckBox checkBox() {
        CheckBox cb = new CheckBox(this);
        // Empty text and zero minimum widths keep the box tight against the label placed before
        // it.
        cb.setText("");
        cb.setMinWidth(0); cb.setMinimumWidth(0);
        cb.setPadding(0, 0, Ui.dp(this, 2), 0);
        return cb;
    }

    private void openAgreement(String kind) {
        Intent i = new Intent(this, AgreementActivity.class);
        // The kind value, "user" or "disclaimer", is passed as an extra so AgreementActivity can
        // tell which text was asked for.
        i.putExtra("kind", kind);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void doLogin() {
        // Both agreements must be ticked before any input is checked or any request is sent.
        if (!agreeUser.isChecked() || !agreeDisclaimer.isChecked()) { toast(getString(R.string.agree_required)); return; }
        // The username is trimmed but the password is not, so spaces count toward the password's 6
        // characters: "ab " fails as a username, while "12345 " passes as a password.
        String u = userEdit.getText().toString().trim(), p = passEdit.getText().toString();
        if (u.length() < 3) { toast("用户名至少 3 位"); return; }
        if (p.length() < 6) { toast("密码至少 6 位"); return; }
        tip.setText("正在登录…");
        new Thread(() -> {
            try {
                // Without a configured server no request is made; fixed local demo id and token
                // are written so loggedIn succeeds on the next launch.
                if (!s.serverConfigured()) {
                    // 无后端：本机模拟登录。
                    s.setUserName(u); s.setUserNick(u); s.setUserId("local-demo"); s.setUserToken("local-demo-token");
                    runOnUiThread(() -> { toast("登录成功（本地演示）"); goMain(); }); return;
                }
                JSONObject r = BackendClient.login(s, u, p);
                // getJSONObject and getString throw when "user" or "token" is missing, which lands
                // in the catch and shows the message in tip instead of leaving a half-stored
                // session.
                JSONObject user = r.getJSONObject("user"); s.setUserToken(r.getString("token"));
                // Missing username or nickname fall back to the name typed in; a missing user_id
                // is stored as an empty string.
                s.setUserName(user.optString("username", u)); s.setUserNick(user.optString("nickname", u)); s.setUserId(user.optString("user_id", ""));
                runOnUiThread(() -> { toast("登录成功"); goMain(); });
            } catch (Exception e) {
                // A null exception message becomes a generic connection-failure text; messages
                // with "failed to connect", "Timeout" or "UnknownHost" are replaced by a network
                // hint, so "connect timed out" is shown as-is but "SocketTimeoutException:
                // Timeout" gets the hint.
                String msg = e.getMessage() == null ? "连接失败" : e.getMessage();
                if (msg.contains("failed to connect") || msg.contains("Timeout") || msg.contains("UnknownHost")) msg = "暂时连不上，请检查网络后重试";
                // msg is reassigned above, so it is copied into the effectively final shown for
                // the lambda.
                String shown = msg; runOnUiThread(() -> tip.setText("登录失败：" + shown));
            }
        }, "bb-login").start();
    }
    /** 忘记密码：用邮箱发验证码 + 重置密码。 */
    private void showResetDialog() {
        LinearLayout box = Ui.column(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 8));
        EditText email = Ui.edit(this, "注册邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        box.addView(email);
        LinearLayout codeRow = Ui.row(this);
        EditText code = Ui.edit(this, "验证码", InputType.TYPE_CLASS_NUMBER);
        code.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        MaterialButton send = Ui.tonal(this, "获取验证码", null);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this, 104), WRAP_CONTENT);
        sp.setMargins(Ui.dp(this, 8), 0, 0, 0); send.setLayoutParams(sp);
        codeRow.addView(code); codeRow.addView(send); box.addView(codeRow);
        EditText np = Ui.edit(this, "新密码（至少 6 位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(np);
        TextView msg = Ui.label(this, ""); box.addView(msg);
        MaterialButton go = Ui.button(this, "重置密码", null);
        box.addView(go);
        // The dialog only has a cancel button; reset is triggered by the go button inside the
        // view, so the dialog stays open on errors and closes only on success.
        AlertDialog dlg = Dialogs.show(this, Dialogs.builder(this).setTitle("找回密码").setView(box)
            .setNegativeButton("取消", null));
        send.setOnClickListener(v -> {
            String e = email.getText().toString().trim();
            if (e.isEmpty()) { msg.setText("请先填注册邮箱"); return; }
            // Disabling the send button blocks repeated requests; it is re-enabled either on
            // failure or when the countdown ends.
            send.setEnabled(false);
            new Thread(() -> {
                try {
                    BackendClient.resetCode(s, e);
                    runOnUiThread(() -> {
                        msg.setText("验证码已发送，请查收邮箱");
                        // A one-element array lets the anonymous Runnable decrement the counter;
                        // the first run is immediate and shows "60s", then one step per second
                        // down to "1s", and the run that finds 0 restores the button text.
                        final int[] left = {60};
                        send.postDelayed(new Runnable() { public void run() {
                            if (left[0] <= 0) { send.setEnabled(true); send.setText("获取验证码"); return; }
                            send.setText(left[0] + "s"); left[0]--; send.postDelayed(this, 1000); } }, 0);
                    });
                } catch (Exception ex) { String em = ex.getMessage()==null?"发送失败":ex.getMessage();
                    runOnUiThread(() -> { msg.setText(em); send.setEnabled(true); }); }
            }, "bb-reset-code").start();
        });
        go.setOnClickListener(v -> {
            String e = email.getText().toString().trim(), c = code.getText().toString().trim(), n = np.getText().toString();
            // The code and email are trimmed and only checked for being non-empty; the new
            // password must be at least 6 characters, as at login.
            if (e.isEmpty() || c.isEmpty() || n.length() < 6) { msg.setText("请填邮箱、验证码和至少 6 位新密码"); return; }
            new Thread(() -> {
                try {
                    JSONObject r = BackendClient.resetPassword(s, e, c, n);
                    // The toast shows the server's message field when present, otherwise a default
                    // confirmation.
                    runOnUiThread(() -> { toast(r.optString("message", "密码已重置")); dlg.dismiss(); });
                } catch (Exception ex) { String em = ex.getMessage()==null?"重置失败":ex.getMessage();
                    runOnUiThread(() -> msg.setText(em)); }
            }, "bb-reset-pw").start();
        });
    }

    /**
     * Uses the theme's actionBarSize so the hand-built toolbar matches the standard height,
     * falling back to 56dp when the attribute does not resolve.
     */
    static int actionBarHeight(Activity a) { TypedValue tv=new TypedValue(); if(a.getTheme().resolveAttribute(android.R.attr.actionBarSize,tv,true)) return TypedValue.complexToDimensionPixelSize(tv.data,a.getResources().getDisplayMetrics()); return Ui.dp(a,56); }
    /**
     * NEW_TASK with CLEAR_TASK removes this screen and anything under it, so Back from
     * MainActivity cannot return to login.
     */
    private void goMain() { Intent i = new Intent(this, MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); overridePendingTransition(R.anim.fade_in, R.anim.fade_out); finish(); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Back sends the whole task to the background instead of finishing this screen.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }
}

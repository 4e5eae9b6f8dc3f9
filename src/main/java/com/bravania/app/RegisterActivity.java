/*
 * The register screen, opened from the login screen's "注册新账户". It is built in code like
 * LoginActivity: toolbar with a back arrow to login, then one card holding user name, password,
 * nickname, email with a code button and the code. "注册" checks the inputs, runs RegisterGate
 * (rules, then a sum) and only then sends the request on its own thread. The answer has login's
 * shape, so the session is stored the same way and MainActivity replaces the task.
 */
package com.bravania.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravania.app.net.BackendClient;
import com.bravania.app.ui.RegisterGate;
import com.bravania.app.ui.Ui;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.SettingsManager;
import com.bravania.app.util.ThemeManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

/** 注册新账户：邮箱验证码 + 注册须知 + 注册后直接登录。 */
public class RegisterActivity extends AppCompatActivity {
    /**
     * Every field is assigned in onCreate and then shared by the two click paths: sendCode reads
     * the email and drives the send button, doRegister reads all five inputs, and both report
     * progress through the tip line. Network calls run on named worker threads, and results come
     * back to the views through runOnUiThread. Sending a code is separate from registering, and
     * doRegister only checks that a code was typed; whether it is accepted depends on the server's
     * answer.
     */
    private SettingsManager s; private EditText userEdit, passEdit, nickEdit, emailEdit, codeEdit; private MaterialButton send; private TextView tip;

    /**
     * s is created first because both worker threads later pass it to BackendClient, and the
     * register path stores the session into it.
     */
    @Override protected void onCreate(Bundle b) { ThemeManager.apply(this); super.onCreate(b); s = new SettingsManager(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeManager.bg(this));
        root.setFitsSystemWindows(true); root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        MaterialToolbar bar = new MaterialToolbar(this); bar.setBackgroundColor(ThemeManager.bg(this));
        bar.setTitleTextColor(ThemeManager.text(this)); bar.setTitle("注册新账户");
        // 返回箭头回到登录页。
        bar.setNavigationIcon(MainActivity.backArrowIcon(this)); bar.setNavigationContentDescription(getString(R.string.go_back)); bar.setNavigationOnClickListener(v -> finish());
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, LoginActivity.actionBarHeight(this)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        // fillViewport plus a MATCH_PARENT page lets the page be at least as tall as the scroll
        // view, so CENTER_VERTICAL can centre a short card while taller content still scrolls.
        LinearLayout page = Ui.page(this); page.setGravity(Gravity.CENTER_VERTICAL); scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        LinearLayout card = Ui.glassCard(this); LinearLayout box = Ui.column(this);
        TextView hint = Ui.label(this, "注册需要邮箱验证，邮箱只用来找回密码和接收重要通知。"); hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 14)); box.addView(hint);
        userEdit = edit("用户名（至少 3 位）", InputType.TYPE_CLASS_TEXT);
        passEdit = edit("密码（至少 6 位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        nickEdit = edit("昵称（可不填，默认用用户名）", InputType.TYPE_CLASS_TEXT);
        emailEdit = edit("邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        box.addView(userEdit); box.addView(passEdit); box.addView(nickEdit); box.addView(emailEdit);
        // 验证码一行：输入框占满剩余宽度，右边是发送按钮。
        LinearLayout codeRow = Ui.row(this);
        // Built with Ui.edit rather than edit() because its width is set to 0 with weight 1 below,
        // so it takes whatever the fixed-width button leaves.
        codeEdit = Ui.edit(this, "邮箱验证码", InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); cp.setMargins(Ui.dp(this,6),Ui.dp(this,5),0,Ui.dp(this,5)); codeEdit.setLayoutParams(cp);
        send = Ui.tonal(this, "获取验证码", null);
        // A fixed 104dp width keeps the row from shifting while the label switches between the
        // long text and short countdown texts such as 60s.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this, 104), WRAP_CONTENT); sp.setMargins(Ui.dp(this, 8), 0, Ui.dp(this, 6), 0); send.setLayoutParams(sp);
        send.setOnClickListener(v -> sendCode());
        codeRow.addView(codeEdit); codeRow.addView(send); box.addView(codeRow);
        tip = Ui.label(this, ""); tip.setGravity(Gravity.CENTER); tip.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 8)); box.addView(tip);
        MaterialButton reg = Ui.button(this, "注册", null); box.addView(reg); reg.setOnClickListener(v -> doRegister());
        card.addView(box); page.addView(card); setContentView(root);
        page.post(() -> AnimUtil.riseIn(card, 0, 460));
    }

    /**
     * Replaces the layout params Ui.edit set, giving the stacked fields 6dp side margins that line
     * up with the code row's outer 6dp margins.
     */
    private EditText edit(String hint, int input) { EditText e = Ui.edit(this, hint, input); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(Ui.dp(this,6),Ui.dp(this,5),Ui.dp(this,6),Ui.dp(this,5)); e.setLayoutParams(lp); return e; }

    /** 发送注册验证码；成功后按钮倒计时 60 秒，和找回密码的一样。 */
    private void sendCode() {
        String e = emailEdit.getText().toString().trim();
        // An empty email stops here, before the button is disabled, so nothing needs restoring.
        if (e.isEmpty()) { tip.setText("请先填邮箱"); return; }
        // Disabling before the thread starts blocks repeat taps; only the failure branch or the
        // end of the countdown enables the button again.
        send.setEnabled(false); tip.setText("正在发送验证码…");
        new Thread(() -> {
            try {
                BackendClient.emailCode(s, e);
                runOnUiThread(() -> {
                    tip.setText("验证码已发送，请查收邮箱");
                    // A one-slot array, because the anonymous Runnable can only capture an
                    // effectively final local yet has to count down.
                    final int[] left = {60};
                    send.postDelayed(new Runnable() { public void run() {
                        if (left[0] <= 0) { send.setEnabled(true); send.setText("获取验证码"); return; }
                        // Trace: the first run comes at once and shows 60s; each later run shows
                        // the count, lowers it and reschedules itself a second later. So 60s down
                        // to 1s are shown, and the run that finds 0 restores the button about 60
                        // seconds after sending.
                        send.setText(left[0] + "s"); left[0]--; send.postDelayed(this, 1000); } }, 0);
                });
            } catch (Exception ex) { String em = shown(ex, "发送失败");
                runOnUiThread(() -> { tip.setText(em); send.setEnabled(true); }); }
        }, "bb-register-code").start();
    }

    private void doRegister() {
        // The password is not trimmed, so leading or trailing spaces count toward its length and
        // are sent as typed.
        String u = userEdit.getText().toString().trim(), p = passEdit.getText().toString(), nk = nickEdit.getText().toString().trim();
        String e = emailEdit.getText().toString().trim(), c = codeEdit.getText().toString().trim();
        if (u.length() < 3) { toast("用户名至少 3 位"); return; }
        if (p.length() < 6) { toast("密码至少 6 位"); return; }
        // Checks stop at the first failure, in this order; length problems go to a toast, while a
        // missing email or code goes to the tip line.
        if (e.isEmpty() || c.isEmpty()) { tip.setText("请填邮箱和验证码"); return; }
        // An empty nickname falls back to the user name, and this value is also the fallback for
        // the stored nickname below.
        String n = nk.isEmpty() ? u : nk;
        // 先过注册须知和验算，通过后才发请求。
        RegisterGate.show(this, () -> {
            tip.setText("正在注册…");
            new Thread(() -> {
                try {
                    JSONObject r = BackendClient.register(s, u, p, n, e, c);
                    // 和登录一样保存会话；缺 user 或 token 会落到 catch。
                    JSONObject user = r.getJSONObject("user"); s.setUserToken(r.getString("token"));
                    // Optional fields fall back to what was typed, and an absent user_id is stored
                    // as an empty string rather than failing.
                    s.setUserName(user.optString("username", u)); s.setUserNick(user.optString("nickname", n)); s.setUserId(user.optString("user_id", ""));
                    runOnUiThread(() -> { toast("注册成功"); goMain(); });
                } catch (Exception ex) { String em = shown(ex, "连接失败");
                    runOnUiThread(() -> tip.setText("注册失败：" + em)); }
            }, "bb-register").start();
        });
    }

    /** 服务器的提示原样显示；连不上时换成网络提示。 */
    private String shown(Exception e, String fallback) {
        String msg = e.getMessage() == null ? fallback : e.getMessage();
        // These are plain case-sensitive substring matches on the message: one containing failed
        // to connect becomes the network hint, while any other server text passes through
        // unchanged.
        if (msg.contains("failed to connect") || msg.contains("Timeout") || msg.contains("UnknownHost")) msg = "暂时连不上，请检查网络后重试";
        return msg;
    }

    /** 注册成功后清掉登录页，Back 不会回到注册。 */
    private void goMain() { Intent i = new Intent(this, MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); overridePendingTransition(R.anim.fade_in, R.anim.fade_out); finish(); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

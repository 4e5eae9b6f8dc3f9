/*
 * Robolectric tests for sign-in, registration and its gate, password reset, agreements,
 * onboarding, crash reporting, navigation and logout. They drive activities through visible text
 * and check the resulting intents, toasts, dialogs and stored settings. Tests that need a backend
 * start a StubServer, which down stops afterwards. account creates a user there directly through
 * BackendClient, so a test can begin from an existing account. Server-side effects are confirmed
 * with me, which asks the stub whether a token is still accepted.
 */
package com.bravania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.bravania.app.net.BackendClient;
import com.bravania.app.net.Http;
import com.bravania.app.ui.RegisterGate;
import com.bravania.app.util.CrashHandler;
import com.bravania.app.util.SettingsManager;
import com.bravania.stub.StubServer;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set only by stub(); it stays null in tests that run without a backend, so down skips
     * stopping it.
     */
    private StubServer stub;
    @After public void down() { if (stub != null) stub.stop(); }

    private StubServer stub() throws Exception { stub = StubServer.start(0); T.server(stub); return stub; }
    /** 在 stub 上开一个账号（准备数据，不经界面）。 */
    private void account(String u, String p, String mail) throws Exception {
        SettingsManager s = T.st();
        BackendClient.emailCode(s, mail);
        // The code is taken from what the stub recorded for that address, so registration
        // completes without real mail.
        BackendClient.register(s, u, p, "Nick-" + u, mail, stub.mailedCode(mail));
    }
    /**
     * Returns the class name of the next started activity, or null when nothing was started; tests
     * use null to assert that no navigation happened.
     */
    private static String next(Activity a) { Intent i = shadowOf(a).getNextStartedActivity(); return i == null ? null : i.getComponent().getClassName(); }
    /**
     * Text lookups go through the latest dialog's decor view, so they reach dialog content rather
     * than the activity behind it.
     */
    private static View dlg() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
    private static String title(Activity a) { return String.valueOf(((MaterialToolbar) a.findViewById(R.id.toolbar)).getTitle()); }
    /** 点含文字 s 的控件所在的可点行。 */
    private static void tap(View root, String s) { View v = T.text(root, s); while (!v.hasOnClickListeners()) v = (View) v.getParent(); v.performClick(); T.settle(); }
    /**
     * Returns only the HTTP status: 200 while the token is valid, and 401 after logout, as the
     * tests below assert.
     */
    private int me(String token) throws Exception { return Http.get(stub.url() + "/api/auth/me", Collections.singletonMap("X-User-Token", token), 5).code; }
    /**
     * The agreement step comes before submitting, because the login screen refuses to go on
     * without both agreements (see localSignInRefusesBadInput).
     */
    private static void login(View r, String u, String p) { T.type(r, "用户名", u); T.type(r, "密码", p); T.checkAll(r); T.click(r, "登录"); }

    /**
     * A stored session makes LoginActivity forward to MainActivity and finish itself.
     */
    @Test public void storedSessionGoesStraightToMain() {
        T.signedIn();
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            assertEquals(MainActivity.class.getName(), next(c.get()));
            assertTrue(c.get().isFinishing());
        }
    }

    /**
     * No stub is started here. The sign-in still succeeds, marks the user as logged in and keeps
     * the user name.
     */
    @Test public void localSignInReachesMain() {
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            View r = T.root(c.get());
            login(r, "tester", "secret1");
            assertEquals(MainActivity.class.getName(), next(c.get()));
            assertTrue(T.st().loggedIn());
            assertEquals("tester", T.st().userName());
            try (ActivityController<MainActivity> m = T.start(MainActivity.class)) {
                // The main screen must show the total profit and loss heading; dump is the failure
                // message.
                assertTrue(T.dump(T.root(m.get())), T.has(T.root(m.get()), "总盈亏"));
            }
        }
    }

    /**
     * The agreements are checked before the field lengths. Ticking only one agreement is still
     * refused. " ab " fails the 3-character minimum, so the surrounding spaces are not counted.
     * "12345" fails the 6-character password minimum. Nothing is stored and no activity starts.
     */
    @Test public void localSignInRefusesBadInput() {
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            View r = T.root(c.get());
            T.type(r, "用户名", "tester"); T.type(r, "密码", "secret1"); T.click(r, "登录");
            assertEquals(c.get().getString(R.string.agree_required), ShadowToast.getTextOfLatestToast());
            T.click(r, "《用户协议》");
            T.click(r, "登录");
            assertEquals(c.get().getString(R.string.agree_required), ShadowToast.getTextOfLatestToast());
            T.click(r, "《免责声明》");
            T.type(r, "用户名", " ab "); T.click(r, "登录");
            assertEquals("用户名至少 3 位", ShadowToast.getTextOfLatestToast());
            T.type(r, "用户名", "abc"); T.type(r, "密码", "12345"); T.click(r, "登录");
            assertEquals("密码至少 6 位", ShadowToast.getTextOfLatestToast());
            assertNull(next(c.get()));
            assertFalse(T.st().loggedIn());
        }
    }

    @Test public void serverSignInStoresSessionAndShowsServerError() throws Exception {
        stub(); account("alice", "pass123", "a@x.cn");
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            View r = T.root(c.get());
            // An https address the server can't answer fails; the password never goes out as plain http.
            T.app().getSharedPreferences("bravania_settings", 0).edit().putString("server_url", stub.url().replace("http:", "https:")).commit();
            login(r, "alice", "pass123");
            // A failed attempt must leave the session empty.
            assertTrue(T.dump(r), T.has(r, "登录失败") && !T.st().loggedIn());
            T.server(stub);
            login(r, "alice", "wrong99");
            // A wrong password shows the server's error text after the "登录失败：" prefix.
            assertTrue(T.dump(r), T.has(r, "登录失败：用户名或密码错误"));
            assertNull(next(c.get()));
            assertFalse(T.st().loggedIn());
            login(r, "alice", "pass123");
            assertEquals(MainActivity.class.getName(), next(c.get()));
            SettingsManager s = T.st();
            assertEquals("alice", s.userName()); assertEquals("Nick-alice", s.userNick());
            // "u1001" is the id the stub gives this account; it is read from the raw preferences
            // because SettingsManager has no getter for it.
            assertEquals("u1001", T.app().getSharedPreferences("bravania_settings", 0).getString("user_id", ""));
            // 200 proves the stored token is one the server issued.
            assertEquals(200, me(s.userToken()));
        }
    }

    /**
     * The fixed screen size and native graphics give views real dimensions, which the height check
     * and the on-screen taps below depend on.
     */
    @Test @Config(qualifiers = "w360dp-h640dp-xhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE) public void registerWithEmailCodeAndGate() throws Exception {
        stub();
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            T.click(T.root(c.get()), "注册新账户");
            Intent i = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
            try (ActivityController<RegisterActivity> g = T.start(RegisterActivity.class, i)) {
                View r = T.root(g.get());
                T.type(r, "用户名", "bob"); T.type(r, "密码", "secret1"); T.type(r, "昵称", "小鲍"); T.type(r, "邮箱", "b@x.cn");
                T.click(r, "获取验证码");
                assertTrue(T.has(r, "验证码已发送"));
                T.type(r, "邮箱验证码", stub.mailedCode("b@x.cn"));
                T.click(r, "注册");
                // Waits out the gate's 15-second reading countdown so its next button becomes
                // enabled.
                T.idleFor(15000); T.settle();
                T.tapOnScreen(T.text(dlg(), "我已读完，下一步"));
                // The question reads "a + b = ?"; for example, "3 + 4 = ?" splits into "3" and "4"
                // and is answered with 7.
                String[] q = T.text(dlg(), " = ?").getText().toString().replace(" = ?", "").split(" \\+ ");
                T.type(dlg(), "输入答案", String.valueOf(Integer.parseInt(q[0]) + Integer.parseInt(q[1])));
                View verify = T.text(dlg(), "验证");
                // The button must have a laid-out height for a tap at its screen position to land
                // on it.
                assertTrue(verify.getHeight() > 0);
                T.tapOnScreen(verify);
                // Passing the gate completes registration and stores the session; 200 from me
                // confirms the token.
                assertEquals(MainActivity.class.getName(), next(g.get()));
                SettingsManager s = T.st();
                assertEquals("bob", s.userName()); assertEquals("小鲍", s.userNick());
                assertEquals(200, me(s.userToken()));
            }
        }
    }

    @Test public void resetPasswordThenSignIn() throws Exception {
        stub(); account("carol", "oldpass1", "c@x.cn");
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            View r = T.root(c.get());
            T.click(r, "忘记密码");
            // The dialog reference is kept so the test can check that it closes once the reset
            // succeeds.
            Dialog d = ShadowDialog.getLatestDialog();
            T.type(dlg(), "注册邮箱", "c@x.cn");
            T.click(dlg(), "获取验证码");
            T.type(dlg(), "验证码", stub.mailedCode("c@x.cn"));
            T.type(dlg(), "新密码", "newpass1");
            T.click(dlg(), "重置密码");
            assertFalse(d.isShowing());
            assertEquals("密码已重置，请用新密码登录", ShadowToast.getTextOfLatestToast());
            // Signing in with the new password proves the stub applied the reset.
            login(r, "carol", "newpass1");
            assertEquals(MainActivity.class.getName(), next(c.get()));
            assertEquals("carol", T.st().userName());
        }
    }

    @Test public void agreementsShowFullTexts() {
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            View r = T.root(c.get());
            // Each row holds the link text, the expected toolbar title and two phrases that must
            // both appear in the shown text.
            String[][] cases = {{"查看《用户协议》", "《用户协议》", "欢迎使用子弹宝", "协议有变化时会在公告里说明"},
                    {"查看《免责声明》", "《免责声明》", "与《三角洲行动》官方无关", "不保证随时可用"}};
            for (String[] k : cases) {
                T.click(r, k[0]);
                Intent i = shadowOf(c.get()).getNextStartedActivity();
                try (ActivityController<AgreementActivity> a = T.start(AgreementActivity.class, i)) {
                    View ar = T.root(a.get());
                    // The title is read from the first toolbar found in the agreement page.
                    assertEquals(k[1], T.all(ar, MaterialToolbar.class, x -> true).get(0).getTitle().toString());
                    assertTrue(T.has(ar, k[2])); assertTrue(T.has(ar, k[3]));
                }
            }
        }
    }

    /**
     * With the onboarding flag cleared, the first MainActivity start opens OnboardingActivity.
     * Finishing it sets the flag, so the next MainActivity start opens nothing.
     */
    @Test public void onboardingShownOnce() {
        T.signedIn(); T.st().setOnboarded(false);
        try (ActivityController<MainActivity> m = T.start(MainActivity.class)) {
            Intent i = shadowOf(m.get()).getNextStartedActivity();
            assertEquals(OnboardingActivity.class.getName(), i.getComponent().getClassName());
            try (ActivityController<OnboardingActivity> o = T.start(OnboardingActivity.class, i)) {
                T.click(T.root(o.get()), "开始使用");
                assertTrue(o.get().isFinishing());
            }
        }
        assertTrue(T.st().onboarded());
        try (ActivityController<MainActivity> m = T.start(MainActivity.class)) { assertNull(next(m.get())); }
    }

    @Test public void crashIsReportedOnceAtNextStart() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // A no-op default handler is set so the worker's deliberate exception ends quietly;
        // finally restores the original handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
        try {
            T.signedIn();
            T.start(MainActivity.class).close();
            Thread t = new Thread(() -> { throw new IllegalStateException("boom-42"); }, "worker-x");
            // join makes sure the exception has been thrown and handled before MainActivity starts
            // again.
            t.start(); t.join();
            // After two more starts, the report must appear in exactly one dialog with the apology
            // text, and the stored crash must then be empty. Together these show it is shown once
            // and cleared.
            for (int n = 0; n < 2; n++) T.start(MainActivity.class).close();
            int shown = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (T.has(d.getWindow().getDecorView(), "boom-42")) { shown++; assertTrue(T.has(d.getWindow().getDecorView(), "上次出了点小问题")); }
            }
            assertEquals(1, shown);
            assertEquals("", CrashHandler.readCrash(T.app()));
        } finally { Thread.setDefaultUncaughtExceptionHandler(old); }
    }

    @Test public void crashHandlerRecordsDelegatesAndClears() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        int[] prev = {0};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> prev[0]++);
        try {
            assertEquals("", CrashHandler.readCrash(T.app()));
            // install is called twice, yet two exceptions raise the previous handler's count to
            // exactly 2, so a repeated install does not forward any exception twice.
            CrashHandler.install(T.app()); CrashHandler.install(T.app());
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            h.uncaughtException(new Thread("first"), new RuntimeException("one"));
            h.uncaughtException(new Thread("second"), new RuntimeException("outer", new IllegalArgumentException("inner")));
            assertEquals(2, prev[0]);
            String log = CrashHandler.readCrash(T.app());
            assertTrue(log, log.contains("线程：second") && log.contains("outer") && log.contains("Caused by:") && log.contains("inner"));
            // Only the latest crash is kept: "one" is gone, while the second crash's thread name
            // and its cause chain are recorded.
            assertFalse(log.contains("one"));
            CrashHandler.clear(T.app());
            assertEquals("", CrashHandler.readCrash(T.app()));
        } finally { Thread.setDefaultUncaughtExceptionHandler(old); }
    }

    @Test public void bottomNavAndSubPageBack() {
        T.signedIn();
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            MainActivity a = c.get(); View r = T.root(a);
            assertEquals("资产", title(a));
            // The settings tab is tapped a second time after assets to check that re-selecting it
            // still sets its title.
            int[] ids = {R.id.nav_index, R.id.nav_entry, R.id.nav_settings, R.id.nav_assets, R.id.nav_settings};
            String[] names = {"推荐", "录入", "我的", "资产", "我的"};
            for (int k = 0; k < ids.length; k++) { a.findViewById(ids[k]).performClick(); T.settle(); assertEquals(names[k], title(a)); }
            MaterialToolbar tb = a.findViewById(R.id.toolbar);
            tap(r, "主题外观");
            // A sub-page adds a navigation icon; Back removes it, returns to the settings tab and
            // shows the logout row again.
            assertEquals("主题外观", title(a)); assertNotNull(tb.getNavigationIcon());
            a.getOnBackPressedDispatcher().onBackPressed(); T.settle();
            assertEquals("我的", title(a)); assertNull(tb.getNavigationIcon());
            assertTrue(T.has(r, "退出登录"));
            // A tab chosen on a sub-page ends it: Back then leaves that tab alone on screen.
            tap(r, "主题外观");
            a.findViewById(R.id.nav_assets).performClick(); T.settle();
            a.getOnBackPressedDispatcher().onBackPressed(); T.settle();
            // Exactly one fragment must be left after Back.
            assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        }
    }

    @Test public void logoutClearsSessionAndEndsServerToken() throws Exception {
        stub(); account("dave", "pass123", "d@x.cn");
        // The token is obtained directly from the stub so it can be checked against the server
        // after logout.
        String token = BackendClient.login(T.st(), "dave", "pass123").getString("token");
        SettingsManager s = T.st(); s.setUserToken(token); s.setUserName("dave"); s.setOnboarded(true);
        try (ActivityController<MainActivity> c = T.start(MainActivity.class)) {
            MainActivity a = c.get();
            a.findViewById(R.id.nav_settings).performClick(); T.settle();
            T.click(T.root(a), "退出登录");
            assertFalse(T.st().loggedIn());
            assertEquals("", T.st().userName());
            assertEquals(LoginActivity.class.getName(), next(a));
            // 401 shows that logout ended the token on the server, not only on the device.
            assertEquals(401, me(token));
        }
    }

    @Test public void registerGateCountsDownAndChecksSum() {
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            int[] got = {0, 0};
            RegisterGate.show(c.get(), () -> got[0]++, () -> got[1]++);
            T.idle();
            Button next = (Button) T.text(dlg(), "请阅读");
            // The countdown starts at 15 seconds. After 10 seconds it shows 5, and after 15 the
            // button is enabled and relabelled.
            assertFalse(next.isEnabled()); assertEquals("请阅读 15 秒", next.getText().toString());
            T.idleFor(10000);
            assertFalse(next.isEnabled()); assertEquals("请阅读 5 秒", next.getText().toString());
            T.idleFor(5000);
            assertTrue(next.isEnabled()); assertEquals("我已读完，下一步", next.getText().toString());
            T.click(dlg(), "我已读完，下一步");
            String qs = T.text(dlg(), " = ?").getText().toString();
            String[] q = qs.replace(" = ?", "").split(" \\+ ");
            int sum = Integer.parseInt(q[0]) + Integer.parseInt(q[1]);
            T.click(dlg(), "验证");
            // Submitting an empty answer asks for a number.
            assertTrue(T.has(dlg(), "请填一个数字"));
            T.type(dlg(), "输入答案", String.valueOf(sum + 1));
            T.click(dlg(), "验证");
            // A wrong answer shows the error with the same operands, clears the field and keeps
            // the question; neither callback runs and the dialog stays open.
            assertTrue(T.has(dlg(), "答错了，请重新计算 " + q[0] + " + " + q[1]));
            assertEquals("", T.edit(dlg(), "输入答案").getText().toString());
            assertTrue(T.has(dlg(), qs));
            assertEquals(0, got[0]); assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The sum is entered digit by digit through buttons in the dialog; for example, 12
            // taps "1" and then "2".
            for (char ch : String.valueOf(sum).toCharArray()) T.click(dlg(), String.valueOf(ch));
            T.click(dlg(), "验证");
            // Success runs only the first callback and closes the dialog.
            assertEquals(1, got[0]); assertEquals(0, got[1]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            RegisterGate.show(c.get(), () -> got[0]++, () -> got[1]++);
            T.click(dlg(), "取消");
            // Cancelling a new gate runs only the second callback.
            assertEquals(1, got[0]); assertEquals(1, got[1]);
        }
    }
}

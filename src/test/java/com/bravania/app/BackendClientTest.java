/*
 * Tests BackendClient against a StubServer account and against failure cases. They check both the
 * returned JSON fields and the user-facing messages that exceptions carry. account registers
 * through the emailed-code flow and stores the token in the shared SettingsManager, which
 * authorises the profile calls that follow. err runs a call and returns its exception message,
 * failing the test if nothing is thrown.
 */
package com.bravania.app;

import static org.junit.Assert.*;

import com.bravania.app.net.BackendClient;
import com.bravania.app.net.LocalDemo;
import com.bravania.app.util.SettingsManager;
import com.bravania.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {
    StubServer s;
    final SettingsManager st = T.st();

    /**
     * Stops the stub after each test. s stays null in a test that never called account.
     */
    @After public void stop() { if (s != null) s.stop(); }

    JSONObject account() throws Exception {
        s = StubServer.start(0); T.server(s);
        BackendClient.emailCode(st, "a@b.cn");
        // The code the stub recorded as mailed to the address is the one register must present.
        JSONObject j = BackendClient.register(st, "alice", "secret1", "Al", "a@b.cn", s.mailedCode("a@b.cn"));
        st.setUserToken(j.getString("token"));
        return j;
    }
    interface C { Object run() throws Exception; }
    /**
     * The trailing return only satisfies the compiler, because fail() throws first.
     */
    static String err(C c) { try { c.run(); } catch (Exception e) { return e.getMessage(); } fail(); return null; }

    @Test public void job30MeUpdateMeWebConfig() throws Exception {
        JSONObject j = account();
        JSONObject me = BackendClient.me(st);
        assertEquals("alice", me.getString("username")); assertEquals("Al", me.getString("nickname"));
        assertEquals(j.getJSONObject("user").getString("user_id"), me.getString("user_id"));
        assertEquals("Bob", BackendClient.updateMe(st, "Bob").getString("nickname"));
        assertEquals("Bob", BackendClient.me(st).getString("nickname"));
        assertTrue(BackendClient.webConfig(st).getBoolean("registration_open"));
    }

    @Test public void onlineChoiceAndErrorMapping() throws Exception {
        T.server(null);
        // ammoOptions falls back to LocalDemo's list here, while webConfig throws a setup message
        // instead of falling back.
        assertEquals(LocalDemo.ammoOptions(), BackendClient.ammoOptions(st));
        assertEquals("还没设置数据服务", err(() -> BackendClient.webConfig(st)));
        account();
        // A blank nickname is rejected with a message.
        assertEquals("昵称不能为空", err(() -> BackendClient.updateMe(st, " ")));
        st.setUserToken("");
        assertEquals("请先登录后再使用", err(() -> BackendClient.feed(st)));
        // A non-empty but unknown token gets the expired-login message, unlike the empty token
        // above, which got the please-log-in one.
        st.setUserToken("stale");
        assertEquals("登录已失效，请重新登录", err(() -> BackendClient.me(st)));
        setUrl(s.url() + "/v1/models?q="); // 401 without detail
        assertEquals("请先登录后再使用", err(() -> BackendClient.me(st)));
        setUrl(s.url() + "/v1");
        assertEquals("服务返回 HTTP 404", err(() -> BackendClient.webConfig(st)));
    }
    /**
     * Writes server_url straight into the bravania_settings preferences with a synchronous commit,
     * so the next call reads the new base URL.
     */
    void setUrl(String u) { T.app().getSharedPreferences("bravania_settings", 0).edit().putString("server_url", u).commit(); }
}

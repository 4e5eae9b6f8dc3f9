package com.bravania.app;

import static org.junit.Assert.*;

import com.bravania.app.net.AiClient;
import com.bravania.app.util.SettingsManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AiClient 对 AI 服务各种回答的处理；回答由本地 127.0.0.1 的小服务按请求给出。 */
@RunWith(RobolectricTestRunner.class)
public class AiClientTest {
    private HttpServer srv;
    /**
     * A concurrent list, because the server's handler thread appends to it while the test thread
     * reads it.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /** 请求 "路径 正文" -> {状态码, 回答正文} */
    private Function<String, Object[]> reply;
    private SettingsManager st;

    @Before public void up() throws Exception {
        // Port 0 lets the system pick a free port; the AI base address is then built from the port
        // actually bound.
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            String req = ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(req);
            Object[] r = reply.apply(req);
            byte[] b = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so the response is sent with a fixed length.
            ex.sendResponseHeaders((Integer) r[0], b.length);
            ex.getResponseBody().write(b); ex.close();
        });
        srv.start();
        st = T.st();
        st.setAiBase("http://127.0.0.1:" + srv.getAddress().getPort() + "/v1");
    }
    @After public void down() { srv.stop(0); }

    private String err() {
        try { AiClient.ask("问题", st); return null; } catch (Exception e) { return e.getMessage(); }
    }
    private void answer(int code, String body) { reply = req -> new Object[]{code, body}; }
    /**
     * content is inserted raw, so callers pass a JSON literal: chat("\"x\"") yields the string x.
     */
    private static String chat(String content) { return "{\"choices\":[{\"message\":{\"content\":" + content + "}}]}"; }

    @Test public void chatAnswerAndErrors() throws Exception {
        answer(200, chat("\"  好答案 \""));
        // A missing key is reported before a missing model; seen being empty shows that neither
        // check sends a request.
        assertTrue(err().contains("API Key"));
        st.setAiKey("k");
        assertTrue(err().contains("模型"));
        assertTrue(seen.isEmpty());
        st.setAiModel("m");
        // Surrounding spaces in the answer are trimmed away.
        assertEquals("好答案", AiClient.ask("问题", st));
        assertTrue(seen.get(0), seen.get(0).startsWith("/v1/chat/completions ") && seen.get(0).contains("\"model\":\"m\"")
                && seen.get(0).contains("问题"));
        answer(429, "{\"error\": {\"message\": \"额度用完了\"}}");
        // Any non-2xx answer becomes an error carrying the status and the raw body verbatim.
        assertEquals("AI 返回 HTTP 429：{\"error\": {\"message\": \"额度用完了\"}}", err());
        answer(200, "{\"choices\":[]}");
        // No choices and blank content produce two distinct messages.
        assertEquals("AI 返回为空", err());
        answer(200, chat("\" \""));
        assertEquals("AI 回答为空", err());
    }

    @Test public void webSearchTriesToolsThenPlainChat() throws Exception {
        st.setAiKey("k"); st.setAiModel("m"); st.setAiWebSearch(true);
        // Every request mentioning web_search fails with 400, so the client must try both tool
        // variants before retrying without tools.
        reply = req -> req.contains("web_search") ? new Object[]{400, "{}"} : new Object[]{200,
                "{\"output\":[{\"type\":\"reasoning\",\"content\":[{\"text\":\"想\"}]},"
                        + "{\"type\":\"message\",\"content\":[{\"text\":\"第一段\"},{\"text\":\"第二段\"}]}]}"};
        // The reasoning item is skipped, and the texts of the message item are joined with a
        // newline.
        assertEquals("第一段\n第二段", AiClient.ask("问题", st));
        assertEquals(3, seen.size());
        assertTrue(seen.get(0).contains("web_search_preview") && seen.get(1).contains("\"web_search\"")
                && !seen.get(2).contains("tools") && seen.get(2).startsWith("/v1/responses"));
        seen.clear();
        // With every responses call failing with 404, the three responses attempts are followed by
        // chat completions as the fourth request.
        reply = req -> req.startsWith("/v1/responses") ? new Object[]{404, "{}"} : new Object[]{200, chat("\"普通回答\"")};
        assertEquals("普通回答", AiClient.ask("问题", st));
        assertTrue(seen.get(3).startsWith("/v1/chat/completions"));
        seen.clear(); st.setAiWebSearch(false);
        // The style is written to the raw preferences because SettingsManager has no setter for
        // it.
        T.app().getSharedPreferences("bravania_settings", 0).edit().putString("ai_api_style", "responses").commit();
        reply = req -> new Object[]{200, "{\"output_text\":\" 答 \"}"};
        assertEquals("答", AiClient.ask("问题", st));
        // Without web search, the responses style sends exactly one request with no tools, and
        // output_text is trimmed.
        assertTrue(seen.toString(), seen.size() == 1 && seen.get(0).startsWith("/v1/responses") && !seen.get(0).contains("tools"));
    }
}

/*
 * Sends one prompt to an OpenAI-compatible service and returns the answer text, and also lists the
 * models that service offers. ask reads the key, base URL, model, timeout and protocol choice from
 * SettingsManager. When web search is on, it first tries the Responses protocol with search tools,
 * and if that throws for any reason it quietly resends through the configured protocol. askChat
 * and askResponses build the request body, POST it through Http and pull the text out of their
 * protocol's reply shape. HTTP errors and empty answers become IllegalStateException, with brief
 * shortening the error body.
 */
package com.bravania.app.net;

import com.bravania.app.util.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenAI 兼容接口的直连客户端：
 *   - 支持 Chat Completions 与 Responses 两种协议；
 *   - 不流式，请求后等待完整回答；
 *   - 失败统一抛 IllegalStateException 给上层。
 */
public final class AiClient {

    /** 系统提示：只做分析，不执行自动交易，不编造信息 */
    private static final String SYSTEM =
            "你是《三角洲行动》交易行分析助手。只做分析，不执行任何游戏内自动买卖。"
                    + "不编造公告、版本号和来源；拿不到的信息就不提。";

    private AiClient() {}

    /** GET /models 读可用模型并排序。 */
    public static List<String> fetchModels(String base, String key,int timeoutSec) throws Exception {
        if (key == null || key.trim().isEmpty()) throw new IllegalStateException("请先填 API Key");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + key.trim());
        Http.Resp r = Http.get(base.replaceAll("/$", "") + "/models", headers,timeoutSec);
        if (!r.ok()) throw new IllegalStateException("读取模型失败：HTTP " + r.code);
        // The service may put the list under "data" or under "models"; if neither is an array the
        // result is an empty list.
        JSONObject obj = new JSONObject(r.body);                                    // 列表在 data 或 models 下
        JSONArray arr = obj.optJSONArray("data");
        if (arr == null) arr = obj.optJSONArray("models");
        List<String> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            Object item = arr.opt(i);
            String id = null;
            // Object entries use "id" and fall back to "name". Plain string entries are taken as
            // they are. Any other entry type leaves id null and is skipped.
            if (item instanceof JSONObject) id = ((JSONObject) item).optString("id",((JSONObject) item).optString("name",null));
            else if (item instanceof String) id = (String) item;
            // Empty ids and repeats are dropped, so the same model listed twice appears once.
            if (id != null && !id.isEmpty() && !out.contains(id)) out.add(id);
        }
        // Natural String order, so "gpt-4" sorts before "gpt-4o".
        Collections.sort(out);
        return out;
    }

    /**
     * 同步一问一答，返回 AI 文本。错误统一抛 IllegalStateException。
     */
    public static String ask(String prompt, SettingsManager cfg) throws Exception {
        String key = cfg.aiKey();
        // The key check comes before the model check, so a missing key gets its own message even
        // when no model is chosen either.
        if (key.isEmpty()) throw new IllegalStateException("还没填 AI API Key");
        if(!cfg.aiConfigured()) throw new IllegalStateException("还没选模型，去「我的 → AI 接口」自动读取");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + key);
        String base = cfg.aiBase();
        // Any exception is swallowed here, including an HTTP failure after all three tool
        // variants. The same prompt is then sent again without tools.
        if (cfg.aiWebSearch()) {                                            // 联网失败则降级为普通请求
            try { return askResponses(base, cfg.aiModel(), prompt, headers, cfg.aiTimeoutSec(), true); }
            catch (Exception ignored) {}
        }
        // Only the exact value "responses" picks the Responses protocol; any other value, null
        // included, uses Chat Completions.
        if ("responses".equals(cfg.aiApiStyle())) return askResponses(base, cfg.aiModel(), prompt, headers, cfg.aiTimeoutSec(), false);
        return askChat(base, cfg.aiModel(), prompt, headers, cfg.aiTimeoutSec());
    }

    /** OpenAI Chat Completions 协议（messages 数组） */
    private static String askChat(String base,String  model, String prompt, Map<String, String> headers,int timeoutSec) throws Exception {
        JSONObject body = new JSONObject();
        // The fixed low temperature keeps answers less random across repeated asks.
        body.put("model", model).put("temperature", 0.3);
        JSONArray messages = new JSONArray();
        messages.put(new JSONObject().put("role", "system").put("content", SYSTEM));
        messages.put(new JSONObject().put("role", "user").put("content", prompt));
        body.put("messages", messages);

        Http.Resp r = Http.postJson(base + "/chat/completions", headers, body.toString(),timeoutSec);
        if (!r.ok()) throw new IllegalStateException("AI 返回 HTTP " + r.code + "：" + brief(r.body));
        JSONObject resp = new JSONObject(r.body);
        JSONArray choices = resp.optJSONArray("choices");
        if (choices == null || choices.length() == 0) throw new IllegalStateException("AI 返回为空");
        // Only the first choice is read; any further choices are ignored.
        String content = choices.optJSONObject(0).optJSONObject("message").optString("content", "");
        if (content.trim().isEmpty()) throw new IllegalStateException("AI 回答为空");
        return content.trim();
    }

    /**
     * OpenAI Responses  协议（input+instructions）。
     * 联网：依次尝试 web 工具（顺序：preview → web_search → 不带工具）；不联网只发不带工具的请求
     */
    private static String askResponses(String base, String model, String prompt, Map<String, String> headers,int timeoutSec,
            boolean web) throws Exception {
        // A null entry means "send without tools". With web on there are up to three attempts;
        // without it there is exactly one.
        String[] tries = web ? new String[]{"web_search_preview", "web_search", null} : new String[]{null};
        Http.Resp r = null;
        for (String tool : tries) {
            JSONObject body = new JSONObject();
            body.put("model", model).put("input", prompt);
            body.put("instructions", SYSTEM + " 只输出最终答案，不要复述规则，不要展示思考过程，不要自问自答。");
            if (tool != null) body.put("tools", new JSONArray().put(new JSONObject().put("type", tool)));
            r = Http.postJson(base + "/responses", headers, body.toString(),timeoutSec);
            // The loop stops at the first 2xx reply. r keeps the last response, so on total
            // failure the error reports the final attempt's code and body.
            if (r.ok()) break;
        }
        if (r == null || !r.ok()) throw new IllegalStateException(
                   "AI 返回 HTTP " + (r != null ? r.code : 0) + "：" + brief(r != null ? r.body : ""));
        JSONObject resp = new JSONObject(r.body);
        // A non-blank top-level output_text is used directly. Only when it is missing or blank is
        // the output array walked.
        String text = resp.optString("output_text", "");
        if (!text.trim().isEmpty()) return text.trim();
                        // 自己解析 output
        JSONArray output = resp.optJSONArray("output");
        StringBuilder sb = new StringBuilder();
        if (output != null) for (int i = 0; i < output.length(); i++) {
            JSONObject o = output.optJSONObject(i);
            if (o == null) continue;
            String type = o.optString("type", "");
            // Items typed "reasoning", or with "web_search" anywhere in the type (e.g.
            // "web_search_call"), carry no answer text.
            if ("reasoning".equals(type) || type.contains("web_search")) continue; // 跳过思考与搜索条目
            JSONArray content = o.optJSONArray("content");
            if (content == null) continue;
            for (int c = 0; c < content.length(); c++) {
                // Each non-empty text part is appended with a newline, and the final trim drops
                // the last one. For example, parts "A" and "B" give "A\nB".
                String t = content.optJSONObject(c).optString("text", "");
                if (!t.isEmpty()) sb.append(t).append('\n');
            }
        }
        if (sb.length() > 0) return sb.toString().trim();
        throw new IllegalStateException("无法解析 AI 返回内容");
    }

    /**
     * Makes error bodies fit in a message: whitespace runs collapse to one space, and anything
     * over 220 characters is cut to 220 plus "…". A 300-character body therefore shows its first
     * 220 characters.
     */
    private static String brief(String s) {
        if (s == null) return "";
        String t = s.replaceAll("\\s+", " ").trim();
        return t.length() > 220 ? t.substring(0, 220) + "…" : t;
    }
}

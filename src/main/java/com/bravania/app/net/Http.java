/*
 * Sends one HTTP request over HttpURLConnection and returns the status code and body text as a
 * Resp, without throwing for 4xx/5xx. get and postJson only fix the method and hand off to
 * request. request sets timeouts and headers, and encrypts the body for URLs that isOwnServer
 * accepts. It then writes the body, reads the success or error stream through read, and decrypts
 * the reply when the server marks it with the X-BB-Crypto header. Calls share no state.
 */
package com.bravania.app.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 极简 HTTP 工具：基于 HttpURLConnection，支持 GET / POST(JSON)、自定义请求头、超时。
 */
public final class Http {

    private Http() {}

    /** 一次请求的结果：状态码 + 响应体文本。 */
    public static class Resp {
        /** 状态码，4xx/5xx 也放在这里（不抛异常）。 */
        public int code;
        public String body;

        /**
         * Only 200–299 counts as success; request also uses this to choose the stream, so any
         * other code, such as 304, is read from the error stream.
         */
        public boolean ok() {
            return code >= 200 && code < 300;
        }
    }

    /** 通用方法请求。GET 也允许带请求头（例如带 Token）。 */
    public static Resp request(String method, String url, Map<String, String> headers, String bodyJson, int timeoutSec) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        // Both timeouts are in milliseconds, so timeoutSec 15 becomes 15000; a timeoutSec of 0
        // gives 0, which HttpURLConnection treats as no timeout.
        con.setConnectTimeout(timeoutSec * 1000);
        con.setReadTimeout(timeoutSec * 1000);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("User-Agent", "BravaNia-Android/1.0");
        // Caller headers go on after the defaults, so they can replace Accept or User-Agent, but
        // the Content-Type and X-BB-Crypto set below overwrite any caller value; a null map is
        // skipped.
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) {
            con.setRequestProperty(h.getKey(), h.getValue());
        }
        /* 自家服务器通道加密（Crypto.enabled() 且 isOwnServer 才走）：
         * 请求体加密后发送，带 X-BB-Crypto 头的响应解密回普通 JSON，上层无感。
         * 其他地址 → 走普通请求。 */
        boolean crypto = bodyJson != null && Crypto.enabled() && isOwnServer(url);
        // Encryption needs a body, so a GET is never encrypted; whether the reply is decrypted is
        // decided separately, from the response header.
        if (crypto) {
            // A failure while encrypting is rethrown as an IOException with the cause kept, so
            // callers handle it like a network error.
            try { bodyJson = Crypto.encrypt(bodyJson); }
            catch (Exception e) { throw new IOException("加密请求失败：" + e.getMessage(), e); }
            con.setRequestProperty("X-BB-Crypto", "v1");
            con.setRequestProperty("Content-Type", "application/octet-stream");
        }
        // Plain bodies get the JSON content type; encrypted ones keep the octet-stream type set
        // above.
        if (bodyJson != null && !crypto) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        }
        // The body must be written before getResponseCode, because that call sends the request;
        // the text is always encoded as UTF-8 bytes.
        if (bodyJson != null) {
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            os.write(bodyJson.getBytes(StandardCharsets.UTF_8));
            os.flush(); os.close();
        }
        Resp r = new Resp();
        r.code = con.getResponseCode();
        /* 4xx/5xx 要读 ErrorStream，否则会抛 FileNotFoundException，连错误信息都拿不到。 */
        r.body = read(r.ok() ? con.getInputStream() : con.getErrorStream());
        /* 服务器回 X-BB-Crypto: v1 才解密；不带此头 → r.body 保持明文。 */
        if ("v1".equals(con.getHeaderField("X-BB-Crypto")) && r.body != null && !r.body.isEmpty()
                && Crypto.enabled()) {
            // Decryption runs only with the v1 header, a non-empty body and Crypto.enabled(). The
            // body is trimmed first because read adds a '\n' after every line.
            try { r.body = Crypto.decrypt(r.body.trim()); }
            catch (Exception e) { throw new IOException("解密响应失败：" + e.getMessage(), e); }
        }
        con.disconnect();
        return r;
    }

    /** url 是否落在自家服务器地址下（前缀匹配，忽略尾斜杠）。地址为空/不匹配 → false。 */
    private static boolean isOwnServer(String url) {
        // Trailing slashes are stripped from the base, then a plain prefix test decides, so any
        // path under the base matches.
        if (url == null || url.isEmpty()) return false;
        String base = "https://backend.example";
        if (base.isEmpty()) return false;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return url.startsWith(base);
    }

    public static Resp get(String url, Map<String, String> headers, int timeoutSec) throws IOException {
        return request("GET", url, headers, null, timeoutSec);
    }

    public static Resp postJson(String url, Map<String, String> headers, String bodyJson, int timeoutSec) throws IOException {
        return request("POST", url, headers, bodyJson, timeoutSec);
    }

    private static String read(InputStream is) throws IOException {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        while ((line = br.readLine()) != null) sb.append(line).append('\n');
        br.close();
        return sb.toString();
    }
}

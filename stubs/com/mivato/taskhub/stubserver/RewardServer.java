// Stand-in for the app's backend (not rebuilt): only the four reward notify paths the ad classes post to.
// Plain JDK (com.sun.net.httpserver), no Android and no library classes, so one command starts it:
//   java stubs/com/mivato/taskhub/stubserver/RewardServer.java 8080
// and the app reaches it with -Dtaskhub.server.url=http://localhost:8080 (RewardAdService).
package com.mivato.taskhub.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST a JSON notify to one of PATHS: it needs a non-empty requestId and channel (else 400), and is
 * recorded, with its path, under its userId ("" when it has none). GET /rewards lists what was recorded.
 * Answers are {"success":..,"code":..,"message":..,"data":..}.
 */
public class RewardServer {

    public static final List<String> PATHS = List.of(
            "/api/reward-video/notify-client",        // CSJ through mediation (PangleConfig.GROMORE_REWARD_PATH)
            "/api/csj/reward-video/notify-client",    // CSJ alone (PangleConfig.SINGLE_REWARD_PATH)
            "/api/baidu/reward-video/notify-client",  // BaiduConfig.REWARD_PATH
            "/api/gdt/reward-video/notify-client");   // GdtConfig.REWARD_PATH

    private final HttpServer server;
    private final Map<String, List<Map<String, Object>>> rewardsByUser = new ConcurrentHashMap<>();

    private RewardServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on localhost; port 0 takes any free port (see port()). */
    public static RewardServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RewardServer rs = new RewardServer(http);
        for (String path : PATHS) http.createContext(path, rs::notify);
        http.createContext("/rewards", ex -> answer(ex, 200, "rewards by user", rs.rewardsByUser));
        http.start();
        return rs;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The rewards recorded for userId so far, oldest first. */
    public List<Map<String, Object>> rewards(String userId) {
        return new ArrayList<>(rewardsByUser.getOrDefault(userId, List.of()));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RewardServer rs = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("RewardServer on http://localhost:" + rs.port());
    }

    private void notify(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals(ex.getHttpContext().getPath())) {
            answer(ex, 404, "no such path", null);
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "POST only", null);
            return;
        }
        Object body;
        try {
            body = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).parse();
        } catch (RuntimeException e) {
            answer(ex, 400, "body is not JSON", null);
            return;
        }
        if (!(body instanceof Map)) {
            answer(ex, 400, "body must be a JSON object", null);
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> reward = (Map<String, Object>) body;
        if (blank(reward.get("requestId")) || blank(reward.get("channel"))) {
            answer(ex, 400, "requestId and channel are required", null);
            return;
        }
        String userId = blank(reward.get("userId")) ? "" : reward.get("userId").toString();
        reward.put("path", path);
        List<Map<String, Object>> list = rewardsByUser.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
        list.add(reward);
        System.out.println("reward " + json(reward));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", userId);
        data.put("rewardCount", list.size());
        answer(ex, 200, "reward recorded", data);
    }

    private static boolean blank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    private static void answer(HttpExchange ex, int code, String message, Object data) throws IOException {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", code == 200);
        resp.put("code", code);
        resp.put("message", message);
        resp.put("data", data);
        byte[] bytes = json(resp).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String json(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (v instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object o : (List<?>) v) j.add(json(o));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Just enough JSON for notify bodies: objects, arrays, strings, numbers, true/false/null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
            return v;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (accept('}')) return m;
                do {
                    ws();
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (accept(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (accept(']')) return l;
                do l.add(value()); while (accept(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean accept(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
        }
    }
}

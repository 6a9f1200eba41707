// Stand-in for the app's backend (not rebuilt): only the four reward notify paths the ad classes post to.
// JDK's com.sun.net.httpserver and gson, no Android classes; one command builds and starts it:
//   mvn -q compile exec:java -Dexec.mainClass=com.mivato.taskhub.stubserver.RewardServer -Dexec.args=8080
// and the app reaches it with -Dtaskhub.server.url=http://localhost:8080 (RewardAdService).
package com.mivato.taskhub.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

    private static final Gson GSON = new Gson();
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
        Map<String, Object> reward;
        try {
            reward = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() {}.getType());
        } catch (JsonParseException e) {
            answer(ex, 400, "body must be a JSON object", null);
            return;
        }
        if (reward == null || blank(reward.get("requestId")) || blank(reward.get("channel"))) {
            answer(ex, 400, "requestId and channel are required", null);
            return;
        }
        String userId = blank(reward.get("userId")) ? "" : reward.get("userId").toString();
        reward.put("path", path);
        List<Map<String, Object>> list = rewardsByUser.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
        list.add(reward);
        System.out.println("reward " + GSON.toJson(reward));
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
        byte[] bytes = GSON.toJson(resp).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

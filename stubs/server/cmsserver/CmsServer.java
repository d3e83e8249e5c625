/*
 * Stand-in for the CMS server behind the app, which can't be had here: one HTTP server on loopback (tests and
 * the README's start run it) that keeps comments, like counts, collections and red packets in memory, seeded
 * from stubs/server/cms-seed.json, and answers the calls of SpiderCmsApi.
 */
package cmsserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CmsServer {
    public String tenantId;
    /** Each article's comments, oldest first. */
    public final Map<String, List<JsonObject>> comments = new HashMap<>();
    private final Map<String, JsonObject> articles = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, Set<String>> collects = new HashMap<>();
    private final Map<String, long[]> packets = new HashMap<>(); // cents left, packets left
    private final Map<String, Set<String>> robbed = new HashMap<>();
    private final HttpServer http;

    public CmsServer(int port) throws IOException {
        JsonObject seed;
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/server/cms-seed.json"))) {
            seed = new Gson().fromJson(in, JsonObject.class);
        }
        tenantId = seed.get("tenantId").getAsString();
        for (JsonElement a : seed.getAsJsonArray("articles")) {
            articles.put(a.getAsJsonObject().get("id").getAsString(), a.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("comments").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(c -> list.add(c.getAsJsonObject()));
            comments.put(e.getKey(), list);
        }
        for (JsonElement p : seed.getAsJsonArray("redPackets")) {
            JsonObject o = p.getAsJsonObject();
            packets.put(o.get("scene_code").getAsString(),
                    new long[]{Math.round(o.get("money").getAsDouble() * 100), o.get("count").getAsLong()});
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        boolean post = "POST".equals(ex.getRequestMethod());
        String id = q.getOrDefault("id", ""), user = q.get("userid");
        JsonObject out = new JsonObject();
        switch (ex.getRequestURI().getPath()) {
            case "/comment/list": {
                JsonObject body = new Gson().fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                if (!tenantId.equals(ex.getRequestHeaders().getFirst("tenantId"))) {
                    out.addProperty("state", 403);
                    break;
                }
                List<JsonObject> all = body.has("relaId") ? comments.getOrDefault(body.get("relaId").getAsString(), List.of()) : List.of();
                int size = body.get("pageSize").getAsInt(), end = all.size() - (body.get("pageNumber").getAsInt() - 1) * size;
                JsonObject page = new JsonObject();
                JsonArray records = new JsonArray();
                all.subList(Math.max(0, end - size), Math.max(0, end)).forEach(records::add);
                page.add("pageRecords", records);
                page.addProperty("hasNextPage", end - size > 0);
                out.addProperty("state", 200);
                out.add("data", page);
                break;
            }
            case "/comment/publish": {
                JsonObject c = new JsonObject();
                c.addProperty("nickname", q.get("nickname"));
                c.addProperty("content", q.get("content"));
                boolean ok = user != null && q.containsKey("relaId");
                if (ok) comments.computeIfAbsent(q.get("relaId"), k -> new ArrayList<>()).add(c);
                out.addProperty("state", ok ? 200 : 400);
                break;
            }
            case "/article": {
                JsonObject a = articles.get(id);
                out.addProperty("state", a != null);
                if (a != null) {
                    JsonObject item = a.deepCopy();
                    item.addProperty("likeCount", likeCount(id));
                    item.addProperty("isSupport", toggle(likes, id, user, false));
                    out.add("articleItem", item);
                }
                break;
            }
            case "/like":
                out.addProperty("liked", toggle(likes, id, user, post));
                out.addProperty("count", likeCount(id));
                break;
            case "/collect":
                out.addProperty("collected", toggle(collects, id, user, post));
                break;
            case "/redpack/rob": {
                String scene = q.get("scene_code");
                long[] left = packets.get(scene);
                Set<String> users = robbed.computeIfAbsent(scene, k -> new HashSet<>());
                String refused = left == null ? "红包不存在" : user == null ? "请先登录"
                        : users.contains(user) ? "已经领过这个红包了" : left[1] == 0 ? "红包已被抢完" : null;
                out.addProperty("state", refused == null ? 200 : 409);
                if (refused != null) {
                    out.addProperty("message", refused);
                    break;
                }
                long cents = left[0] / left[1];
                left[0] -= cents;
                left[1]--;
                users.add(user);
                out.addProperty("money", cents / 100.0);
                break;
            }
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private int likeCount(String id) {
        JsonObject a = articles.get(id);
        return (a == null ? 0 : a.get("likeCount").getAsInt()) + likes.getOrDefault(id, Set.of()).size();
    }

    /** Whether user is in the article's set; when flip, toggles it first. */
    private static boolean toggle(Map<String, Set<String>> sets, String id, String user, boolean flip) {
        Set<String> users = sets.computeIfAbsent(id, k -> new HashSet<>());
        if (flip && user != null && !users.remove(user)) users.add(user);
        return user != null && users.contains(user);
    }
}

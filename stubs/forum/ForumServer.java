package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the forum server that the app's ForumService talks to, on loopback only. Every
 * answer is computed from a data file (see forum.properties) and the live sessions: forum info,
 * guest sessions, sign-in, the signed-in user, statistics, sign-out, and the avatar files.
 * Run alone: java stubs/forum/ForumServer.java stubs/forum/forum.properties 8765
 */
public final class ForumServer {
    private final Properties data;
    private final Path folder;
    private final HttpServer server;
    /** Live sessions: their id to the signed-in member's name, or "" for a guest. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public ForumServer(Properties data, Path folder, int port) throws IOException {
        this.data = data;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static Properties load(Path file) throws IOException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            data.load(in);
        }
        return data;
    }

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args[0]).toAbsolutePath();
        int port = new ForumServer(load(file), file.getParent(), Integer.parseInt(args[1])).start();
        System.out.println("Forum server stand-in on http://localhost:" + port);
    }

    /** Starts serving; gives the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String sessionId = cookie == null ? null : parse(cookie, ";\\s*").get("sid");
        String member = sessionId == null ? null : sessions.get(sessionId);
        String answer;
        if (path.equals("/info")) {
            Map<String, Object> info = new LinkedHashMap<>();
            for (String name : data.stringPropertyNames()) {
                if (name.startsWith("forum.")) {
                    info.put(name.substring("forum.".length()), data.getProperty(name));
                }
            }
            answer = success(info);
        } else if (path.equals("/session")) {
            answer = success(newSession(""));
        } else if (path.equals("/signin")) {
            String user = form.get("user");
            String password = data.getProperty("member." + user + ".password");
            answer = password != null && password.equals(form.get("password"))
                    ? success(newSession(user)) : refusal("Wrong user name or password.");
        } else if (path.equals("/user")) {
            answer = member == null || member.isEmpty() ? refusal("Not signed in.") : success(user(member, exchange));
        } else if (path.equals("/statistics")) {
            answer = member == null ? refusal("No session.") : success(statistics());
        } else if (path.equals("/signout")) {
            answer = sessionId != null && sessions.remove(sessionId) != null ? success(null) : refusal("No session.");
        } else {
            Path file = folder.resolve("avatars").resolve(Paths.get(path).getFileName().toString());
            boolean found = path.startsWith("/avatars/") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String newSession(String member) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, member);
        return id;
    }

    private Map<String, Object> user(String member, HttpExchange exchange) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", data.getProperty("member." + member + ".id"));
        user.put("userName", member);
        String avatar = data.getProperty("member." + member + ".avatar");
        if (avatar != null) {
            user.put("avatarUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatars/" + avatar);
        }
        user.put("restricted", "1".equals(data.getProperty("member." + member + ".restricted")));
        return user;
    }

    private Map<String, Object> statistics() {
        List<String> members = new ArrayList<>();
        List<String> posts = new ArrayList<>();
        int threads = 0;
        for (String name : data.stringPropertyNames()) {
            if (name.startsWith("member.") && name.endsWith(".password")) {
                members.add(name.substring("member.".length(), name.length() - ".password".length()));
            } else if (name.startsWith("thread.") && name.endsWith(".posts")) {
                threads++;
                posts.addAll(Arrays.asList(data.getProperty(name).split(",")));
            }
        }
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("totalThreads", threads);
        counts.put("totalPosts", posts.size());
        counts.put("totalMembers", members.size());
        counts.put("activeMembers", members.stream().filter(posts::contains).count());
        counts.put("totalOnline", sessions.size());
        counts.put("guestOnline", sessions.values().stream().filter(String::isEmpty).count());
        counts.keySet().removeAll(Arrays.asList(data.getProperty("statistics.hidden", "").split(",")));
        return counts;
    }

    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split(separator)) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String success(Object data) {
        return "{\"success\":true,\"data\":" + json(data) + "}";
    }

    private static String refusal(String message) {
        return "{\"success\":false,\"message\":" + json(message) + "}";
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringJoiner object = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.add(json(entry.getKey()) + ":" + json(entry.getValue()));
            }
            return object.toString();
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }
}

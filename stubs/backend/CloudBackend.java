package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * Stand-in for the agent's cloud backend (a server that commands other machines can't be had
 * here), written from the calls of cloud/ConvexClient.kt and served by the JDK's HTTP server.
 * It keeps the devices that register, lets a user claim one, queue a command for it and read the
 * ack, and hands out an org config and a video demand in the status reply once a user sets them.
 *
 * Run: java stubs/backend/CloudBackend.java [port]   (default 8090, listens on 127.0.0.1)
 *
 * Agent side (as ConvexClient sends it):
 *   POST /pairing/register          {deviceId, pairingCode, apiKey, ...} -> {claimUrl, alreadyClaimed}
 *   POST /                          {deviceId, apiKey} -> {token} (broker token; the client's path is blank)
 *   POST /agent/status              X-Zalsatra-Key; status -> {orgId?, orgSecretKey?, orgSecretKeyPrev?, videoDemand?}
 *   GET  /agent/commands?deviceId=  X-Zalsatra-Key -> {commands:[{_id, command, args}]} (each handed out once)
 *   POST /agent/commands/ack        X-Zalsatra-Key; {commandId, status, result, data}
 * User side:
 *   GET  /admin/devices                        every device with its claim state, last status and acks
 *   GET  /claim?deviceId=ID&code=CODE          the claim URL the agent shows as a QR: claims the device
 *   POST /admin/claim?deviceId=ID              claims the device
 *   POST /admin/forget?deviceId=ID             unclaims it and queues device_forgotten
 *   POST /admin/command?deviceId=ID            body {command, args} -> {_id}
 *   GET  /admin/ack?id=CMDID                   the ack the agent sent, 404 until then
 *   POST /admin/config?deviceId=ID             body {orgId, orgSecretKey, orgSecretKeyPrev, videoDemand}: added to status replies
 */
public class CloudBackend {
    static final class Device {
        String apiKey, pairingCode, token;
        boolean claimed;
        Object register, status;
        int statusCount;
        final List<Map<String, Object>> queue = new ArrayList<>();
        final Map<String, Object> config = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Object> acks = new LinkedHashMap<>();

    public CloudBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        CloudBackend b = new CloudBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("cloud backend on http://127.0.0.1:" + b.port());
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object body = text.isBlank() ? new LinkedHashMap<String, Object>() : new Json(text).value();
        Object reply;
        int code = 200;
        synchronized (this) {
            try {
                reply = route(ex, path, q, (Map<String, Object>) body);
            } catch (Refused r) {
                code = r.code;
                reply = Map.of("error", r.getMessage());
            }
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(HttpExchange ex, String path, Map<String, String> q, Map<String, Object> b) {
        String method = ex.getRequestMethod();
        switch (method + " " + path) {
            case "POST /pairing/register": {
                String id = str(b, "deviceId");
                Device d = devices.computeIfAbsent(id, k -> new Device());
                d.apiKey = str(b, "apiKey");
                d.pairingCode = str(b, "pairingCode");
                d.register = b;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("claimUrl", "http://127.0.0.1:" + port() + "/claim?deviceId=" + id + "&code=" + d.pairingCode);
                r.put("alreadyClaimed", d.claimed);
                return r;
            }
            case "POST /": {
                Device d = device(str(b, "deviceId"));
                if (!d.apiKey.equals(b.get("apiKey"))) throw new Refused(401, "unknown device key");
                d.token = UUID.randomUUID().toString();
                return Map.of("token", d.token);
            }
            case "POST /agent/status": {
                // A relayed status names the peer in deviceId and the relay, whose key is sent, in relayedBy.
                String self = b.containsKey("relayedBy") ? str(b, "relayedBy") : str(b, "deviceId");
                Device relay = authed(ex, self);
                Device d = devices.computeIfAbsent(str(b, "deviceId"), k -> new Device());
                d.status = b;
                d.statusCount++;
                return relay == d ? d.config : Map.of();
            }
            case "GET /agent/commands": {
                Device d = authed(ex, q.get("deviceId"));
                List<Map<String, Object>> out = new ArrayList<>(d.queue);
                d.queue.clear();
                return Map.of("commands", out);
            }
            case "POST /agent/commands/ack": {
                authed(ex, str(b, "deviceId"));
                acks.put(str(b, "commandId"), b);
                return Map.of("ok", true);
            }
            case "GET /admin/devices": {
                Map<String, Object> out = new LinkedHashMap<>();
                devices.forEach((id, d) -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("claimed", d.claimed);
                    m.put("pairingCode", d.pairingCode);
                    m.put("apiKey", d.apiKey);
                    m.put("statusCount", d.statusCount);
                    m.put("status", d.status);
                    m.put("pending", d.queue);
                    out.put(id, m);
                });
                return out;
            }
            case "GET /claim": {
                Device d = device(q.get("deviceId"));
                if (!String.valueOf(d.pairingCode).equals(q.get("code"))) throw new Refused(403, "wrong pairing code");
                d.claimed = true;
                return Map.of("claimed", q.get("deviceId"));
            }
            case "POST /admin/claim":
                device(q.get("deviceId")).claimed = true;
                return Map.of("claimed", q.get("deviceId"));
            case "POST /admin/forget": {
                Device d = device(q.get("deviceId"));
                d.claimed = false;
                return enqueue(d, "device_forgotten", Map.of());
            }
            case "POST /admin/command":
                return enqueue(device(q.get("deviceId")), str(b, "command"), b.getOrDefault("args", Map.of()));
            case "GET /admin/ack": {
                Object ack = acks.get(q.get("id"));
                if (ack == null) throw new Refused(404, "no ack yet");
                return ack;
            }
            case "POST /admin/config":
                device(q.get("deviceId")).config.putAll(b);
                return Map.of("ok", true);
            default:
                throw new Refused(404, "no route " + method + " " + path);
        }
    }

    private Map<String, Object> enqueue(Device d, String command, Object args) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("_id", UUID.randomUUID().toString());
        c.put("command", command);
        c.put("args", args);
        d.queue.add(c);
        return Map.of("_id", c.get("_id"));
    }

    private Device device(String id) {
        Device d = id == null ? null : devices.get(id);
        if (d == null || d.apiKey == null) throw new Refused(404, "unknown device " + id);
        return d;
    }

    /** The device's key must be sent; otherwise 401 (the agent then registers again). */
    private Device authed(HttpExchange ex, String id) {
        Device d = id == null ? null : devices.get(id);
        String key = ex.getRequestHeaders().getFirst("X-Zalsatra-Key");
        if (d == null || d.apiKey == null || !d.apiKey.equals(key)) throw new Refused(401, "not authorised");
        return d;
    }

    private static String str(Map<String, Object> b, String k) {
        Object v = b.get(k);
        if (v == null) throw new Refused(400, "missing " + k);
        return v.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static final class Refused extends RuntimeException {
        final int code;
        Refused(int code, String message) { super(message); this.code = code; }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = string(); ws(); i++; m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && "{}[],: \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(start, i);
            if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
            if (w.equals("null")) return null;
            return w.contains(".") || w.contains("e") || w.contains("E") ? (Object) Double.valueOf(w) : (Object) Long.valueOf(w);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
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

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        static String write(Object v) {
            if (v == null) return "null";
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            if (v instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                ((Map<?, ?>) v).forEach((k, x) -> j.add(write(String.valueOf(k)) + ":" + write(x)));
                return j.toString();
            }
            if (v instanceof List) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object x : (List<?>) v) j.add(write(x));
                return j.toString();
            }
            return v.toString();
        }
    }
}

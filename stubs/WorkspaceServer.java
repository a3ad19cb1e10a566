/*
 * Stand-in for the Arkaan workspace server, for its poll endpoint `?p=app_poll` alone: no pages,
 * sign-in or push. JDK only, listening on 127.0.0.1:
 *
 *   java stubs/WorkspaceServer.java PORT FILE
 *
 * FILE is a JSON array of notifications, each {"title", "body", "url", "tag"}, any of them
 * missing. A poll hands out those not handed out yet and marks them delivered; with stop=1 it
 * records that the device stopped polling and hands out nothing. Each poll renews the session
 * cookie, or starts one. Any other `p` is 404. One line is printed per request.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WorkspaceServer {

    public static void main(String[] args) throws Exception {
        List<String> pending = objects(Files.readString(Path.of(args[1])));
        Set<String> stopped = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = params(query);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            int code = 200;
            String body, said;
            synchronized (pending) {
                if (!"app_poll".equals(q.get("p"))) {
                    code = 404; body = "{}"; said = "not found";
                } else if ("1".equals(q.get("stop"))) {
                    stopped.add(q.get("device"));
                    body = "{\"items\":[]}"; said = "device stopped polling (" + stopped.size() + " stopped)";
                } else {
                    body = "{\"items\":[" + String.join(",", pending) + "]}";
                    said = pending.size() + " notification(s)";
                    pending.clear();
                }
            }
            if (code == 200)
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + session(cookie) + "; Max-Age=86400; Path=/; HttpOnly");
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            System.out.println(query + " | Cookie: " + cookie + " | User-Agent: "
                + ex.getRequestHeaders().getFirst("User-Agent") + " -> " + code + " " + said);
        });
        server.start();
        System.out.println("workspace stand-in on http://127.0.0.1:" + args[0] + "/ with "
            + pending.size() + " notification(s)");
    }

    // The session id the request brought, else a new one.
    static String session(String cookie) {
        if (cookie != null)
            for (String c : cookie.split(";\\s*"))
                if (c.startsWith("sid=")) return c.substring(4);
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, String> params(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null)
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    // The texts of the objects in a JSON array, each handed out as it stands in the file.
    static List<String> objects(String json) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{' && depth++ == 0) start = i;
            else if (c == '}' && --depth == 0) out.add(json.substring(start, i + 1));
        }
        return out;
    }
}

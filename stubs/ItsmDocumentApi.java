// STAND-IN for the ITSM REST API, another product that is not part of this module (JDK only, for runs on this machine):
//   GET  /token     a plain sign-in stand-in: any request that carries userId and password headers gets {"access_token": "..."}
//   POST /document  takes the JSON list of documents and prints, for each, its documentId, its title value
//                   (its first component) and its CIs with their action_type
// Run: java stubs/ItsmDocumentApi.java 18080   (the port that configuration.yml's URLs name)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ItsmDocumentApi {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "18080");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/token", ItsmDocumentApi::token);
        server.createContext("/document", ItsmDocumentApi::document);
        server.start();
        System.out.println("ITSM document API stand-in listening on http://localhost:" + port);
    }

    private static void token(HttpExchange exchange) throws IOException {
        String userId = exchange.getRequestHeaders().getFirst("userId");
        String password = exchange.getRequestHeaders().getFirst("password");
        if (userId == null || password == null) {
            reply(exchange, 401, "{\"error\": \"userId and password headers are required\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        System.out.println("token issued to " + userId);
        reply(exchange, 200, "{\"access_token\": \"" + token + "\"}");
    }

    private static void document(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\": \"POST a list of documents\"}");
            return;
        }
        List<?> documents;
        try {
            documents = (List<?>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).read();
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\": \"the body is not a JSON list\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println("received " + documents.size() + " document(s), "
            + (authorization != null && tokens.contains(authorization) ? "with an issued token" : "without an issued token"));
        for (Object item : documents) {
            Map<?, ?> document = (Map<?, ?>) item;
            List<?> components = (List<?>) document.get("componentData");
            Object title = components.isEmpty() ? "" : ((Map<?, ?>) components.get(0)).get("value");
            System.out.println("document " + document.get("documentId") + " \"" + title + "\"");
            for (Object ciItem : (List<?>) document.get("ciData")) {
                Map<?, ?> ci = (Map<?, ?>) ciItem;
                System.out.println("  ci " + ci.get("ci_no") + " " + ci.get("ci_name") + " " + ci.get("action_type"));
            }
        }
        reply(exchange, 200, "{\"received\": " + documents.size() + "}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object read() {
            Object value = value();
            space();
            if (at != text.length()) throw new IllegalArgumentException("text after the value at " + at);
            return value;
        }

        private Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') { at++; return map; }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("} expected at " + (at - 1));
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') { at++; return list; }
                do {
                    list.add(value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') throw new IllegalArgumentException("] expected at " + (at - 1));
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            return Double.valueOf(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c != '\\') { out.append(c); continue; }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(escaped);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) throw new IllegalArgumentException(c + " expected at " + (at - 1));
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}

// Stand-in for the SSO server (a sign-in service is not rebuilt): its four addresses, kept in memory, so that
// AuthenticationFilter can run against it. Run: java stubs/ssoserver/SsoServerStub.java PORT CLIENT_ID
// CLIENT_SECRET REDIRECT_URI username=Name...
package ssoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SsoServerStub {

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    // username -> name
    private final Map<String, String> users = new HashMap<>();
    // one-time codes and tickets, and tokens -> username
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    private SsoServerStub(String[] args) {
        clientId = args[1];
        clientSecret = args[2];
        redirectUri = args[3];
        for (int i = 4; i < args.length; i++) {
            String[] user = args[i].split("=", 2);
            users.put(user[0], user[1]);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args);
    }

    public static HttpServer start(String... args) throws IOException {
        SsoServerStub stub = new SsoServerStub(args);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/oauth/authorize", exchange -> stub.authorize(exchange, params(exchange)));
        server.createContext("/oauth/token", exchange -> stub.token(exchange, params(exchange)));
        server.createContext("/user/me", exchange -> stub.userInfo(exchange, params(exchange)));
        server.createContext("/serviceValidate", exchange -> stub.serviceValidate(exchange, params(exchange)));
        server.start();
        return server;
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String username = params.get("username");
        String service = params.get("service");
        String state = params.get("state");
        if (!clientId.equals(params.get("client_id"))) {
            send(exchange, 400, "text/plain", "unknown client_id");
        } else if (username == null) {
            StringBuilder form = new StringBuilder("<form action=\"/oauth/authorize\">Username <input name=\"username\">");
            for (String name : new String[] {"client_id", "state", "service"}) {
                if (params.get(name) != null) {
                    form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                            .append(params.get(name).replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
                }
            }
            send(exchange, 200, "text/html", form.append("<button>Sign in</button></form>").toString());
        } else if (!users.containsKey(username)) {
            send(exchange, 401, "text/plain", "unknown user");
        } else {
            String location = service != null ? service + (service.contains("?") ? "&" : "?") + "syt_ticket=" + issue(tickets, username)
                    : redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + issue(codes, username)
                    + (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8"));
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, "text/plain", "");
        }
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String username = codes.remove(params.get("code"));
        if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
        } else if (username == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
        } else {
            send(exchange, 200, "application/json", "{\"access_token\":\"" + issue(tokens, username) + "\"}");
        }
    }

    private void userInfo(HttpExchange exchange, Map<String, String> params) throws IOException {
        String username = tokens.get(params.get("access_token"));
        if (username == null) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
        } else {
            send(exchange, 200, "application/json", user(username));
        }
    }

    private void serviceValidate(HttpExchange exchange, Map<String, String> params) throws IOException {
        String username = tickets.remove(params.get("syt_ticket"));
        send(exchange, 200, "application/json", username == null ? "{\"code\":\"00001\",\"info\":\"syt_ticket is not valid\"}"
                : "{\"code\":\"00000\",\"info\":" + user(username) + "}");
    }

    private String user(String username) {
        return "{\"name\":" + quote(users.get(username)) + ",\"username\":" + quote(username) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String issue(Map<String, String> issued, String username) {
        String value = UUID.randomUUID().toString().replace("-", "");
        issued.put(value, username);
        return value;
    }

    // the query's and the form body's parameters
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
        Map<String, String> params = new HashMap<>();
        for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                params.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

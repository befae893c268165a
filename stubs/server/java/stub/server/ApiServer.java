// Stand-in for the company's web API (the server that commands remote field units): not a rebuild,
// just enough of it for the app's jobs. It serves the routes that ApiData builds and the ones the code
// passes to genericRequestString/genericPostRequest, from the data files in stubs/server/data.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ApiServer {

    /** The route classes, one an area; each has a static register(ApiServer). */
    static final String[] AREAS = {"UnitConfigRoutes", "GroupRoutes", "MainRoutes", "SiteInfoHistoryRoutes", "NodeRoutes", "SiteRoutes"};

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        /** The route: the path after ".../api/", without the query. */
        public final String route;
        public final Map<String, String> query;
        public final String body;
        /** True when the app called the beta base address. */
        public final boolean beta;
        /** The signed-in user's entry of data().users, or null on an open route. */
        public final JsonObject user;

        Request(String method, String route, Map<String, String> query, String body, boolean beta, JsonObject user) {
            this.method = method;
            this.route = route;
            this.query = query;
            this.body = body;
            this.beta = beta;
            this.user = user;
        }

        /** A query value, case-insensitive name, or null. */
        public String param(String name) {
            for (Map.Entry<String, String> e : query.entrySet())
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            return null;
        }

        /** The body read as JSON. */
        public JsonElement json() {
            return JsonParser.parseString(body);
        }

        /** The body read as an HTML form (name=value&...). */
        public Map<String, String> form() {
            return parseForm(body);
        }
    }

    public static final class Response {
        public final int status;
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Response json(JsonElement body) {
            return new Response(200, body.toString());
        }

        public static Response text(String body) {
            return new Response(200, body);
        }

        public static Response error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("Message", message);
            return new Response(status, o.toString());
        }
    }

    /** One request as the server saw it. */
    public static final class Recorded {
        public final String method, route, body;
        public final Map<String, String> query;
        public final boolean beta;

        Recorded(Request r) {
            method = r.method;
            route = r.route;
            body = r.body;
            query = r.query;
            beta = r.beta;
        }

        @Override
        public String toString() {
            return method + " " + (beta ? "beta " : "") + route + " " + query + " " + body;
        }
    }

    private final HttpServer http;
    private final JsonObject data = new JsonObject();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());

    private ApiServer(int port, Path dataDir) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir, "*.json")) {
            for (Path f : files)
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(f)).getAsJsonObject().entrySet())
                    data.add(e.getKey(), e.getValue());
        }
        route("POST", "token", this::token);
        for (String area : AREAS) {
            try {
                Class.forName("stub.server." + area).getDeclaredMethod("register", ApiServer.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(area, e);
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on the port (0: a free one) with the data files of the folder. */
    public static ApiServer start(int port, Path dataDir) throws IOException {
        return new ApiServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        ApiServer server = start(port, dataDir);
        System.out.println("Stand-in API on http://localhost:" + server.port() + "/api/ (beta: /beta/api/)");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The live data: what the app posts changes it. */
    public JsonObject data() {
        return data;
    }

    public List<Recorded> requests() {
        return requests;
    }

    /**
     * Registers a handler. A route ending in "/*" takes every route that starts with what comes
     * before the star. Routes are matched without regard to case.
     */
    public void route(String method, String route, Handler handler) {
        routes.put(method.toUpperCase() + " " + route.toLowerCase(), handler);
    }

    /** The token route: an OAuth password or refresh-token grant. */
    private Response token(Request request) {
        Map<String, String> form = request.form();
        JsonObject user = null;
        if ("refresh_token".equals(form.get("grant_type"))) {
            user = tokens.get("refresh:" + form.get("refresh_token"));
        } else {
            for (JsonElement e : data.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                if (u.get("userName").getAsString().equalsIgnoreCase(String.valueOf(form.get("username")))
                        && u.get("password").getAsString().equals(form.get("password")))
                    user = u;
            }
        }
        if (user == null) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "invalid_grant");
            o.addProperty("error_description", "The user name or password is incorrect.");
            return new Response(400, o.toString());
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        tokens.put(access, user);
        tokens.put("refresh:" + refresh, user);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", 86399);
        o.addProperty("refresh_token", refresh);
        o.addProperty("userName", user.get("userName").getAsString());
        return Response.json(o);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = exchange.getRequestURI().getRawPath();
            int api = path.indexOf("/api/");
            boolean beta = path.startsWith("/beta/");
            String route = api < 0 ? path.substring(1) : path.substring(api + 5);
            route = URLDecoder.decode(route, StandardCharsets.UTF_8);
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            Request request = new Request(exchange.getRequestMethod().toUpperCase(), route,
                    parseForm(exchange.getRequestURI().getRawQuery()), body, beta, user);
            Handler handler = find(request.method, route);
            if (handler == null) response = Response.error(404, "No route " + request.method + " " + route);
            else if (user == null && !route.equalsIgnoreCase("token") && !open.contains(route.toLowerCase()))
                response = Response.error(401, "Authorization has been denied for this request.");
            else synchronized (this) {
                response = handler.handle(request);
            }
            // recorded once handled, so that a test that sees it sees its effect too
            requests.add(new Recorded(request));
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, String.valueOf(e));
        }
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", response.body.startsWith("{") || response.body.startsWith("[")
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private final java.util.Set<String> open = new java.util.HashSet<>();

    /** Lets a route answer without a signed-in user (such as the forgotten-password one). */
    public void open(String route) {
        open.add(route.toLowerCase());
    }

    private Handler find(String method, String route) {
        String key = method + " " + route.toLowerCase();
        Handler exact = routes.get(key);
        if (exact != null) return exact;
        Handler best = null;
        int length = -1;
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String k = e.getKey();
            if (k.endsWith("/*") && key.startsWith(k.substring(0, k.length() - 1)) && k.length() > length) {
                best = e.getValue();
                length = k.length();
            }
        }
        return best;
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}

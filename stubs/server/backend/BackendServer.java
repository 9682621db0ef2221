/*
 * Stand-in for the app's own backend, which can't be had. A small working replacement written from
 * the app's callers (ApiViewModel.request/doRequest with their actions, parameters and headers) and
 * from the JSON keys the model adapters in it.norrezo.android.ticketappy.model read. One plain HTTP
 * server on http://localhost:8090/ serves the four APIs of assets/configuration.local.clear.json by
 * path prefix: /ticketappy/, /appyservices/ (JSON actions, see TicketAppy and AppyServices) and
 * /ticketappy-web/, /appyservices-web/ (the web pages the app opens, see WebPages). Every answer is
 * computed from the request and the in-memory state (BackendState); nothing is canned. Not a copy of
 * the real service: only what the app calls.
 *
 * Start by hand: see main. Tests start it in-process (backend.BackendRule).
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    public static final int PORT = 8090;
    static final String BASE = "http://localhost:" + PORT + "/";
    static final String TICKETAPPY = "ticketappy", APPYSERVICES = "appyservices";
    static final String TICKETAPPY_WEB = "ticketappy-web", APPYSERVICES_WEB = "appyservices-web";

    /** one action of a JSON API: its answer, or a Fault that becomes a "ko" answer */
    interface Action {
        JSONObject run(Call call) throws Fault, JSONException;
    }

    /** an answer with status "ko", the code the app's callers test and a message */
    static final class Fault extends Exception {
        final String code;
        final JSONObject extra;

        Fault(String code, String message) {
            this(code, message, null);
        }

        /** extra: fields the caller reads from the failed answer too (e.g. Login's social data) */
        Fault(String code, String message, JSONObject extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }
    }

    /** one request: api, action, the city controller of "%s/action" endpoints, parameters, headers */
    static final class Call {
        final String api, action, controller, method, path;
        final Map<String, String> params;
        final Headers headers;
        final BackendState state;

        Call(String api, String action, String controller, String method, String path,
             Map<String, String> params, Headers headers, BackendState state) {
            this.api = api;
            this.action = action;
            this.controller = controller;
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.state = state;
        }

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        String required(String name) throws Fault {
            String value = param(name);
            if (value == null) throw new Fault("E001", "Missing parameter " + name);
            return value;
        }

        /** the device the app names in its XAO-DEVICE-ID header (or a device_id parameter) */
        String device() {
            String device = headers.getFirst("XAO-DEVICE-ID");
            return device != null && !device.isEmpty() ? device : param("device_id");
        }

        /** the user of the XAO-TOKEN header: U008 without a known token, U007 once it is revoked */
        BackendState.User user() throws Fault {
            return state.userOfToken(headers.getFirst("XAO-TOKEN"));
        }

        /** the user of a valid XAO-TOKEN, or null: for actions that serve everyone */
        BackendState.User userOrNull() {
            try {
                return user();
            } catch (Fault notLoggedIn) {
                return null;
            }
        }

        /** {"api_action": action, "status": "ok"} */
        JSONObject ok() throws JSONException {
            return new JSONObject().put("api_action", action).put("status", "ok");
        }
    }

    public final BackendState state = new BackendState();
    private final Map<String, Action> actions = new HashMap<>();
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        this(PORT);
    }

    public BackendServer(int port) {
        this.port = port;
        TicketAppy.register(this);
        AppyServices.register(this);
    }

    /** adds or replaces the action served at /api/[controller/]action */
    public void on(String api, String action, Action handler) {
        actions.put(api + "/" + action, handler);
    }

    public synchronized BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (state.unreachable) {
            send(exchange, 503, "text/plain", "unavailable", null);
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String[] parts = path.replaceFirst("^/", "").split("/", 2);
            String api = parts[0], rest = parts.length > 1 ? parts[1] : "";
            String method = exchange.getRequestMethod();
            Headers headers = exchange.getRequestHeaders();
            if (api.equals(TICKETAPPY_WEB) || api.equals(APPYSERVICES_WEB)) {
                WebPages.Page page;
                synchronized (state) {
                    page = WebPages.page(new Call(api, rest, null, method, path, params, headers, state));
                }
                send(exchange, page.status(), page.location() != null ? null : "text/html; charset=utf-8", page.html(), page.location());
                return;
            }
            int slash = rest.lastIndexOf('/');
            String action = rest.substring(slash + 1), controller = slash > 0 ? rest.substring(0, slash) : null;
            Action handler = actions.get(api + "/" + action);
            if (handler == null) {
                send(exchange, 404, "text/plain", "not found", null);
                return;
            }
            Call call = new Call(api, action, controller, method, path, params, headers, state);
            JSONObject answer;
            synchronized (state) {
                try {
                    answer = handler.run(call);
                } catch (Fault fault) {
                    answer = fault.extra != null ? fault.extra : new JSONObject();
                    answer.put("api_action", action).put("status", "ko").put("code", fault.code).put("message", fault.getMessage());
                }
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString(), null);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e), null);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body, String location) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        if (location != null) exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** a query string or form body: name=value pairs, decoded ("dati%5Bquantity%5D" is "dati[quantity]") */
    static Map<String, String> form(String encoded) {
        Map<String, String> result = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return result;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    /**
     * Start by hand, from /work/main:
     * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.BackendServer
     * Confirmation, password and change-device e-mails are printed, not sent.
     */
    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        backend.state.printMails = true;
        backend.start();
        System.out.println("App backend stand-in on http://localhost:" + backend.port + "/");
        Thread.currentThread().join();
    }
}

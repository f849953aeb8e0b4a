package server.website;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's website API (the environment lookup, GetKey.ashx and the /MobileApp,
 * /WebAPI, /DataInfo, /Event, /api/Message ... endpoints the app's sgt.utils.website requests
 * call). Plain HTTP on 127.0.0.1 with a free port, in the JVM of the tests and of the start
 * command. Every answer is computed from the request and the in-memory {@link WebsiteState}.
 *
 * Endpoints live in one class per area (AccountEndpoints, FriendEndpoints, ...); another stand-in
 * adds its own with {@link #handle(String, Endpoint)} before or after start().
 */
public final class WebsiteServer {

    /** Answers one request; an exception thrown here answers HTTP 500. */
    public interface Endpoint {
        void answer(WebCall call) throws Exception;
    }

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final WebsiteState state = new WebsiteState();
    private HttpServer http;
    /** 0 until the first start picks a free port; a start after stop() binds the same port again. */
    private int port = 0;

    public WebsiteServer() {
        EnvironmentEndpoints.register(this);
        AccountEndpoints.register(this);
        MemberEndpoints.register(this);
        FriendEndpoints.register(this);
        ItemEndpoints.register(this);
        TransferEndpoints.register(this);
        RecordEndpoints.register(this);
        SettingEndpoints.register(this);
        LobbyEndpoints.register(this);
        MemberFileEndpoints.register(this);
        StartEndpoints.register(this);
        LobbyStartEndpoints.register(this);
        GameScreenEndpoints.register(this);
        AccountCommandEndpoints.register(this);
        StartupDialogEndpoints.register(this);
        BaseScreenEndpoints.register(this);
        MarqueeEndpoints.register(this);
        RegisterEndpoints.register(this);
        BagEndpoints.register(this);
        BankEndpoints.register(this);
        GameMenuEndpoints.register(this);
        GameServerEndpoints.register(this);
        JackpotEndpoints.register(this);
        // the app's remote log (Logger.flush posts its kept report lines to the remote config's log_domain)
        handle("/AppLog.ashx", call -> {
            call.state().appLog.addAll(java.util.List.of(call.body().split("\n")));
            call.reply(WebCall.result(1, ""));
        });
    }

    /** Registers (or replaces) the endpoint answering this exact path, e.g. "/MobileApp/Xxx.ashx". */
    public WebsiteServer handle(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
        return this;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        http.start();
        port = http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:40123", without a trailing slash: the app appends the paths. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public WebsiteState state() {
        return state;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Endpoint endpoint = endpoints.get(exchange.getRequestURI().getPath());
            if (endpoint == null) {
                WebCall.send(exchange, 404, "text/plain", "no such endpoint");
                return;
            }
            WebCall call = new WebCall(exchange, state);
            try {
                endpoint.answer(call);
            } catch (WebCall.Refused refused) {
                WebCall.send(exchange, refused.status, "text/plain", refused.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            WebCall.send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }
}

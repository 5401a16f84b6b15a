package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the central alert server that the app POSTs to: prints each request it receives
 * (path and query, the "mobile" header, the form body decoded) and answers 200. The app points at it through
 * setconfig's server setting, http://127.0.0.1:PORT/.
 * Run: java -cp target/classes stubserver.AlertServer PORT
 */
public class AlertServer {

    /** Each request received, as printed. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public AlertServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + "\nmobile: " + exchange.getRequestHeaders().getFirst("mobile") + "\n" + body;
        System.out.println("AlertServer: " + request);
        requests.add(request);
        byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        AlertServer server = new AlertServer(Integer.parseInt(args[0]));
        System.out.println("AlertServer listening on 127.0.0.1:" + server.getPort());
    }
}

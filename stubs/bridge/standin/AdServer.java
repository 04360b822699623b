package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the ad service that serves the app's banner: it is not rebuilt. It answers each
 * banner request with a small HTML banner that names the zone it was asked for.
 */
public class AdServer {
    private final HttpServer server;

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String zone = StandInBridge.parseForm(exchange.getRequestURI().getRawQuery()).get("zoneid");
            String banner = "<html><body style=\"margin:0;background:#2e7d32;color:#ffffff;text-align:center\">"
                    + "<a style=\"color:#ffffff\" href=\"#\">Ad zone " + zone + "</a></body></html>";
            byte[] answer = banner.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/afr.php";
    }

    public void stop() {
        server.stop(0);
    }
}

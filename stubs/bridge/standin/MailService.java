package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's mail service that sends the bridge file to a store owner's e-mail: it
 * is not rebuilt. It records each address it is given and answers [true], as the app expects.
 */
public class MailService {
    private final HttpServer server;
    private final List<String> addresses = new ArrayList<>();

    public MailService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (addresses) {
                addresses.add(StandInBridge.parseForm(body).get("user_email"));
            }
            byte[] answer = "[true]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/send_bridge.php";
    }

    public List<String> addresses() {
        synchronized (addresses) {
            return new ArrayList<>(addresses);
        }
    }

    public void stop() {
        server.stop(0);
    }
}

// Stand-in for the blog page that the update check reads (IsLatestVersionChecker.onlineCheck):
// a small HTTP server on this machine that answers every request with a page whose element of
// class sqliteEditor carries the version code it was started with. The app reaches it through
// the JVM's http.proxyHost=127.0.0.1 and http.proxyPort settings; the URL in the code stays.
// Alone: java stubs/UpdatePageServer.java PORT CODE
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdatePageServer {

    /** Starts answering on the loopback port (0 picks a free one); getAddress().getPort() tells it. */
    public static HttpServer start(int port, int latestVersionCode) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] page = String.format("<html><body><div class=\"sqliteEditor\" latestVersionCode=\"%d\"></div>"
                + "</body></html>", latestVersionCode).getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("answering latestVersionCode " + args[1] + " on 127.0.0.1:" + server.getAddress().getPort());
    }
}

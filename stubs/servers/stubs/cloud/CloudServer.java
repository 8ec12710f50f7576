// Stand-in for the IoT cloud API (and the app-update download host): a local HTTP server, reached as the JVM's HTTP proxy.
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts the control requests the app sends (POST .../thing/control/{type}/{id}/w/properties/{p},
 * POST .../controll/device/w/scene/{id}), records and prints each one, and answers
 * {"code":0,"message":"success"}. A GET is a download: the file of the same name from the files
 * folder, or 404. Run it, then point the app's JVM at it with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT: the app's http:// hosts (DEV and TEST) then reach this server unresolved.
 */
public final class CloudServer {
    /** One line per request: "METHOD uri authorization=... body". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File files;

    public CloudServer(int port, File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sets the JVM's HTTP proxy to this server, as -Dhttp.proxyHost/-Dhttp.proxyPort would. */
    public CloudServer asHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " authorization=" + exchange.getRequestHeaders().getFirst("Authorization") + " " + body;
        received.add(line);
        System.out.println("cloud: " + line);
        int status = 200;
        byte[] answer;
        if ("GET".equals(exchange.getRequestMethod())) {
            File file = new File(files, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                answer = "{\"code\":404,\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            }
        } else {
            answer = "{\"code\":0,\"message\":\"success\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Usage: CloudServer [port] [files folder]; prints each request it receives. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        CloudServer cloud = new CloudServer(port, new File(args.length > 1 ? args[1] : "."));
        System.out.println("cloud stand-in on 127.0.0.1:" + cloud.port()
                + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + cloud.port());
    }
}

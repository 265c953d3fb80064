// Stand-in for the website https://app.example, which can't be reached here: a loopback receiver
// (the JDK's HTTP server on 127.0.0.1) that keeps each POST to /api/native-error (path, headers,
// body). While it runs, the test JVM's requests to https://app.example go to it over plain http;
// every other URL keeps the JDK's own handler, and NoWebViewScreen.HOME stays as it is.
package football.hobbit.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class NativeErrorEndpoint implements AutoCloseable {

    public static final class Report {
        public final String path;
        public final Headers headers;
        public final String body;

        Report(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    // The JVM-wide switch: java.net.URL and its handler factory are shared by every Robolectric
    // sandbox, while this class is loaded once per sandbox, so the port lives in a system property.
    private static final String PORT = "football.hobbit.app.endpoint.port";
    private static final String HOST = "app.example";
    // Made before the factory is set, so it keeps the JDK's https handler for every other host.
    private static final URL JDK_HTTPS = jdkHttps();

    private final HttpServer server;
    private final BlockingQueue<Report> reports = new LinkedBlockingQueue<>();

    public NativeErrorEndpoint() throws IOException {
        route();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/native-error", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                reports.add(new Report(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    // The next report received, or null when none comes within the given seconds.
    public Report next(long seconds) throws InterruptedException {
        return reports.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        System.clearProperty(PORT);
        server.stop(0);
    }

    private static URL jdkHttps() {
        try {
            return new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void route() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty(PORT);
                    if (port != null && HOST.equals(url.getHost())) {
                        return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
                    }
                    return new URL(JDK_HTTPS, url.toString()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier sandbox: that factory reads the same system property.
        }
    }
}

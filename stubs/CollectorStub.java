/*
 * Stand-in for the remote crash and perf collector, which can't be had here; JDK only.
 * Written from the client's calls: it serves POST /api/crash/upload (multipart, stack trace
 * gzipped) and POST /api/perf/upload?crashToken=T (JSON), records and prints each report, and
 * answers 200 "OK"; any other path answers 404.
 * Start: java stubs/CollectorStub.java [port]   (127.0.0.1, port 8080 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class CollectorStub {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    /** Crash reports by part name (stackTrace unzipped to text). */
    public final List<Map<String, String>> crashes = new CopyOnWriteArrayList<>();
    /** Perf reports: crashToken and json. */
    public final List<Map<String, String>> perfs = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public CollectorStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> report;
            if ("POST".equals(exchange.getRequestMethod()) && "/api/crash/upload".equals(path)) {
                report = parseMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                if ("GZIP".equals(report.get("compressType"))) {
                    report.put("stackTrace", new String(readAll(new GZIPInputStream(
                        new ByteArrayInputStream(report.get("stackTrace").getBytes(StandardCharsets.ISO_8859_1)))),
                        StandardCharsets.UTF_8));
                }
                crashes.add(report);
            } else if ("POST".equals(exchange.getRequestMethod()) && "/api/perf/upload".equals(path)) {
                report = new TreeMap<>();
                report.put("crashToken", queryParam(exchange.getRequestURI().getRawQuery(), "crashToken"));
                report.put("json", new String(body, StandardCharsets.UTF_8));
                perfs.add(report);
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            System.out.println(path + " " + report);
            byte[] answer = "OK".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Splits a multipart/form-data body into its parts; binary parts are kept byte for byte as
     * ISO-8859-1 text, text parts are decoded with their own charset.
     */
    private static Map<String, String> parseMultipart(byte[] body, String contentType) throws IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new TreeMap<>();
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            Matcher name = NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (!headers.contains("filename=")) {
                Matcher charset = CHARSET.matcher(headers);
                Charset cs = charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8;
                content = new String(content.getBytes(StandardCharsets.ISO_8859_1), cs);
            }
            parts.put(name.group(1), content);
        }
        return parts;
    }

    private static String queryParam(String query, String key) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        CollectorStub stub = new CollectorStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Collector stand-in listening on " + stub.url());
    }
}

/*
 * Serves one path on the loopback address and reads the data file again on every request, so a
 * record written between requests is picked up. A body without a "pk" string is looked up under
 * the empty name.
 */
package alertservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's alert web service, which can't be had here: a local HTTP server on
 * 127.0.0.1 that answers POST /app_webservice/getAlertStat.php. It reads the posted {"pk": NAME}
 * and returns, as a JSON array, the alert records that its data file keeps for that package, one
 * line each as NAME, a tab and the record's JSON object; "[]" for a package with none.
 * Run: java stubs/alert-service/alertservice/AlertServer.java PORT stubs/alert-service/alerts.tsv
 */
public class AlertServer {
    private static final Pattern PACKAGE = Pattern.compile("\"pk\"\\s*:\\s*\"([^\"]*)\"");

    public static HttpServer start(int port, final Path alerts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app_webservice/getAlertStat.php", exchange -> {
            Matcher pk = PACKAGE.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String packageName = pk.find() ? pk.group(1) : "";
            StringJoiner records = new StringJoiner(",", "[", "]");
            for (String line : Files.readAllLines(alerts, StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t", 2);
                if (fields.length == 2 && fields[0].equals(packageName))
                    records.add(fields[1]);
            }
            byte[] answer = records.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("alert service on http://127.0.0.1:" + server.getAddress().getPort()
                + "/app_webservice/getAlertStat.php");
    }
}

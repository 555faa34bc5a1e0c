// STAND-IN: a small local replacement for the app's backend server, which cannot be had here.
// JDK only. It answers the app's requests on http://localhost:8765 (the URL strings in
// src/main/res/values/strings.xml). Licence and trial answers always refuse; the buy page answers
// unpaid. The rest does the real work: privacy acceptance is remembered per device, log bodies are
// appended to a file, and texts, configs and data files are served from stubs/files/.
// Run: java stubs/backend/Backend.java [log file]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    public static final int PORT = 8765;
    private static final String BASE = "http://localhost:" + PORT + "/";
    private static final String REFUSED = "This activation code is not valid.";

    private final File files;
    private final File log;
    private final Set<String> accepted = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public Backend(File files, File log) {
        this.files = files;
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        new Backend(new File("stubs/files"), new File(args.length > 0 ? args[0] : "backend-log.txt")).start();
        System.out.println("backend stand-in on " + BASE);
    }

    public Backend start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath().substring(1);
        String device = field(body, "deviceID");
        String json;
        switch (path) {
            case "hasAcceptPrivacyPolicy":
                json = "{\"hasAcceptedPrivacyPolicy\": " + accepted.contains(device) + "}";
                break;
            case "acceptPrivacyPolicy":
                accepted.add(device);
                json = "{}";
                break;
            case "getTermsAndConditionsText":
                json = "{\"termsAndConditionsText\": " + quote(read("terms.html")) + "}";
                break;
            case "getMoreInfoText":
                json = "{\"moreInfoText\": " + quote(read("info.html")) + "}";
                break;
            case "urlTermsAndConditions":
                json = "{\"url\": \"" + BASE + "terms.html\"}";
                break;
            case "getUrlForBuyLicense":
                json = "{\"TOKEN_URL_BUY\": \"" + BASE + "buy.html\"}";
                break;
            case "TEST_addDeviceID":
                json = "{\"result\": \"KO\", \"hasUsedTrialMode\": true, \"expiration\": null}";
                break;
            case "checkTokenValidityAndTrialMode":
                json = "{\"canUseApp\": false, \"hasUsedTrialMode\": true, \"expirationMessage\": " + quote(REFUSED) + "}";
                break;
            case "useToken":
                json = "{\"error\": " + quote(REFUSED) + "}";
                break;
            case "token_verify_url":
                json = "{\"expirationMessage\": " + quote(REFUSED) + ", \"urlForBuy\": \"" + BASE + "buy.html\"}";
                break;
            case "hasUsedTrialMode":
                json = "{\"hasUsedTrialMode\": true}";
                break;
            case "useTrialMode":
                json = "{}";
                break;
            case "obtainTrialMaxExecution":
                json = "{\"numberOfTrialAvailable\": 0, \"numberOfTrial\": 0, \"numberOfExecutionDone\": 0}";
                break;
            case "saveLogApp":
                Files.writeString(log.toPath(), body + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                json = "{}";
                break;
            default:
                // configs (qcanter_config, simplified_interface_*), data files and pages, as they are
                File file = new File(files, path.replace("/", ""));
                if (path.isEmpty() || !file.isFile()) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, path.endsWith(".html") ? "text/html" : "application/octet-stream",
                            Files.readAllBytes(file.toPath()));
                }
                return;
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(files, name).toPath(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The string value of a top-level key in a flat JSON object, or "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}

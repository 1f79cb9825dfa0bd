/*
 * Stand-in for the browser's outside services, on 127.0.0.1: the configuration service
 * (/config), the domain list (/domains), the search suggestions service (/suggest) and a web
 * server for files to download (/files/...). It serves the files in stubs/data.
 */
package nu.draranor.inbrowser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves on a free loopback port: /config gives config.properties with ${base} set to the server's
 * own address, /domains the trimmed domains.txt, /suggest at most five words.txt entries starting
 * with the q parameter, ignoring case, and /files/ the files of the given folder.
 */
public class StubServer {
    public static final File DATA = new File("stubs/data");

    private final HttpServer server;
    private final File filesFolder;

    /**
     * Starts the server on a free port; files are served from filesFolder.
     */
    public StubServer(File filesFolder) throws IOException {
        this.filesFolder = filesFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> send(exchange, 200, "text/plain",
                read("config.properties").replace("${base}", getBaseUrl()).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/domains", exchange -> send(exchange, 200, "text/plain",
                read("domains.txt").trim().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/suggest", this::suggest);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers ["query", [words of words.txt that start with the query]], at most five.
     */
    private void suggest(HttpExchange exchange) throws IOException {
        String query = "";
        for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
            if (parameter.startsWith("q=")) {
                query = URLDecoder.decode(parameter.substring(2), "UTF-8");
            }
        }
        List<String> completions = new ArrayList<>();
        for (String word : read("words.txt").split("\n")) {
            if (!word.isEmpty() && word.toLowerCase().startsWith(query.toLowerCase()) && completions.size() < 5) {
                completions.add("\"" + word.replace("\"", "\\\"") + "\"");
            }
        }
        String json = "[\"" + query.replace("\"", "\\\"") + "\",[" + String.join(",", completions) + "]]";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves a file of the folder for HEAD and GET, with its type and length; 404 otherwise.
     */
    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(filesFolder, name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        // With length -1 no body is sent, so HEAD answers set Content-Length themselves above.
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
        exchange.close();
    }
}

// Stand-in for the app's update server, which can't be had here; not part of the app.
// java stubs/UpdateServer.java PORT DIR serves the releases <V>.apk in DIR on 127.0.0.1:
// GET /version answers the highest V, with <V>.txt as its changelog; GET /<V>.apk the file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.equals("version")) {
                Long last = latest(dir);
                Path log = dir.resolve(last + ".txt");
                send(exchange, 200, last == null ? "{\"status\":\"NO_RELEASE\"}"
                        : "{\"status\":\"OK\",\"data\":{\"lastversion\":\"" + last + "\",\"app_url\":\"" + base + last
                        + ".apk\",\"changelog\":" + quote(Files.isRegularFile(log) ? Files.readString(log) : "") + "}}");
            } else if (name.matches("\\d+\\.apk") && Files.isRegularFile(dir.resolve(name))) {
                exchange.sendResponseHeaders(200, Files.size(dir.resolve(name)));
                Files.copy(dir.resolve(name), exchange.getResponseBody());
                exchange.close();
            } else {
                send(exchange, 404, "");
            }
        });
        server.start();
        System.out.println("Update server on " + base + ", serving " + dir.toAbsolutePath());
    }

    static Long latest(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(file -> file.getFileName().toString()).filter(name -> name.matches("\\d+\\.apk"))
                    .map(name -> Long.valueOf(name.replace(".apk", ""))).max(Long::compare).orElse(null);
        }
    }

    static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
        }
        return json.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

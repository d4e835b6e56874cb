/*
 * Stand-in for the profile web service that says whether a name is a premium account, which
 * can't be reached here: GET /users/profiles/minecraft/<name> answers 200 with the profile's id
 * and name for a name in the accounts file (lines "<name> <uuid>", any case), else 404. The file
 * is read on each request. Usage: ProfileService <port> <accounts file>
 */
package fastlogin.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ProfileService {

    private static final String PATH = "/users/profiles/minecraft/";

    public static HttpServer start(int port, Path accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            byte[] body = null;
            for (String line : Files.readAllLines(accounts)) {
                String[] account = line.trim().split("\\s+");
                if (account.length == 2 && account[0].equalsIgnoreCase(name))
                    body = ("{\"id\":\"" + account[1].replace("-", "") + "\",\"name\":\"" + account[0] + "\"}")
                            .getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }
}

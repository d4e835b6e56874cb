/*
 * Stand-in for the lobby (backend) game servers, which can't be run here: it listens on the given
 * ports and accepts and closes each connection, so a ping of the proxy finds a running server.
 * Usage: Lobby <port>...
 */
package fastlogin.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Lobby {

    public static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    // accepted and closed
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        return server;
    }

    public static void main(String[] ports) throws IOException {
        for (String port : ports)
            listen(Integer.parseInt(port));
    }
}

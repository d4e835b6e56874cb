/*
 * Stand-in for the proxy's connection handler, which no registry serves: one client connection
 * of the stand-in proxy (net.md_5.bungee.BungeeCord) with its name, online-mode flag and UUID.
 */
package net.md_5.bungee.connection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;

/**
 * Holds one client's name, online-mode flag and UUID; disconnect closes it only once, removing the
 * player and printing the reason, where BungeeCord sends the reason to the client.
 */
public class InitialHandler implements PendingConnection {

    private final String name;
    private boolean onlineMode = true;
    private boolean connected = true;
    private UUID uniqueId;

    public InitialHandler(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void setUniqueId(UUID uuid) {
        uniqueId = uuid;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** Closes the connection: the player leaves the proxy, and the reason is printed. */
    @Override
    public void disconnect(String reason) {
        if (!connected)
            return;
        connected = false;
        BungeeCord.getInstance().leave(name);
        BungeeCord.getInstance().println(name + " was disconnected: " + reason);
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        disconnect(BungeeCord.text(reason));
    }

    @Override
    public void disconnect(BaseComponent reason) {
        disconnect(BungeeCord.text(reason));
    }

    @Override
    public int getVersion() {
        // Throws in this stub, unlike BungeeCord, whose handler returns the client's protocol
        // version.
        throw new UnsupportedOperationException();
    }

    @Override
    public InetSocketAddress getVirtualHost() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenerInfo getListener() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUUID() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLegacy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTransferred() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<byte[]> retrieveCookie(String cookie) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<byte[]> sendData(String channel, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InetSocketAddress getAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public SocketAddress getSocketAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}

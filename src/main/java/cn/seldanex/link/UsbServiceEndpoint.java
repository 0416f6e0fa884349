package cn.seldanex.link;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The loopback port adb forwarding arrives on; accept wakes once a second so callers can stop. */
final class UsbServiceEndpoint implements Closeable {
    private final ServerSocket server;

    UsbServiceEndpoint(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(1_000);
    }

    Socket accept() throws IOException { return server.accept(); }

    @Override public void close() throws IOException { server.close(); }
}

/*
 * Stand-in for the Windows receiving client, the PC end of the USB text link: another program that
 * cannot be had here. It speaks the link's own frames (Wire) with its own identity over loopback TCP
 * (ADB route), over a shared folder as the "windows" side of Mailbox (MTP route), or over any
 * stream pair (AOA route). It answers messages with receipts carrying the payload digest and pings
 * with pongs, keeps what it received, and can send a text and tell when its receipt came back.
 */
package cn.seldanex.windows;

import cn.seldanex.link.FrameChannel;
import cn.seldanex.link.Mailbox;
import cn.seldanex.link.Wire;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WindowsPeer implements Closeable {
    private static final String PROTOCOL = "Android2Win/1";

    public final String identity;
    private final Map<String, String> received = new LinkedHashMap<>();
    private final Map<String, String> sent = new ConcurrentHashMap<>();
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();
    private volatile FrameChannel channel;
    private volatile String android;
    private volatile IOException failure;

    public WindowsPeer() { this(Wire.newId()); }

    public WindowsPeer(String identity) { this.identity = identity; }

    /** ADB route: adb forwards the PC's connection to this loopback port on the tablet. */
    public void connectAdb(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        start(new FrameChannel.Stream(socket));
    }

    /** MTP route: the shared Documents folder, as the "windows" side of the mailbox. */
    public void connectFolder(File directory) {
        Thread opening = new Thread(() -> {
            try {
                start(new Mailbox(new PlainFolder(directory), identity, Wire.newId(), "windows"));
            } catch (IOException error) {
                failure = error;
            }
        }, "windows-peer-mailbox");
        opening.setDaemon(true);
        opening.start();
    }

    /** AOA route: the two directions of the USB accessory connection. */
    public void connectStreams(InputStream in, OutputStream out) {
        start(new FrameChannel() {
            @Override public Wire.Frame read() throws IOException { return Wire.read(in); }
            @Override public void write(Wire.Frame frame) throws IOException { Wire.write(out, frame); }
            @Override public void setReadTimeout(int milliseconds) { }
            @Override public void close() throws IOException {
                try { in.close(); } finally { out.close(); }
            }
        });
    }

    private void start(FrameChannel opened) {
        channel = opened;
        failure = null;
        Thread session = new Thread(() -> {
            try {
                run(opened);
            } catch (IOException error) {
                failure = error;
            } finally {
                if (channel == opened) { channel = null; android = null; }
                try { opened.close(); } catch (IOException ignored) { }
            }
        }, "windows-peer");
        session.setDaemon(true);
        session.start();
    }

    private void run(FrameChannel in) throws IOException {
        in.setReadTimeout(0);
        write(in, new Wire.Frame(1, Wire.id(identity), Wire.utf8(PROTOCOL)));
        Wire.Frame hello = in.read();
        if (hello.kind != 1 || !PROTOCOL.equals(Wire.text(hello.payload)))
            throw new IOException("not an Android2Win peer");
        android = Wire.hex(hello.id);
        while (true) {
            Wire.Frame frame = in.read();
            String id = Wire.hex(frame.id);
            switch (frame.kind) {
                case 2 -> {
                    synchronized (received) { received.putIfAbsent(id, Wire.text(frame.payload)); }
                    write(in, new Wire.Frame(3, frame.id, Wire.digest(frame.payload)));
                }
                case 3 -> {
                    String text = sent.get(id);
                    if (text != null && Arrays.equals(Wire.digest(Wire.utf8(text)), frame.payload))
                        confirmed.add(id);
                }
                case 4 -> write(in, new Wire.Frame(5, frame.id, new byte[0]));
                default -> { }
            }
        }
    }

    private static void write(FrameChannel to, Wire.Frame frame) throws IOException {
        synchronized (to) { to.write(frame); }
    }

    /** Sends a text to the tablet and returns its message id; confirmed(id) tells when it is receipted. */
    public String send(String text) throws IOException {
        FrameChannel current = channel;
        if (current == null || android == null) throw new IOException("not connected");
        String id = Wire.newId();
        sent.put(id, text);
        write(current, new Wire.Frame(2, Wire.id(id), Wire.utf8(text)));
        return id;
    }

    public boolean confirmed(String id) { return confirmed.contains(id); }

    /** The tablet's identity once the hellos are exchanged, else null. */
    public String connectedTo() { return android; }

    public IOException failure() { return failure; }

    public List<String> received() {
        synchronized (received) { return new ArrayList<>(received.values()); }
    }

    @Override public void close() throws IOException {
        FrameChannel current = channel;
        channel = null;
        android = null;
        if (current != null) current.close();
    }
}

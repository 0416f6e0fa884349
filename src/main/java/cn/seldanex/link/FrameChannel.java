/*
 * Abstracts a bidirectional frame transport with a settable read timeout. Stream adapts a Socket,
 * encoding and decoding frames with Wire on its streams; closing the Stream closes the socket.
 */
package cn.seldanex.link;

import cn.seldanex.link.Wire.Frame;
import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public interface FrameChannel extends Closeable {
    Frame read() throws IOException;
    void write(Frame frame) throws IOException;
    void setReadTimeout(int milliseconds) throws IOException;

    final class Stream implements FrameChannel {
        private final Socket socket;

        public Stream(Socket socket) { this.socket = socket; }

        public Frame read() throws IOException { return Wire.read(socket.getInputStream()); }

        public void write(Frame frame) throws IOException {
            Wire.write(socket.getOutputStream(), frame);
        }

        public void setReadTimeout(int milliseconds) throws IOException {
            // After this many milliseconds a blocked socket read throws SocketTimeoutException.
            socket.setSoTimeout(milliseconds);
        }

        public void close() throws IOException { socket.close(); }
    }
}

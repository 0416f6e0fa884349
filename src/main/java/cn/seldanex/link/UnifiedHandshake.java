package cn.seldanex.link;

import java.io.IOException;

/**
 * Authenticates a peer on one physical route before the service lets it replace the current
 * session. The exchanged hellos are Core's own, so the accepted channel replays the peer's hello to
 * Core and keeps Core from sending ours a second time.
 */
final class UnifiedHandshake {
    private static final String PROTOCOL = "Android2Win/1";

    private UnifiedHandshake() {}

    private static void requireSelected(String physical, String mode) throws IOException {
        if (!LinkService.ROUTES.allows(physical) || !("auto".equals(mode) || physical.equals(mode)))
            throw new IOException("当前连接方式未选择 " + physical);
    }

    static Claim await(FrameChannel channel, String physical, String identity, String mode)
            throws IOException {
        requireSelected(physical, mode);
        channel.setReadTimeout(10_000);
        channel.write(new Wire.Frame(1, Wire.id(identity), Wire.utf8(PROTOCOL)));
        Wire.Frame hello = channel.read();
        String remote = Wire.hex(hello.id);
        if (hello.kind != 1 || !Wire.text(hello.payload).equals(PROTOCOL) || remote.equals(identity)
                || remote.equals("00000000000000000000000000000000")) {
            throw new IOException("对端身份或协议不匹配");
        }
        return new Claim(channel, physical, hello);
    }

    static final class Claim {
        private final FrameChannel channel;
        private final String physical;
        private final Wire.Frame hello;

        private Claim(FrameChannel channel, String physical, Wire.Frame hello) {
            this.channel = channel; this.physical = physical; this.hello = hello;
        }

        FrameChannel accept(String mode) throws IOException {
            requireSelected(physical, mode);
            return new FrameChannel() {
                private boolean helloRead, helloWritten;

                @Override public Wire.Frame read() throws IOException {
                    if (helloRead) return channel.read();
                    helloRead = true;
                    return hello;
                }

                @Override public void write(Wire.Frame frame) throws IOException {
                    if (frame.kind == 1 && !helloWritten) { helloWritten = true; return; }
                    channel.write(frame);
                }

                @Override public void setReadTimeout(int milliseconds) throws IOException {
                    channel.setReadTimeout(milliseconds);
                }

                @Override public void close() throws IOException { channel.close(); }
            };
        }
    }
}

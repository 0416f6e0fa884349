package cn.seldanex.link;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Frame layout: 4-byte magic, 1-byte kind, 16-byte id, 4-byte payload length, payload; 25 bytes
 * precede the payload, which holds at most 16 MiB.
 */
public final class Wire {
    private static final int MAGIC = 0x41325731;
    private static final int HEADER = 25;
    private static final int MAX_PAYLOAD = 16777216;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Wire() {}

    public static final class Frame {
        public final int kind;
        public final byte[] id;
        public final byte[] payload;

        public Frame(int kind, byte[] id, byte[] payload) {
            this.kind = kind; this.id = id; this.payload = payload;
        }
    }

    /** Reads exactly one frame; a closed stream ends in EOFException. */
    public static Frame read(InputStream in) throws IOException {
        DataInputStream input = new DataInputStream(in);
        byte[] header = new byte[HEADER];
        input.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header);
        if (fields.getInt() != MAGIC) throw new IOException("帧格式错误");
        int kind = fields.get() & 0xff;
        byte[] id = new byte[16];
        fields.get(id);
        int length = fields.getInt();
        if (length < 0 || length > MAX_PAYLOAD) throw new IOException("帧长度错误");
        byte[] payload = new byte[length];
        input.readFully(payload);
        return new Frame(kind, id, payload);
    }

    /** Writes the whole frame in one call, so a packet transport never sees half a header. */
    public static void write(OutputStream out, Frame frame) throws IOException {
        if (frame.id.length != 16 || frame.payload.length > MAX_PAYLOAD || frame.kind < 0 || frame.kind > 255)
            throw new IOException("帧内容无效");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(HEADER + frame.payload.length);
        buffer.write(ByteBuffer.allocate(HEADER).putInt(MAGIC).put((byte) frame.kind).put(frame.id)
            .putInt(frame.payload.length).array());
        buffer.write(frame.payload);
        buffer.writeTo(out);
        out.flush();
    }

    /** Strict UTF-8: an unpaired surrogate is an error, not a replacement character. */
    public static byte[] utf8(String text) throws IOException {
        try {
            ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(text));
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            return bytes;
        } catch (CharacterCodingException malformed) {
            throw new IOException("文本编码无效", malformed);
        }
    }

    public static String text(byte[] bytes) throws IOException {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException malformed) {
            throw new IOException("文本编码无效", malformed);
        }
    }

    public static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** 32 hex characters to the 16 bytes they spell. */
    public static byte[] id(String value) throws IOException {
        if (value == null || !value.matches("[0-9a-fA-F]{32}")) throw new IOException("编号格式错误");
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) out[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    public static String newId() {
        byte[] value = new byte[16];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    public static byte[] digest(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

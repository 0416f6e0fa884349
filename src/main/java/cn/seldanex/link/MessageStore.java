package cn.seldanex.link;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file per message in store order (file name = insertion number) plus the identity file. Every
 * write goes to a temporary file that is fsynced and renamed into place, then the directory itself
 * is synced through the callback.
 */
public final class MessageStore {
    public interface DirectorySync { void sync(File directory) throws IOException; }

    public static final class Message {
        public String id, peer, direction, text, status;
        public int attempts;
        public long lastTry;

        Message copy() {
            Message copy = new Message();
            copy.id = id; copy.peer = peer; copy.direction = direction; copy.text = text;
            copy.status = status; copy.attempts = attempts; copy.lastTry = lastTry;
            return copy;
        }
    }

    public final String identity;
    private final File directory;
    private final DirectorySync sync;
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, Long> numbers = new LinkedHashMap<>();
    private long next;

    public MessageStore(File directory, DirectorySync sync) throws IOException {
        this.directory = directory;
        this.sync = sync;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建消息目录");
        File identityFile = new File(directory, "identity");
        if (identityFile.exists()) {
            identity = new String(Files.readAllBytes(identityFile.toPath()), StandardCharsets.UTF_8).trim();
            Wire.id(identity);
        } else {
            identity = Wire.newId();
            durable("identity", identity.getBytes(StandardCharsets.UTF_8));
        }
        File[] files = directory.listFiles((dir, name) -> name.matches("\\d{12}\\.json"));
        if (files == null) throw new IOException("无法读取消息目录");
        Arrays.sort(files);
        for (File file : files) {
            long number = Long.parseLong(file.getName().substring(0, 12));
            try {
                JSONObject value = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
                Message message = new Message();
                message.id = value.getString("id"); message.peer = value.getString("peer");
                message.direction = value.getString("direction"); message.text = value.getString("text");
                message.status = value.getString("status"); message.attempts = value.getInt("attempts");
                message.lastTry = value.getLong("lastTry");
                messages.put(key(message.peer, message.id), message);
                numbers.put(key(message.peer, message.id), number);
            } catch (JSONException damaged) {
                throw new IOException("消息记录损坏：" + file.getName(), damaged);
            }
            next = number + 1;
        }
    }

    private static String key(String peer, String id) { return peer + "/" + id; }

    /** Adds a message at the end of the store order, or replaces the stored copy of the same one. */
    public synchronized void put(Message message) throws IOException {
        String key = key(message.peer, message.id);
        Long number = numbers.get(key);
        long file = number == null ? next : number;
        try {
            JSONObject value = new JSONObject().put("id", message.id).put("peer", message.peer)
                .put("direction", message.direction).put("text", message.text)
                .put("status", message.status).put("attempts", message.attempts)
                .put("lastTry", message.lastTry);
            durable(String.format("%012d.json", file), value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException invalid) {
            throw new IOException("消息无法保存", invalid);
        }
        if (number == null) { numbers.put(key, file); next = file + 1; }
        messages.put(key, message.copy());
    }

    public synchronized Message get(String peer, String id) {
        Message message = messages.get(key(peer, id));
        return message == null ? null : message.copy();
    }

    public synchronized List<Message> all() {
        List<Message> list = new ArrayList<>();
        for (Message message : messages.values()) list.add(message.copy());
        return list;
    }

    public synchronized String status(String peer, String id) {
        Message message = messages.get(key(peer, id));
        return message == null ? null : message.status;
    }

    private void durable(String name, byte[] value) throws IOException {
        File temporary = new File(directory, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(value);
            out.getFD().sync();
        }
        Files.move(temporary.toPath(), new File(directory, name).toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        sync.sync(directory);
    }
}

/*
 * Writes messages through a MessageStore whose sync callback records every synced path. It then
 * opens the same directory with new instances, checking that the identity, each field and the
 * insertion order come back from disk.
 */
package cn.seldanex.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds an outgoing "queued" message with a fresh id. attempts and lastTry keep their
     * defaults.
     */
    private static MessageStore.Message message(String peer, String text) {
        MessageStore.Message message = new MessageStore.Message();
        message.id = Wire.newId(); message.peer = peer; message.direction = "out";
        message.text = text; message.status = "queued";
        return message;
    }

    @Test public void reopenGivesBackIdentityMessagesAndOrder() throws IOException {
        File directory = new File(folder.getRoot(), "messages");
        List<File> synced = new ArrayList<>();
        // The second argument is called with each path the store syncs. Here it only collects them
        // for counting.
        MessageStore store = new MessageStore(directory, synced::add);
        String peer = Wire.newId();
        MessageStore.Message first = message(peer, "一"), second = message(peer, "二");
        store.put(first);
        store.put(second);
        first.status = "confirmed"; first.attempts = 2; first.lastTry = 42;
        // Putting the same id again updates the entry in place. The reopened store still has two
        // messages, and first stays at index 0.
        store.put(first);
        // The store does not see changes to a message object until it is put again, so the stored
        // status stays "queued".
        second.status = "changed but not put";
        assertEquals("queued", store.status(peer, second.id));
        // An unknown id gives null, not an exception.
        assertNull(store.status(peer, Wire.newId()));
        // Four syncs so far, each of the messages directory itself rather than a file inside it.
        assertEquals(4, synced.size());
        assertTrue(synced.stream().allMatch(directory::equals));

        // A second instance over the same directory reads everything back from disk.
        MessageStore reopened = new MessageStore(directory, synced::add);
        assertEquals(store.identity, reopened.identity);
        List<MessageStore.Message> all = reopened.all();
        assertEquals(2, all.size());
        assertEquals(first.id, all.get(0).id);
        assertEquals("confirmed", all.get(0).status);
        assertEquals(2, all.get(0).attempts);
        assertEquals(42, all.get(0).lastTry);
        assertEquals("二", reopened.get(peer, second.id).text);
        reopened.put(message(peer, "三"));
        // A message put into the reopened store is appended after the two earlier ones, so a third
        // instance finds it at index 2.
        assertEquals("三", new MessageStore(directory, synced::add).all().get(2).text);
    }
}

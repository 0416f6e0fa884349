/*
 * Runs the MTP route end to end. TempDocuments exposes a temporary "Documents" folder through a
 * documents provider. The connection screen's button asks for a document tree, the test returns
 * that tree as the result, and the service prepares its mailbox in the folder. A WindowsPeer then
 * uses the same folder directly. It exchanges texts, then sends five more, which must be stored in
 * the order they were sent.
 */
package cn.seldanex.link;

import static cn.seldanex.link.LinkHarness.await;
import static cn.seldanex.link.LinkHarness.awaitPeer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.seldanex.windows.WindowsPeer;
import com.sollaren.doctorpad.testing.DirectorySyncLinux;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectorySyncLinux.class)
public class MtpRouteTest {
    @Rule public final TemporaryFolder temporary = new TemporaryFolder();
    private final WindowsPeer peer = new WindowsPeer();
    private ServiceController<LinkService> service;
    private ActivityController<UsbConnectionActivity> screen;

    @After public void stop() throws Exception {
        peer.close();
        if (screen != null) screen.pause().stop().destroy();
        LinkHarness.stop(service);
    }

    @Test public void grantedFolderCarriesTextsBothWays() throws Exception {
        // The folder is named Documents, matching what the screen's button asks for.
        File shared = temporary.newFolder("Documents");
        Uri tree = TempDocuments.register(shared);
        service = LinkHarness.start();
        screen = Robolectric.buildActivity(UsbConnectionActivity.class).setup();
        // The click makes the screen start ACTION_OPEN_DOCUMENT_TREE for a result. receiveResult
        // then hands back the registered tree URI as the chosen folder.
        LinkHarness.click(screen.get(), "选择 Documents 目录（MTP）");
        Intent asked = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        shadowOf(screen.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(tree));
        LinkService link = service.get();
        // Only after mtpPreparation reports the write-and-read-back check as passed does the peer
        // start using the folder.
        await("beacon written and read back", () -> link.mtpPreparation.startsWith("本机信箱写入读回通过"));

        // From here the peer reads and writes files in the shared folder directly, not through the
        // provider.
        peer.connectFolder(shared);
        awaitPeer(link, peer);
        assertEquals("mtp", link.active);
        LinkHarness.exchangeTexts(link, peer);

        List<String> sent = Arrays.asList("一", "二", "三", "四", "五");
        for (String text : sent) peer.send(text);
        // 2 + 5: exchangeTexts left one incoming and one outgoing message before the five new
        // ones.
        await("texts stored", () -> link.core.store.all().size() == 2 + sent.size());
        List<String> stored = new ArrayList<>();
        // Only incoming texts are kept, in the order all() returns them.
        for (MessageStore.Message message : link.core.store.all())
            if (message.direction.equals("in")) stored.add(message.text);
        // The first incoming text came from exchangeTexts. The rest must equal the five texts in
        // the order they were sent.
        assertEquals(sent, stored.subList(1, stored.size()));
    }
}

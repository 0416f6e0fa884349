/*
 * Checks how finished rounds are uploaded through the portal page's bridge, with Host's shadowed
 * page playing the portal. The app runs scripts on the page: an identity call names the account,
 * and a begin call starts an upload, which the test answers with an acknowledgement or a failure.
 * The app's progress is read from upload-state.json in the round's directory, where it records
 * status, owner, uploaded revision, HTTP status and retry time. The tests cover one upload per
 * revision, waiting for login, refusing a different owner, backoff after a server failure,
 * discarding an answer that arrives after the page has changed, and pausing while a round is
 * running.
 */
package com.sollaren.doctorpad.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollaren.doctorpad.BuildConfig;
import com.sollaren.doctorpad.testing.PageShadow;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 12: finished rounds upload through the portal page's report bridge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageShadow.class)
public class SelectionUploadTest {
    /**
     * The identity script and the prefix of the begin script; counting scripts that start with
     * these shows how often the app asked.
     */
    private static final String IDENTITY = "b.identity()";
    private static final String BEGIN = "b.begin(";
    /**
     * The placeholders are filled with the request id taken from the last begin script, the
     * roundId and the current syncRevision, in that order.
     */
    private static final String ACK = "{\"version\":1,\"status\":\"uploaded\",\"stored\":true,\"requestId\":\"%s\","
        + "\"roundId\":\"%s\",\"revision\":%d}";
    private Host host;
    private SelectionReport round;
    private File state;

    @Before
    public void open() throws Exception {
        host = new Host();
        // Each test starts from one finished round whose state file sits in that round's
        // directory.
        round = host.finished("平板 A");
        state = new File(round.directory(), "upload-state.json");
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void finishedRoundUploadsOncePerRevision() throws Exception {
        upload("dr-1", ACK);
        await("uploaded");
        // The first account to upload becomes the round's owner.
        assertEquals("dr-1", read().getString("ownerAccountId"));
        assertEquals(round.data().getLong("syncRevision"), read().getLong("uploadedRevision"));
        identity("dr-1");
        Host.step(60_000);
        // The same account a minute later causes no second begin, because the revision has not
        // changed.
        assertEquals(1, host.count(BEGIN));
        revise();
        // After the revision changes, the portal page is reloaded and the new revision is uploaded
        // with a second begin.
        host.web.loadUrl(BuildConfig.START_URL);
        upload("dr-1", ACK);
        await("uploaded");
        assertEquals(round.data().getLong("syncRevision"), read().getLong("uploadedRevision"));
        assertEquals(2, host.count(BEGIN));
    }

    @Test
    public void uploadWaitsForLoginOwnerBackoffPageAndRound() throws Exception {
        // While the page reports login_required, the app waits and does not begin an upload.
        host.reply(IDENTITY, "{\"version\":1,\"status\":\"login_required\"}");
        await("login_required");
        Host.step(30_000);
        upload("dr-1", "{\"version\":1,\"status\":\"failed\",\"reason\":\"server_rejected\",\"httpStatus\":503}");
        await("failed");
        assertEquals(503, read().getInt("httpStatus"));
        // After a 503, the retry time lies more than 20 s ahead, in line with the 30 000 ms first
        // delay of retryDelayMs.
        assertTrue(read().getLong("retryAfterEpochMs") > System.currentTimeMillis() + 20_000);
        Host.step(30_000);
        identity("dr-1");
        Host.step(1_000);
        // Still only one begin: the failed attempt's backoff is still holding off the retry.
        assertEquals(1, host.count(BEGIN));
        Host.step(30_000);
        identity("dr-2");
        // A different account from the stored owner dr-1 stops the upload as owner_required.
        await("owner_required");
        // A new revision uploads at once, but the page leaves the portal before it answers.
        revise();
        Host.step(30_000);
        identity("dr-1");
        // A new revision is begun as soon as the owner is back, without waiting out the backoff.
        Host.until(() -> host.count(BEGIN) == 2, () -> {});
        host.web.loadUrl("https://elsewhere.example/");
        // The acknowledgement is correct, but it arrives after the page has left the portal.
        host.answer(BEGIN, String.format(ACK, request(), round.roundId, round.data().getLong("syncRevision")));
        // Waits without idling the main looper: the rescan queued there would replace the reason.
        for (long end = System.currentTimeMillis() + 10_000; !"page_changed".equals(read().optString("reason")); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end);
        // The late acknowledgement is discarded, so no revision is recorded as uploaded.
        assertEquals(0, read().getLong("uploadedRevision"));
        // A running round pauses uploads until it ends.
        host.web.loadUrl(BuildConfig.START_URL);
        host.open();
        host.start("平板 B", "10", "1");
        Host.step(1_000);
        // Starting a new round pauses background sync, and the dialog says so.
        assertTrue(Host.shows(host.dialog, "后台同步：测量期间暂停"));
        long asked = host.count(IDENTITY);
        Host.step(40_000);
        // No identity calls are made during 40 s of running.
        assertEquals(asked, host.count(IDENTITY));
        host.click("停止并保留");
        // Stopping the round resumes sync straight away with exactly one identity call.
        assertEquals(asked + 1, host.count(IDENTITY));
    }

    private void identity(String account) throws InterruptedException {
        host.reply(IDENTITY, "{\"version\":1,\"status\":\"ready\",\"accountId\":\"" + account + "\"}");
    }

    /** Lets the page name the account, then answers the upload the app begins. */
    private void upload(String account, String answer) throws Exception {
        identity(account);
        // Keeps trying the answer, filled with the latest request id, the roundId and the current
        // revision; optLong gives 0 if the round has no revision yet.
        Host.until(() -> host.answer(BEGIN, String.format(answer, request(), round.roundId,
            round.data().optLong("syncRevision"))), () -> {});
    }

    private String request() {
        // Searches every script the page has run for begin calls and takes the request id of the
        // last one, or null if there is none.
        Matcher request = Pattern.compile("b\\.begin\\(\"(selection_[0-9a-f]+)\"").matcher(String.join("\n", host.page.scripts));
        String last = null;
        while (request.find()) last = request.group(1);
        return last;
    }

    private void revise() throws Exception {
        // Appending the current revision makes each new name differ from the last, so the
        // checkpoint counts a change and bumps syncRevision.
        round.data().getJSONObject("combination").put("deviceName", "平板 A" + round.data().getLong("syncRevision"));
        round.checkpoint();
    }

    private void await(String status) throws InterruptedException {
        // The status is read only once the state file exists.
        Host.until(() -> state.exists() && status.equals(read().optString("status")), () -> {});
    }

    private JSONObject read() {
        try {
            // A missing or unparsable state file becomes a test failure rather than a checked
            // exception.
            return new JSONObject(Files.readString(state.toPath()));
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}

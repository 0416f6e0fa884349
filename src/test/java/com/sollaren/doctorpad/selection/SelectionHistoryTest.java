/*
 * Checks what a saved round offers from the selection dialog's history: its result view, a rename
 * that must stay on one line, photo review with a rating, and ZIP export. Host.finished writes the
 * round before the dialog opens. Each step then reads report.json back through Host.latest to
 * confirm what was stored.
 */
package com.sollaren.doctorpad.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.sollaren.doctorpad.testing.JpegYuvImage;
import com.sollaren.doctorpad.testing.PageShadow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: history, result, photo review, renaming and ZIP export of an earlier round. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PageShadow.class, JpegYuvImage.class})
public class SelectionHistoryTest {
    private Host host;

    @Before
    public void open() {
        host = new Host();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void historyReviewsRenamesAndExportsARound() throws Exception {
        // The name starts with the prefix that fromHistory() expects on the first history item.
        SelectionReport round = host.finished("平板 B");
        host.open();
        AlertDialog result = fromHistory();
        // The result dialog's title ends with the round's id.
        assertTrue(Host.title().endsWith(round.roundId));

        Host.text(result, "修改 / 补填设备名称").performClick();
        Host.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = Host.all(prompt.getWindow().getDecorView(), EditText.class).get(0);
        // A name with a line break is refused: the prompt stays open after the positive click.
        name.setText("平板\nC");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(prompt.isShowing());
        name.setText("平板 C");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject saved = new JSONObject(host.latest());
        assertEquals("平板 C", saved.getJSONObject("combination").getString("deviceName"));
        // A saved rename raises syncRevision by one over the round as first written.
        assertEquals(round.data().getLong("syncRevision") + 1, saved.getLong("syncRevision"));

        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        // The viewer's title carries the 64×48 size of the JPEG made by Host.finished.
        Host.text(review, "scan_only · 样张 1").performClick();
        assertEquals("原始 JPEG · 双指放大/拖动 · 64×48", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        ShadowDialog.getLatestDialog().dismiss();
        // Choosing item 1 of the first spinner and saving stores the matching value under
        // review.smallText.
        Host.all(review.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        JSONObject rating = new JSONObject(host.latest()).getJSONObject("review").getJSONObject("smallText");
        assertEquals("清晰可读", rating.getString("value"));

        // The result dialog's positive button starts export by asking the system for a new ZIP
        // document.
        fromHistory().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent request = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("application/zip", request.getType());
        Uri target = Uri.parse("content://documents/export.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The registered URI writes into memory, and the activity result hands it back as the
        // chosen target.
        shadowOf(host.activity.getContentResolver()).registerOutputStream(target, zip);
        shadowOf(host.activity).callOnActivityResult(DeviceSelectionDialog.REQUEST_EXPORT, Activity.RESULT_OK,
            new Intent().setData(target));
        // Export finishes when the selection dialog shows a text starting with the label checked
        // for, and until() moves the clock meanwhile.
        Host.until(() -> Host.shows(host.dialog, "已导出"), () -> {});
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // The entries come in written order: report, summary, then the single photo numbered 0001.
        assertEquals(List.of("report.json", "summary.txt", "photos/photo-0001.jpg"), entries);
    }

    // Clicks history from the selection dialog, checks that the first listed round carries the
    // name prefix, and picks it. The result dialog is then the latest alert.
    private AlertDialog fromHistory() {
        host.click("历史轮次");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(list).getItems()[0]).startsWith("平板 "));
        shadowOf(list).clickOnItem(0);
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}

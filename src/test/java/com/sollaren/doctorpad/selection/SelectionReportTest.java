/*
 * Runs under Robolectric with native graphics so that real JPEG and PNG bytes can be encoded and
 * decoded. The first test shows that checkpoint assigns a new syncRevision only when the report
 * data changed, and that an invalid stored revision restarts the count. The second feeds savePhoto
 * whole, duplicate, truncated, PNG, empty and untimed inputs, then checks the capture summary, the
 * text summary and the order of entries in the zip.
 */
package com.sollaren.doctorpad.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The round report's revisions and its checks of saved photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionReportTest {
    /**
     * Every report in these tests is written under the Robolectric application's storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyAChangedReportGetsANewRevision() throws Exception {
        // A blank name, a name containing a tab and a 121-character name each make the constructor
        // throw IOException.
        for (String bad : new String[] {" ", "平板\tA", "x".repeat(121)})
            assertThrows(IOException.class, () -> new SelectionReport(context, new JSONObject(), name(bad)));
        // 120 emoji take 240 UTF-16 chars yet are accepted, so the length limit counts code
        // points.
        SelectionReport report = new SelectionReport(context, new JSONObject(), name("😀".repeat(120)));
        report.checkpoint();
        // The first checkpoint of a new report gives revision 1.
        assertEquals(1, report.data().getLong("syncRevision"));
        report.data().put("status", "completed");
        report.checkpoint();
        assertEquals(2, report.data().getLong("syncRevision"));
        SelectionReport loaded = SelectionReport.load(context, report.roundId);
        loaded.checkpoint();
        // A report loaded from disk and checkpointed without changes keeps revision 2.
        assertEquals(2, loaded.data().getLong("syncRevision"));
        loaded.data().put("syncRevision", -4);
        loaded.checkpoint();
        // Writing −4 counts as a change, and the stored revision restarts at 1 rather than
        // continuing from the invalid value.
        assertEquals(1, SelectionReport.load(context, report.roundId).data().getLong("syncRevision"));
    }

    @Test
    public void savedPhotosMustBeWholeJpegs() throws Exception {
        SelectionReport report = new SelectionReport(context, new JSONObject(), name("平板 A"));
        byte[] jpeg = encode(Bitmap.CompressFormat.JPEG);
        // Photos with a real trigger time get a duration; the untimed case below passes 0 instead.
        long trigger = SystemClock.elapsedRealtimeNanos();
        JSONObject good = report.savePhoto(jpeg, 1, trigger, null, "scan_only");
        assertEquals("measured", good.getString("status"));
        JSONObject actual = good.getJSONObject("actualJpeg").getJSONObject("value");
        // The recorded size comes from decoding the saved bytes: the 32 × 16 bitmap and the exact
        // byte count.
        assertEquals(List.of(32, 16, (long) jpeg.length), List.of(actual.getInt("width"), actual.getInt("height"), actual.getLong("bytes")));
        JSONObject again = report.savePhoto(jpeg, 1, trigger, null, "scan_only");
        // Reusing index 1 is refused and records no file, so the first photo's file is left in
        // place.
        assertTrue(again.getString("reason").contains("already exists"));
        assertTrue(again.isNull("file"));
        // Dropping the final two bytes removes the JPEG end marker. The row still names
        // photo-0002.jpg, so the bytes were written even though the check failed.
        JSONObject cut = report.savePhoto(Arrays.copyOf(jpeg, jpeg.length - 2), 2, trigger, null, "scan_only");
        assertTrue(cut.getString("reason").contains("marker"));
        assertEquals("photos/photo-0002.jpg", cut.getString("file"));
        // PNG bytes are written as photo-0003.jpg but rejected as not decodable JPEG.
        JSONObject png = report.savePhoto(encode(Bitmap.CompressFormat.PNG), 3, trigger, null, "scan_only");
        assertTrue(png.getString("reason").contains("not a decodable JPEG"));
        JSONObject empty = report.savePhoto(new byte[0], 4, trigger, null, "scan_only");
        // Empty input leaves no file at all.
        assertTrue(empty.isNull("file"));
        JSONObject untimed = report.savePhoto(jpeg, 5, 0, null, "scan_with_real_asr");
        // A trigger time of 0 still saves the photo but marks its duration unavailable.
        assertEquals("unavailable", untimed.getJSONObject("durationMs").getString("status"));
        JSONArray photos = report.data().getJSONArray("photos");
        // savePhoto only returns rows, so they are appended to photos here, and the next
        // checkpoint builds captureSummary from them.
        for (JSONObject row : List.of(good, again, cut, png, empty, untimed)) photos.put(row);
        report.checkpoint();
        JSONObject all = report.data().getJSONObject("captureSummary").getJSONObject("all");
        // Photos 1 and 5 succeed and the other four rows fail. Only photo 1 has a timed duration,
        // so there is one duration sample.
        assertEquals(List.of(6, 2, 4, 1), List.of(all.getInt("attempted"), all.getInt("succeeded"),
            all.getInt("failed"), all.getInt("durationSampleCount")));
        // Four files reached disk (photos 1, 2, 3 and 5), failed ones included.
        assertTrue(report.summary().contains("本地样张文件 4 个"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        report.writeZip(zip);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // The report and summary come first, then only the photo files that exist, in index order.
        assertEquals(List.of("report.json", "summary.txt", "photos/photo-0001.jpg", "photos/photo-0002.jpg",
            "photos/photo-0003.jpg", "photos/photo-0005.jpg"), entries);
    }

    private static JSONObject name(String value) throws Exception {
        return new JSONObject().put("deviceName", value);
    }

    private static byte[] encode(Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed at quality 90 gives small, valid bytes in the requested
        // format.
        Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }
}

/*
 * Keeps one device-selection test round in app-private storage. The round has three parts: an
 * in-memory JSON report mirrored to report.json, a Chinese-language summary.txt derived from it,
 * and the JPEGs captured during the round under photos/. The public constructor starts a round,
 * and load or list reopens rounds. Callers add data through data() and savePhoto, then call
 * checkpoint, which recomputes capture statistics and readiness, re-derives observability when the
 * content changed, and rewrites both files atomically. writeZip packages the current report, the
 * summary and each referenced photo for export. Round IDs and photo paths are checked against
 * fixed patterns and canonical parents before they touch the filesystem.
 */
package com.sollaren.doctorpad.selection;

import static com.sollaren.doctorpad.selection.DeviceSnapshot.object;
import static com.sollaren.doctorpad.selection.DeviceSnapshot.put;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local round report persisted as report.json and summary.txt inside the round directory. */
public final class SelectionReport {
    /**
     * One lock shared by every instance and by load. A checkpoint's report.json and summary.txt
     * writes therefore never interleave with another instance's writes, or with a load reading
     * report.json.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * Upper bound on the bytes readUtf8 accepts from a saved report: 32 × 1024 × 1024 = 33,554,432
     * bytes.
     */
    private static final int MAX_TEXT_BYTES = 32 * 1024 * 1024;
    /**
     * Round IDs must be lowercase hex in 8-4-4-4-12 groups, the form UUID.randomUUID().toString()
     * produces. Anything else is rejected before it is used as a directory name.
     */
    private static final Pattern ROUND_ID = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Requires 4 to 6 digits, which matches what savePhoto formats with %04d for indexes 0 to
     * 999,999. For example, index 7 becomes photos/photo-0007.jpg and index 123456 becomes
     * photos/photo-123456.jpg.
     */
    private static final Pattern PHOTO_FILE = Pattern.compile(
            "photos/photo-[0-9]{4,6}\\.jpg");

    /**
     * The round directory, always <files dir>/selection-tests/<roundId>; it is never reassigned
     * after construction.
     */
    private final File folder;
    /**
     * The live in-memory report. data() hands out this same object, so caller edits become part of
     * the next checkpoint, summary and export.
     */
    private final JSONObject report;
    public final String roundId;
    /**
     * The serialized report, minus updatedAt and syncRevision, as of the last successful
     * checkpoint or load. checkpoint compares against it to decide whether the revision advances.
     */
    private String checkpointContent;

    /**
     * Validates the device name, creates a fresh round directory with a photos subdirectory, and
     * builds the initial report with status running and empty arrays. It then checkpoints at once,
     * so report.json and summary.txt exist from the start. Any failure surfaces as IOException and
     * no report object is returned.
     */
    public SelectionReport(Context context, JSONObject config, JSONObject combination) throws IOException {
        String deviceName = combination.optString("deviceName", "").trim();
        // Length is counted in code points, not UTF-16 units. Sixty characters outside the Basic
        // Multilingual Plane occupy 120 chars but count as 60 and are accepted. Control characters
        // such as newline or tab are refused at any length.
        if (deviceName.isEmpty() || deviceName.codePointCount(0, deviceName.length()) > 120
                || deviceName.codePoints().anyMatch(Character::isISOControl)) {
            throw new IOException("A device name of 1–120 characters is required");
        }
        roundId = UUID.randomUUID().toString();
        folder = roundDirectory(context, roundId);
        // mkdirs also creates the round directory itself. A false return, whether because the
        // directory is already present or creation failed, aborts construction before any report
        // exists.
        if (!new File(folder, "photos").mkdirs()) {
            throw new IOException("Could not create local test-photo directory");
        }
        // config and combination are deep-copied, so later caller changes to those objects do not
        // alter the stored report. review starts as skipped, and interpretation holds fixed notes
        // on what each measurement does and does not show. The clock anchor pairs the monotonic
        // clock with wall time once so durations can later be related to display times.
        report = object(
                "schemaVersion", 1, "runType", "real_device_observation",
                "roundId", roundId, "createdAt", Instant.now().toString(),
                "status", "running", "config", copy(config), "combination", copy(combination),
                "identity", DeviceSnapshot.identity(context), "phases", new JSONArray(),
                "resources", new JSONArray(), "events", new JSONArray(),
                "photos", new JSONArray(), "review", object("status", "skipped",
                "reason", "Manual review has not been completed"),
                "interpretation", object(
                "clockAnchor", object("elapsedRealtimeMs", SystemClock.elapsedRealtimeNanos() / 1_000_000.0,
                "wallTime", Instant.now().toString(),
                "meaning", "Same-boot monotonic clock for durations; wall time is display only"),
                "acceptance", "not_assessed",
                "reason", "No calibrated FPS, capture-latency or test-duration pass threshold",
                "privacy", "Fictional test paper only. Local JPEGs; no automatic upload/OCR; no patient linkage",
                "captureTiming", "Trigger to local JPEG saved, fsynced and fully decoded; excludes upload/OCR/network",
                "fps", "SDK callback FPS and TextureView update Hz are separate observations; neither measures screen presentation FPS",
                "frameGap", "A callback gap is not proof of USB packet loss",
                "parallelAsr", "Local recording alone does not establish complete transcription operation"));
        // checkpointContent is still null here, so this first checkpoint always derives
        // observability and sets syncRevision to 1.
        checkpoint();
    }

    /**
     * Used only by load. It rejects a report whose roundId is malformed or differs from the
     * directory it was read from, so a report.json copied into another round's folder cannot be
     * opened under that round.
     */
    private SelectionReport(File folder, JSONObject report) throws IOException {
        this.folder = folder;
        this.report = report;
        roundId = report.optString("roundId", "");
        if (!validRoundId(roundId) || !folder.getName().equals(roundId)) {
            throw new IOException("Invalid round identity in saved report");
        }
        // Seeding the baseline with the loaded content means a later checkpoint with no changes
        // keeps the saved syncRevision and observability, provided both were already present in
        // the file.
        checkpointContent = revisionContent();
    }

    public File directory() { return folder; }
    public JSONObject data() { return report; }

    /** Synchronously checkpoints report.json and summary.txt. */
    public synchronized void checkpoint() throws IOException {
        // The instance monitor keeps checkpoint, summary-building and writeZip on this object from
        // overlapping. FILE_LOCK additionally serializes the disk writes with other instances and
        // with load.
        synchronized (FILE_LOCK) {
        // captureSummary and analysisReadiness are refreshed before the comparison. A new photo
        // row or a changed phase status therefore counts as a content change.
        put(report, "captureSummary", captureSummary(report.optJSONArray("photos")));
        JSONObject interpretation = report.optJSONObject("interpretation");
        if (interpretation == null) {
            interpretation = new JSONObject();
            put(report, "interpretation", interpretation);
        }
        put(interpretation, "analysisReadiness", analysisReadiness());
        String content = revisionContent();
        // Observability is re-derived and the revision bumped only in three cases: the content
        // differs from the last checkpoint, there is no positive syncRevision yet, or
        // observability is missing. Otherwise both files are rewritten with the existing revision.
        // For example, a stored syncRevision of 4 plus one new photo row becomes 5, and repeating
        // the call with nothing changed leaves it at 5.
        if (!content.equals(checkpointContent) || report.optLong("syncRevision", 0) <= 0
                || !interpretation.has("observability")) {
            long derivationStarted = SystemClock.elapsedRealtimeNanos();
            JSONObject observations = SelectionObservability.derive(report);
            // The derivation time is stored inside the observations object. It is measured on the
            // monotonic clock and converted from nanoseconds to milliseconds.
            put(observations, "derivationDurationMs",
                    (SystemClock.elapsedRealtimeNanos() - derivationStarted) / 1_000_000.0);
            put(interpretation, "observability", observations);
            // Math.max treats a missing or negative stored revision as 0, so the first bump always
            // yields 1.
            put(report, "syncRevision", Math.max(0, report.optLong("syncRevision", 0)) + 1);
            put(report, "updatedAt", Instant.now().toString());
            // Recomputed because observability and the revision fields were just replaced. The new
            // baseline must include the new observability, or the next call would always see a
            // difference.
            content = revisionContent();
        }
        try {
            // report.json is written before summary.txt, and each is replaced atomically on its
            // own. A failure between the two writes can therefore leave a new report.json beside
            // the previous summary.
            atomicWrite(new File(folder, "report.json"), report.toString(2));
        } catch (JSONException e) {
            throw new IOException("Could not serialize report", e);
        }
        atomicWrite(new File(folder, "summary.txt"), summary());
        // The baseline moves only after both writes succeed. If either throws, the next checkpoint
        // sees the content as changed again, re-derives observability and bumps the revision once
        // more.
        checkpointContent = content;
        }
    }

    /**
     * Round-trips through a string to get an independent copy, then strips the two fields that
     * change on every save. The returned text therefore reflects only substantive report content.
     */
    private String revisionContent() throws IOException {
        try {
            JSONObject content = new JSONObject(report.toString());
            content.remove("updatedAt");
            content.remove("syncRevision");
            return content.toString();
        } catch (JSONException e) {
            throw new IOException("Could not serialize report revision", e);
        }
    }

    /**
     * Overload for callers with no JPEG callback timestamp. The 0 it passes is stored as null in
     * the timing object.
     */
    public JSONObject savePhoto(byte[] bytes, int index, long triggerElapsedNanos,
                                 JSONObject driverMetrics, String phase) {
        return savePhoto(bytes, index, triggerElapsedNanos, driverMetrics, phase, 0L);
    }

    /**
     * Writes one JPEG as photos/photo-NNNN.jpg, forces it to storage, validates and fully decodes
     * it, and returns a row describing the outcome. The row is not added to the report here: the
     * caller must append it to photos and checkpoint. Exceptions, runtime errors and out-of-memory
     * during these steps are caught and turned into a failed row.
     */
    public JSONObject savePhoto(byte[] bytes, int index, long triggerElapsedNanos,
                                 JSONObject driverMetrics, String phase,
                                 long jpegCallbackElapsedNanos) {
        long workerStarted = SystemClock.elapsedRealtimeNanos();
        // Every timestamp in this row uses the monotonic clock that triggerElapsedNanos is
        // expected to come from, so their differences are valid durations.
        JSONObject timing = object("clock", "android.os.SystemClock.elapsedRealtimeNanos",
                "workerStartedElapsedNanos", workerStarted,
                "jpegCallbackElapsedNanos", jpegCallbackElapsedNanos > 0 ? jpegCallbackElapsedNanos : null);
        // The row starts pessimistic, as failed with unavailable measurements, and each field is
        // upgraded only once its step succeeds. An exception at any point therefore leaves a
        // failed record rather than partial success.
        JSONObject row = object("index", index, "phase", phase, "status", "failed",
                "reason", "Capture did not finish", "file", null,
                "triggerElapsedNanos", triggerElapsedNanos,
                "capturedAt", Instant.now().toString(),
                "durationMs", DeviceSnapshot.unavailable("No saved and fully decoded JPEG"),
                "actualJpeg", DeviceSnapshot.unavailable("JPEG has not been decoded"),
                "driverMetrics", driverMetrics == null
                        ? DeviceSnapshot.unavailable("Driver metrics not supplied") : driverMetrics,
                "timing", timing);
        File photo = null;
        try {
            // The upper bound keeps the formatted name to at most six digits, which PHOTO_FILE
            // requires, so safePhoto never rejects a valid index.
            if (index < 0 || index > 999_999) throw new IOException("Photo index out of range");
            if (bytes == null || bytes.length == 0) throw new IOException("Driver returned empty JPEG bytes");
            String relative = String.format(Locale.ROOT, "photos/photo-%04d.jpg", index);
            photo = safePhoto(relative);
            // createNewFile refuses to reuse an existing index. photo is cleared first so the
            // catch block does not record the earlier file's size or path as this attempt's
            // candidate.
            if (!photo.createNewFile()) { photo = null; throw new IOException("Photo index already exists; overwrite refused"); }
            try (FileOutputStream output = new FileOutputStream(photo)) {
                put(timing, "writeStartedElapsedNanos", SystemClock.elapsedRealtimeNanos());
                output.write(bytes);
                output.flush();
                put(timing, "writeCompletedElapsedNanos", SystemClock.elapsedRealtimeNanos());
                put(timing, "fsyncStartedElapsedNanos", SystemClock.elapsedRealtimeNanos());
                // The descriptor sync makes the bytes durable before decoding starts, so the
                // measured duration includes flushing to storage.
                output.getFD().sync();
                put(timing, "fsyncCompletedElapsedNanos", SystemClock.elapsedRealtimeNanos());
            }
            // The file is recorded as soon as it is on disk. Even if validation fails afterwards,
            // the row still references it and writeZip exports it.
            put(row, "file", relative);
            put(timing, "decodeStartedElapsedNanos", SystemClock.elapsedRealtimeNanos());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the header without allocating pixels, so non-JPEG or
            // unreadable data is rejected before the costly full decode.
            BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || !"image/jpeg".equals(bounds.outMimeType)) {
                throw new IOException("Saved bytes are not a decodable JPEG");
            }
            // Checks the in-memory bytes, not the file, for the JPEG start and end markers. A
            // header-only decode can succeed on a truncated image, so this catches a cut-off tail.
            if (bytes.length < 4 || bytes[0] != (byte) 0xff || bytes[1] != (byte) 0xd8
                    || bytes[bytes.length - 2] != (byte) 0xff || bytes[bytes.length - 1] != (byte) 0xd9) {
                throw new IOException("JPEG start/end marker missing; possible truncated image");
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A full ARGB_8888 decode proves the whole image decodes. Only width and height are
            // kept, and the bitmap is recycled at once to release its pixel memory.
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), decode);
            if (bitmap == null) {
                throw new IOException("Full JPEG decode returned no image");
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            bitmap.recycle();
            long completed = SystemClock.elapsedRealtimeNanos();
            put(timing, "decodeCompletedElapsedNanos", completed);
            put(row, "completedElapsedNanos", completed);
            put(row, "status", "measured");
            put(row, "reason", null);
            put(row, "actualJpeg", DeviceSnapshot.measured(object(
                    "width", width, "height", height, "format", "JPEG",
                    "mimeType", bounds.outMimeType, "decoded", true, "bytes", photo.length())));
            // Duration runs from the trigger to decode completion. It is reported only when the
            // trigger is positive and trigger, worker start and completion are in order. For
            // example, a trigger of 1,000,000,000 ns and completion of 1,250,000,000 ns give 250.0
            // ms, while a trigger of 0 gives unavailable even though the JPEG is valid.
            put(row, "durationMs", triggerElapsedNanos > 0
                    && workerStarted >= triggerElapsedNanos && completed >= workerStarted
                    ? DeviceSnapshot.measured((completed - triggerElapsedNanos) / 1_000_000.0)
                    : DeviceSnapshot.unavailable("Invalid monotonic trigger timestamp; JPEG itself was saved and decoded"));
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // The catch includes OutOfMemoryError, so a full decode that exhausts memory still
            // yields a failed row instead of ending the calling thread.
            put(row, "status", "failed");
            put(row, "reason", e.getClass().getSimpleName() + ": " + e.getMessage());
            put(row, "completedElapsedNanos", SystemClock.elapsedRealtimeNanos());
            put(row, "actualJpeg", DeviceSnapshot.metric("failed", null,
                    "Saved JPEG validation did not complete"));
            // If a file was created, its size and path are kept, so a partial or invalid candidate
            // stays on disk and is exported for inspection. It is never deleted here.
            if (photo != null && photo.isFile()) {
                put(row, "savedCandidateBytes", photo.length());
                put(row, "file", "photos/" + photo.getName());
            }
        }
        // Runs for both outcomes, after status and completedElapsedNanos are final.
        SelectionObservability.completePhotoTiming(row);
        return row;
    }

    /**
     * Writes report.json and summary.txt from the in-memory report rather than from disk, then
     * each referenced photo once. It uses finish, not close, so the destination stream stays open
     * and the caller must close it.
     */
    public synchronized void writeZip(OutputStream destination) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(destination, StandardCharsets.UTF_8);
        try {
            addTextEntry(zip, "report.json", report.toString(2));
        } catch (JSONException e) {
            throw new IOException("Could not serialize export snapshot", e);
        }
        addTextEntry(zip, "summary.txt", summary());
        JSONArray photos = report.optJSONArray("photos");
        Set<String> exported = new HashSet<>();
        for (int index = 0; photos != null && index < photos.length(); index++) {
            JSONObject row = photos.optJSONObject(index);
            String relative = row == null ? "" : row.optString("file", "");
            // Rows with no file, the text null, or a path already exported are skipped. Duplicate
            // rows in photos therefore produce a single zip entry.
            if (!relative.isEmpty() && !"null".equals(relative) && exported.add(relative)) {
                // Paths taken from the report pass through safePhoto. A row naming anything other
                // than photos/photo-NNNN.jpg aborts the export with an IOException.
                File photo = safePhoto(relative);
                // A missing referenced photo aborts the whole export rather than producing a zip
                // without it.
                if (!photo.isFile()) throw new IOException("A referenced photo is missing: " + relative);
                addEntry(zip, photo, relative);
            }
        }
        zip.finish();
        zip.flush();
    }

    /**
     * Returns one entry per directory under selection-tests whose name is a valid round ID, newest
     * first. Other directories are ignored, and a missing root gives an empty list.
     */
    public static List<JSONObject> list(Context context) throws IOException {
        File root = new File(context.getFilesDir(), "selection-tests");
        ArrayList<JSONObject> rounds = new ArrayList<>();
        if (!root.exists()) return rounds;
        // listFiles returns null when the directory cannot be read, and that is reported as an
        // error rather than as an empty list.
        File[] directories = root.listFiles(File::isDirectory);
        if (directories == null) throw new IOException("Could not list saved test rounds");
        for (File directory : directories) {
            if (validRoundId(directory.getName())) {
                try {
                    SelectionReport report = load(context, directory.getName());
                    JSONObject data = report.data();
                    rounds.add(object("roundId", report.roundId,
                            "createdAt", data.optString("createdAt"),
                            "status", data.optString("status"),
                            "combination", data.optJSONObject("combination")));
                } catch (IOException unreadable) {
                    // An unreadable report still appears, as a failed entry with an empty
                    // createdAt, so one corrupt round does not hide the others.
                    rounds.add(object("roundId", directory.getName(), "createdAt", "",
                            "status", "failed", "reason", "Saved report could not be read: " +
                                    unreadable.getMessage()));
                }
            }
        }
        // Sorts by createdAt compared as plain strings, then reverses. Entries with an empty
        // createdAt sort lowest and therefore end up last.
        rounds.sort(Comparator.comparing((JSONObject object) -> object.optString("createdAt")).reversed());
        return rounds;
    }

    /**
     * Reads under FILE_LOCK so it never sees report.json in the middle of a checkpoint. The round
     * ID is validated before any path is built, and the read is bounded by readUtf8's limit.
     */
    public static SelectionReport load(Context context, String roundId) throws IOException {
        synchronized (FILE_LOCK) {
            File directory = roundDirectory(context, roundId);
            AtomicFile source = new AtomicFile(new File(directory, "report.json"));
            try (InputStream input = source.openRead()) {
                return new SelectionReport(directory, new JSONObject(readUtf8(input)));
            } catch (JSONException e) {
                throw new IOException("Saved report JSON is invalid", e);
            }
        }
    }

    /**
     * Builds the Chinese-language plain-text summary saved as summary.txt and included in exports.
     * Values go through text or shortValue, so missing fields print a not-measured label instead
     * of failing, and long or nested values are shortened with a pointer to report.json.
     */
    public String summary() {
        StringBuilder out = new StringBuilder();
        out.append("Sollaren 设备选型测试\n");
        out.append("轮次：").append(roundId)
                .append("\n开始：").append(report.optString("createdAt"))
                .append("\n最近保存：").append(report.optString("updatedAt"))
                .append("\n状态：").append(statusLabel(report.optString("status")))
                .append("\n数据来源：真实设备观测；未测和失败项不代表通过。")
                .append("\n判定：无已校准硬门槛，不自动判定选型验收通过。\n");
        // Computed fresh from the current phases rather than read from interpretation, so a
        // summary taken between checkpoints still matches the report.
        JSONObject readiness = analysisReadiness();
        JSONObject parallel = child(readiness, "parallelAsr");
        out.append("\n分析提示（流程结束不等于各项测成）：\n")
                .append("扫描：").append(assessmentLabel(child(readiness, "scanOnly")))
                .append("\n听译并行：").append(assessmentLabel(parallel))
                .append("\n听译说明：").append(text(parallel, "reason"))
                .append("\n云端仅保存 JSON 与摘要；原图在平板本地，需要看图请从平板导出 ZIP。\n");
        JSONObject combination = report.optJSONObject("combination");
        out.append("\n测试设备与配件（充电状态不作为测试条件或判断项）：\n");
        appendFields(out, combination, new String[][]{
                {"deviceName", "设备名称"}, {"combinationId", "组合 ID"}, {"label", "组合名"},
                {"retailConfiguration", "零售配置"}, {"tabletPrice", "平板价格"},
                {"cameraModel", "高拍仪"}, {"dock", "扩展坞"}, {"cable", "线材"},
                {"charger", "充电器"}, {"price", "价格"}, {"notes", "备注"}});
        JSONObject config = report.optJSONObject("config");
        out.append("\n配置：").append(text(config, "mode")).append("；每阶段 ")
                .append(text(config, "secondsPerPhase")).append(" 秒")
                .append("；每阶段 ").append(text(config, "photosPerPhase")).append(" 次拍照")
                .append("；资源采样间隔 ").append(text(config, "resourceSampleIntervalMs"))
                .append(" ms\n默认值仅为可调整建议；请求档位：")
                .append(modeText(child(config, "requestedMode")))
                .append("；策略：").append(text(child(config, "requestedMode"), "policy"))
                .append('\n');
        // The resolved-mode line appears only when config carries resolvedMode.
        if (config != null && config.has("resolvedMode")) {
            out.append("自动选择并锁定：").append(modeText(child(config, "resolvedMode")))
                    .append("；与优先档位不同=")
                    .append(text(config, "resolvedModeDiffersFromPreferred"))
                    .append("。跨组合比较需核对实际档位。\n");
        }
        JSONObject clinicalHold = report.optJSONObject("clinicalMicrophonePreflight");
        out.append("业务采音自动释放：").append(text(clinicalHold, "status"))
                .append("；已确认安全=").append(text(clinicalHold, "safetyConfirmed"))
                .append("；原因：").append(text(clinicalHold, "reason")).append('\n');
        JSONObject identity = report.optJSONObject("identity");
        JSONObject apk = child(identity, "apk");
        JSONObject sdk = child(identity, "sdk");
        JSONObject webView = child(identity, "webView");
        out.append("\n设备：").append(text(identity, "manufacturer")).append(' ')
                .append(text(identity, "model")).append("；Android ")
                .append(text(identity, "androidRelease")).append(" / API ")
                .append(text(identity, "apiLevel")).append("\nABI：")
                .append(text(identity, "supportedAbis")).append("；SoC：")
                .append(text(identity, "socManufacturer")).append(' ')
                .append(text(identity, "socModel")).append("\nAPK：")
                .append(text(apk, "applicationId")).append(' ').append(text(apk, "versionName"))
                .append(" (").append(text(apk, "versionCode")).append(")")
                .append("\n源码：").append(text(apk, "sourceCommit"))
                .append("；dirty=").append(text(apk, "sourceDirty"))
                .append("\nWebView：").append(text(webView, "packageName"))
                .append(' ').append(text(webView, "versionName"))
                .append("\n驱动：").append(text(sdk, "name")).append(' ')
                        .append(text(sdk, "version")).append("（上游 UVC，非专有良田二进制；原生库 SHA-256 见 JSON）\n");
        appendCamera(out, report.optJSONObject("camera"));
        out.append("USB 视频有效吞吐（B/s）：")
                .append(text(identity, "usbVideoThroughputBytesPerSecond"))
                .append("；不等于协商速率，不据解码后的图像大小推算。\n");
        JSONObject captures = report.optJSONObject("captureSummary");
        out.append("\n拍照总计：");
        appendCaptures(out, child(captures, "all"));
        JSONArray phases = report.optJSONArray("phases");
        JSONObject byPhase = child(captures, "byPhase");
        out.append("\n阶段结果：\n");
        if (phases == null || phases.length() == 0) {
            out.append("尚无阶段观测。\n");
        }
        // Null entries in phases are skipped. Each remaining phase prints status, assessment,
        // texture rate, camera snapshot, capture counts and, where relevant, transcription
        // details.
        for (int index = 0; phases != null && index < phases.length(); index++) {
            JSONObject phase = phases.optJSONObject(index);
            if (phase == null) continue;
            String name = phase.optString("name", "unknown");
            out.append("- ").append(phaseName(name)).append("：")
                    .append(statusLabel(phase.optString("status")))
                    .append("；实际观测 ").append(text(phase, "actualObservationMs"))
                    .append(" ms\n");
            // isNull is also true when reason is absent, so the reason line appears only for a
            // present, non-null value.
            if (!phase.isNull("reason")) out.append("  原因：").append(text(phase, "reason")).append('\n');
            if (phase.has("backgroundAudioIsolation")) {
                out.append("  业务采音隔离：")
                        .append(text(phase, "backgroundAudioIsolation"))
                        .append('\n');
            }
            out.append("  扫描观测：").append(text(phase, "scanAssessment"))
                    .append("；全阶段回调 FPS：").append(text(phase, "phaseCallbackFps"))
                    .append("；有效帧数：").append(text(phase, "phasePreviewFrameCount"))
                    .append('\n');
            if (phase.has("parallelAssessment")) {
                out.append("  并行观测：").append(text(phase, "parallelAssessment")).append('\n');
            }
            // optInt yields 0 when the field is missing, which suppresses this line.
            if (phase.optInt("unattemptedConfiguredPhotos") > 0) {
                out.append("  未执行拍照：").append(text(phase, "unattemptedConfiguredPhotos"))
                        .append("；原因：").append(text(phase, "unattemptedReason")).append('\n');
            }
            JSONObject camera = phase.optJSONObject("finalCameraSnapshot");
            JSONObject texture = phase.optJSONObject("previewUpdates");
            out.append("  预览纹理更新：").append(text(texture, "rateHz")).append(" Hz")
                    .append("；更新次数 ").append(text(texture, "updateCount"))
                    .append("；最长无更新 ").append(text(texture, "longestNoUpdateMs"))
                    .append(" ms").append("（包括断连时间；不是屏幕显示 FPS）\n");
            // Falls back to the last camera sample when the phase has no final snapshot, so the
            // camera line still has data mid-phase.
            if (camera == null) {
                camera = lastObject(phase.optJSONArray("cameraSamples"));
            }
            JSONArray segments = phase.optJSONArray("cameraSegments");
            out.append("  末段 SDK 回调 FPS：").append(text(camera, "previewFpsMeasured"))
                    .append("；帧数 ").append(text(camera, "previewFrameCount"))
                    .append("；首帧 ").append(text(camera, "firstFrameMs")).append(" ms")
                    .append("；最长无帧 ").append(text(camera, "longestGapMs")).append(" ms")
                    .append("；末段断连/错误 ").append(text(camera, "disconnectCount"))
                    .append('/').append(text(camera, "errorCount"))
                    .append("；段数 ").append(segments == null ? 0 : segments.length()).append('\n')
                    .append("  FPS 仅是末段快照；恢复会分段，不据此声称全阶段连续稳定。显示 FPS 未测。\n");
            out.append("  拍照：");
            appendCaptures(out, child(byPhase, name));
            // ASR details come from asrFinalSnapshot, then asr, then the last ASR sample. The
            // block prints if any of these exists or the phase name mentions asr or transcription,
            // so a transcription phase with no data still shows its absent fields.
            JSONObject asr = phase.optJSONObject("asrFinalSnapshot");
            if (asr == null) asr = phase.optJSONObject("asr");
            if (asr == null) asr = lastObject(phase.optJSONArray("asrSamples"));
            if (asr != null || name.contains("asr") || name.contains("transcription")) {
                out.append("  听译：").append(text(asr, "status"))
                        .append("；完整链路曾观测=").append(text(asr, "fullChainObserved"))
                        .append("；当前运行=").append(text(asr, "fullChainCurrentlyRunning"))
                        .append("；结束收尾=").append(text(asr, "finalizationStatus"))
                        .append("\n  服务会话=").append(text(asr, "serverSessionStartObserved"))
                        .append("；已发送音频样本=").append(text(asr, "audioSamplesSent"))
                        .append("；有效听译段数=").append(text(asr, "validatedTranscriptCount"))
                        .append("\n  麦克风：").append(text(child(asr, "microphone"), "source"))
                        .append(" / ").append(text(child(asr, "microphone"), "label"))
                        .append(" / ").append(text(child(asr, "microphone"), "status"))
                        .append("；原因：").append(text(asr, "reason")).append('\n');
                JSONObject speech = phase.optJSONObject("speechStimulusAtObservationEnd");
                if (speech == null) speech = phase.optJSONObject("speechStimulus");
                out.append("  测试语音：").append(text(speech, "method"))
                        .append(" / ").append(text(speech, "status"))
                        .append("；自动播报完成=").append(text(speech, "completedCount"))
                        .append("；是否提示说话=").append(text(speech, "humanSpeechPrompted"))
                        .append("；原因：").append(text(speech, "reason"))
                        .append("\n  扬声器→麦克风测试包含 TTS/播放负载；仅观测真实链路，不判转写准确性或自然对话质量。\n");
            }
        }
        JSONArray samples = report.optJSONArray("resources");
        out.append("\n资源采样 ").append(samples == null ? 0 : samples.length())
                .append(" 次（完整趋势见 JSON）：\n");
        // Only the first and last resource samples are printed. With exactly one sample, only the
        // first line appears.
        if (samples != null && samples.length() > 0) {
            appendResources(out, "首次", samples.optJSONObject(0));
            if (samples.length() > 1) appendResources(out, "末次", lastObject(samples));
        }
        appendErrors(out, report.optJSONArray("events"));
        SelectionObservability.appendSummary(out, child(child(report, "interpretation"), "observability"));
        out.append("\n人工原图与操作体验：\n");
        JSONObject review = report.optJSONObject("review");
        appendFields(out, review, new String[][]{
                {"smallText", "小字清晰度"}, {"blurGlare", "模糊/反光"},
                {"previewSmoothness", "预览流畅度"}, {"touchAndPlacement", "触控及摆放"},
                {"reason", "未评原因"}});
        JSONArray photos = report.optJSONArray("photos");
        // Counts rows whose file is set and not null. This includes failed candidates kept on
        // disk, which is why the following text notes that failed candidates are not counted as
        // successes.
        int saved = 0;
        for (int index = 0; photos != null && index < photos.length(); index++) {
            JSONObject photo = photos.optJSONObject(index);
            if (photo != null && photo.has("file") && !photo.isNull("file")) saved++;
        }
        out.append("\n本地样张文件 ").append(saved)
                .append(" 个；平板导出的 ZIP 内见 photos/ 与 JSON 对应记录，失败候选不计成功。")
                .append("\n口径：时延止于本地 JPEG 写入、同步和完整解码；P50/P95 为 nearest-rank，上传/OCR/网络另计。")
                .append("\n系统资源不等于零售容量；电池温度不是 CPU 温度，净电流不是 PD 功率。")
                .append("\n回调间隙不是 USB 丢包证据；本地录音不等于完整听译。USB 协商速率 unknown，不作门槛。")
                .append("\n完整采样、相机分段、错误事件、库哈希及每张 JPEG 尺寸/耗时见 report.json。\n");
        return out.toString();
    }

    /**
     * States, for the two named phases, whether evidence was recorded, and notes that finishing
     * the lifecycle is not a verdict. acceptanceVerdict is always not_assessed.
     */
    private JSONObject analysisReadiness() {
        JSONObject scan = phaseAssessment("scan_only", "scanAssessment");
        JSONObject parallel = phaseAssessment("scan_with_real_asr", "parallelAssessment");
        // Only a measured parallel assessment makes the comparison review_required; every other
        // status yields unavailable.
        boolean parallelRecorded = "measured".equals(parallel.optString("status"));
        return object(
                "schemaVersion", 1,
                "lifecycleStatus", report.optString("status"),
                "lifecycleMeaning", "Execution only; completed does not mean all measurements succeeded",
                "scanOnly", scan,
                "parallelAsr", parallel,
                "parallelComparison", object(
                        "status", parallelRecorded ? "review_required" : "unavailable",
                        "reason", parallelRecorded
                                ? "Inspect actual modes, sampled overlap, interruptions and duration before comparing"
                                : "No complete scanning-plus-transcription observation; do not use this phase as ASR-load performance"),
                "manualReview", report.optJSONObject("review") == null
                        ? object("status", "unavailable", "reason", "Review not recorded")
                        : object("status", report.optJSONObject("review").optString("status", "unavailable"),
                        "reason", report.optJSONObject("review").opt("reason")),
                "cloudArchive", "JSON and summary only; original JPEGs require the tablet's local ZIP export",
                "acceptanceVerdict", "not_assessed");
    }

    /**
     * Uses the first phase with the given name. A stored assessment object takes precedence.
     * Otherwise the phase status is mapped: running becomes pending, skipped and failed are kept,
     * and anything else becomes unavailable. With no such phase, the result is pending while the
     * report is running and unavailable afterwards.
     */
    private JSONObject phaseAssessment(String phaseName, String field) {
        JSONArray phases = report.optJSONArray("phases");
        for (int index = 0; phases != null && index < phases.length(); index++) {
            JSONObject phase = phases.optJSONObject(index);
            if (phase == null || !phaseName.equals(phase.optString("name"))) continue;
            JSONObject assessment = phase.optJSONObject(field);
            if (assessment != null) {
                return object("status", assessment.optString("status", "unavailable"),
                        "reason", assessment.opt("reason"));
            }
            String status = phase.optString("status");
            String reason = phase.optString("reason", "Measurement evidence has not been recorded");
            return object("status",
                    "running".equals(status) ? "pending"
                            : "skipped".equals(status) || "failed".equals(status) ? status : "unavailable",
                    "reason", reason);
        }
        return object("status", "running".equals(report.optString("status")) ? "pending" : "unavailable",
                "reason", "Phase has not been observed");
    }

    /**
     * Any status not listed, including an empty one, gets the label for not successfully measured.
     */
    private static String assessmentLabel(JSONObject assessment) {
        return switch (assessment.optString("status")) {
            case "measured" -> "已记录观测（不代表验收通过）";
            case "failed" -> "失败";
            case "skipped" -> "已跳过";
            case "pending" -> "等待观测";
            case "not_implemented" -> "未实现";
            default -> "未测成";
        };
    }

    /**
     * Groups rows by phase in first-seen order via LinkedHashMap. Rows without a phase go under
     * unknown, and null array entries are skipped.
     */
    private static JSONObject captureSummary(JSONArray rows) {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        List<JSONObject> all = new ArrayList<>();
        if (rows != null) {
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row == null) continue;
                all.add(row);
                groups.computeIfAbsent(row.optString("phase", "unknown"), ignored -> new ArrayList<>()).add(row);
            }
        }
        JSONObject byPhase = new JSONObject();
        for (Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
            put(byPhase, entry.getKey(), summarizePhotos(entry.getValue()));
        }
        return object("all", summarizePhotos(all), "byPhase", byPhase,
                "durationDefinition", "Trigger to local saved, fsynced, fully decoded JPEG",
                "percentileMethod", "nearest_rank");
    }

    /**
     * attempted counts only succeeded plus failed, so skipped, unavailable, not_implemented and
     * unrecognised statuses are tallied but are not attempts. For example, rows measured at 120
     * ms, measured with an unavailable duration, failed, and skipped give recordCount 4, attempted
     * 3, succeeded 2, and one duration value.
     */
    private static JSONObject summarizePhotos(List<JSONObject> rows) {
        int succeeded = 0, failed = 0, skipped = 0, unavailable = 0, notImplemented = 0, unknownStatus = 0;
        List<Double> durations = new ArrayList<>();
        for (JSONObject row : rows) {
            String status = row.optString("status");
            if ("measured".equals(status)) {
                succeeded++;
                JSONObject duration = row.optJSONObject("durationMs");
                if (duration != null && "measured".equals(duration.optString("status"))) {
                    double value = duration.optDouble("value", Double.NaN);
                    // NaN, infinite or negative durations are dropped so they cannot enter the
                    // percentile calculation.
                    if (Double.isFinite(value) && value >= 0) durations.add(value);
                }
            } else if ("failed".equals(status)) failed++;
            else if ("skipped".equals(status)) skipped++;
            else if ("not_implemented".equals(status)) notImplemented++;
            else if ("unavailable".equals(status)) unavailable++;
            else unknownStatus++;
        }
        // Each statistic that comes back null is reported as unavailable rather than as a number.
        ReportMath.Summary duration = ReportMath.summarizeDurations(durations);
        return object("recordCount", rows.size(), "attempted", succeeded + failed,
                "succeeded", succeeded, "failed", failed, "skipped", skipped,
                "unavailable", unavailable, "notImplemented", notImplemented,
                "unknownStatus", unknownStatus, "durationSampleCount", duration.sampleCount,
                "p50Ms", duration.p50Ms == null
                        ? DeviceSnapshot.unavailable("No successful timed JPEG samples")
                        : DeviceSnapshot.measured(duration.p50Ms),
                "p95Ms", duration.p95Ms == null
                        ? DeviceSnapshot.unavailable("No successful timed JPEG samples")
                        : DeviceSnapshot.measured(duration.p95Ms),
                "minMs", duration.minMs == null
                        ? DeviceSnapshot.unavailable("No successful timed JPEG samples")
                        : DeviceSnapshot.measured(duration.minMs),
                "maxMs", duration.maxMs == null
                        ? DeviceSnapshot.unavailable("No successful timed JPEG samples")
                        : DeviceSnapshot.measured(duration.maxMs));
    }

    /**
     * Prints one line. Counts or percentiles that are absent print as not-measured labels through
     * text.
     */
    private static void appendCaptures(StringBuilder out, JSONObject counts) {
        out.append("尝试 ").append(text(counts, "attempted"))
                .append("；成功 ").append(text(counts, "succeeded"))
                .append("；失败 ").append(text(counts, "failed"))
                .append("；跳过 ").append(text(counts, "skipped"))
                .append("；P50 ").append(text(counts, "p50Ms"))
                .append(" ms / P95 ").append(text(counts, "p95Ms"))
                .append(" ms；时延有效样本 n=").append(text(counts, "durationSampleCount"))
                .append('\n');
    }

    /**
     * Camera state and modes come from the report-level camera object. requestedMode and
     * actualMode are unwrapped through child before formatting.
     */
    private static void appendCamera(StringBuilder out, JSONObject camera) {
        out.append("\n相机 VID/PID：").append(text(camera, "vendorId"))
                .append('/').append(text(camera, "productId"))
                .append("；连接=").append(text(camera, "state"))
                .append("；USB 授权=").append(text(camera, "usbPermission"))
                .append("；打开=").append(text(camera, "openState"))
                .append("；驱动加载=").append(text(camera, "driverLoadState"))
                .append("\n请求：").append(modeText(child(camera, "requestedMode")))
                .append("；实际：").append(modeText(child(camera, "actualMode")))
                .append("；依据=").append(text(child(camera, "actualMode"), "status"))
                .append('\n');
        JSONArray modes = camera == null ? null : camera.optJSONArray("availableModes");
        out.append("驱动公布档位 ").append(modes == null ? 0 : modes.length()).append(" 项：");
        // Distinguishes a missing or empty mode list from zero capability. At most the first 8
        // modes are listed, with a pointer to the JSON beyond that.
        if (modes == null || modes.length() == 0) out.append("未获取（不是零能力）");
        for (int index = 0; modes != null && index < Math.min(modes.length(), 8); index++) {
            if (index > 0) out.append("；");
            out.append(modeText(modes.optJSONObject(index)));
        }
        if (modes != null && modes.length() > 8) out.append("；其余见 JSON");
        out.append("\n实际档位依据为原生驱动接受值与 NV21 长度佐证；JPEG 文件独立解码验证，传输格式不作独立测量宣称。\n");
    }

    private static void appendResources(StringBuilder out, String label, JSONObject sample) {
        JSONObject ram = child(sample, "ram");
        JSONObject storage = child(sample, "photoStorage");
        JSONObject battery = child(sample, "battery");
        out.append(label).append(" ").append(text(sample, "sampledAt"))
                .append("：RAM 可用/可见 ").append(mib(ram, "availableBytes")).append('/')
                .append(mib(ram, "totalBytes"))
                .append("；照片盘可用 ").append(mib(storage, "availableBytes"))
                .append("；电量 ").append(text(battery, "levelPercent")).append('%')
                .append("；充电 ").append(text(battery, "charging"))
                .append("；电池 ").append(text(battery, "temperatureC")).append('℃')
                .append("；CPU 最高传感器 ").append(text(sample, "cpuTemperatureC")).append('℃')
                .append("；PD 输入功率 ").append(text(battery, "pdPowerWatts")).append(" W")
                .append("；系统热状态 ")
                .append(text(child(sample, "thermalStatus"), "androidStatus"))
                .append('\n');
    }

    /**
     * Counts events whose type contains error, fail, denied, timeout or disconnect, grouped by
     * type plus reason.
     */
    private static void appendErrors(StringBuilder out, JSONArray events) {
        Map<String, Integer> errors = new LinkedHashMap<>();
        int total = 0;
        for (int index = 0; events != null && index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event == null) continue;
            String type = event.optString("type");
            // String.matches must match the whole type, hence the leading and trailing .*. The
            // check is case-sensitive, so a type containing only Error would not count.
            if (type.matches(".*(error|fail|denied|timeout|disconnect).*")) {
                String key = type + "： " + text(event, "reason");
                int count = errors.getOrDefault(key, 0) + 1;
                // Re-insert so the most recently seen kinds end up last.
                errors.remove(key);
                errors.put(key, count);
                total++;
            }
        }
        out.append("\n异常事件 ").append(total).append(" 次 / ")
                .append(errors.size()).append(" 种；最近最多 10 种：\n");
        if (errors.isEmpty()) out.append("未记录异常事件；不代表完整链路验收通过。\n");
        int index = 0;
        for (Map.Entry<String, Integer> error : errors.entrySet()) {
            // Skips all but the last ten kinds; with 12 kinds, the first 2 are skipped. Together
            // with the re-insertion above, the printed kinds are the ten most recently seen.
            if (index++ < Math.max(0, errors.size() - 10)) continue;
            out.append("- ").append(error.getKey()).append("（")
                    .append(error.getValue()).append(" 次）\n");
        }
    }

    /**
     * Prints a labelled line for each key present, in the given order. If the object is null or
     * has none of the keys, a single fallback line is printed instead.
     */
    private static void appendFields(StringBuilder out, JSONObject object, String[][] fields) {
        boolean found = false;
        for (String[] field : fields) {
            if (object == null || !object.has(field[0])) continue;
            out.append(field[1]).append("：").append(text(object, field[0])).append('\n');
            found = true;
        }
        if (!found) out.append("未填写；完整记录见 JSON。\n");
    }

    /**
     * Unwraps a measurement wrapper. When the child has a value key, that value is returned, or
     * null if it is not a JSON object. For example, {"status":"measured","value":{"width":1920}}
     * yields the inner object.
     */
    private static JSONObject child(JSONObject parent, String key) {
        JSONObject value = parent == null ? null : parent.optJSONObject(key);
        if (value != null && value.has("value")) {
            return value.optJSONObject("value");
        }
        return value;
    }

    /**
     * Returns null for a missing or empty array, and also when the last element is not an object.
     */
    private static JSONObject lastObject(JSONArray array) {
        return array == null || array.length() == 0 ? null : array.optJSONObject(array.length() - 1);
    }

    /**
     * Joins width and height with × and appends the format. Missing fields print as not-measured
     * labels within the text.
     */
    private static String modeText(JSONObject mode) {
        return mode == null ? "未测" : text(mode, "width") + "×" + text(mode, "height") + " " + text(mode, "format");
    }

    /**
     * Converts bytes to whole MiB with Locale.ROOT, so digits do not depend on the device locale.
     * For example, 3,221,225,472 becomes 3072 MiB. Non-numeric or missing values give the
     * not-measured label.
     */
    private static String mib(JSONObject object, String key) {
        double bytes = object == null ? Double.NaN : object.optDouble(key, Double.NaN);
        return Double.isFinite(bytes) ? String.format(Locale.ROOT, "%.0f MiB",
                bytes / 1024.0 / 1024.0) : "未测";
    }

    private static String text(JSONObject object, String key) {
        return shortValue(object == null ? null : object.opt(key));
    }

    /**
     * Renders any JSON value for one summary line. A wrapper with value shows the value only when
     * measured, otherwise its status and reason. Other objects use status, message or code in that
     * order. Arrays show at most 8 items.
     */
    private static String shortValue(Object value) {
        if (value == null || value == JSONObject.NULL) return "未测/未提供";
        if (value instanceof JSONObject object) {
            if (object.has("value")) {
                return "measured".equals(object.optString("status"))
                        ? shortValue(object.opt("value"))
                        : statusLabel(object.optString("status")) + "（" + shortValue(object.opt("reason")) + "）";
            }
            if (object.has("status")) {
                return statusLabel(object.optString("status")) + "（"
                        + shortValue(object.opt("reason")) + "）";
            }
            if (object.has("message")) return shortValue(object.opt("message"));
            if (object.has("code")) return shortValue(object.opt("code"));
            return "详见 JSON";
        }
        if (value instanceof JSONArray array) {
            StringBuilder result = new StringBuilder();
            for (int index = 0; index < Math.min(array.length(), 8); index++) {
                if (index > 0) result.append(", ");
                result.append(shortValue(array.opt(index)));
            }
            if (array.length() > 8) result.append(" …详见 JSON");
            return result.length() == 0 ? "未提供" : result.toString();
        }
        // Line breaks become spaces so each value stays on one summary line. Text over 250 chars
        // is cut: a 300-char value prints its first 250 chars and a marker.
        String result = String.valueOf(value).replace('\n', ' ').replace('\r', ' ');
        return result.length() <= 250 ? result : result.substring(0, 250) + "…（详见 JSON）";
    }

    /**
     * Any name containing asr or transcription maps to the same label, not only
     * scan_with_real_asr.
     */
    private static String phaseName(String name) {
        if ("scan_only".equals(name)) return "单独扫描";
        if (name.contains("asr") || name.contains("transcription")) return "扫描＋真实听译";
        return name;
    }

    /**
     * Unrecognised statuses are printed as given.
     */
    private static String statusLabel(String status) {
        return switch (status) {
            case "measured" -> "已测";
            case "failed" -> "失败";
            case "completed" -> "观测结束";
            case "running" -> "进行中";
            case "stopped" -> "已停止";
            case "interrupted" -> "意外中断";
            case "skipped" -> "已跳过";
            case "unavailable" -> "无法采集";
            case "not_implemented" -> "未实现";
            default -> status;
        };
    }

    /**
     * Deep-copies by serializing and reparsing. A null input yields an empty object, and a parse
     * failure surfaces as IOException.
     */
    private static JSONObject copy(JSONObject value) throws IOException {
        try {
            return value == null ? new JSONObject() : new JSONObject(value.toString());
        } catch (JSONException e) {
            throw new IOException("Invalid report configuration", e);
        }
    }

    private static boolean validRoundId(String value) {
        return value != null && ROUND_ID.matcher(value).matches();
    }

    /**
     * Besides the pattern check, resolves the path canonically, including symlinks, and requires
     * its parent to be the canonical selection-tests root. The round therefore sits directly
     * inside app-private storage.
     */
    private static File roundDirectory(Context context, String roundId) throws IOException {
        if (!validRoundId(roundId)) throw new IOException("Invalid round ID");
        File root = new File(context.getFilesDir(), "selection-tests");
        File round = new File(root, roundId);
        if (!round.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) {
            throw new IOException("Round directory must remain inside app-private test storage");
        }
        return round;
    }

    /**
     * Two checks: the relative path must match PHOTO_FILE, and the canonical file's parent must be
     * this round's canonical photos directory, so a symlinked photos folder is refused.
     */
    private File safePhoto(String relative) throws IOException {
        if (!PHOTO_FILE.matcher(relative).matches()) {
            throw new IOException("Invalid photo filename");
        }
        File photo = new File(folder, relative);
        if (!photo.getCanonicalFile().getParentFile().equals(
                new File(folder, "photos").getCanonicalFile())) {
            throw new IOException("Photo must remain inside this test round");
        }
        return photo;
    }

    /**
     * Writes through AtomicFile and syncs the descriptor before finishWrite, so the replacement is
     * durable before it takes the destination's place. On error, failWrite discards the partial
     * write, and the cause is wrapped with the file name.
     */
    private static void atomicWrite(File destination, String content) throws IOException {
        AtomicFile atomic = new AtomicFile(destination);
        FileOutputStream stream = null;
        try {
            stream = atomic.startWrite();
            stream.write(content.getBytes(StandardCharsets.UTF_8));
            stream.flush();
            stream.getFD().sync();
            atomic.finishWrite(stream);
        } catch (IOException | RuntimeException e) {
            if (stream != null) atomic.failWrite(stream);
            throw new IOException("Could not checkpoint " + destination.getName(), e);
        }
    }

    /**
     * The limit is checked before each append. At 33,550,000 buffered bytes, a further 16,384-byte
     * read would reach 33,566,384, which exceeds the limit and throws.
     */
    private static String readUtf8(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            if (bytes.size() + length > MAX_TEXT_BYTES) {
                throw new IOException("Report exceeds 32 MiB read limit");
            }
            bytes.write(buffer, 0, length);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Streams the file in 32 KiB chunks, so large JPEGs are never held in memory whole.
     */
    private static void addEntry(ZipOutputStream zip, File source, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[32768];
            int length;
            while ((length = input.read(buffer)) != -1) zip.write(buffer, 0, length);
        }
        zip.closeEntry();
    }

    /**
     * Encodes the whole string as UTF-8 and writes it as a single entry.
     */
    private static void addTextEntry(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}

/*
 * Builds JSON reports about the device and its current resource use, wrapping each reading in a
 * small object with a status ("measured", "unavailable" or "failed"), a value and a reason, so a
 * consumer can tell a missing reading from a real zero. identity gathers build facts, package
 * details, the current WebView, hashes of packaged native libraries and the capture pipeline
 * description from SelectionObservability. resources samples RAM, photo storage, battery, CPU
 * temperature, thermal status and per-process CPU and memory. Most probes catch their own runtime
 * failures and record them in place, so one failing Android API does not lose the rest of the
 * report. The public helpers at the end (measured, unavailable, metric, object, put) build these
 * status objects.
 */
package com.sollaren.doctorpad.selection;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.HardwarePropertiesManager;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.webkit.WebView;

import com.sollaren.doctorpad.BuildConfig;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Device identity and resource reports with documented provenance. */
public final class DeviceSnapshot {
    private DeviceSnapshot() {
    }

    /**
     * Intended as a one-time description of the device and build; it is assembled as one object
     * first, then the WebView, sdk and capturePipeline entries are added after it.
     */
    public static JSONObject identity(Context context) {
        // The SoC fields are read only on API 31+ because Build.SOC_MANUFACTURER and
        // Build.SOC_MODEL do not exist below it, so older devices get an unavailable entry with
        // the reason instead.
        JSONObject identity = object(
                "capturedAt", Instant.now().toString(),
                "manufacturer", buildValue(Build.MANUFACTURER),
                "model", buildValue(Build.MODEL),
                "androidRelease", buildValue(Build.VERSION.RELEASE),
                "apiLevel", measured(Build.VERSION.SDK_INT),
                "supportedAbis", measured(new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS))),
                "processBitness", object(
                        "status", "measured",
                        "value", android.os.Process.is64Bit() ? 64 : 32,
                        "unit", "bit",
                        "source", "android.os.Process.is64Bit()"
                ),
                "hardware", buildValue(Build.HARDWARE),
                "socManufacturer", Build.VERSION.SDK_INT >= 31
                        ? buildValue(Build.SOC_MANUFACTURER)
                        : unavailable("Requires Android API 31+"),
                "socModel", Build.VERSION.SDK_INT >= 31
                        ? buildValue(Build.SOC_MODEL)
                        : unavailable("Requires Android API 31+"),
                "apk", object(
                        "applicationId", "com.sollaren.doctorpad",
                        "versionName", "0.2.3-device-test",
                        "versionCode", 9,
                        "debug", BuildConfig.DEBUG,
                        "sourceCommit", "830e8b2360d15afdcf703b4203fe1131c1b1a66a",
                        "sourceDirty", true
                ),
                "usbNegotiatedSpeed", unavailable(
                        "unknown: public Android USB Host APIs do not expose negotiated speed; the test does not open an extra USB connection"
                ),
                "usbVideoThroughputBytesPerSecond", unavailable(
                        "The active driver exposes decoded NV21 callbacks, not USB payload byte counters; decoded image size times FPS is not USB throughput or bandwidth headroom"
                ),
                "displayFps", metric(
                        "not_implemented",
                        null,
                        "No screen presentation timing; SDK callback FPS and TextureView update Hz are reported separately"
                ),
                "cpuTemperatureC", cpuTemperature(context)
        );
        // WebView.getCurrentWebViewPackage can throw a RuntimeException, so the lookup is isolated
        // and any failure becomes an unavailable entry instead of aborting identity.
        try {
            PackageInfo webView = WebView.getCurrentWebViewPackage();
            put(identity, "webView", webView == null
                    ? unavailable("Android did not report a current WebView package")
                    : measured(object(
                    "packageName", webView.packageName,
                    "versionName", webView.versionName
            )));
        } catch (RuntimeException error) {
            put(identity, "webView", unavailable(error.getClass().getSimpleName()));
        }
        // Inside this block only nativeLibraries is measured at run time; the other fields are
        // fixed strings.
        put(identity, "sdk", object(
                "name", "AndroidUSBCamera low-level subset",
                "version", "2.3.4",
                "upstreamCommit", "f73d22c00a251c570ff7851300f1add9e871dde0",
                "upstreamAarSha256", "bd5611c50621d8f100a04cbe16ce464025e91f72669f9476f654da56157b214b",
                "identitySource", "Pinned APK build dependency; runtime open/load results are in camera phases",
                "vendorRelationship", "Upstream UVC library referenced by the Eloam Android SDK README; not a proprietary Eloam UVC binary",
                "nativeLibraries", packagedNativeLibraries(context)
        ));
        put(identity, "capturePipeline", SelectionObservability.capturePipeline());
        return identity;
    }

    /**
     * Takes a fresh sample on every call. A null photoDirectory throws inside the storage try
     * block, so it only turns photoStorage into an unavailable entry named NullPointerException.
     */
    public static JSONObject resources(Context context, File photoDirectory) {
        // One nanosecond reading feeds both the reported elapsedRealtimeMs and the final
        // collectionDurationMs; for example 12_345_678_900 ns is reported as 12345.6789 ms.
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        JSONObject resources = object(
                "sampledAt", Instant.now().toString(),
                "elapsedRealtimeMs", elapsedRealtimeNanos / 1_000_000.0,
                "clock", "android.os.SystemClock.elapsedRealtime"
        );
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) {
                put(resources, "ram", unavailable("Android ActivityManager is unavailable"));
            } else {
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                // getMemoryInfo fills the passed MemoryInfo in place, so the fields read below are
                // only valid after this call.
                manager.getMemoryInfo(memory);
                put(resources, "ram", measured(object(
                        "totalBytes", memory.totalMem,
                        "availableBytes", memory.availMem,
                        "lowMemory", memory.lowMemory,
                        "lowMemoryThresholdBytes", memory.threshold,
                        "meaning", "System-visible RAM, not retail advertised capacity"
                )));
            }
        } catch (RuntimeException error) {
            put(resources, "ram", unavailable(error.getClass().getSimpleName()));
        }
        try {
            // StatFs reports on the filesystem that holds the directory, so these numbers are
            // shared with any other data on that volume.
            StatFs storage = new StatFs(photoDirectory.getAbsolutePath());
            put(resources, "photoStorage", measured(object(
                    "directory", photoDirectory.getAbsolutePath(),
                    "availableBytes", storage.getAvailableBytes(),
                    "totalBytes", storage.getTotalBytes(),
                    "meaning", "Filesystem hosting the saved test JPEGs; not retail advertised capacity"
            )));
        } catch (RuntimeException error) {
            put(resources, "photoStorage", unavailable(error.getClass().getSimpleName()));
        }
        put(resources, "battery", battery(context));
        put(resources, "cpuTemperatureC", cpuTemperature(context));
        // PowerManager.getCurrentThermalStatus exists only from API 29, so older devices get an
        // explicit unavailable entry instead of a call that would fail.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                PowerManager power = context.getSystemService(PowerManager.class);
                put(resources, "thermalStatus", power == null
                        ? unavailable("PowerManager unavailable")
                        : measured(object(
                        "androidStatus", power.getCurrentThermalStatus(),
                        "meaning", "Android system thermal severity, not CPU temperature"
                )));
            } catch (RuntimeException error) {
                put(resources, "thermalStatus", unavailable(error.getClass().getSimpleName()));
            }
        } else {
            put(resources, "thermalStatus", unavailable("Requires Android API 29+"));
        }
        put(resources, "process", processResources());
        // The duration covers every probe above, including the nested processResources, and uses
        // the same clock as the start reading.
        put(resources, "collectionDurationMs",
                (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1_000_000.0);
        return resources;
    }

    /**
     * Limited to the calling process; every metric carries its own sampleElapsedMs, so a consumer
     * can see how far apart the readings inside one sample were taken.
     */
    private static JSONObject processResources() {
        long startedNanos = SystemClock.elapsedRealtimeNanos();
        JSONObject process = object(
                "scope", "Current Android host process only; excludes separate WebView renderer/service processes",
                "sampling", "Shares the controller resource cadence (normally 5 seconds); see actual timestamps",
                "clock", "android.os.SystemClock.elapsedRealtime"
        );
        try {
            put(process, "cpuTimeMs", processMetric(
                    android.os.Process.getElapsedCpuTime(),
                    "ms",
                    "android.os.Process.getElapsedCpuTime(); cumulative process CPU across all threads"
            ));
        } catch (RuntimeException error) {
            put(process, "cpuTimeMs", processUnavailable(error, "ms", "android.os.Process.getElapsedCpuTime()"));
        }
        try {
            Debug.MemoryInfo memory = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memory);
            // getTotalPss reports kilobytes; multiplying by 1024L keeps the result a long, for
            // example 250000 KB becomes 256000000 bytes.
            put(process, "pssBytes", processMetric(
                    memory.getTotalPss() * 1024L,
                    "byte",
                    "android.os.Debug.getMemoryInfo().getTotalPss() * 1024; proportional resident memory"
            ));
        } catch (RuntimeException error) {
            put(process, "pssBytes", processUnavailable(error, "byte", "android.os.Debug.getMemoryInfo()"));
        }

        // totalMemory is read once and reused, so the used and committed entries come from the
        // same reading; for example 64 MiB committed with 16 MiB free reports 48 MiB used.
        Runtime runtime = Runtime.getRuntime();
        long committed = runtime.totalMemory();
        long free = runtime.freeMemory();
        put(process, "javaHeapUsedBytes", processMetric(
                committed - free,
                "byte",
                "Runtime.totalMemory() - freeMemory()"
        ));
        put(process, "javaHeapCommittedBytes", processMetric(
                committed,
                "byte",
                "Runtime.totalMemory()"
        ));
        put(process, "javaHeapMaxBytes", processMetric(
                runtime.maxMemory(),
                "byte",
                "Runtime.maxMemory()"
        ));
        // Both native heap readings share one try block, so if either call throws, both entries
        // are overwritten with the failure, even one that was already written.
        try {
            put(process, "nativeHeapAllocatedBytes", processMetric(
                    Debug.getNativeHeapAllocatedSize(),
                    "byte",
                    "android.os.Debug.getNativeHeapAllocatedSize(); native allocator, not all native resident memory"
            ));
            put(process, "nativeHeapSizeBytes", processMetric(
                    Debug.getNativeHeapSize(),
                    "byte",
                    "android.os.Debug.getNativeHeapSize()"
            ));
        } catch (RuntimeException error) {
            put(process, "nativeHeapAllocatedBytes", processUnavailable(error, "byte", "Debug native heap API"));
            put(process, "nativeHeapSizeBytes", processUnavailable(error, "byte", "Debug native heap API"));
        }
        put(process, "collectionDurationMs",
                (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1_000_000.0);
        return process;
    }

    /**
     * A negative reading becomes unavailable while zero counts as measured; unit, source and the
     * sample time are added to the status object either way.
     */
    private static JSONObject processMetric(long value, String unit, String source) {
        JSONObject metric = value < 0
                ? unavailable("Android returned a negative resource reading")
                : measured(value);
        put(metric, "unit", unit);
        put(metric, "source", source);
        put(metric, "sampleElapsedMs", SystemClock.elapsedRealtimeNanos() / 1_000_000.0);
        return metric;
    }

    /**
     * A SecurityException is reported as "unavailable" and any other exception as "failed"; the
     * reason is only the exception's simple class name.
     */
    private static JSONObject processUnavailable(
            RuntimeException error, String unit, String source) {
        JSONObject metric = metric(
                error instanceof SecurityException ? "unavailable" : "failed",
                null,
                error.getClass().getSimpleName());
        put(metric, "unit", unit);
        put(metric, "source", source);
        put(metric, "sampleElapsedMs", SystemClock.elapsedRealtimeNanos() / 1_000_000.0);
        return metric;
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * broadcast without leaving a receiver registered. The -1 defaults below mark extras the
     * broadcast did not carry.
     */
    private static JSONObject battery(Context context) {
        try {
            Intent status = context.registerReceiver(
                    null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            );
            if (status == null) {
                return unavailable("Battery status broadcast is unavailable");
            }
            int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int chargeStatus = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // The percentage is level * 100 / scale, for example level 45 of scale 50 gives 90.0;
            // a missing or zero scale is rejected first to avoid dividing by zero.
            JSONObject levelValue = level >= 0 && scale > 0
                    ? measured(level * 100.0 / scale)
                    : unavailable("Battery level unavailable");
            // Both a missing status and BATTERY_STATUS_UNKNOWN are unavailable; FULL counts as
            // charging along with CHARGING, and every other known status is not charging.
            JSONObject charging = chargeStatus == -1
                    ? unavailable("Charging state unavailable")
                    : (chargeStatus == BatteryManager.BATTERY_STATUS_UNKNOWN
                    ? unavailable("Charging state unavailable")
                    : measured(chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    || chargeStatus == BatteryManager.BATTERY_STATUS_FULL));
            JSONObject statusValue = chargeStatus == -1
                    ? unavailable("Battery status unavailable")
                    : measured(chargeStatus);
            JSONObject pluggedValue = plugged < 0
                    ? unavailable("External-power state unavailable")
                    : measured(plugged);
            // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; hasExtra is checked
            // because the 0 default would otherwise look like a real reading.
            JSONObject temperature = status.hasExtra(BatteryManager.EXTRA_TEMPERATURE)
                    ? measured(status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0)
                    : unavailable("Battery temperature unavailable");
            JSONObject battery = object(
                    "levelPercent", levelValue,
                    "charging", charging,
                    "androidStatus", statusValue,
                    "pluggedType", pluggedValue,
                    "temperatureC", temperature,
                    "temperatureMeaning", "Battery temperature, not CPU temperature",
                    "currentMeaning", "Battery net current, not charger input or USB PD power",
                    "pdPowerWatts", unavailable(
                            "No public API for actual USB PD input voltage/current on this app; battery voltage times net current is not charger input power; no manual measurement required"
                    )
            );
            BatteryManager manager = context.getSystemService(BatteryManager.class);
            // getIntProperty returns Integer.MIN_VALUE when the property is unsupported, so the
            // same value also stands for a missing BatteryManager and both cases share one
            // unavailable entry.
            int current = manager == null
                    ? Integer.MIN_VALUE
                    : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            put(battery, "netCurrentMicroamps", current == Integer.MIN_VALUE
                    ? unavailable("Battery net-current sensor unsupported")
                    : measured(current));
            // The outer status is measured whenever the broadcast was read, even if some inner
            // fields are unavailable; consumers must check each field's own status.
            return measured(battery);
        } catch (RuntimeException error) {
            return unavailable(error.getClass().getSimpleName());
        }
    }

    /**
     * Reports the maximum of the valid CPU sensor readings and keeps each valid reading with its
     * index. A SecurityException becomes unavailable and any other runtime failure becomes failed.
     */
    private static JSONObject cpuTemperature(Context context) {
        JSONObject temperature;
        try {
            HardwarePropertiesManager hardware = context.getSystemService(
                    HardwarePropertiesManager.class);
            if (hardware == null) {
                temperature = unavailable("CPU temperature service is unavailable");
            } else {
                float[] temperatures = hardware.getDeviceTemperatures(
                        HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
                        HardwarePropertiesManager.TEMPERATURE_CURRENT
                );
                JSONArray sensors = new JSONArray();
                // A null maximum means no valid reading yet. For example readings [41.5, NaN,
                // 38.0] keep sensors 0 and 2, report 41.5, and count 1 undefined sensor.
                Float maximum = null;
                if (temperatures != null) {
                    for (int index = 0; index < temperatures.length; index++) {
                        float value = temperatures[index];
                        // NaN, infinities and UNDEFINED_TEMPERATURE are skipped, so they can
                        // neither become the maximum nor appear in sensors.
                        if (!Float.isFinite(value)
                                || value == HardwarePropertiesManager.UNDEFINED_TEMPERATURE) continue;
                        sensors.put(object("sensorIndex", index, "temperatureC", value));
                        maximum = maximum == null ? value : Math.max(maximum, value);
                    }
                }
                temperature = maximum == null
                        ? unavailable("System returned no defined CPU temperature readings")
                        : measured(maximum);
                put(temperature, "sensors", sensors);
                // Null when the system returned no array at all, which keeps that case distinct
                // from an array with zero undefined readings.
                put(temperature, "undefinedSensorCount", temperatures == null
                        ? null
                        : temperatures.length - sensors.length());
            }
        } catch (SecurityException denied) {
            temperature = unavailable(
                    "CPU sensor access denied by Android; no additional privileges requested");
        } catch (RuntimeException error) {
            temperature = metric(
                    "failed",
                    null,
                    "CPU temperature read failed: " + error.getClass().getSimpleName()
            );
        }
        // Source and meaning are added on every path, including the denied and failed ones.
        put(temperature, "source", "HardwarePropertiesManager.getDeviceTemperatures(CPU, CURRENT)");
        put(temperature, "meaning",
                "Maximum of defined CPU sensor readings in Celsius; individual readings retained when available. Not battery temperature or system thermal severity");
        return temperature;
    }

    /**
     * Opens the base APK and every split APK as zip archives and SHA-256 hashes each entry that is
     * one of four named UVC libraries under any ABI folder. Exception is caught because ZipFile
     * and MessageDigest throw checked exceptions; any failure discards the partial list and
     * returns a single failed entry.
     */
    private static JSONObject packagedNativeLibraries(Context context) {
        try {
            JSONArray libraries = new JSONArray();
            ApplicationInfo application = context.getApplicationInfo();
            List<String> apkPaths = new ArrayList<>();
            apkPaths.add(application.sourceDir);
            if (application.splitSourceDirs != null) {
                Collections.addAll(apkPaths, application.splitSourceDirs);
            }
            for (String path : apkPaths) {
                try (ZipFile apk = new ZipFile(path)) {
                    List<ZipEntry> entries = new ArrayList<>(Collections.list(apk.entries()));
                    // Entries are sorted by name so the list comes out in the same order on every
                    // run, whatever the archive's internal order.
                    entries.sort((left, right) -> left.getName().compareTo(right.getName()));
                    for (ZipEntry entry : entries) {
                        // The pattern allows exactly one directory level between lib/ and the
                        // file, so each ABI folder yields its own entry.
                        if (!entry.getName().matches(
                                "lib/[^/]+/(libUVCCamera|libuvc|libusb100|libjpeg-turbo1500)\\.so")) {
                            continue;
                        }
                        // A new digest for each entry, so every hash covers exactly one file.
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        try (InputStream stream = apk.getInputStream(entry)) {
                            byte[] buffer = new byte[32768];
                            int read;
                            while ((read = stream.read(buffer)) != -1) {
                                digest.update(buffer, 0, read);
                            }
                        }
                        StringBuilder hash = new StringBuilder(64);
                        // Each byte is masked to 0..255 and printed as two lowercase hex digits,
                        // giving 64 characters for the 32-byte digest.
                        for (byte value : digest.digest()) {
                            hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                        }
                        libraries.put(object(
                                "apkEntry", entry.getName(),
                                "bytes", entry.getSize(),
                                "sha256", hash.toString()
                        ));
                    }
                }
            }
            // An empty list means none of the named libraries were found in any archive, which is
            // reported as unavailable rather than an empty measured list.
            return libraries.length() == 0
                    ? unavailable("No UVC native libraries found in installed APK archives")
                    : measured(object(
                    "files", libraries,
                    "meaning", "Hashes of packaged native binaries, not proof of runtime load or exact native source revision"
            ));
        } catch (Exception error) {
            return metric(
                    "failed",
                    null,
                    "Packaged native-library hashing failed: " + error.getClass().getSimpleName()
            );
        }
    }

    /**
     * Null, an empty string and the literal "unknown" all count as not reported.
     */
    private static JSONObject buildValue(String value) {
        return value == null || value.isEmpty() || "unknown".equals(value)
                ? unavailable("Android reports unknown")
                : measured(value);
    }

    public static JSONObject measured(Object value) {
        return metric("measured", value, null);
    }

    public static JSONObject unavailable(String reason) {
        return metric("unavailable", null, reason);
    }

    /**
     * All three keys are always present; null value or reason are stored as JSONObject.NULL by
     * put, so consumers see an explicit null rather than a missing key.
     */
    public static JSONObject metric(String status, Object value, String reason) {
        return object("status", status, "value", value, "reason", reason);
    }

    /**
     * Arguments alternate key then value; an odd count is rejected, a non-String key throws
     * ClassCastException, and a repeated key keeps the later value.
     */
    public static JSONObject object(Object... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Expected key/value pairs");
        }
        JSONObject object = new JSONObject();
        for (int index = 0; index < keyValuePairs.length; index += 2) {
            put(object, (String) keyValuePairs[index], keyValuePairs[index + 1]);
        }
        return object;
    }

    /**
     * Android's JSONObject.put removes the key when given null, so null is swapped for
     * JSONObject.NULL to keep the key. JSONException, raised for example by a NaN or infinite
     * number, is rethrown unchecked.
     */
    public static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Invalid report value for " + name, error);
        }
    }
}

/*
 * Drives one USB video-class camera from discovery to a streaming NV21 preview and on-demand JPEG
 * stills, and keeps a running JSON diagnostics record of the session. start posts to the main
 * thread, which validates the request, checks CAMERA permission and page size, picks the single
 * attached video device and gets USB permission by broadcast or by polling. Opening, mode
 * negotiation, preview start, JPEG encoding and teardown then run on a private worker thread,
 * while frame callbacks update shared counters under frameLock. A generation number, bumped by
 * start and close, together with the closed and failed flags, decides through active whether any
 * queued step may still act. Failure, detach and close all end in releaseOnWorker, and the caller
 * hears back through Listener or the per-capture Callback.
 */
package com.sollaren.doctorpad.camera;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are single-use: started and failed are never cleared, so after a failure, detach or
 * close the caller needs a new instance.
 */
public final class UvcCameraDevice {
  /**
   * Session events, all delivered on the main thread: onReady after the first valid frame with a
   * diagnostics snapshot, onDisconnected when the selected device detaches, and onError with a
   * short code such as "no_device" or "timeout".
   */
  public interface Listener {
    void onReady(JSONObject diagnostics);

    void onDisconnected();

    void onError(String code);
  }

  /**
   * Result of one capture, delivered on the main thread: either the JPEG with a diagnostics
   * snapshot extended by timings, or a code such as "busy", "timeout", "too_large" or
   * "capture_failed". If the session ends first, neither method may be called.
   */
  public interface Callback {
    void onPhoto(byte[] jpeg, JSONObject metrics);

    void onError(String code);
  }

  /**
   * Limit for the hasPermission polling loop. Reaching it only stops polling; the session keeps
   * waiting for the permission broadcast.
   */
  private static final long USB_PERMISSION_TIMEOUT_MS = 60_000L;
  private static final long USB_PERMISSION_CHECK_MS = 250L;
  /**
   * Measured from the moment startPreview returns. If no frame of the expected length arrives
   * within this time, the session fails with "timeout".
   */
  private static final long FIRST_FRAME_TIMEOUT_MS = 12_000L;
  /**
   * Bounds only the wait for a frame to take the request; JPEG encoding that is already under way
   * is not timed.
   */
  private static final long CAPTURE_TIMEOUT_MS = 5_000L;
  /**
   * Used twice: capture refuses when the last valid frame is older than this, and diagnostics
   * count gaps between valid frames of at least 3,000,000,000 ns.
   */
  private static final long MAX_FRAME_GAP_MS = 3_000L;
  /**
   * 10 MiB (10,485,760 bytes) cap on one encoded JPEG; larger or empty output is reported as
   * "too_large".
   */
  private static final int MAX_CAPTURE_BYTES = 10_485_760;
  /**
   * Pixel-area cap for exact mode, applied both when startOnMain validates the request and when
   * advertised modes are flagged requestableByAdapter.
   */
  private static final long MAX_EXACT_MODE_PIXELS = 12_582_912L;

  private final Activity activity;
  private final Listener listener;
  private final int requestedWidth;
  private final int requestedHeight;
  private final String requestedFormat;
  private final boolean exactMode;
  private final UsbManager usbManager;
  /**
   * Receiver callbacks, permission polling, capture bookkeeping and every listener call run on
   * this main-looper handler.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final HandlerThread cameraThread = new HandlerThread("SollarenUvcCamera");
  /**
   * Serializes openOnWorker, releaseOnWorker and encodePhoto on cameraThread, so a release never
   * overlaps an open in progress.
   */
  private final Handler worker;
  /**
   * Guards the state strings, timestamps, counters and events that are shared by the main thread,
   * the worker and the frame callback. snapshot reads all of them under this lock.
   */
  private final Object frameLock = new Object();
  private final String permissionNonce = UUID.randomUUID().toString();
  /**
   * Action unique to this instance: the permission filter and the PendingIntent both use it, so a
   * permission result for another instance never matches.
   */
  private final String permissionAction;

  private boolean started;
  private volatile boolean closed;
  private volatile boolean failed;
  private volatile boolean ready;
  /**
   * Incremented by startOnMain and close. Queued work captures the value current when it was
   * scheduled and gives up once it no longer matches.
   */
  private volatile long generation;
  private boolean receiverRegistered;
  /**
   * Main-thread guard: the broadcast and the poll can both see the grant, and this flag lets only
   * the first one schedule the open.
   */
  private boolean openRequested;
  /**
   * Worker-side guard against running openOnWorker twice at once; cleared in its finally block.
   */
  private boolean opening;
  private SurfaceTexture previewTexture;
  private PendingIntent permissionIntent;
  private Runnable permissionCheck;
  private UsbDevice selectedDevice;
  private USBMonitor monitor;
  private USBMonitor.UsbControlBlock controlBlock;
  private UVCCamera camera;
  /**
   * Set by capture and consumed by the next valid frame. captureInFlight stays true until the
   * photo or error is posted back, so a second request made during encoding gets "busy".
   */
  private Callback pendingCapture;
  private boolean captureInFlight;
  /**
   * Fixed once in startOnMain. It is the origin for firstFrameMs and for each event's elapsedMs,
   * so those times include the USB permission wait.
   */
  private long startedNs;
  /**
   * Set by the first valid frame and never cleared, so readiness is reported at most once per
   * instance.
   */
  private long firstFrameNs;
  private long lastFrameNs;
  private long lastCallbackNs;
  private long frameCount;
  private int lastCallbackBytes;
  private long captureStartedNs;

  private String state = "not_started";
  private String cameraPermission = "not_checked";
  private String usbPermission = "not_checked";
  private String driverLoadState = "not_attempted";
  private String openState = "not_attempted";
  private String lastError;
  /**
   * Negotiated mode, 0 until the driver accepts one. These fields are volatile because onFrame and
   * encodePhoto read them outside the lock.
   */
  private volatile int width;
  private volatile int height;
  private volatile int frameFormat;
  /**
   * Replaced as a whole by negotiatePreview and copied on each snapshot.
   */
  private JSONArray availableModes = new JSONArray();
  private long openStartedNs;
  private long previewStartedNs;
  /**
   * Observation window for the rate and gap metrics. A non-zero stop time freezes every age and
   * gap that snapshot reports.
   */
  private long metricsStartedNs;
  private long metricsStoppedNs;
  /**
   * Last valid frame inside the current window. resetMetricsLocked clears it, while lastFrameNs
   * keeps the last valid frame of the whole session.
   */
  private long phaseLastFrameNs;
  private long callbackCount;
  private long sessionFrameCount;
  private long mismatchedFrameBytesCount;
  private long frameIntervalCount;
  private long frameIntervalTotalNs;
  private long shortestFrameIntervalNs;
  private long longestFrameIntervalNs;
  private long longestNoFrameGapNs;
  private long completedLongGapCount;
  private long disconnectCount;
  private long errorCount;
  /**
   * Holds at most 128 entries; eventLocked drops later events.
   */
  private final JSONArray events = new JSONArray();

  /**
   * Automatic mode: the largest advertised mode of at most 1920×1080 is chosen, with MJPEG tried
   * before YUYV.
   */
  public UvcCameraDevice(Activity activity, Listener listener) {
    this(activity, listener, 0, 0, null, false);
  }

  /**
   * Exact mode: only the given size and format are accepted, with no fallback. A format of " mjpeg
   * " is normalized to "MJPEG".
   */
  public UvcCameraDevice(
      Activity activity, Listener listener, int width, int height, String format) {
    this(activity, listener, width, height, format, true);
  }

  private UvcCameraDevice(
      Activity activity,
      Listener listener,
      int width,
      int height,
      String format,
      boolean exactMode) {
    this.activity = activity;
    this.listener = listener;
    this.requestedWidth = width;
    this.requestedHeight = height;
    this.requestedFormat = format == null ? null : format.trim().toUpperCase(Locale.ROOT);
    this.exactMode = exactMode;
    // A null UsbManager is tolerated here; startOnMain then fails with "unavailable".
    usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    permissionAction = activity.getPackageName() + ".UVC_PERMISSION." + permissionNonce;
    // The worker thread starts here, and close is the only method that quits it.
    cameraThread.start();
    worker = new Handler(cameraThread.getLooper());
  }

  /**
   * Safe to call from any thread, because the work is posted to the main looper.
   */
  public void start(SurfaceTexture texture) {
    main.post(() -> startOnMain(texture));
  }

  private void startOnMain(SurfaceTexture texture) {
    if (closed || started) return;
    cancelPermissionCheckOnMain();
    started = true;
    // Every later step of this start is tied to this value, and close invalidates it by
    // incrementing generation.
    long requestGeneration = ++generation;
    synchronized (frameLock) {
      startedNs = SystemClock.elapsedRealtimeNanos();
      metricsStartedNs = startedNs;
      state = "checking";
    }
    previewTexture = texture;
    // Even dimensions are needed for NV21's 2×2 chroma. For example, 1281×720 is rejected here
    // with "unsupported_mode" before any USB work begins.
    if (exactMode
        && (requestedWidth <= 0
            || requestedHeight <= 0
            || (requestedWidth & 1) != 0
            || (requestedHeight & 1) != 0
            || (long) requestedWidth * requestedHeight > MAX_EXACT_MODE_PIXELS
            || !("MJPEG".equals(requestedFormat) || "YUYV".equals(requestedFormat)))) {
      fail(requestGeneration, "unsupported_mode", null);
      return;
    }
    if (texture == null || usbManager == null) {
      fail(requestGeneration, "unavailable", null);
      return;
    }

    // CAMERA permission is only checked here, never requested; the caller must obtain it before
    // calling start.
    boolean cameraPermitted =
        activity.checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    synchronized (frameLock) {
      cameraPermission = cameraPermitted ? "granted" : "denied";
    }
    if (!cameraPermitted) {
      fail(requestGeneration, "camera_permission_denied", null);
      return;
    }

    // Pages larger than 4 KB are only accepted for a primary arm64-v8a process ABI.
    String[] abis =
        Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
    boolean directPages = Os.sysconf(OsConstants._SC_PAGESIZE) <= 4096L;
    boolean directAbi = abis.length > 0 && "arm64-v8a".equals(abis[0]);
    if (!directPages && !directAbi) {
      fail(requestGeneration, "unsupported_page_size", null);
      return;
    }

    // A device counts if its device class or any interface class is video. Exactly one device must
    // be present, so with a second camera attached the start fails with "multiple_devices" instead
    // of picking one.
    List<UsbDevice> devices = new ArrayList<>();
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (isVideoDevice(device)) devices.add(device);
    }
    devices.sort(Comparator.comparing(UsbDevice::getDeviceName));
    if (devices.isEmpty()) {
      fail(requestGeneration, "no_device", null);
      return;
    }
    if (devices.size() != 1) {
      fail(requestGeneration, "multiple_devices", null);
      return;
    }
    synchronized (frameLock) {
      selectedDevice = devices.get(0);
      state = "device_connected";
      eventLocked("device_connected", null);
    }

    // The receivers are registered before permission is requested, so neither the result broadcast
    // nor a detach can arrive unheard.
    try {
      IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
      // The permission broadcast carries the nonce URI, which only a filter with its scheme matches.
      IntentFilter permissionFilter = new IntentFilter(permissionAction);
      permissionFilter.addDataScheme("sollaren-uvc");
      // On Android 13 and later, RECEIVER_NOT_EXPORTED stops other apps from delivering these
      // broadcasts to the receiver.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        activity.registerReceiver(receiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        activity.registerReceiver(receiver, filter);
        activity.registerReceiver(receiver, permissionFilter);
      }
      // Lets close know it must unregister the receiver on the main thread.
      receiverRegistered = true;

      // If permission is already held, the system dialog is skipped and the open starts at once.
      if (usbManager.hasPermission(selectedDevice)) {
        openGrantedOnMain(requestGeneration);
        return;
      }
      // The intent is explicit to this package and carries the nonce URI, which the receiver
      // checks before treating a broadcast as this request's result.
      Intent permissionIntentValue =
          new Intent(permissionAction)
              .setPackage(activity.getPackageName())
              .setData(Uri.parse("sollaren-uvc://permission/" + permissionNonce));
      // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent. On Android 12 and later,
      // FLAG_MUTABLE lets the system fill in the device and grant extras when it fires the intent.
      int flags = PendingIntent.FLAG_CANCEL_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags |= PendingIntent.FLAG_MUTABLE;
      }
      permissionIntent =
          PendingIntent.getBroadcast(
              activity,
              0,
              permissionIntentValue,
              flags);
      synchronized (frameLock) {
        state = "awaiting_usb_permission";
        usbPermission = "awaiting_user";
      }
      // From here, either the result broadcast or the polling loop can start the open;
      // openRequested makes sure only the first of them does.
      usbManager.requestPermission(selectedDevice, permissionIntent);
      watchPermissionOnMain(requestGeneration);
    } catch (RuntimeException error) {
      fail(requestGeneration, "usb_permission_denied", error);
    }
  }

  /**
   * Runs on the main thread, since it is registered without a handler. It handles detach and the
   * permission result, but only for the device that was selected.
   */
  private final BroadcastReceiver receiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (closed || failed || selectedDevice == null) return;
          UsbDevice device =
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                  ? intent.getParcelableExtra(
                      UsbManager.EXTRA_DEVICE, UsbDevice.class)
                  : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          // Broadcasts about other USB devices, or without a device extra, are ignored.
          if (!sameDevice(selectedDevice, device)) {
            return;
          }
          long eventGeneration = generation;
          if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            // Detach ends the session directly instead of through fail. The caller therefore gets
            // onDisconnected rather than onError, and neither lastError nor errorCount changes.
            cancelPermissionCheckOnMain();
            failed = true;
            ready = false;
            synchronized (frameLock) {
              pendingCapture = null;
              captureInFlight = false;
              state = "disconnected";
              openState = "disconnected";
              disconnectCount += 1L;
              metricsStoppedNs = SystemClock.elapsedRealtimeNanos();
              eventLocked("disconnected", null);
            }
            // Posted to the worker so the release runs after any open already queued or in
            // progress.
            worker.post(UvcCameraDevice.this::releaseOnWorker);
            listener.onDisconnected();
            return;
          }
          if (!permissionAction.equals(intent.getAction())
              || !Uri.parse("sollaren-uvc://permission/" + permissionNonce).equals(intent.getData())
              ) {
            return;
          }
          // The polling loop may already have started the open.
          if (openRequested) {
            return;
          }
          // The decision rests on hasPermission for the device rather than on the grant extra in
          // the broadcast.
          if (usbManager.hasPermission(device)) {
            openGrantedOnMain(eventGeneration);
          } else {
            fail(eventGeneration, "usb_permission_denied", null);
          }
        }
      };

  /**
   * Example: the first check runs 250 ms after the request, and then every 250 ms, for about 240
   * checks within the 60 s limit.
   */
  private void watchPermissionOnMain(long requestGeneration) {
    long deadline =
        SystemClock.elapsedRealtime() + USB_PERMISSION_TIMEOUT_MS;
    permissionCheck =
        new Runnable() {
          @Override
          public void run() {
            // Stops once the session is stale or an open has been requested.
            if (!active(requestGeneration) || openRequested) {
              cancelPermissionCheckOnMain();
              return;
            }
            try {
              if (usbManager.hasPermission(selectedDevice)) {
                openGrantedOnMain(requestGeneration);
              } else if (SystemClock.elapsedRealtime() >= deadline) {
                cancelPermissionCheckOnMain();
                synchronized (frameLock) {
                  eventLocked("usb_permission_polling_ended", null);
                }
              } else {
                // Reposts the same Runnable, so the removeCallbacks in cancelPermissionCheckOnMain
                // still finds it.
                main.postDelayed(this, USB_PERMISSION_CHECK_MS);
              }
            } catch (RuntimeException error) {
              cancelPermissionCheckOnMain();
              fail(requestGeneration, "usb_permission_denied", error);
            }
          }
        };
    main.postDelayed(permissionCheck, USB_PERMISSION_CHECK_MS);
  }

  /**
   * Every caller runs on the main thread, which is the only thread that touches permissionCheck.
   */
  private void cancelPermissionCheckOnMain() {
    if (permissionCheck == null) {
      return;
    }
    main.removeCallbacks(permissionCheck);
    permissionCheck = null;
  }

  /**
   * The one handoff from the main thread to the worker open. Any further grant notice for this
   * generation is ignored.
   */
  private void openGrantedOnMain(long requestGeneration) {
    if (!active(requestGeneration) || openRequested) return;
    openRequested = true;
    cancelPermissionCheckOnMain();
    synchronized (frameLock) {
      usbPermission = "granted";
      eventLocked("usb_permission_granted", null);
    }
    worker.post(() -> openOnWorker(requestGeneration));
  }

  private static boolean isVideoDevice(UsbDevice device) {
    if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
      return true;
    }
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
    }
    return false;
  }

  /**
   * Compares id, name, vendor and product, so a device that reappears under another id counts as a
   * different device.
   */
  private static boolean sameDevice(UsbDevice expected, UsbDevice candidate) {
    return candidate != null
        && expected.getDeviceId() == candidate.getDeviceId()
        && expected.getDeviceName().equals(candidate.getDeviceName())
        && expected.getVendorId() == candidate.getVendorId()
        && expected.getProductId() == candidate.getProductId();
  }

  /**
   * All queued steps use this check, so close (which bumps generation) or any failure turns them
   * into no-ops.
   */
  private boolean active(long requestGeneration) {
    return !closed && !failed && requestGeneration == generation;
  }

  /**
   * Runs on the worker. It bails out if the session is stale, an open is already running or a
   * camera already exists.
   */
  private void openOnWorker(long requestGeneration) {
    if (!active(requestGeneration) || opening || camera != null) return;
    opening = true;
    synchronized (frameLock) {
      state = "opening";
      openState = "opening";
      openStartedNs = SystemClock.elapsedRealtimeNanos();
    }
    try {
      // Permission is checked again, because it may have changed between the grant being seen and
      // this worker step.
      if (!usbManager.hasPermission(selectedDevice)) {
        fail(requestGeneration, "usb_permission_denied", null);
        return;
      }
      synchronized (frameLock) {
        driverLoadState = "loading";
      }
      // USBMonitor is used here only to open the selected device; its listener callbacks do
      // nothing.
      monitor = new USBMonitor(activity.getApplicationContext(), monitorListener);
      controlBlock = monitor.openDevice(selectedDevice);
      if (controlBlock == null || controlBlock.getConnection() == null) {
        throw new IllegalStateException("No USB control connection");
      }
      UVCCamera createdCamera = new UVCCamera();
      // camera is assigned before open, so releaseOnWorker also destroys an instance whose open
      // threw.
      camera = createdCamera;
      synchronized (frameLock) {
        driverLoadState = "loaded";
      }
      createdCamera.open(controlBlock);
      synchronized (frameLock) {
        openState = "opened";
        eventLocked("opened", null);
      }
      negotiatePreview(createdCamera);
      // Negotiation can take time. If close or a failure happened meanwhile, resources are
      // released here and the preview is never started.
      if (!active(requestGeneration)) {
        releaseOnWorker();
        return;
      }
      // The texture buffer is sized to the negotiated mode before the texture is attached to the
      // camera.
      previewTexture.setDefaultBufferSize(width, height);
      createdCamera.setPreviewTexture(previewTexture);
      // The callback captures this generation, so any frames delivered after close or failure are
      // dropped in onFrame.
      IFrameCallback frameCallback = frame -> onFrame(requestGeneration, frame);
      // Frames are requested as NV21 whatever the wire format is, and onFrame checks their length
      // against width*height*3/2.
      createdCamera.setFrameCallback(frameCallback, UVCCamera.PIXEL_FORMAT_NV21);
      synchronized (frameLock) {
        previewStartedNs = SystemClock.elapsedRealtimeNanos();
        // Restarting the window here keeps the open time out of the rate and gap figures.
        // startedNs stays unchanged, so firstFrameMs still covers the whole start.
        resetMetricsLocked(previewStartedNs);
        state = "awaiting_first_frame";
      }
      createdCamera.startPreview();
      main.postDelayed(
          () -> {
            if (active(requestGeneration) && !ready) {
              fail(requestGeneration, "timeout", null);
            }
          },
          FIRST_FRAME_TIMEOUT_MS);
    } catch (LinkageError error) {
      synchronized (frameLock) {
        driverLoadState = "failed";
      }
      fail(requestGeneration, "unsupported", error);
    } catch (UnsupportedModeException error) {
      fail(requestGeneration, "unsupported_mode", error);
    } catch (RuntimeException error) {
      fail(requestGeneration, "open_failed", error);
    } finally {
      opening = false;
    }
  }

  /**
   * First records every advertised MJPEG and YUYV mode for diagnostics, then selects a mode. A
   * choice counts only once the native setPreviewSize accepts it.
   */
  private void negotiatePreview(UVCCamera device) {
    // The driver's supported-size description, which the static UVCCamera.getSupportedSize filters
    // by frame type.
    String supported = device.getSupportedSize();
    int[] formats = {UVCCamera.FRAME_FORMAT_MJPEG, UVCCamera.FRAME_FORMAT_YUYV};
    JSONArray discoveredModes = new JSONArray();
    for (int format : formats) {
      int sizeType =
          format == UVCCamera.FRAME_FORMAT_MJPEG
              ? UVCCamera.UVC_VS_FRAME_MJPEG
              : UVCCamera.UVC_VS_FRAME_UNCOMPRESSED;
      for (Size size : UVCCamera.getSupportedSize(sizeType, supported)) {
        if (size.width <= 0 || size.height <= 0) continue;
        JSONObject discovered = mode(size.width, size.height, formatName(format));
        put(discovered, "source", "driver_advertised");
        // Mirrors startOnMain's exact-mode size checks; the format is already limited to MJPEG or
        // YUYV by this loop.
        boolean requestableByExactContract =
            (size.width & 1) == 0
                && (size.height & 1) == 0
                && (long) size.width * size.height <= MAX_EXACT_MODE_PIXELS;
        put(discovered, "requestableByAdapter", requestableByExactContract);
        discoveredModes.put(discovered);
      }
    }
    synchronized (frameLock) {
      availableModes = discoveredModes;
    }
    if (exactMode) {
      boolean requestedModeAdvertised = false;
      for (int i = 0; i < discoveredModes.length(); i++) {
        JSONObject discovered = discoveredModes.optJSONObject(i);
        // requestedFormat is non-null here, because in exact mode startOnMain rejects anything but
        // "MJPEG" or "YUYV".
        if (discovered != null
            && discovered.optInt("width") == requestedWidth
            && discovered.optInt("height") == requestedHeight
            && requestedFormat.equals(discovered.optString("format"))) {
          requestedModeAdvertised = true;
          break;
        }
      }
      if (!requestedModeAdvertised) {
        throw new UnsupportedModeException(
            "Exact requested mode is not advertised", null);
      }
      int nativeFormat =
          "MJPEG".equals(requestedFormat)
              ? UVCCamera.FRAME_FORMAT_MJPEG
              : UVCCamera.FRAME_FORMAT_YUYV;
      // A native rejection becomes UnsupportedModeException, so it surfaces as "unsupported_mode"
      // rather than "open_failed".
      try {
        device.setPreviewSize(
            requestedWidth,
            requestedHeight,
            UVCCamera.DEFAULT_PREVIEW_MIN_FPS,
            UVCCamera.DEFAULT_PREVIEW_MAX_FPS,
            nativeFormat,
            UVCCamera.DEFAULT_BANDWIDTH);
      } catch (IllegalArgumentException error) {
        throw new UnsupportedModeException("Native driver rejected exact requested mode", error);
      }
      recordNegotiatedMode(requestedWidth, requestedHeight, nativeFormat);
      return;
    }
    // Automatic policy: all MJPEG sizes are tried before any YUYV size.
    for (int format : formats) {
      int sizeType =
          format == UVCCamera.FRAME_FORMAT_MJPEG
              ? UVCCamera.UVC_VS_FRAME_MJPEG
              : UVCCamera.UVC_VS_FRAME_UNCOMPRESSED;
      List<Size> sizes = UVCCamera.getSupportedSize(sizeType, supported);
      // Keeps only even sizes with an area of at most 1920×1080 (2,073,600 pixels).
      sizes.removeIf(
          size ->
              size.width <= 0
                  || size.height <= 0
                  || (size.width & 1) != 0
                  || (size.height & 1) != 0
                  || (long) size.width * size.height > 2_073_600L);
      // Largest area first. For example, 2592×1944, 1280×720 and 1920×1080 become 1920×1080 then
      // 1280×720, with the first size removed by the area limit.
      sizes.sort(
          (a, b) ->
              Long.compare(
                  (long) b.width * b.height, (long) a.width * a.height));
      for (Size size : sizes) {
        try {
          device.setPreviewSize(
              size.width,
              size.height,
              UVCCamera.DEFAULT_PREVIEW_MIN_FPS,
              UVCCamera.DEFAULT_PREVIEW_MAX_FPS,
              format,
              UVCCamera.DEFAULT_BANDWIDTH);
          recordNegotiatedMode(size.width, size.height, format);
          return;
        } catch (IllegalArgumentException ignored) {
          // Try the next advertised mode.
        }
      }
    }
    // Thrown as an IllegalStateException, so openOnWorker reports it as "open_failed".
    throw new IllegalStateException("No supported preview mode at or below 1080p");
  }

  /**
   * Called only after the driver has accepted the mode. width, height and frameFormat are set
   * together under the lock, so snapshot never shows a partial mode.
   */
  private void recordNegotiatedMode(int negotiatedWidth, int negotiatedHeight, int format) {
    synchronized (frameLock) {
      width = negotiatedWidth;
      height = negotiatedHeight;
      frameFormat = format;
      eventLocked("mode_accepted_by_native_driver", null);
    }
  }

  /**
   * Frame callback. A frame counts as valid only if its byte length matches NV21 for the
   * negotiated mode, and only valid frames affect readiness, rate, gaps and captures.
   */
  private void onFrame(long requestGeneration, ByteBuffer frame) {
    if (!active(requestGeneration) || frame == null) return;
    long now = SystemClock.elapsedRealtimeNanos();
    // For example, 1280×720 gives 1280*720*3/2 = 1,382,400 bytes.
    int expectedBytes = width * height * 3 / 2;
    Callback pending = null;
    byte[] jpegSource = null;
    boolean becameReady;
    synchronized (frameLock) {
      // Checked again under the lock, because close or fail may have run since the first check.
      if (!active(requestGeneration)) return;
      callbackCount += 1L;
      lastCallbackNs = now;
      lastCallbackBytes = frame.remaining();
      // Wrong-length frames are counted and dropped: they do not mark the camera ready, count
      // toward rate or gaps, or fulfil a capture.
      if (lastCallbackBytes != expectedBytes) {
        mismatchedFrameBytesCount += 1L;
        return;
      }
      becameReady = firstFrameNs == 0L;
      if (becameReady) {
        firstFrameNs = now;
      }
      // The first valid frame after a reset is measured from the window start. For example, a
      // reset at 10.0 s and a frame at 13.2 s give a 3.2 s gap, which counts as long, and no
      // interval is recorded.
      long gap =
          now - (phaseLastFrameNs == 0L ? metricsStartedNs : phaseLastFrameNs);
      longestNoFrameGapNs = Math.max(longestNoFrameGapNs, gap);
      if (gap >= MAX_FRAME_GAP_MS * 1_000_000L) completedLongGapCount += 1L;
      if (phaseLastFrameNs != 0L) {
        long interval = now - phaseLastFrameNs;
        frameIntervalCount += 1L;
        frameIntervalTotalNs += interval;
        if (shortestFrameIntervalNs == 0L || interval < shortestFrameIntervalNs) {
          shortestFrameIntervalNs = interval;
        }
        longestFrameIntervalNs = Math.max(longestFrameIntervalNs, interval);
      }
      phaseLastFrameNs = now;
      lastFrameNs = now;
      frameCount += 1L;
      sessionFrameCount += 1L;
      // The first valid frame after a capture request takes it. The data is copied under the lock
      // through duplicate, so the callback buffer's position is left unchanged and the worker gets
      // its own array.
      if (pendingCapture != null) {
        pending = pendingCapture;
        pendingCapture = null;
        jpegSource = new byte[expectedBytes];
        frame.duplicate().get(jpegSource);
      }
    }

    // Readiness is confirmed on the main thread, where ready is re-checked, so onReady fires at
    // most once.
    if (becameReady) {
      main.post(
          () -> {
            if (!active(requestGeneration) || ready) return;
            ready = true;
            synchronized (frameLock) {
              state = "streaming";
              eventLocked("first_valid_frame", null);
            }
            listener.onReady(diagnostics());
          });
    }
    if (pending != null) {
      Callback callback = pending;
      byte[] source = jpegSource;
      long startedCaptureNs = captureStartedNs;
      // now marks the end of the frame wait, and the worker later measures the encode against it.
      worker.post(() -> encodePhoto(requestGeneration, callback, source, startedCaptureNs, now));
    }
  }

  /**
   * Safe to call from any thread. Checks and bookkeeping run on the main looper, and the photo
   * itself comes from the next valid frame.
   */
  public void capture(Callback callback) {
    main.post(
        () -> {
          if (callback == null) return;
          if (closed || failed || !ready) {
            callback.onError("capture_failed");
            return;
          }
          long requestGeneration = generation;
          synchronized (frameLock) {
            // Still true while an earlier capture is either waiting for a frame or encoding.
            if (captureInFlight) {
              callback.onError("busy");
              return;
            }
            // The camera must have delivered a valid frame within the last 3 s; for example, a
            // last frame 3.5 s old fails the request at once instead of waiting.
            if (SystemClock.elapsedRealtimeNanos() - lastFrameNs > MAX_FRAME_GAP_MS * 1_000_000L) {
              callback.onError("capture_failed");
              return;
            }
            pendingCapture = callback;
            captureInFlight = true;
            captureStartedNs = SystemClock.elapsedRealtimeNanos();
          }
          // The timeout fires only if no frame has taken this exact callback. Once a frame takes
          // it, the encode path alone reports the result.
          main.postDelayed(
              () -> {
                if (!active(requestGeneration)) return;
                boolean timedOut;
                synchronized (frameLock) {
                  timedOut = pendingCapture == callback;
                  if (timedOut) {
                    pendingCapture = null;
                    captureInFlight = false;
                  }
                }
                if (timedOut) {
                  callback.onError("timeout");
                }
              },
              CAPTURE_TIMEOUT_MS);
        });
  }

  /**
   * Runs on the worker. The frame array holds exactly width*height*3/2 bytes, because onFrame
   * copied that many after checking the length.
   */
  private void encodePhoto(
      long requestGeneration,
      Callback callback,
      byte[] frame,
      long startedCaptureNs,
      long frameWaitCompletedNs) {
    if (!active(requestGeneration)) return;
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      YuvImage image = new YuvImage(frame, ImageFormat.NV21, width, height, null);
      // Compresses the whole frame at JPEG quality 92.
      if (!image.compressToJpeg(new Rect(0, 0, width, height), 92, output)) {
        throw new IllegalStateException("JPEG encoding failed");
      }
      byte[] bytes = output.toByteArray();
      if (bytes.length == 0 || bytes.length > MAX_CAPTURE_BYTES) {
        postCaptureError(requestGeneration, callback, "too_large");
        return;
      }
      // Example: a request at 0 ms, a frame taken at 40 ms and the encode done at 120 ms give
      // frameWaitMs 40.0 and captureMs 120.0.
      JSONObject metrics = diagnostics();
      long captureCompletedNs = SystemClock.elapsedRealtimeNanos();
      put(metrics, "captureMs", (captureCompletedNs - startedCaptureNs) / 1_000_000.0);
      put(metrics, "frameWaitMs", (frameWaitCompletedNs - startedCaptureNs) / 1_000_000.0);
      put(metrics, "jpegBytes", bytes.length);
      // captureInFlight is cleared even if the session has ended, and the callback is called only
      // while the session is still active.
      main.post(
          () -> {
            synchronized (frameLock) {
              captureInFlight = false;
            }
            if (active(requestGeneration)) {
              callback.onPhoto(bytes, metrics);
            }
          });
    } catch (RuntimeException error) {
      Log.w("SollarenUvcCamera", "Frame encoding failed", error);
      postCaptureError(requestGeneration, callback, "capture_failed");
    }
  }

  /**
   * Same handoff as a successful photo: the in-flight flag is cleared on the main thread first,
   * and the error is delivered only while the session is active.
   */
  private void postCaptureError(long requestGeneration, Callback callback, String code) {
    main.post(
        () -> {
          synchronized (frameLock) {
            captureInFlight = false;
          }
          if (active(requestGeneration)) {
            callback.onError(code);
          }
        });
  }

  private JSONObject diagnostics() {
    return snapshot();
  }

  /**
   * Safe from any thread, since it reads everything under frameLock. Once metricsStoppedNs is set,
   * measurementEnd stops moving, so ages, gaps and rate freeze at the session's end.
   */
  public JSONObject snapshot() {
    synchronized (frameLock) {
      long now = SystemClock.elapsedRealtimeNanos();
      long measurementEnd = metricsStoppedNs == 0L ? now : metricsStoppedNs;
      long elapsed =
          metricsStartedNs == 0L ? 0L : Math.max(0L, measurementEnd - metricsStartedNs);
      // Time since the last valid frame in the window, or since the window started if there has
      // been no frame yet.
      long currentGap =
          metricsStartedNs == 0L
              ? 0L
              : Math.max(
                  0L,
                  measurementEnd
                      - (phaseLastFrameNs == 0L ? metricsStartedNs : phaseLastFrameNs));
      // An open gap of 3 s or more adds one to longGapCount and sets activeLongGap.
      boolean activeGap = currentGap >= MAX_FRAME_GAP_MS * 1_000_000L;

      Object fps;
      // At least two frames and 500 ms of observation are required. For example, 300 frames over
      // 10 s give round(300*1e10/1e10)/10 = 30.0, which keeps one decimal place.
      if (frameCount <= 1 || elapsed < 500_000_000L) {
        fps = JSONObject.NULL;
      } else {
        fps = Math.round(frameCount * 10_000_000_000.0 / elapsed) / 10.0;
      }

      JSONObject s = new JSONObject();
      put(s, "backend", "AndroidUSBCamera");
      put(s, "backendVersion", "2.3.4-low-level");
      put(s, "driverVersion", "AndroidUSBCamera 2.3.4 low-level UVC");
      put(
          s,
          "vendorSdk",
          "No standalone Eloam binary; official example references this UVC backend");
      put(s, "driverLoadState", driverLoadState);
      put(s, "state", state);
      put(s, "ready", ready);
      put(s, "closed", closed);
      put(s, "failed", failed);
      put(s, "cameraPermission", cameraPermission);
      put(s, "usbPermission", usbPermission);
      put(s, "openState", openState);
      put(s, "lastError", lastError);
      // Reported as null until the driver accepts a mode.
      put(s, "width", width > 0 ? width : JSONObject.NULL);
      put(s, "height", height > 0 ? height : JSONObject.NULL);
      put(s, "format", formatName());
      put(s, "previewFormat", formatName());
      // In automatic mode this reports the 1920×1080 ceiling and the format order rather than a
      // specific request.
      JSONObject requested =
          exactMode
              ? mode(requestedWidth, requestedHeight, requestedFormat)
              : mode(1920, 1080, "MJPEG preferred; YUYV fallback");
      put(
          requested,
          "policy",
          exactMode ? "exact_no_fallback" : "largest_advertised_at_or_below_1080p");
      put(s, "requestedMode", requested);
      // Both arrays are copied through a string round trip, so changes made by the caller never
      // reach internal state.
      put(s, "availableModes", copyArray(availableModes));
      // Stays "not_observed" until openOnWorker has begun.
      put(
          s,
          "availableModesStatus",
          openStartedNs == 0L
              ? "not_observed"
              : availableModes.length() == 0 ? "not_available" : "driver_advertised");
      JSONObject actual =
          width > 0 ? mode(width, height, formatName()) : new JSONObject();
      put(
          actual,
          "status",
          width <= 0
              ? "not_observed"
              : sessionFrameCount == 0
                  ? "native_accepted_no_valid_callback"
                  : "native_accepted_callback_length_matches");
      put(
          actual,
          "dimensionBasis",
          "native setPreviewSize accepted; NV21 length corroborates pixel count, not independent width/height");
      put(
          actual,
          "transportFormatBasis",
          "native setPreviewSize accepted; wire format not independently measured");
      put(actual, "callbackOutputFormat", "NV21");
      put(
          actual,
          "expectedCallbackBytes",
          width > 0 ? width * height * 3 / 2 : JSONObject.NULL);
      // Reported as null until any callback arrives, valid or not.
      put(
          actual,
          "lastCallbackBytes",
          lastCallbackNs == 0L ? JSONObject.NULL : lastCallbackBytes);
      put(
          actual,
          "lastCallbackLengthMatches",
          lastCallbackNs == 0L
              ? JSONObject.NULL
              : lastCallbackBytes == width * height * 3 / 2);
      put(s, "actualMode", actual);
      put(s, "photoFormat", "JPEG encoded from a validated NV21 preview callback");
      // Three origins for the first frame: start (which includes the permission wait), the open,
      // and the preview start.
      put(s, "firstFrameMs", milliseconds(firstFrameNs, startedNs));
      put(s, "firstFrameStatus", firstFrameNs == 0L ? "not_observed" : "measured");
      put(
          s,
          "firstFrameClock",
          "elapsedRealtimeNanos; startOnMain to first valid NV21 callback, includes USB permission wait; CAMERA permission is caller-owned before start");
      put(s, "openToFirstFrameMs", milliseconds(firstFrameNs, openStartedNs));
      put(s, "previewStartToFirstFrameMs", milliseconds(firstFrameNs, previewStartedNs));
      put(s, "observationMs", metricsStartedNs == 0L ? JSONObject.NULL : elapsed / 1_000_000.0);
      put(
          s,
          "observationStartElapsedMs",
          metricsStartedNs == 0L ? JSONObject.NULL : metricsStartedNs / 1_000_000.0);
      put(
          s,
          "observationEndElapsedMs",
          metricsStartedNs == 0L ? JSONObject.NULL : measurementEnd / 1_000_000.0);
      put(s, "observationEnded", metricsStoppedNs != 0L);
      put(s, "previewFps", fps);
      put(s, "previewFpsMeasured", fps);
      put(
          s,
          "previewFpsStatus",
          fps != JSONObject.NULL
              ? "measured"
              : frameCount == 0 ? "no_valid_frames" : "insufficient_samples");
      put(
          s,
          "previewFpsBasis",
          "valid NV21 callback count / whole observation seconds; includes idle time; resetMetrics begins a new window");
      put(s, "previewFrameCount", frameCount);
      put(s, "callbackCount", callbackCount);
      put(s, "sessionValidFrameCount", sessionFrameCount);
      put(s, "mismatchedFrameBytesCount", mismatchedFrameBytesCount);
      // Ages are measured to measurementEnd, so they stop growing once the session has ended.
      put(
          s,
          "lastValidFrameAgeMs",
          lastFrameNs == 0L ? JSONObject.NULL : Math.max(0L, measurementEnd - lastFrameNs) / 1_000_000.0);
      put(
          s,
          "lastCallbackAgeMs",
          lastCallbackNs == 0L ? JSONObject.NULL : Math.max(0L, measurementEnd - lastCallbackNs) / 1_000_000.0);
      put(s, "noValidFrameMs", metricsStartedNs == 0L ? JSONObject.NULL : currentGap / 1_000_000.0);
      JSONObject intervals = new JSONObject();
      put(intervals, "status", frameIntervalCount == 0 ? "no_intervals" : "measured");
      put(intervals, "sampleCount", frameIntervalCount);
      // Mean interval between consecutive valid frames; for example, 30 intervals totalling
      // 1,000,000,000 ns give about 33.3 ms.
      put(
          intervals,
          "meanMs",
          frameIntervalCount == 0 ? JSONObject.NULL : frameIntervalTotalNs / (frameIntervalCount * 1_000_000.0));
      put(
          intervals,
          "minMs",
          frameIntervalCount == 0
              ? JSONObject.NULL
              : shortestFrameIntervalNs / 1_000_000.0);
      put(
          intervals,
          "maxMs",
          frameIntervalCount == 0 ? JSONObject.NULL : longestFrameIntervalNs / 1_000_000.0);
      put(s, "frameIntervals", intervals);
      // Includes the gap still open, so a stall in progress shows up before its next frame
      // arrives.
      put(
          s,
          "longestGapMs",
          metricsStartedNs == 0L
              ? JSONObject.NULL
              : Math.max(longestNoFrameGapNs, currentGap) / 1_000_000.0);
      put(s, "longGapThresholdMs", MAX_FRAME_GAP_MS);
      // An open gap of 3 s or more is added to the completed long gaps.
      put(s, "longGapCount", completedLongGapCount + (activeGap ? 1L : 0L));
      put(s, "activeLongGap", activeGap);
      put(
          s,
          "gapMeaning",
          "time without a valid callback; not evidence of USB packet loss; threshold is descriptive, not a selection pass limit");
      put(s, "disconnectCount", disconnectCount);
      put(s, "errorCount", errorCount);
      put(s, "events", copyArray(events));
      put(
          s,
          "reconnectPolicy",
          "caller starts a new device instance and records a separate attempt; no automatic reconnect");
      put(s, "screenFps", JSONObject.NULL);
      put(s, "screenFpsStatus", "not_measured");
      put(s, "screenFpsReason", "No display presentation timing instrumentation");
      put(s, "usbNegotiatedSpeed", "unknown");
      put(
          s,
          "usbNegotiatedSpeedReason",
          "No non-invasive platform read used; no extra USB connection is opened");
      // Device identity is reported only after a single device was selected.
      if (selectedDevice != null) {
        put(s, "vendorId", selectedDevice.getVendorId());
        put(s, "productId", selectedDevice.getProductId());
        put(s, "device", selectedDevice.getProductName());
      } else {
        put(s, "vendorId", JSONObject.NULL);
        put(s, "productId", JSONObject.NULL);
        put(s, "device", JSONObject.NULL);
      }
      return s;
    }
  }

  /**
   * Starts a new observation window, for example after the caller's warm-up. If the session has
   * already ended, the window is closed at once, so its measured duration is zero.
   */
  public void resetMetrics() {
    synchronized (frameLock) {
      long now = SystemClock.elapsedRealtimeNanos();
      resetMetricsLocked(now);
      if (closed || failed) metricsStoppedNs = now;
    }
  }

  /**
   * Clears the window counters, including disconnectCount and errorCount. sessionFrameCount,
   * firstFrameNs, lastFrameNs, lastCallbackNs, lastCallbackBytes and events carry over.
   */
  private void resetMetricsLocked(long now) {
    metricsStartedNs = now;
    metricsStoppedNs = 0L;
    phaseLastFrameNs = 0L;
    frameCount = 0L;
    callbackCount = 0L;
    mismatchedFrameBytesCount = 0L;
    frameIntervalCount = 0L;
    frameIntervalTotalNs = 0L;
    shortestFrameIntervalNs = 0L;
    longestFrameIntervalNs = 0L;
    longestNoFrameGapNs = 0L;
    completedLongGapCount = 0L;
    disconnectCount = 0L;
    errorCount = 0L;
  }

  /**
   * Marks mode problems so openOnWorker can report them as "unsupported_mode" rather than
   * "open_failed".
   */
  private static final class UnsupportedModeException extends IllegalArgumentException {
    UnsupportedModeException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Reports "unknown" until a mode has been negotiated.
   */
  private String formatName() {
    return width <= 0 ? "unknown" : formatName(frameFormat);
  }

  /**
   * Any format other than MJPEG is reported as "YUYV"; only those two are ever negotiated.
   */
  private static String formatName(int format) {
    return format == UVCCamera.FRAME_FORMAT_MJPEG ? "MJPEG" : "YUYV";
  }

  private static JSONObject mode(int width, int height, String format) {
    JSONObject object = new JSONObject();
    put(object, "width", width);
    put(object, "height", height);
    put(object, "format", format);
    return object;
  }

  /**
   * Returns null when either time was never set. For example, 1,500,000,000 ns between origin and
   * finish gives 1500.0.
   */
  private static Object milliseconds(long finishedNs, long originNs) {
    return finishedNs == 0L || originNs == 0L
        ? JSONObject.NULL
        : (finishedNs - originNs) / 1_000_000.0;
  }

  /**
   * Rebuilding the array from its text gives an independent copy. A JSONException is rethrown
   * unchecked.
   */
  private static JSONArray copyArray(JSONArray source) {
    try {
      return new JSONArray(source.toString());
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * The caller must hold frameLock. Events beyond the 128th are silently dropped, and elapsedMs is
   * null before startOnMain has set startedNs.
   */
  private void eventLocked(String eventType, String code) {
    if (events.length() >= 128) return;
    JSONObject event = new JSONObject();
    put(event, "type", eventType);
    put(event, "code", code);
    put(
        event,
        "elapsedMs",
        startedNs == 0L
            ? JSONObject.NULL
            : (SystemClock.elapsedRealtimeNanos() - startedNs) / 1_000_000.0);
    events.put(event);
  }

  /**
   * Null becomes JSONObject.NULL so the key stays present. The checked JSONException, raised for
   * example by a non-finite double, is rethrown unchecked.
   */
  private static void put(JSONObject object, String name, Object value) {
    try {
      object.put(name, value == null ? JSONObject.NULL : value);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * May be called from the main thread, the worker or the receiver. Only the first failure of a
   * generation takes effect, because setting failed makes active false for every later call.
   */
  private void fail(long requestGeneration, String code, Throwable error) {
    if (!active(requestGeneration)) return;
    failed = true;
    ready = false;
    if (error != null) Log.w("SollarenUvcCamera", code, error);
    synchronized (frameLock) {
      pendingCapture = null;
      captureInFlight = false;
      state = "failed";
      lastError = code;
      errorCount += 1L;
      metricsStoppedNs = SystemClock.elapsedRealtimeNanos();
      if ("usb_permission_denied".equals(code)) usbPermission = "denied";
      if ("open_failed".equals(code)) openState = "failed";
      eventLocked("error", code);
    }
    // Release goes to the worker, while the listener call goes to the main thread; the listener is
    // skipped if close or a restart happened in between.
    worker.post(this::releaseOnWorker);
    main.post(
        () -> {
          cancelPermissionCheckOnMain();
          if (!closed && requestGeneration == generation) listener.onError(code);
        });
  }

  /**
   * Idempotent. Incrementing generation first makes every queued step, frame callback and pending
   * timeout give up.
   */
  public void close() {
    if (closed) return;
    closed = true;
    generation += 1L;
    ready = false;
    synchronized (frameLock) {
      pendingCapture = null;
      captureInFlight = false;
      if (!failed) state = "closed";
      if (metricsStoppedNs == 0L) metricsStoppedNs = SystemClock.elapsedRealtimeNanos();
      eventLocked("closed", null);
    }
    // Receiver and PendingIntent cleanup runs on the main thread, where they were created.
    main.post(
        () -> {
          cancelPermissionCheckOnMain();
          if (permissionIntent != null) {
            permissionIntent.cancel();
            permissionIntent = null;
          }
          if (receiverRegistered) {
            try {
              activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
              // Receiver was already unregistered.
            }
            receiverRegistered = false;
          }
        });
    // The thread quits only after the release in this same runnable has finished, so teardown is
    // never cut short.
    worker.post(
        () -> {
          releaseOnWorker();
          cameraThread.quitSafely();
        });
  }

  /**
   * Runs on the worker. The frame callback is detached before the camera is destroyed, and the
   * camera before the control block and the monitor. Each reference is nulled, so a repeated call
   * does nothing.
   */
  private void releaseOnWorker() {
    if (camera != null) {
      try {
        camera.setFrameCallback(null, UVCCamera.PIXEL_FORMAT_NV21);
        camera.destroy();
      } catch (RuntimeException | LinkageError error) {
        Log.w("SollarenUvcCamera", "Camera cleanup failed", error);
      } finally {
        // Cleared even if destroy throws, so a failed cleanup is not retried.
        camera = null;
      }
    }
    if (controlBlock != null) {
      controlBlock.close();
      controlBlock = null;
    }
    if (monitor != null) {
      monitor.destroy();
      monitor = null;
    }
  }

  /**
   * USBMonitor requires a listener, but every callback is left empty because detach is handled by
   * the broadcast receiver.
   */
  private final USBMonitor.OnDeviceConnectListener monitorListener =
      new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
          // Unused; USBMonitor only opens the already selected device.
        }

        @Override
        public void onConnect(
            UsbDevice device,
            USBMonitor.UsbControlBlock controlBlock,
            boolean createNew) {
          // Unused; see onAttach.
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock controlBlock) {
          // Detach is handled by the broadcast receiver.
        }

        @Override
        public void onDettach(UsbDevice device) {
          // Detach is handled by the broadcast receiver.
        }

        @Override
        public void onCancel(UsbDevice device) {
          // Unused; see onAttach.
        }
      };
}

/*
 * Connects a web page in a WebView to a USB video-class camera. It injects a JavaScript adapter,
 * hands the page one end of a WebMessage channel, and answers versioned JSON requests that arrive
 * on the main thread. A start request selects a device and, if needed, waits for a USB permission
 * broadcast. dispatchOpen then posts openPhysical to a camera thread, which picks a preview mode
 * and installs a frame callback; each accepted NV21 frame is JPEG-encoded, base64-wrapped and sent
 * back through the main thread. Every queued open, timer and frame carries a sessionId and
 * captureEpoch pair, so work from a stopped, suspended or reconfigured capture is dropped. close()
 * releases the device and then stops both threads.
 */
package com.sollaren.doctorpad.media;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import com.sollaren.doctorpad.usb.BridgeOrigin;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the physical USB camera only while the visible capture page owns a session.
 */
public final class UvcCameraBridge {
    /**
     * Sent as the data of the message that transfers the page's port, so the injected script can
     * tell that message apart from others.
     */
    public static final String CHANNEL = "sollaren.uvc-camera.v1";
    /**
     * Joined to the Android USB device id to form the ids given to the page and matched by
     * findDevice; device id 1003 becomes "sollaren-uvc:1003".
     */
    private static final String PREFIX = "sollaren-uvc:";
    /**
     * These static volatile diagnostic strings are shared by every instance. They are written from
     * the main and camera threads and read only by diagnostics().
     */
    private static volatile String lastState = "尚未打开 USB 高拍仪", lastFailure = "", lastMode = "尚无";
    private static volatile String lastModeFailure = "", capturePolicy = "尚未选择设备";
    /**
     * Each start request resets these counters, together with the frame counters below.
     */
    private static final AtomicLong continuousRequests = new AtomicLong();
    private static final AtomicLong continuousFrames = new AtomicLong();
    private static final AtomicLong streamStarts = new AtomicLong();
    private static volatile String browserFrame = "尚未收到图像确认";
    private static final AtomicLong framesReceived = new AtomicLong(), framesSent = new AtomicLong();
    private static final AtomicLong framesAcknowledged = new AtomicLong();

    /**
     * Builds a multi-line status report from the static fields; the mode-switch failure and last
     * error lines are added only when their strings are non-empty.
     */
    public static String diagnostics() {
        return "UVC 接入：" + lastState + "\nUVC 拍摄策略：" + capturePolicy
                + "\nUVC 开流次数：" + streamStarts.get()
                + "；连续截帧请求=" + continuousRequests.get()
                + "，完成=" + continuousFrames.get()
                + "\nUVC 最近格式：" + lastMode + "\nUVC 网页：" + browserFrame
                + "\nUVC 帧计数：设备=" + framesReceived.get()
                + "，传入网页=" + framesSent.get()
                + "，网页确认=" + framesAcknowledged.get()
                + (lastModeFailure.isEmpty() ? "" : "\nUVC 最近换档失败：" + lastModeFailure)
                + (lastFailure.isEmpty() ? "" : "\nUVC 最近错误：" + lastFailure);
    }

    /** Devices that capture by taking frames from a continuous 800x600 preview. */
    private static boolean continuousPreview(UsbDevice candidate) {
        // True only for one build model combined with one USB vendor/product id pair. Such devices
        // keep a fixed 800x600 stream, and configure requests are answered from the next new frame
        // instead of reopening the camera.
        return candidate != null && "X9".equalsIgnoreCase(Build.MODEL)
                && candidate.getVendorId() == 0x1B17
                && candidate.getProductId() == 0x1600;
    }

    private final Activity activity;
    private final String expectedOrigin;
    private final String script;
    private final UsbManager usb;
    private final String permissionAction;
    /**
     * Page messages, timeouts and frame delivery run here. Most session fields (pendingCall,
     * sessionId writes, firstFrameTimer) are read and written only on this thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs the blocking open and close work. camera, monitor, previewReader and lastClosedAt are
     * touched only from this thread.
     */
    private final HandlerThread cameraThread = new HandlerThread("sollaren-uvc-camera");
    /**
     * Empties the preview ImageReader so it never holds its buffers.
     */
    private final HandlerThread drainThread = new HandlerThread("sollaren-uvc-surface");
    private final Handler worker, drain;
    private WebView owner;
    private WebMessagePort port;
    /**
     * Incremented by revoke; async callbacks that captured an older value ignore themselves.
     */
    private long documentGeneration;
    /**
     * closed is permanent once close() runs; suspended holds between suspend() and resume() and
     * blocks opening, permission dialogs and frame delivery.
     */
    private volatile boolean closed, suspended;

    /**
     * Bumped whenever a capture attempt starts or is invalidated (dispatchOpen, suspend,
     * mode-switch failure, stopSession). Queued work compares the epoch it captured against the
     * current value.
     */
    private final AtomicLong captureEpoch = new AtomicLong();
    /**
     * Never reset, so frame ids keep increasing across sessions; it is also the baseline for
     * pendingFrameAfter.
     */
    private final AtomicLong frameSequence = new AtomicLong();
    /**
     * Zero means no session. Values come from ++nextSession, so they start at 1 and do not repeat
     * within one bridge.
     */
    private volatile long sessionId;
    private long nextSession;
    /**
     * pendingCall is the id of the page request still waiting for a result or error. requestKey,
     * taken from start, lets a stop without the session id still match.
     */
    private String pendingCall, requestKey;
    private UsbDevice selected;
    /**
     * Session waiting for the USB permission broadcast, or 0 when none is outstanding.
     */
    private long permissionSession;
    private int wantedWidth = 800, wantedHeight = 600;
    /**
     * Set while a non-continuous resolution change waits for its first frame; failCapture uses it
     * to fail only that call.
     */
    private boolean pendingConfiguration;
    /**
     * -1 lets any frame answer pendingCall; otherwise only a frame with a larger id does.
     * lastClosedAt drives the 600 ms reopen cooldown.
     */
    private long pendingFrameAfter = -1L, lastClosedAt;
    private PendingIntent permissionIntent;
    /**
     * At most one timeout runnable is posted on main at a time; cancelFirstFrameTimer removes it.
     */
    private Runnable firstFrameTimer;

    private USBMonitor monitor;
    private UVCCamera camera;
    private ImageReader previewReader;
    /**
     * Gate of the running stream, used to match frameAck messages. closePhysical clears it.
     */
    private volatile FrameGate currentGate;

    /**
     * Per-stream throttle. pending keeps at most one frame in flight until the page acknowledges
     * it, lastFrameAt spaces accepted frames, and frameId is the id the acknowledgement must
     * carry.
     */
    private static final class FrameGate {
        final AtomicBoolean pending = new AtomicBoolean();
        volatile long lastFrameAt;
        volatile long frameId;
    }
    /**
     * Registered without a handler, so it runs on the main thread. It handles the per-instance
     * permission action and the USB attach and detach broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (permissionAction.equals(intent.getAction())) {
                // Ignores a permission result for a session that has since been stopped or
                // replaced.
                if (permissionSession == 0 || permissionSession != sessionId) return;
                permissionSession = 0;
                if (permissionIntent != null) permissionIntent.cancel();
                permissionIntent = null;
                // The device must still be present and permission actually held. hasPermission is
                // checked rather than trusting the broadcast, which also arrives after a denial.
                if (selected == null || findDevice(PREFIX + selected.getDeviceId()) == null
                        || !usb.hasPermission(selected)) {
                    stopSession(true, "USB 设备访问未获允许，请重新打开拍摄资料并允许访问高拍仪。",
                            "UsbPermissionError");
                    return;
                }
                dispatchOpen();
            } else {
                // Any attach or detach tells the page to refresh its device list. The session is
                // stopped only if the selected device has gone.
                send(json("type", "devicesChanged"));
                if (selected != null && findDevice(PREFIX + selected.getDeviceId()) == null) {
                    stopSession(true, "USB 高拍仪已断开，请重新连接。", "NotFoundError");
                }
            }
        }
    };

    public UvcCameraBridge(Activity activity, String trustedOrigin) {
        this.activity = activity;
        // The origin is checked against itself, so a value BridgeOrigin rejects fails
        // construction.
        if (!BridgeOrigin.allows(trustedOrigin, trustedOrigin)) {
            throw new IllegalArgumentException("Invalid camera origin");
        }
        expectedOrigin = trustedOrigin;
        usb = activity.getSystemService(UsbManager.class);
        // The identity hash makes the action unique per instance, so one bridge does not consume
        // another bridge's permission results.
        permissionAction = activity.getPackageName() + ".USB_CAMERA_PERMISSION."
                + System.identityHashCode(this);
        // Reads the whole adapter asset as UTF-8. A missing or unreadable asset makes construction
        // fail.
        try (InputStream input = activity.getAssets().open("uvc-camera.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            script = output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException exception) {
            throw new IllegalStateException("Missing camera adapter", exception);
        }
        // Threads must be started before their loopers can back the handlers below.
        cameraThread.start();
        drainThread.start();
        worker = new Handler(cameraThread.getLooper());
        drain = new Handler(drainThread.getLooper());
        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 a receiver flag must be passed; here the receiver is registered as not
        // exported.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Attaches only when the given URL belongs to the expected origin and equals the WebView's
     * actual URL. It does nothing when the same WebView already has a live port.
     */
    public void attach(WebView webView, String currentUrl) {
        if (closed || !BridgeOrigin.allows(currentUrl, expectedOrigin)
                || !currentUrl.equals(webView.getUrl())) return;
        if (owner == webView && port != null) return;
        // Clears any earlier port and session before taking the new WebView.
        revoke();
        owner = webView;
        // Captured so the script callback does nothing if revoke ran while the script was
        // evaluating.
        long generation = documentGeneration;
        webView.evaluateJavascript(script, ignored -> {
            if (closed || generation != documentGeneration || owner != webView
                    || !BridgeOrigin.allows(webView.getUrl(), expectedOrigin)) return;
            // ports[0] stays here and ports[1] is transferred to the page.
            WebMessagePort[] ports = webView.createWebMessageChannel();
            port = ports[0];
            // The callback is delivered on the main handler, so handle always runs on the main
            // thread, and only for the generation this port was made for.
            port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override public void onMessage(WebMessagePort ignoredPort, WebMessage message) {
                    if (!currentDocument(generation)) return;
                    handle(message.getData());
                }
            }, main);
            try {
                // Posting with the expected origin as target means only a document of that origin
                // receives the port.
                webView.postWebMessage(new WebMessage(CHANNEL, new WebMessagePort[]{ports[1]}),
                        Uri.parse(expectedOrigin));
            } catch (RuntimeException exception) {
                ports[1].close();
                /* Never retain a half-published handle to an external document. */
                revoke();
            }
        });
    }

    /**
     * Bumps the generation, asks the page adapter to disconnect, and ends any session. The old
     * port is closed last.
     */
    public void revoke() {
        documentGeneration += 1;
        WebMessagePort oldPort = port;
        if (oldPort != null && owner != null && BridgeOrigin.allows(owner.getUrl(), expectedOrigin)) {
            try {
                owner.evaluateJavascript(
                        "window.__sollarenUvcCamera && window.__sollarenUvcCamera.disconnect()", null);
            } catch (RuntimeException ignored) {
            }
        }
        // Clearing port and owner before stopSession means its error and ended messages are not
        // posted through the old port.
        port = null;
        owner = null;
        stopSession(false, "采集页面已关闭。", "AbortError");
        if (oldPort != null) {
            try {
                oldPort.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Sets suspended even without a session, so later permission prompts and opens wait. sessionId
     * and selected are kept so resume can reopen the same device.
     */
    public void suspend() {
        suspended = true;
        if (sessionId == 0) return;
        /* Invalidate frames and timers of the running capture. */
        captureEpoch.incrementAndGet();
        cancelFirstFrameTimer();
        send(json("type", "suspended"));
        lastState = "应用切到后台，USB 相机已暂停";
        /* Closing runs on the camera thread so the UI thread does not wait on it. */
        worker.post(this::closePhysical);
    }

    /**
     * Reopens only if the bridge was suspended, a session exists, no permission request is pending
     * (the broadcast opens on its own) and a device is selected.
     */
    public void resume() {
        boolean wasSuspended = suspended;
        suspended = false;
        if (wasSuspended && sessionId != 0 && permissionSession == 0 && selected != null) dispatchOpen();
    }

    /**
     * Idempotent. The physical close and both thread quits share one worker task, so the device is
     * released before the loopers stop.
     */
    public void close() {
        if (closed) return;
        revoke();
        closed = true;
        activity.unregisterReceiver(receiver);
        worker.post(() -> {
            closePhysical();
            cameraThread.quitSafely();
            drainThread.quitSafely();
        });
    }

    /**
     * True only while this bridge is open, has a port, and its WebView still shows the expected
     * origin at the given generation.
     */
    private boolean currentDocument(long generation) {
        return !closed && port != null && owner != null
                && generation == documentGeneration
                && BridgeOrigin.allows(owner.getUrl(), expectedOrigin);
    }

    /**
     * A device counts as video if its device class or any interface class is video. Sorting by
     * device id keeps the list order stable; without a UsbManager the list is empty.
     */
    private List<UsbDevice> videoDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        if (usb == null) return devices;
        for (UsbDevice device : usb.getDeviceList().values()) {
            boolean video = device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO;
            for (int index = 0; index < device.getInterfaceCount(); index++) {
                video |= device.getInterface(index).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO;
            }
            if (video) devices.add(device);
        }
        devices.sort(Comparator.comparingInt(UsbDevice::getDeviceId));
        return devices;
    }

    /**
     * Linear search over a freshly built list. Returns null for absent or non-video devices.
     */
    private UsbDevice findDevice(String stableId) {
        for (UsbDevice device : videoDevices()) {
            if ((PREFIX + device.getDeviceId()).equals(stableId)) return device;
        }
        return null;
    }

    private boolean cameraAllowed() {
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Messages longer than 4096 characters, null data or a version other than 1 are dropped
     * without a reply.
     */
    private void handle(String rawMessage) {
        if (rawMessage == null || rawMessage.length() > 4096) return;
        String id = null;
        try {
            JSONObject message = new JSONObject(rawMessage);
            if (message.optInt("version") != 1) return;
            String type = message.optString("type");
            // frameAck has no id and gets no reply. Only an ack matching the current session and
            // the gate's frameId clears pending, and getAndSet makes a repeated ack count once.
            if ("frameAck".equals(type)) {
                FrameGate gate = currentGate;
                if (gate != null && message.optLong("sessionId") == sessionId
                        && message.optLong("frameId") == gate.frameId && gate.pending.getAndSet(false)) {
                    String renderState = message.optString("renderState");
                    if ("drawn".equals(renderState)) {
                        framesAcknowledged.incrementAndGet();
                        browserFrame = "已绘制 " + message.optInt("width") + "x" + message.optInt("height")
                                + "，预览流 " + message.optInt("previewWidth") + "x"
                                + message.optInt("previewHeight");
                    } else if ("decodeError".equals(renderState)) {
                        browserFrame = "JPEG 解码或绘制失败";
                        lastFailure = "WebView: " + message.optString("decodeError");
                    }
                }
                return;
            }
            id = message.optString("id");
            // Replies echo the id, so an id outside 1 to 128 characters of [A-Za-z0-9_-] gets no
            // reply at all.
            if (!id.matches("[A-Za-z0-9_-]{1,128}")) return;
            if ("devices".equals(type)) {
                JSONArray devices = new JSONArray();
                for (UsbDevice device : videoDevices()) {
                    devices.put(json("id", PREFIX + device.getDeviceId(), "label",
                            "USB 高拍仪 · " + (device.getProductName() == null
                                    ? "UVC Camera" : device.getProductName())));
                }
                // The reply carries the device array and whether the Android camera runtime
                // permission is granted.
                result(id, "devices", devices, "cameraPermission", cameraAllowed());
            } else if ("start".equals(type)) {
                UsbDevice device = findDevice(message.optString("deviceId"));
                if (device == null) {
                    error(id, "NotFoundError", "未检测到 USB 高拍仪，请重新连接设备。");
                } else if (!cameraAllowed()) {
                    error(id, "NotAllowedError", "请在系统设置中允许本应用使用相机。");
                } else {
                    // The previous session is ended first, which fails its pending call with
                    // AbortError, before diagnostics are reset for the new one.
                    stopSession(false, "已开始新的相机请求。", "AbortError");
                    lastFailure = ""; lastModeFailure = ""; lastMode = "尚无";
                    browserFrame = "尚未收到图像确认";
                    framesReceived.set(0); framesSent.set(0); framesAcknowledged.set(0);
                    continuousRequests.set(0); continuousFrames.set(0); streamStarts.set(0);
                    capturePolicy = continuousPreview(device)
                            ? "X9 / S1020B 连续预览截帧（不换档、不停流）"
                            : "按需切换分辨率";
                    sessionId = ++nextSession;
                    selected = device;
                    pendingCall = id; pendingConfiguration = false; pendingFrameAfter = -1L;
                    requestKey = message.optString("requestKey");
                    // Continuous-preview devices ignore the requested size. Others default to
                    // 800x600 when width or height is absent.
                    wantedWidth = continuousPreview(device) ? 800 : message.optInt("width", 800);
                    wantedHeight = continuousPreview(device) ? 600 : message.optInt("height", 600);
                    // Opens at once if USB access is already held; otherwise it records
                    // permissionSession, and the receiver later calls dispatchOpen.
                    if (usb.hasPermission(device)) {
                        dispatchOpen();
                    } else {
                        permissionSession = sessionId;
                        lastState = "等待系统 USB 设备访问授权";
                        requestUsbPermission(sessionId, device);
                    }
                }
            } else if ("configure".equals(type)) {
                // A configure must name the running session; a stale session id gets AbortError.
                if (sessionId == 0 || message.optLong("sessionId") != sessionId) {
                    error(id, "AbortError", "USB 相机采集已停止。");
                } else {
                    // A newer configure replaces any waiting call, which is failed with
                    // AbortError.
                    if (pendingCall != null) error(pendingCall, "AbortError", "相机设置已由新请求替代。");
                    if (continuousPreview(selected)) {
                        /* The preview keeps streaming; the call is answered by the next new frame. */
                        pendingCall = id; pendingConfiguration = false;
                        // The next frame with a larger id answers this call. If frameSequence is
                        // 41, frame 42 answers it, or the 3 s timer fails the capture.
                        pendingFrameAfter = frameSequence.get();
                        continuousRequests.incrementAndGet();
                        cancelFirstFrameTimer();
                        long activeSession = sessionId, activeEpoch = captureEpoch.get();
                        String call = id;
                        firstFrameTimer = () -> {
                            if (call.equals(pendingCall)) failCapture(activeSession, activeEpoch,
                                    "连续预览未返回新帧。");
                        };
                        main.postDelayed(firstFrameTimer, 3_000L);
                        return;
                    }
                    // Other devices reopen at the requested size. pendingConfiguration marks this
                    // as a mode switch for failCapture and for the shorter timeout.
                    pendingCall = id; pendingConfiguration = true;
                    pendingFrameAfter = -1L;
                    wantedWidth = message.optInt("width", 800);
                    wantedHeight = message.optInt("height", 600);
                    dispatchOpen();
                }
            } else if ("stop".equals(type)) {
                // Matches by session id, or by the non-empty requestKey given at start. The call
                // always gets an empty result, even when nothing was stopped.
                if (sessionId != 0 && (message.optLong("sessionId") == sessionId
                        || (!requestKey.isEmpty() && requestKey.equals(message.optString("requestKey"))))) {
                    stopSession(false, "USB 相机采集已停止。", "AbortError");
                }
                result(id);
            } else {
                error(id, "UvcCameraError", "不支持的 USB 相机操作。");
            }
        } catch (JSONException | RuntimeException exception) {
            // Only a request whose id was read gets an error reply. In every case the exception is
            // kept in lastFailure.
            if (id != null) error(id, "UvcCameraError",
                    "USB 高拍仪操作失败，请重新打开拍摄资料。");
            lastFailure = exception.getClass().getSimpleName() + ": " + exception.getMessage();
        }
    }

    /**
     * Posts itself again every 150 ms while suspended or without window focus. It stops once the
     * session changes or the permission request resolves.
     */
    private void requestUsbPermission(long requestSession, UsbDevice device) {
        if (closed || sessionId != requestSession || permissionSession != requestSession) return;
        if (suspended || !activity.hasWindowFocus()) {
            /* Wait until the activity is in front before showing the system dialog. */
            main.postDelayed(() -> requestUsbPermission(requestSession, device), 150);
            return;
        }
        Intent intent = new Intent(permissionAction).setPackage(activity.getPackageName());
        // The session id, truncated to int, serves as the request code. The intent targets this
        // package's private action and is immutable.
        permissionIntent = PendingIntent.getBroadcast(activity, (int) requestSession, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            usb.requestPermission(device, permissionIntent);
        } catch (RuntimeException exception) {
            stopSession(true, "无法请求 USB 设备访问，请重新打开拍摄资料。",
                    "UsbPermissionError");
        }
    }

    /**
     * Called on the main thread from start, configure, the permission broadcast and resume. The
     * epoch bump makes any earlier open, timer or frame stale.
     */
    private void dispatchOpen() {
        cancelFirstFrameTimer();
        if (suspended || selected == null || sessionId == 0) return;
        long currentSession = sessionId;
        long epoch = captureEpoch.incrementAndGet();
        /* Without a pending call, reopen only if the page can be told about the resume. */
        if (pendingCall == null && !send(json("type", "resumed",
                "sessionId", currentSession, "captureEpoch", epoch))) return;
        UsbDevice target = selected;
        int width = wantedWidth, height = wantedHeight;
        /* Fails the capture if no first frame arrives in time. */
        firstFrameTimer = () -> failCapture(currentSession, epoch, "高拍仪未返回首帧。");
        // A configure switch to width 1920 or more gets 3000 ms; everything else gets 10000 ms.
        // For example, configure 2592x1944 allows 3 s, while start 800x600 allows 10 s.
        main.postDelayed(firstFrameTimer,
                pendingConfiguration && width >= 1920 ? 3_000 : 10_000);
        lastState = "正在打开 " + target.getProductName();
        worker.post(() -> {
            // Rechecked on the camera thread because the session may have ended while the task was
            // queued.
            if (!captureCurrent(currentSession, epoch)) return;
            try {
                openPhysical(target, width, height, currentSession, epoch);
            } catch (LinkageError | Exception exception) {
                lastFailure = exception.getClass().getSimpleName()
                        + ": " + exception.getMessage();
                main.post(() -> failCapture(
                        currentSession, epoch,
                        "USB 高拍仪启动失败，请确认设备未被其他应用使用后重试。"));
            }
        });
    }

    /**
     * Runs on the main thread. It does nothing if the capture it belongs to is no longer current.
     */
    private void failCapture(long currentSession, long epoch, String message) {
        if (!captureCurrent(currentSession, epoch)) return;
        // A failed high-resolution switch fails only the waiting call with UvcModeError and closes
        // the camera. The session id stays, so a later configure or resume can reopen it. Any
        // other failure ends the session.
        if (pendingConfiguration && wantedWidth >= 1920 && pendingCall != null) {
            /* A failed high-resolution switch fails only the pending call and keeps the session. */
            lastModeFailure = lastMode + "；请求 " + wantedWidth + "x" + wantedHeight + "；" + message;
            String configuration = pendingCall;
            pendingCall = null; pendingConfiguration = false; captureEpoch.incrementAndGet();
            cancelFirstFrameTimer();
            worker.post(this::closePhysical);
            lastState = "高清档失败，等待恢复预览";
            error(configuration, "UvcModeError", message);
        } else {
            stopSession(true, message, "UvcCameraError");
        }
    }

    /**
     * True only if not closed or suspended, the session is non-zero and unchanged, and no newer
     * epoch has started.
     */
    private boolean captureCurrent(long expectedSession, long epoch) {
        return !closed && !suspended && sessionId == expectedSession
                && expectedSession != 0 && captureEpoch.get() == epoch;
    }

    /**
     * Runs on the camera thread. For the same device it only stops the preview and keeps the open
     * connection, so a resolution change skips the close and reopen.
     */
    private void openPhysical(UsbDevice device, int width, int height, long currentSession, long epoch) {
        if (camera != null && device.equals(camera.getDevice())) {
            camera.stopPreview();
        } else {
            closePhysical();
            // Enforces 600 ms between a close and the next open. A close 250 ms ago makes this
            // sleep 350 ms, and the session is checked again afterwards.
            long cooldown = 600 - (SystemClock.elapsedRealtime() - lastClosedAt);
            if (cooldown > 0) SystemClock.sleep(cooldown);
            if (!captureCurrent(currentSession, epoch)) return;
            // The listener callbacks are empty; the monitor is used here only to open the device
            // for UVCCamera.
            monitor = new USBMonitor(activity, new USBMonitor.OnDeviceConnectListener() {
                @Override public void onAttach(UsbDevice attached) { }
                @Override public void onDettach(UsbDevice detached) { }
                @Override public void onConnect(UsbDevice connected, USBMonitor.UsbControlBlock control,
                        boolean createdNew) { }
                @Override public void onDisconnect(UsbDevice disconnected, USBMonitor.UsbControlBlock control) { }
                @Override public void onCancel(UsbDevice canceled) { }
            });
            camera = new UVCCamera();
            camera.open(monitor.openDevice(device));
        }
        if (previewReader != null) { previewReader.close(); previewReader = null; }
        List<UvcSizeSelector.Mode> supported = new ArrayList<>();
        // Collects the sizes the camera reports, MJPEG sizes first, then uncompressed sizes
        // recorded as YUYV.
        for (int format : new int[]{UVCCamera.FRAME_FORMAT_MJPEG, UVCCamera.FRAME_FORMAT_YUYV}) {
            for (Size size : UVCCamera.getSupportedSize(
                    format == UVCCamera.FRAME_FORMAT_MJPEG
                            ? UVCCamera.UVC_VS_FRAME_MJPEG : UVCCamera.UVC_VS_FRAME_UNCOMPRESSED,
                    camera.getSupportedSize())) {
                supported.add(new UvcSizeSelector.Mode(size.width, size.height, format));
            }
        }
        if (continuousPreview(device)) {
            /* Continuous preview devices stay at 800x600 or below. */
            supported.removeIf(mode -> mode.width > 800 || mode.height > 600);
        }
        // Also reached when the 800x600 cap removed every reported size. In that case 640x480 in
        // both formats is tried.
        if (supported.isEmpty()) {
            supported.add(new UvcSizeSelector.Mode(640, 480, UVCCamera.FRAME_FORMAT_MJPEG));
            supported.add(new UvcSizeSelector.Mode(640, 480, UVCCamera.FRAME_FORMAT_YUYV));
        }
        UvcSizeSelector.Mode selectedMode = null;
        // Modes are tried in the order UvcSizeSelector gives for the wanted size; the first one
        // setPreviewSize accepts wins. Each rejection overwrites lastFailure, and the throw below
        // reaches failCapture through dispatchOpen.
        for (UvcSizeSelector.Mode mode : UvcSizeSelector.order(supported, width, height)) {
            try {
                camera.setPreviewSize(mode.width, mode.height, UVCCamera.DEFAULT_PREVIEW_MIN_FPS,
                        UVCCamera.DEFAULT_PREVIEW_MAX_FPS, mode.format, UVCCamera.DEFAULT_BANDWIDTH);
                selectedMode = mode; break;
            } catch (IllegalArgumentException ignored) {
                lastFailure = "预览格式不可用: " + mode.width + "x" + mode.height
                        + " format=" + mode.format;
            }
        }
        if (selectedMode == null) throw new IllegalStateException("No supported UVC preview mode");
        if (!captureCurrent(currentSession, epoch)) return;
        final UvcSizeSelector.Mode mode = selectedMode;
        /* Preview images are discarded; frames are taken from the frame callback. */
        previewReader = ImageReader.newInstance(mode.width, mode.height,
                PixelFormat.RGBA_8888, 2);
        previewReader.setOnImageAvailableListener(reader -> {
            try {
                Image image = reader.acquireLatestImage();
                if (image != null) image.close();
            } catch (IllegalStateException ignored) { }
        }, drain);
        camera.setPreviewDisplay(previewReader.getSurface());
        // A fresh gate per stream means acknowledgements for an older stream's frame ids do not
        // match.
        FrameGate gate = new FrameGate();
        /* Frames arrive as NV21 and are sent to the page as base64 JPEG. */
        currentGate = gate;
        camera.setFrameCallback(frame -> frame(
                frame, mode, currentSession, epoch, gate),
                UVCCamera.PIXEL_FORMAT_NV21);
        // lastMode records the chosen size and format for diagnostics.
        lastMode = mode.width + "x" + mode.height
                + (mode.format == UVCCamera.FRAME_FORMAT_MJPEG ? " MJPEG" : " YUYV");
        lastState = "等待首帧 " + lastMode;
        camera.startPreview();
        // streamStarts counts only starts that are still current once startPreview returns.
        if (captureCurrent(currentSession, epoch)) streamStarts.incrementAndGet();
    }

    /**
     * Frames are dropped when they come within 65 ms of the last accepted one or while an earlier
     * frame is unacknowledged. At 30 fps (0, 33, 66 ms) frame 33 is dropped and frame 66 passes if
     * acked, so at most about 15 frames a second reach the page.
     */
    private void frame(ByteBuffer frame, UvcSizeSelector.Mode mode,
                       long frameSession, long frameEpoch, FrameGate gate) {
        if (!captureCurrent(frameSession, frameEpoch)) return;
        framesReceived.incrementAndGet();
        long now = SystemClock.elapsedRealtime();
        if (now - gate.lastFrameAt < 65 || !gate.pending.compareAndSet(false, true)) return;
        gate.lastFrameAt = now;
        try {
            // The duplicate is rewound, so the whole buffer is read from the start without moving
            // the callback buffer's own position.
            ByteBuffer input = frame.duplicate();
            ((Buffer) input).rewind();
            // NV21 takes 1.5 bytes per pixel; 800x600 needs 720000 bytes. Extra bytes are ignored
            // and a shorter buffer throws.
            int expectedLength = mode.width * mode.height * 3 / 2;
            if (input.remaining() < expectedLength) {
                throw new IllegalStateException(
                        "Incomplete NV21 frame: " + input.remaining() + "/" + expectedLength);
            }
            byte[] bytes = new byte[expectedLength];
            input.get(bytes);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            YuvImage image = new YuvImage(bytes, ImageFormat.NV21,
                    mode.width, mode.height, null);
            // JPEG quality is 95 for widths of 1920 or more and 85 otherwise.
            if (!image.compressToJpeg(new Rect(0, 0, mode.width, mode.height),
                    mode.width >= 1920 ? 95 : 85, jpeg)) {
                throw new IllegalStateException("JPEG encoding failed");
            }
            String encoded = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
            // The id is stored in the gate before posting, so an ack for this frame can match as
            // soon as the page receives it.
            long currentFrameId = frameSequence.incrementAndGet();
            gate.frameId = currentFrameId;
            main.post(() -> {
                // A stale capture or missing port releases the gate so it does not stay pending.
                if (!captureCurrent(frameSession, frameEpoch) || port == null) {
                    gate.pending.set(false);
                    return;
                }
                // With pendingFrameAfter at -1, any frame answers the waiting call. A continuous
                // request needs a newer id and keeps its own timer until then.
                boolean satisfiesPending = pendingCall != null
                        && currentFrameId > pendingFrameAfter;
                if (pendingCall == null || satisfiesPending) cancelFirstFrameTimer();
                lastState = "正在采集 " + mode.width + "x" + mode.height
                        + (mode.format == UVCCamera.FRAME_FORMAT_MJPEG ? " MJPEG" : " YUYV");
                if (satisfiesPending) {
                    // Counts only continuous-preview requests, the only ones that set
                    // pendingFrameAfter to 0 or more.
                    if (pendingFrameAfter >= 0) continuousFrames.incrementAndGet();
                    String callId = pendingCall;
                    pendingCall = null; pendingConfiguration = false;
                    pendingFrameAfter = -1L;
                    // The result is posted before the frame message, so the page receives the
                    // reply ahead of the image it describes.
                    result(callId, "sessionId", frameSession, "width", mode.width,
                            "height", mode.height, "captureEpoch", frameEpoch,
                            "frameId", currentFrameId,
                            "capturePolicy", continuousPreview(selected)
                                    ? "continuous-preview"
                                    : "resolution-switch");
                }
                if (send(json("type", "frame", "sessionId", frameSession,
                        "frameId", currentFrameId,
                        "width", mode.width, "height", mode.height,
                        "captureEpoch", frameEpoch, "jpeg", encoded))) {
                    framesSent.incrementAndGet();
                }
            });
        } catch (RuntimeException encodingFailure) {
            // An encoding failure releases the gate and records the error; the page gets no
            // message for this frame.
            gate.pending.set(false);
            lastFailure = encodingFailure.getClass().getSimpleName()
                    + ": " + encodingFailure.getMessage();
        }
    }

    /**
     * Fails the waiting call with errorName and, if asked and a session existed, posts "ended". It
     * then clears all session state. With no session it still bumps the epoch and posts a physical
     * close.
     */
    private void stopSession(boolean notifyPage, String message, String errorName) {
        long stopped = sessionId;
        if (pendingCall != null) {
            error(pendingCall, errorName, message);
            pendingCall = null;
        }
        if (notifyPage && stopped != 0) {
            send(json("type", "ended", "sessionId", stopped,
                    "message", message, "errorName", errorName));
        }
        sessionId = 0; selected = null; permissionSession = 0;
        requestKey = null; pendingConfiguration = false; pendingFrameAfter = -1L;
        // Cancelling the pending intent means a permission result still in flight for this session
        // is never delivered.
        if (permissionIntent != null) permissionIntent.cancel();
        permissionIntent = null;
        captureEpoch.incrementAndGet();
        cancelFirstFrameTimer();
        if (stopped != 0) lastState = message;
        worker.post(this::closePhysical);
    }

    /**
     * Runs on the camera thread. camera is nulled even if destroy throws, so the next open starts
     * a new connection.
     */
    private void closePhysical() {
        currentGate = null;
        try {
            if (camera != null) { camera.destroy(); }
        } catch (RuntimeException exception) {
            lastFailure = "close: " + exception.getClass().getSimpleName();
        } finally {
            camera = null;
        }
        if (previewReader != null) { previewReader.close(); previewReader = null; }
        if (monitor != null) { monitor.destroy(); monitor = null; }
        // Recorded after every close so openPhysical can enforce the reopen cooldown.
        lastClosedAt = SystemClock.elapsedRealtime();
    }

    private void cancelFirstFrameTimer() {
        if (firstFrameTimer != null) main.removeCallbacks(firstFrameTimer);
        firstFrameTimer = null;
    }

    /**
     * extra holds alternating String keys and values appended to the result message.
     */
    private void result(String callId, Object... extra) {
        JSONObject message = json("type", "result", "id", callId);
        put(message, extra); send(message);
    }

    private void error(String callId, String name, String text) {
        send(json("type", "error", "id", callId, "errorName", name, "message", text));
    }

    /**
     * Returns false when there is no port or the WebView has left the expected origin. A failed
     * post revokes the whole connection. dispatchOpen and the frame counter depend on this return
     * value.
     */
    private boolean send(JSONObject message) {
        if (port == null || owner == null || !BridgeOrigin.allows(owner.getUrl(), expectedOrigin)) {
            return false;
        }
        try {
            port.postMessage(new WebMessage(message.toString()));
            return true;
        } catch (RuntimeException exception) {
            revoke();
            return false;
        }
    }

    /**
     * Every message starts with version 1. pairs must alternate String keys and values, so it
     * needs an even count.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        put(object, "version", 1);
        put(object, pairs);
        return object;
    }

    /**
     * JSONException, for example from a non-finite number, is rethrown unchecked so callers need
     * no try block.
     */
    private static void put(JSONObject object, Object... pairs) {
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                object.put((String) pairs[index], pairs[index + 1]);
            }
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
    }
}

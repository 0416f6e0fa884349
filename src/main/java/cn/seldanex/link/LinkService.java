/*
 * Runs a foreground Android service that listens for a desktop peer on every route ROUTES returns,
 * with each route in its own retrying loop thread that calls listen, mtp or accessory. onCreate
 * opens the local socket endpoint and keeps a renewing partial wake lock. It then opens the
 * message store on a background thread and starts the route loops only after core exists. Every
 * route hands its channel to serve, which runs the handshake, retires the currently active
 * connection and runs Core while holding sessionLock, so one session runs the core at a time.
 * reconnect and onDestroy close tracked channels and interrupt threads so that loops either
 * restart or exit.
 */
package cn.seldanex.link;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.sollaren.doctorpad.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Receives on every allowed USB route; the handshake decides which connection runs the core. */
public final class LinkService extends Service {
    /**
     * Set only after the endpoint opens, and cleared in onDestroy only while it still points at
     * this instance, so it stays null when startup failed.
     */
    public static volatile LinkService current;
    /**
     * Empty after a successful start; otherwise holds the user-facing message from a failed port
     * bind or a failed message-store open.
     */
    public static volatile String startupError = "";

    public static final UsbRoutePolicy ROUTES = new UsbRoutePolicy("adb,mtp,aoa");
    private static final String SETTINGS = "connection";
    private static final String MODE = "mode";
    private static final String TREE = "tree";
    /**
     * How long a new channel has to finish the handshake and be accepted before the scheduled task
     * in serve closes it.
     */
    private static final int RESPONSE_TIMEOUT_MS = 45_000;
    /**
     * How long a newly authenticated session waits for the previous session to release sessionLock
     * before giving up.
     */
    private static final int SWITCH_TIMEOUT_MS = 12_000;
    /**
     * Interval between wake lock renewals; each acquire lasts twice this long, so one late renewal
     * still leaves the lock held.
     */
    private static final long KEEP_MS = 300_000;

    /**
     * Shown by description while no core is connected; it moves through the startup stages and
     * records a store failure.
     */
    public volatile String error = "正在启动接收";
    public volatile Core core;
    public volatile String active = "";
    public volatile String mtpPreparation = "等待目录授权";
    private PowerManager.WakeLock wake;
    private UsbServiceEndpoint endpoint;
    private volatile boolean running;
    private volatile FrameChannel activeConnection;
    private volatile Thread activeThread;
    private final String mtpSession = Wire.newId();
    private final ReentrantLock sessionLock = new ReentrantLock();
    /**
     * Latest status text for each route, keyed by route name, listed by description.
     */
    private final Map<String, String> notes = new ConcurrentHashMap<>();
    /**
     * Channels and folders that reconnect closes; close removes an entry before closing it.
     */
    private final Set<Closeable> resources = Collections.synchronizedSet(new HashSet<>());
    /**
     * Threads that reconnect interrupts; both adding and iterating happen under the list's own
     * lock.
     */
    private final List<Thread> workers = Collections.synchronizedList(new ArrayList<>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2);
    /**
     * Re-posts itself on the main looper every KEEP_MS while running; onDestroy stops it by
     * clearing running and removing the handler's callbacks.
     */
    private final Runnable renew = new Runnable() {
        @Override public void run() {
            if (!running) return;
            if (wake != null) wake.acquire(2 * KEEP_MS);
            handler.postDelayed(this, KEEP_MS);
        }
    };

    /**
     * Missing settings fall back to "auto"; callers get whatever normalizeMode makes of the stored
     * value.
     */
    public String mode() {
        return ROUTES.normalizeMode(getSharedPreferences(SETTINGS, MODE_PRIVATE)
            .getString(MODE, "auto"));
    }

    /**
     * Returns the core's status while it is connected, otherwise error followed by one line per
     * route, for example "ADB：" plus that route's note, or "等待" before the route has reported
     * anything.
     */
    public String description() {
        Core current = core;
        if (current != null && current.connected()) return current.status;
        StringBuilder text = new StringBuilder(error);
        for (String route : ROUTES.routes()) {
            text.append("\n").append(route.toUpperCase(Locale.ROOT))
                .append("：").append(notes.getOrDefault(route, "等待"));
        }
        return text.toString();
    }

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts a notification on it.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            "usb", "USB 接收服务", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, UsbConnectionActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        startForeground(1, new Notification.Builder(this, "usb")
            .setSmallIcon(R.drawable.ic_usb_link)
            .setContentTitle(getString(R.string.usb_connection_title, getString(R.string.app_name)))
            .setContentText("点击查看电脑连接和设备授权").setContentIntent(open)
            .setOngoing(true).build());
        // A BindException means another process holds port 27185. Any IOException here ends the
        // service before running is set, so no loops start.
        try {
            endpoint = new UsbServiceEndpoint(27185);
        } catch (IOException occupied) {
            startupError = occupied instanceof BindException
                ? "连接失败：USB 端口 27185 已被占用。请先在另一个 App 的 USB 设置中停止连接，再回到本 App 点重新连接。"
                : "连接失败：无法打开本机 USB 接收端口，请重新连接。";
            stopSelf();
            return;
        }
        startupError = "";
        current = this;
        running = true;
        // Writes back the normalized mode so the stored value matches what mode() returns.
        getSharedPreferences(SETTINGS, MODE_PRIVATE).edit().putString(MODE, mode()).apply();
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SeldaNex:unified");
        // With reference counting off, the repeated acquires from renew don't stack, and the
        // single release in onDestroy frees the lock.
        wake.setReferenceCounted(false);
        // The first call acquires immediately and schedules the next renewal.
        renew.run();
        // Route loops start only after core is assigned, because serve and mtp dereference
        // core.store.
        Thread init = new Thread(() -> {
            try {
                // The directory callback fsyncs a directory by opening it read-only through Os; an
                // ErrnoException from open, sync or close becomes an IOException.
                core = new Core(new MessageStore(new File(getFilesDir(), "messages"), directory -> {
                    FileDescriptor descriptor = null;
                    try {
                        descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
                        Os.fsync(descriptor);
                    } catch (ErrnoException problem) {
                        throw new IOException("消息目录同步失败", problem);
                    } finally {
                        if (descriptor != null) try { Os.close(descriptor); }
                        catch (ErrnoException close) { throw new IOException(close); }
                    }
                }));
            } catch (Exception e) {
                error = "消息库打开失败：" + e.getMessage();
                startupError = "连接失败：消息库打开失败。请停止连接后重试。";
                stopSelf();
                return;
            }
            // onDestroy may have run while the store was opening.
            if (!running) return;
            error = ROUTES.routes().size() == 1
                ? "等待 Windows 接收客户端的 ADB 连接" : "等待 Windows 整合版连接；两端选自动即可";
            for (String route : ROUTES.routes()) {
                Thread thread = new Thread(() -> loop(route), "a2w-" + route);
                // Because running is checked inside the lock that reconnect also takes, each loop
                // either starts before that reconnect interrupts the list or is never started.
                synchronized (workers) {
                    if (!running) return;
                    workers.add(thread);
                    thread.start();
                }
            }
        }, "a2w-initialize");
        workers.add(init);
        init.start();
    }

    private void track(Closeable channel) { resources.add(channel); }
    /**
     * Tolerates null and swallows close errors, so reconnect and onDestroy can close every item
     * unconditionally.
     */
    private void close(Closeable channel) {
        resources.remove(channel);
        if (channel != null) try { channel.close(); } catch (IOException ignored) { }
    }

    /**
     * Reruns the route's receiver after each return or exception until running is false, recording
     * the failure message as that route's note.
     */
    private void loop(String route) {
        while (running) {
            try {
                if (route.equals("adb")) listen();
                else if (route.equals("mtp")) mtp();
                else accessory();
            } catch (Exception e) {
                if (running) {
                    notes.put(route, String.valueOf(e.getMessage()));
                    // aoa throws its waiting message on every pass while no accessory is attached,
                    // so that message is kept out of the log.
                    if (!route.equals("aoa") || !String.valueOf(e.getMessage()).startsWith("等待 Windows"))
                        Log.w("A2W-Unified", route + " stopped", e);
                }
            }
            // Clears an interrupt left by reconnect so the sleep below pauses instead of returning
            // at once.
            Thread.interrupted();
            // 1.5 s back-off between attempts; an interrupt cuts it short.
            if (running) try { Thread.sleep(1_500); } catch (InterruptedException ignored) { }
        }
    }

    /** Authenticate first, then kill the retired route before starting Core. */
    private void serve(FrameChannel channel, String physical) throws IOException {
        // The channel is not yet tracked, so it is closed here directly.
        if (!running || !ROUTES.allows(physical)) {
            channel.close();
            throw new IOException("连接方式不可用");
        }
        track(channel);
        // Closing the channel on timeout unblocks a handshake that has stalled. The timer is
        // cancelled once the claim is accepted, so a long-running session is never cut by it.
        ScheduledFuture<?> timeout = timers.schedule(() -> close(channel), RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        try {
            UnifiedHandshake.Claim claim = UnifiedHandshake.await(channel, physical,
                core.store.identity, mode());
            // Closing the old channel and interrupting its thread makes its core.run return and
            // release sessionLock, which this thread then waits up to SWITCH_TIMEOUT_MS to take.
            FrameChannel retired = activeConnection;
            if (retired != null && retired != channel) {
                try { retired.close(); } catch (IOException ignored) { }
                Thread oldThread = activeThread;
                if (oldThread != null) oldThread.interrupt();
            }
            boolean switched;
            try {
                switched = sessionLock.tryLock(SWITCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before converting the cancellation into an
                // IOException.
                Thread.currentThread().interrupt();
                throw new IOException("切换被取消", interrupted);
            }
            if (!switched) throw new IOException("上一会话尚未退出，暂不重复打开接收核心");
            try {
                if (!running) throw new IOException("接收已停止");
                // core.run uses the channel returned by claim.accept, not necessarily the raw
                // channel.
                FrameChannel selected = claim.accept(mode());
                timeout.cancel(false);
                activeConnection = channel;
                activeThread = Thread.currentThread();
                active = physical;
                core.connectedStatus = "已连接 · " + physical.toUpperCase(Locale.ROOT) + " · USB 双向通信";
                notes.put(physical, "两端已协商，正在收发");
                Log.i("A2W-Unified", physical + " claim accepted; starting core");
                core.run(selected);
            } finally {
                // A newer session may already have replaced these fields, so they are cleared only
                // while they still refer to this channel.
                if (activeConnection == channel) {
                    activeConnection = null;
                    activeThread = null;
                    active = "";
                }
                sessionLock.unlock();
            }
        } finally {
            // Also covers failures before the lock: the timer is cancelled and the channel is
            // untracked and closed on every exit.
            timeout.cancel(false);
            close(channel);
        }
    }

    /**
     * A SocketTimeoutException from accept only sends the loop back to recheck running.
     */
    private void listen() throws IOException {
        notes.put("adb", "本机接收就绪；等待电脑 USB 调试连接");
        while (running) {
            Socket socket;
            try { socket = endpoint.accept(); }
            catch (SocketTimeoutException waiting) { continue; }
            // Each connection is served on its own thread, so a newer one can authenticate and
            // retire the session still running.
            new Thread(() -> {
                // The session thread closes the socket even when serve fails early.
                try { serve(new FrameChannel.Stream(socket), "adb"); }
                catch (IOException ordinary) { notes.put("adb", String.valueOf(ordinary.getMessage())); }
                finally { try { socket.close(); } catch (IOException ignored) { } }
            }, "a2w-adb-session").start();
        }
    }

    private void mtp() throws IOException {
        // An empty TREE value means no folder has been granted yet; the route loop reports it and
        // retries after its pause.
        String saved = getSharedPreferences(SETTINGS, MODE_PRIVATE).getString(TREE, "");
        if (saved.isEmpty()) throw new IOException("首次请选择 Documents 并允许目录读写");
        try (AsyncFolder folder = AsyncFolder.open(
            () -> new SafFolder(this, Uri.parse(saved)))) {
            track(folder);
            try {
                // Lists the folder, then writes and reads back this side's hello to prove read and
                // write access before the Mailbox constructor waits for the peer.
                folder.list();
                // mtpSession is fixed for the service's lifetime, so every Mailbox built here uses
                // the same session, and packets for it survive the constructor's purge across
                // retries.
                String session = mtpSession;
                folder.write("a2w-android.hello", Mailbox.beacon(core.store.identity, session));
                Mailbox.parseBeacon(folder.read("a2w-android.hello", 68));
                mtpPreparation = "本机信箱写入读回通过；实际连接以双向握手为准";
                notes.put("mtp", mtpPreparation);
                serve(new Mailbox(folder, core.store.identity, session, "android"), "mtp");
            } finally {
                resources.remove(folder);
            }
        }
    }

    /**
     * Returns the one attached accessory whose manufacturer, model ("UnifiedTextLink" or
     * "TextLink") and version "1" match, or null; two matches throw.
     */
    static UsbAccessory compatibleAccessory(UsbManager manager) throws IOException {
        UsbAccessory selected = null;
        UsbAccessory[] attached = manager.getAccessoryList();
        if (attached != null) for (UsbAccessory item : attached) {
            if ("SeldaNex".equals(item.getManufacturer())
                && ("UnifiedTextLink".equals(item.getModel()) || "TextLink".equals(item.getModel()))
                && "1".equals(item.getVersion())) {
                if (selected != null) throw new IOException("发现多个匹配配件");
                selected = item;
            }
        }
        return selected;
    }

    private void accessory() throws IOException {
        UsbManager manager = getSystemService(UsbManager.class);
        UsbAccessory found = compatibleAccessory(manager);
        // loop recognizes this message prefix and does not log it.
        if (found == null) throw new IOException("等待 Windows 切换到 AOA");
        if (!manager.hasPermission(found)) throw new IOException("请打开本应用并允许 USB 配件访问");
        serve(AccessoryChannel.open(manager, found), "aoa");
    }

    /**
     * Closes the active channel, interrupts its thread, closes every tracked resource and
     * interrupts every worker; route loops then restart, or exit if running is false.
     */
    public void reconnect() {
        FrameChannel channel = activeConnection;
        if (channel != null) try { channel.close(); } catch (IOException ignored) { }
        Thread thread = activeThread;
        if (thread != null) thread.interrupt();
        Closeable[] retired;
        // Takes a snapshot under the set's lock because close removes entries from resources.
        synchronized (resources) { retired = resources.toArray(new Closeable[0]); }
        for (Closeable item : retired) close(item);
        synchronized (workers) {
            for (Thread worker : workers) worker.interrupt();
        }
    }

    /**
     * reconnect makes every route redo its handshake under the new mode.
     */
    public void setMode(String value) {
        getSharedPreferences(SETTINGS, MODE_PRIVATE).edit()
            .putString(MODE, ROUTES.normalizeMode(value)).apply();
        reconnect();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks to be restarted after being killed only when startup succeeded.
        return running ? START_STICKY : START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Cleared first so that loops and renew stop rather than retry while reconnect closes
        // everything.
        running = false;
        handler.removeCallbacksAndMessages(null);
        reconnect();
        // shutdownNow drops any pending handshake timeouts.
        timers.shutdownNow();
        close(endpoint);
        // The timed acquire may already have expired, so isHeld is checked before release.
        if (wake != null && wake.isHeld()) wake.release();
        if (current == this) current = null;
        super.onDestroy();
    }
}

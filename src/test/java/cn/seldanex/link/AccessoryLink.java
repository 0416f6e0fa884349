package cn.seldanex.link;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.sollaren.doctorpad.testing.DirectorySyncLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The host's part of a USB accessory: openAccessory hands the app a descriptor whose reads and
 * writes go through one end of a loopback socket pair; the PC's end waits in pcEnds. The attached
 * accessories are set by the test, and permission requests are recorded.
 */
public final class AccessoryLink {
    /**
     * Set by the test and returned as is, so null means nothing is attached. It is volatile
     * because the service's threads read it.
     */
    public static volatile UsbAccessory[] attached;
    /**
     * Holds one PC end per openAccessory call, in call order. Tests poll it to act as the PC.
     */
    public static final BlockingQueue<Socket> pcEnds = new LinkedBlockingQueue<>();
    public static final List<UsbAccessory> requested = new CopyOnWriteArrayList<>();
    /**
     * FileDescriptor does not override equals, so lookups succeed only with the same object that
     * getFileDescriptor returned at open.
     */
    private static final Map<FileDescriptor, Socket> tabletEnds = new ConcurrentHashMap<>();

    private AccessoryLink() {}

    /** Detaches everything and closes both ends of every accessory opened. */
    public static void reset() throws IOException {
        attached = null;
        requested.clear();
        // Both ends are closed before the collections are cleared, so no socket outlives the test.
        for (Socket end : pcEnds) end.close();
        for (Socket end : tabletEnds.values()) end.close();
        pcEnds.clear();
        tabletEnds.clear();
    }

    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        @Implementation @Override protected UsbAccessory[] getAccessoryList() { return attached; }

        @Implementation protected void requestPermission(UsbAccessory accessory, PendingIntent result) {
            requested.add(accessory);
        }

        @Implementation @Override protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            // The descriptor is used only as the map key and as the open/closed flag. All data
            // goes through the socket.
            ParcelFileDescriptor descriptor = super.openAccessory(accessory);
            // Port 0 picks any free port. The backlog of 1 is enough for the single connection
            // made below.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // The connect runs before accept. It completes into the backlog, so accept on this
                // same thread returns at once instead of blocking.
                pcEnds.add(new Socket(server.getInetAddress(), server.getLocalPort()));
                Socket tablet = server.accept();
                // Short waits let a read notice that the app closed its descriptor.
                tablet.setSoTimeout(100);
                tabletEnds.put(descriptor.getFileDescriptor(), tablet);
            } catch (IOException e) {
                // openAccessory cannot throw IOException, so it is wrapped.
                throw new IllegalStateException(e);
            }
            return descriptor;
        }
    }

    /** Also lets the message store sync its directory, as DirectorySyncLinux does. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Descriptors extends DirectorySyncLinux {
        /**
         * Blocks until data arrives. It throws EIO for an unknown descriptor, a closed one, or a
         * socket error.
         */
        @Implementation
        protected int read(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException {
            Socket socket = tabletEnds.get(fd);
            while (socket != null && fd.valid()) {
                try {
                    // End of stream (-1) is returned as 0 bytes read.
                    return Math.max(socket.getInputStream().read(bytes, offset, count), 0);
                } catch (SocketTimeoutException idle) {
                    // Checks again whether the descriptor is still open.
                } catch (IOException e) {
                    break;
                }
            }
            throw new ErrnoException("read", OsConstants.EIO);
        }

        @Implementation
        protected int write(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException {
            Socket socket = tabletEnds.get(fd);
            try {
                // An unknown or closed descriptor fails the same way as a socket error.
                if (socket == null || !fd.valid()) throw new IOException("closed");
                socket.getOutputStream().write(bytes, offset, count);
                // A socket write either sends everything or throws, so the full count is reported.
                return count;
            } catch (IOException e) {
                throw new ErrnoException("write", OsConstants.EIO);
            }
        }
    }
}

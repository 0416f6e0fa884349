/*
 * Opens the USB accessory as a FrameChannel. Its file descriptor is wrapped in streams that call
 * Os.read and Os.write directly, and these are handed to AsyncUsbChannel. A static busy flag
 * permits one channel at a time. The flag is cleared here on failure, or by the release callback
 * that AsyncUsbChannel runs once both its worker threads have exited, so an open attempted while
 * old threads remain fails with IOException.
 */
package cn.seldanex.link;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AccessoryChannel {
    private static final AtomicBoolean busy = new AtomicBoolean();
    private AccessoryChannel() {}

  /**
   * 打开唯一的 USB 配件通道；上次通道的工作线程全部退出前不允许再次打开。
   */
  public static FrameChannel open(UsbManager manager, UsbAccessory accessory) throws IOException {
        // compareAndSet claims the flag atomically, so two concurrent callers cannot both get past
        // this check.
        if (!busy.compareAndSet(false, true))
            throw new IOException("上次 USB 调用尚未结束，请重新插线后重试");
        ParcelFileDescriptor pfd = null;
        try {
            pfd = manager.openAccessory(accessory);
            if (pfd == null) throw new IOException("无法打开 USB 配件");
            final FileDescriptor fd = pfd.getFileDescriptor();
            InputStream in = new InputStream() {
                @Override public int read() { throw new UnsupportedOperationException("USB 只使用整包读取"); }
                @Override public int read(byte[] b, int offset, int length) throws IOException {
                    try {
                        int read = Os.read(fd, b, offset, length);
                        // A zero-byte read is returned as -1, so callers see end of stream rather
                        // than an empty packet.
                        return read == 0 ? -1 : read;
                    } catch (ErrnoException exception) {
                        throw new IOException("USB 读取失败", exception);
                    }
                }
            };
            OutputStream out = new OutputStream() {
                @Override public void write(int b) throws IOException { write(new byte[]{(byte) b}); }
                @Override public void write(byte[] b, int offset, int length) throws IOException {
                    while (length > 0) {
                        try {
                            // Each system write is capped at 16384 bytes, and a partial write
                            // advances offset and loops; for example, 20000 bytes go out as 16384
                            // then 3616 when both complete fully.
                            int written = Os.write(fd, b, offset, Math.min(length, 16384));
                            if (written <= 0) throw new EOFException("USB 写入中断");
                            offset += written;
                            length -= written;
                        } catch (ErrnoException exception) {
                            throw new IOException("USB 写入失败", exception);
                        }
                    }
                }
            };
            // The descriptor becomes the channel's close target, and the lambda frees the busy
            // flag only when the channel's workers finish.
            return new AsyncUsbChannel(in, out, pfd, () -> busy.set(false));
        } catch (IOException | RuntimeException e) {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException close) {
                    e.addSuppressed(close);
                }
            }
            // When a failure happens before a channel exists, the descriptor is closed and the
            // flag is released here, because no release callback will ever run.
            busy.set(false);
            throw e;
        }
  }
}

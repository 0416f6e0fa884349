/*
 * Stand-in for the UVC camera driver (com.serenegiant.usb.UVCCamera), whose real form negotiates
 * with a USB video device through native code that cannot load on the JVM. This one advertises a
 * few MJPEG and YUYV modes, refuses a mode it does not advertise, and after startPreview delivers
 * NV21 frames of the negotiated size to the frame callback on its own thread. It draws nothing on
 * the preview surface. Written from this app's callers only.
 */
package com.serenegiant.usb;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int UVC_VS_FRAME_UNCOMPRESSED = 4;
    public static final int UVC_VS_FRAME_MJPEG = 6;
    public static final int PIXEL_FORMAT_NV21 = 5;
    public static final int DEFAULT_PREVIEW_MIN_FPS = 1;
    public static final int DEFAULT_PREVIEW_MAX_FPS = 30;
    public static final float DEFAULT_BANDWIDTH = 1.0f;

    /** Frame type, then the sizes of that type: "type:WxH,WxH;type:...". */
    private static final String ADVERTISED =
        UVC_VS_FRAME_MJPEG + ":1920x1080,1280x720,640x480;" + UVC_VS_FRAME_UNCOMPRESSED + ":640x480,320x240";

    private USBMonitor.UsbControlBlock block;
    private int width, height, maxFps;
    private IFrameCallback callback;
    private Thread streaming;
    private volatile boolean previewing;

    public synchronized void open(USBMonitor.UsbControlBlock controlBlock) {
        if (controlBlock == null || controlBlock.getConnection() == null)
            throw new IllegalStateException("No USB connection");
        block = controlBlock;
    }

    public synchronized UsbDevice getDevice() { return block == null ? null : block.getDevice(); }

    /**
     * Returns the same fixed modes for any opened device, as "type:WxH" text. The real driver
     * reports the device's own modes as JSON, which its static getSupportedSize parses.
     */
    public synchronized String getSupportedSize() { return block == null ? null : ADVERTISED; }

    public static List<Size> getSupportedSize(int type, String supported) {
        List<Size> sizes = new ArrayList<>();
        if (supported == null) return sizes;
        for (String group : supported.split(";")) {
            String[] parts = group.split(":");
            if (parts.length != 2 || Integer.parseInt(parts[0]) != type) continue;
            for (String size : parts[1].split(",")) {
                String[] dimensions = size.split("x");
                sizes.add(new Size(type, Integer.parseInt(dimensions[0]), Integer.parseInt(dimensions[1])));
            }
        }
        return sizes;
    }

    public synchronized void setPreviewSize(int width, int height, int minFps, int maxFps, int format,
                                            float bandwidth) {
        if (block == null) throw new IllegalStateException("Camera not open");
        int type = format == FRAME_FORMAT_MJPEG ? UVC_VS_FRAME_MJPEG
            : format == FRAME_FORMAT_YUYV ? UVC_VS_FRAME_UNCOMPRESSED : -1;
        boolean advertised = false;
        for (Size size : getSupportedSize(type, ADVERTISED))
            advertised |= size.width == width && size.height == height;
        if (!advertised || minFps < 1 || maxFps < minFps || bandwidth <= 0)
            throw new IllegalArgumentException("Unsupported preview mode " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.maxFps = Math.min(maxFps, DEFAULT_PREVIEW_MAX_FPS);
    }

    public void setPreviewTexture(SurfaceTexture texture) { }

    public void setPreviewDisplay(Surface surface) { }

    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        // Any pixel format other than NV21 throws here. The real driver also delivers other
        // formats, such as RGB565, RGBX or YUV420SP.
        if (callback != null && pixelFormat != PIXEL_FORMAT_NV21)
            throw new IllegalArgumentException("Only NV21 frames are delivered");
        this.callback = callback;
    }

    public synchronized void startPreview() {
        if (block == null || width == 0) throw new IllegalStateException("Preview size not set");
        if (previewing) return;
        previewing = true;
        ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 3 / 2);
        int luma = width * height;
        // A grey ramp in Y and neutral chroma, so an encoded frame has visible content.
        for (int i = 0; i < luma; i++) frame.put((byte) (i % width * 255 / width));
        while (frame.hasRemaining()) frame.put((byte) 128);
        long interval = 1000L / maxFps;
        streaming = new Thread(() -> {
            while (previewing) {
                IFrameCallback target;
                synchronized (this) { target = callback; }
                if (target != null) {
                    frame.clear();
                    target.onFrame(frame);
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }, "uvc-stand-in-preview");
        streaming.setDaemon(true);
        streaming.start();
    }

    public void stopPreview() {
        Thread running;
        synchronized (this) {
            previewing = false;
            running = streaming;
            streaming = null;
        }
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join(1_000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void destroy() {
        stopPreview();
        synchronized (this) {
            callback = null;
            block = null;
        }
    }
}

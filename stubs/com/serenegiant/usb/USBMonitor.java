/*
 * Stand-in for the UVC camera driver's USB monitor (com.serenegiant.usb), whose real form drives a
 * USB device through native code. This one only opens the device the app has already chosen,
 * through the system UsbManager. Written from this app's callers only.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public final class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock controlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock controlBlock);
        void onCancel(UsbDevice device);
    }

    public static final class UsbControlBlock {
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() { return device; }

        public synchronized UsbDeviceConnection getConnection() { return connection; }

        public synchronized void close() {
            if (connection != null) connection.close();
            connection = null;
        }
    }

    private final UsbManager manager;
    private final OnDeviceConnectListener listener;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        manager = context.getSystemService(UsbManager.class);
        this.listener = listener;
    }

    /** Needs the USB permission already granted; opening fails with SecurityException otherwise. */
    public UsbControlBlock openDevice(UsbDevice device) {
        if (!manager.hasPermission(device)) throw new SecurityException("USB permission not granted");
        UsbControlBlock block = new UsbControlBlock(device, manager.openDevice(device));
        listener.onConnect(device, block, true);
        return block;
    }

    /**
     * Empty in this stub; the driver's destroy unregisters the monitor and closes the devices it
     * opened.
     */
    public void destroy() { }
}

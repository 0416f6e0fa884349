/*
 * Stand-in for the UVC camera driver's mode description (com.serenegiant.usb), which ships with a
 * native library that cannot load on the JVM. Written from this app's callers only.
 */
package com.serenegiant.usb;

public class Size {
    public final int type;
    public final int width;
    public final int height;

    public Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}

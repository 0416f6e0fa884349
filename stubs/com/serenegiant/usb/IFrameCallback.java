/*
 * Stand-in for the UVC camera driver's frame callback (com.serenegiant.usb). Written from this
 * app's callers only.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /** The buffer holds one frame and is valid only during the call. */
    void onFrame(ByteBuffer frame);
}

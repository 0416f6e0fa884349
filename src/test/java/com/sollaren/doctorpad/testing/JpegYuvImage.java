/*
 * Replaces YuvImage.compressToJpeg under Robolectric: each NV21 pixel inside rect becomes an
 * opaque ARGB value in a Bitmap of the rect's size, and that Bitmap's JPEG compression writes to
 * the stream and gives the result.
 */
package com.sollaren.doctorpad.testing;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The host's part: Robolectric's YuvImage encodes nothing, so NV21 is encoded through Bitmap. */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Only NV21 is handled; any other format returns false and writes nothing.
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        int width = real.getWidth();
        int[] strides = real.getStrides();
        // Without strides, each row of both planes is taken as width bytes, and the chroma plane
        // starts right after the height luma rows.
        int lumaStride = strides == null ? width : strides[0];
        int chromaStride = strides == null ? width : strides[1];
        int chromaStart = lumaStride * real.getHeight();
        byte[] data = real.getYuvData();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = data[y * lumaStride + x] & 0xff;
                // One interleaved V,U pair serves each 2x2 block. For x=5, y=3 the pair is at
                // chromaStart + chromaStride + 4, with V first as NV21 stores it.
                int chroma = chromaStart + (y / 2) * chromaStride + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) { return (int) Math.max(0, Math.min(255, value)); }
}

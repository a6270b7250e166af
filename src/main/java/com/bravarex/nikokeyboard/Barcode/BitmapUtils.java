/*
 * Converts an NV21 camera frame into a Bitmap. It JPEG-compresses the frame through YuvImage,
 * decodes the result, and then rotates it upright by the frame's rotation.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Turns camera frames into bitmaps.
 */
public class BitmapUtils {

    /** The NV21 frame as an upright bitmap. */
    public static Bitmap getBitmap(ByteBuffer data, FrameMetadata metadata) {
        // array() needs a buffer backed by an accessible array, such as one made by
        // ByteBuffer.wrap over the camera's byte array.
        YuvImage image = new YuvImage(data.array(), ImageFormat.NV21, metadata.getWidth(), metadata.getHeight(), null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The whole frame is compressed at quality 80 out of 100.
        image.compressToJpeg(new Rect(0, 0, metadata.getWidth(), metadata.getHeight()), 80, stream);
        byte[] jpeg = stream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A failed decode returns null to the caller. A rotation of 0 skips the rotated copy.
        if (bitmap == null || metadata.getRotation() == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(metadata.getRotation());
        // For 90 or 270 degrees the sides swap: a 640x480 frame turned 90 degrees comes back as
        // 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}

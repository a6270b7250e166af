// Stand-in for ML Kit's barcode scanner, which needs Android's native libraries and Google's
// start-up provider and cannot run here. It decodes every barcode in the image for real with ZXing
// core (QR codes with its multi QR reader, which keeps codes apart, then the other formats); the
// display value is ZXing's parsed form of the raw value.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    private static final Map<DecodeHintType, Object> OTHER_FORMATS = new EnumMap<>(DecodeHintType.class);

    static {
        OTHER_FORMATS.putAll(HINTS);
        OTHER_FORMATS.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.complementOf(EnumSet.of(BarcodeFormat.QR_CODE)));
    }

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        Map<String, Barcode> barcodes = new LinkedHashMap<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminance(image)));
            decode(new QRCodeMultiReader(), bitmap, HINTS, barcodes);
            decode(new GenericMultipleBarcodeReader(new MultiFormatReader()), bitmap, OTHER_FORMATS, barcodes);
        } catch (RuntimeException e) {
            return Tasks.forException(new MlKitException("Barcode scanning failed", e));
        }
        return Tasks.forResult(new ArrayList<>(barcodes.values()));
    }

    /** Adds each code the reader finds that is not yet in barcodes, keyed by its text. */
    private static void decode(MultipleBarcodeReader reader, BinaryBitmap bitmap, Map<DecodeHintType, Object> hints,
                               Map<String, Barcode> barcodes) {
        try {
            for (Result result : reader.decodeMultiple(bitmap, hints)) {
                barcodes.putIfAbsent(result.getText(), new Barcode(result.getText(), ResultParser.parseResult(result).getDisplayResult()));
            }
        } catch (NotFoundException e) {
            // None of these codes in this image: an empty result, as the real scanner gives.
        }
    }

    public void close() {
    }

    private static LuminanceSource luminance(InputImage image) {
        Bitmap bitmap = image.getBitmap();
        int width = image.getWidth();
        int height = image.getHeight();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new RGBLuminanceSource(width, height, pixels);
        }
        ByteBuffer buffer = image.getByteBuffer().duplicate();
        buffer.rewind();
        byte[] nv21 = new byte[buffer.remaining()];
        buffer.get(nv21);
        return new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
    }
}

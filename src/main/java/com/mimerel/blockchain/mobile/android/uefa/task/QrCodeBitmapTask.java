/*
 * Renders a text payload as a QR code bitmap off the UI thread and passes it to a listener.
 * buildQrBitmap encodes with ZXing at a target side of 30 mm converted to device pixels. The first
 * attempt is pinned to QR version 2; if that encode throws, it tries again without a version. The
 * module matrix is then copied pixel by pixel into an RGB_565 bitmap. When both encodes fail, the
 * listener receives null.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ResourceUtils;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeBitmapTask extends AsyncTask<Void, Void, Bitmap> {

  private Context context;
  private String content;
  private QrBitmapListener listener;

  public QrCodeBitmapTask(Context context, String content, QrBitmapListener listener) {
    this.context = context;
    this.content = content;
    this.listener = listener;
  }

  @Override
  protected Bitmap doInBackground(Void... params) {
    return buildQrBitmap(params);
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    notifyBitmapReady(bitmap);
  }

  protected Bitmap buildQrBitmap(Void... params) {
    MultiFormatWriter barcodeWriter = new MultiFormatWriter();
    BitMatrix bitMatrix;
    // The size is truncated to int and used for both width and height, so the code is square; for
    // example 472.6 becomes 472.
    float qrCodeSize = AppUtils.convertMmToPixels(context, 30.0f);
    try {
      Map<EncodeHintType, Object> hintsMap = new EnumMap<>(EncodeHintType.class);
      hintsMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
      // MARGIN 2 requests a two-module quiet zone, and level H is the highest QR error correction
      // level, which recovers roughly 30% damaged codewords.
      hintsMap.put(EncodeHintType.MARGIN, 2);
      hintsMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
      // Version 2 is a 25×25 module grid. Content that does not fit it at level H throws
      // WriterException and takes the retry path below.
      hintsMap.put(EncodeHintType.QR_VERSION, 2);
      bitMatrix =
          barcodeWriter.encode(content, BarcodeFormat.QR_CODE, (int) qrCodeSize, (int) qrCodeSize,
              hintsMap);
    } catch (WriterException e) {
      AppLogger.logDebug(getClass(), "Write barcode error data too big: ", e);
      try {
        Map<EncodeHintType, Object> hintsMap = new EnumMap<>(EncodeHintType.class);
        hintsMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintsMap.put(EncodeHintType.MARGIN, 2);
        hintsMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // The same hints minus QR_VERSION, so the writer picks the smallest version that fits the
        // content.
        bitMatrix =
            barcodeWriter.encode(content, BarcodeFormat.QR_CODE, (int) qrCodeSize,
                (int) qrCodeSize, hintsMap);
      } catch (WriterException ex) {
        AppLogger.logDebug(getClass(), "Write barcode error: ", ex);
        return null;
      }
    }

    int bitMatrixWidth = bitMatrix.getWidth();
    int bitMatrixHeight = bitMatrix.getHeight();

    int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

    int blackColor = ResourceUtils.getColor(context, android.R.color.black);
    int whiteColor = ResourceUtils.getColor(context, android.R.color.white);
    for (int y = 0; y < bitMatrixHeight; y++) {
      // Pixel (x, y) lands at y * width + x, the row-major layout that setPixels reads with a
      // stride equal to the width.
      int offset = y * bitMatrixWidth;
      for (int x = 0; x < bitMatrixWidth; x++) {
        pixels[offset + x] = bitMatrix.get(x, y) ? blackColor : whiteColor;
      }
    }
    // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for pure black
    // and white.
    Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.RGB_565);
    bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
    return bitmap;
  }

  protected void notifyBitmapReady(Bitmap bitmap) {
    // The listener runs before super.onPostExecute and may receive null.
    listener.onQrBitmapReady(bitmap);
    super.onPostExecute(bitmap);
  }

  public interface QrBitmapListener {
    void onQrBitmapReady(Bitmap bitmap);
  }
}

/*
 * Converts bitmaps to PNG bytes and back. A null bitmap, a null array or an empty array each give
 * null.
 */
package org.solveto.lib.spam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

  public static byte[] bitmapToBytes(Bitmap bitmap) {
    if(bitmap == null) {
      return null;
    }
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // PNG is lossless, so the quality value 100 does not change the output.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    byte[] byteArray = stream.toByteArray();

    return byteArray;
  }

  public static Bitmap bytesToBitmap(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

}

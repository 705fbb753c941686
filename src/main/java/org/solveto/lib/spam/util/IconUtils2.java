/*
 * Converts a platform Icon, a type added in API 23, to a Bitmap by loading its drawable and
 * handing it to IconUtils. A null icon gives null.
 */
package org.solveto.lib.spam.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

@TargetApi(23)
public class IconUtils2 {

  public static Bitmap lgIconToBitmap(Context context, Icon lgIcon) {
    if (lgIcon == null) {
      return null;
    }
    return IconUtils.drawableToBitmap(context, lgIcon.loadDrawable(context));
  }

}

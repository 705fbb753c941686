/*
 * Converts CharSequence values to String, keeping a null input as null.
 */
package org.solveto.lib.spam.util;

public class StringUtils {

  public static String toStringOrNull(CharSequence str) {
    if (str == null) {
      return null;
    }
    return str.toString();
  }

  public static String[] toStringArray(CharSequence[] c) {
    String[] retval = null;
    if (c != null) {
      retval = new String[c.length];
      for (int i = 0; i < c.length; i++) {
        // Null elements become empty strings, so the result has the input's length and contains no
        // nulls. A null array still returns null.
        String s = c[i] != null ? c[i].toString() : "";
        retval[i] = s;
      }
    }
    return retval;
  }

}

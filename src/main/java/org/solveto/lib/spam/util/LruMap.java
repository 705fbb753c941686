/*
 * Bounded map that removes its eldest entry after any insertion that pushes size past maxSize.
 * This constructor keeps insertion order, so with maxSize 2, putting a third key drops the first
 * key inserted.
 */
package org.solveto.lib.spam.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K, V> extends LinkedHashMap<K, V> {
  int maxSize;

  public LruMap(int maxSize) {
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    boolean tooBig = size() > maxSize;
    return tooBig;
  }

}

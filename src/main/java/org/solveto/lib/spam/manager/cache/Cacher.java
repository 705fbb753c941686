/*
 * Holds one in-memory value together with an expiry time. setCache restarts the expiry window,
 * while setCacheKeepExpiration swaps the value and leaves the expiry time as it was.
 */
package org.solveto.lib.spam.manager.cache;

import java.util.Calendar;
import java.util.Date;

/**
 * Generic cacher and expirator for anything.
 */
public class Cacher<T> {

  int cacheDurationSeconds;
  Date expirationTime;
  T memCache;

  public Cacher(int cacheDurationSeconds) {
    this.cacheDurationSeconds = cacheDurationSeconds;
  }

  public boolean isFresh() {
    boolean fresh = false;
    // Until setCache has run, expirationTime is null, so the cache reports stale.
    if (expirationTime != null) {
      Date cur = new Date();
      // The check is inclusive. With a 60-second duration set at time t, the cache is fresh
      // through exactly t+60s.
      if (!cur.after(expirationTime)) {
        // still valid, cache is fresh
        fresh = true;
      }
    }
    return fresh;
  }

  public T getCache() {
    return memCache;
  }

  public void setCache(T data) {
    memCache = data;
    Calendar c = Calendar.getInstance();
    c.add(Calendar.SECOND, cacheDurationSeconds);
    expirationTime = c.getTime();
  }

  public void setCacheKeepExpiration(T data) {
    memCache = data;
    // No need to update expirationTime
  }

}

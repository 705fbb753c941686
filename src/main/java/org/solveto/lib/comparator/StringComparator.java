package org.solveto.lib.comparator;

import java.util.Comparator;

public class StringComparator implements Comparator<String> {

  @Override
  public int compare(String lhs, String rhs) {
    // Nulls sort first, and the same reference, including two nulls, compares as 0.
    return lhs == rhs ? 0
        : lhs == null ? -1
        : rhs == null ? 1/*lhs is not null and rhs is not null*/
        : lhs.compareTo(rhs);
  }

}

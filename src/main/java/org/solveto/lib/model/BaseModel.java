/*
 * Models expose a key and a rank, and RankComparator orders them by rank. A null rank sorts before
 * any non-null rank, and two null ranks compare equal.
 */
package org.solveto.lib.model;

import java.util.Comparator;

public interface BaseModel {
  public String[] getKey();
  public Comparable getRank();

  public static class RankComparator implements Comparator<BaseModel> {
    @Override
    public int compare(BaseModel lhs, BaseModel rhs) {
      Comparable lRank = lhs.getRank();
      Comparable rRank = rhs.getRank();
      return lRank == null && rRank == null ? 0
          : lRank == null ? -1
          : rRank == null ? 1 /*lRank != null && rRank != null*/
          : lRank.compareTo(rRank);
    }
  }

}

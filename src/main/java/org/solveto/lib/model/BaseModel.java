package org.solveto.lib.model;

import java.util.Comparator;

public interface BaseModel {
  public String[] getKey();
  public Comparable getRank();

  /**
   * Orders by rank ascending, with null ranks first and two nulls equal.
   */
  public static class RankComparator implements Comparator<BaseModel> {
    @Override
    public int compare(BaseModel lhs, BaseModel rhs) {
      Comparable lModel = lhs.getRank();
      Comparable rModel = rhs.getRank();
      return lModel == null && rModel == null ? 0
          : lModel == null ? -1
          : rModel == null ? 1 /*lModel != null && rModel != null*/
          : lModel.compareTo(rModel);
    }
  }

}

/*
 * Pairs a Feature with a probability and that probability's distance from 0.5, so features can be
 * ranked by how strongly they lean either way. Equality and hashing depend only on the feature.
 * The two nested comparators order by the distance: one from strongest to weakest with nulls last,
 * the other from weakest to strongest with nulls first.
 */
package org.solveto.bayes;

import java.util.Comparator;

import org.solveto.bayes.model.Feature;

public class FeatureProb {
    /**
     * Example: prob 0.9 and prob 0.1 both give 0.4, so they rank as equally strong.
     */
    float diffFromNeutral;
    float prob;
    Feature feature;

    public FeatureProb(float prob, Feature feature) {
        // distance from probability 0.5
        this.diffFromNeutral = Math.abs(0.5f - prob);
        this.prob = prob;
        this.feature = feature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeatureProb that = (FeatureProb) o;

        // Equal when both features are null or the features are equal; prob is not compared.
        return !(feature != null ? !feature.equals(that.feature) : that.feature != null);

    }

    @Override
    public int hashCode() {
        return feature != null ? feature.hashCode() : 0;
    }

    public static class ProbComparatorDesc implements Comparator<FeatureProb> {
        @Override
        public int compare(FeatureProb lhs, FeatureProb rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            }
            if (lhs == null) {
                return 1;
            }
            if (rhs == null) {
                return -1;
            } else {
                return Float.compare(rhs.diffFromNeutral, lhs.diffFromNeutral);
            }
        }
    }

    public static class ProbComparator implements Comparator<FeatureProb> {
        @Override
        public int compare(FeatureProb lhs, FeatureProb rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            }
            if (lhs == null) {
                return -1;
            }
            if (rhs == null) {
                return 1;
            } else {
                return Float.compare(lhs.diffFromNeutral, rhs.diffFromNeutral);
            }
        }
    }
}

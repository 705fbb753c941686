package org.solveto.bayes;

import java.util.Collection;
import java.util.Comparator;

/**
 * A feature set with its category and the probability score the classifier gave it. A lesson
 * (no score given) has probability 1.
 */
public class Classification<T, K> {

    private final Collection<T> featureset;
    private final K category;
    private final float probability;

    public Classification(Collection<T> featureset, K category) {
        this(featureset, category, 1.0f);
    }

    public Classification(Collection<T> featureset, K category, float probability) {
        this.featureset = featureset;
        this.category = category;
        this.probability = probability;
    }

    public Collection<T> getFeatureset() {
        return featureset;
    }

    public K getCategory() {
        return category;
    }

    public float getProbability() {
        return probability;
    }

    @Override
    public String toString() {
        return "Classification{" +
                "category=" + category +
                ", probability=" + probability +
                '}';
    }

    /**
     * Orders by probability, lowest first, so a sorted set's last element is the most probable.
     */
    public static class ProbabilityComparator<T, K> implements Comparator<Classification<T, K>> {
        @Override
        public int compare(Classification<T, K> lhs, Classification<T, K> rhs) {
            return Float.compare(lhs.getProbability(), rhs.getProbability());
        }
    }
}

package org.solveto.bayes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A classifier whose features and categories are counted in memory; ClassifierNew is its
 * database-backed look-alike.
 * <p>
 * To make predictions the Classifier must first be taught which features belong to which
 * categories, using {@link #learn(Object, Collection)}. In order to classify, call
 * {@link #classify(Collection)}.
 */
public abstract class Classifier<T, K> implements IFeatureProbability<T, K> {

    /** Lessons per category, in the order the categories were first learned. */
    private final Map<K, Integer> categoryCounts = new LinkedHashMap<K, Integer>();
    /** How often each feature was learned with each category. */
    private final Map<K, Map<T, Integer>> featureCatCounts = new HashMap<K, Map<T, Integer>>();
    /** The sum of all feature counts per category. */
    private final Map<K, Integer> totalFeatureCatCounts = new HashMap<K, Integer>();
    /** Every feature learned with any category. */
    private final Set<T> featureVocab = new HashSet<T>();

    public Set<K> getCategories() {
        return categoryCounts.keySet();
    }

    /** Returns the number of lessons over all categories. */
    public int getCategoriesCountTotal() {
        int total = 0;
        for (Integer count : categoryCounts.values()) {
            total += count;
        }
        return total;
    }

    /** Returns the number of times a feature appears in the category. */
    public int featureCount(T feature, K category) {
        Map<T, Integer> counts = featureCatCounts.get(category);
        Integer count = counts == null ? null : counts.get(feature);
        return count == null ? 0 : count;
    }

    /** Returns the number of times this category appeared. */
    public int categoryCount(K category) {
        Integer count = categoryCounts.get(category);
        return count == null ? 0 : count;
    }

    /**
     * Returns the probability that a feature belongs in a Category, smoothed over the feature
     * vocabulary: (1 + count) / (total feature count of the category + vocabulary size). A feature
     * never learned counts as one more vocabulary entry.
     */
    @Override
    public float featureProbability(T feature, K category) {
        int featureCatCount = featureCount(feature, category);
        Integer totalFeatureCatCount = totalFeatureCatCounts.get(category);
        int featureVocabSize = featureVocab.size() + (featureVocab.contains(feature) ? 0 : 1);
        float denominator = (totalFeatureCatCount == null ? 0 : totalFeatureCatCount) + featureVocabSize;
        return (1f + featureCatCount) / denominator;
    }

    /** Returns the probability that a feature belongs in a Category; as in ClassifierNew, the plain {@link #featureProbability(Object, Object)}. */
    public float featureWeighedAverage(T feature, K category) {
        return featureProbability(feature, category);
    }

    /**
     * Teaches the classifier a feature list and its category. Each element is counted, so a
     * feature listed twice adds two; the category count rises once per lesson.
     */
    public void learn(K category, Collection<T> features) {
        Map<T, Integer> counts = featureCatCounts.get(category);
        if (counts == null) {
            counts = new HashMap<T, Integer>();
            featureCatCounts.put(category, counts);
        }
        for (T feature : features) {
            counts.put(feature, featureCount(feature, category) + 1);
            featureVocab.add(feature);
        }
        totalFeatureCatCounts.put(category, (totalFeatureCatCounts.containsKey(category) ? totalFeatureCatCounts.get(category) : 0) + features.size());
        categoryCounts.put(category, categoryCount(category) + 1);
    }

    /** Returns the most likely category for a collection of features, or null if none was learned. */
    public abstract Classification<T, K> classify(Collection<T> features);
}

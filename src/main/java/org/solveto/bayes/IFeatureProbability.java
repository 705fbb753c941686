/*
 * Declares a function giving an item's probability under a given category.
 */
package org.solveto.bayes;

public interface IFeatureProbability<T, K> {
    float featureProbability(T item, K category);
}

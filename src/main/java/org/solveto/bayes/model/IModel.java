package org.solveto.bayes.model;

/**
 * Interface for a model that when stored in memory caches, returns a
 * proper caching key.
 */
public interface IModel {
    /**
     * Returns the key to cache this model object under.
     */
    public String cacheKey();
}

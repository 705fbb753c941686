/*
 * Holds IModel objects in an Android LruCache under each model's cache key, and offers typed
 * lookups for categories and features.
 */
package org.solveto.bayes;

import android.util.LruCache;

import org.solveto.bayes.model.Category;
import org.solveto.bayes.model.Feature;
import org.solveto.bayes.model.IModel;

public class ModelLruCache extends LruCache<String, IModel> {

    public ModelLruCache(int maxSize) {
        super(maxSize);
    }

    public Category getCategory(String cat) {
        String key = Category.getCacheKey(cat);
        // Null on a miss; an entry under this key that is not a Category throws
        // ClassCastException.
        return (Category) get(key);
    }

    public Feature getFeature(String feature, String subFeature) {
        String key = Feature.getCacheKey(feature, subFeature);
        return (Feature) get(key);
    }

    public final IModel put(IModel model) {
        String key = model.cacheKey();
        return put(key, model);
    }
}

package org.solveto.bayes.model;

import android.text.TextUtils;

/**
 * This class represents a single features count in a single category.
 * It is identified by (feature, subfeature) which together make the
 * key. It also contains the count as a count of how many times this
 * feature has been seen in this category.
 * 
 * How to use this class:
 * This class can be used by the AbstractStorageManager or users of the storage manager directly.
 */
@SuppressWarnings("unused")
public class Feature implements IModel {

    //using the default automatic primary-key generation by being passed in the default -1
    public long id = -1; //primary key for this feature in the classifier

    public long gid = -1; //reference to the group this belongs to

    //both becoming part of the key
    public String feature; //like "are you interested in"a key
    public String subFeature; //like the country or origin

    public int count = 1; //the number of times this feature has been seen with this category

    public Feature(long id, long gid, String feature, String subFeature, int count) {
        this.id = id;
        this.gid = gid;
        this.feature = feature;
        this.subFeature = subFeature;
        this.count = count;

    }

    @Override
    public String cacheKey() {
        return getCacheKey(feature, subFeature);
    }

    /**
     * The key is "f", then the feature, a fixed separator, then the subfeature. A null or empty
     * subfeature adds nothing, so ("a", null) and ("a", "") share one key. A null feature is
     * appended as the text "null".
     */
    public static String getCacheKey(String feature, String subFeature) {
        StringBuilder sb = new StringBuilder();
        sb.append("f").append(feature).append("|~!=<#@");
        if(!TextUtils.isEmpty(subFeature)) {
            sb.append(subFeature);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Feature feature = (Feature) o;

        // Identity is the id alone; feature, subfeature and count are ignored.
        return id == feature.id;

    }

    @Override
    public int hashCode() {
        // Same folding as Long.hashCode, consistent with equals on id.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Feature{" +
                "id=" + id +
                ", gid=" + gid +
                ", feature='" + feature + '\'' +
                ", subFeature='" + subFeature + '\'' +
                ", count=" + count +
                '}';
    }
}

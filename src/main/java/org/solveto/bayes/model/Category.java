package org.solveto.bayes.model;

/**
 * This class represents a single category, it has a key "cat" and
 * it has a count, the count being the number of times this
 * category has been seen with features while training.
 *
 * How to use this class:
 * This class can be used by the AbstractStorageManager or users of the storage manager directly.
 */
@SuppressWarnings("unused")
public class Category implements IModel {
    /**
     * The bias fields are percentages, so 100 applies a category's weight unchanged.
     */
    public static final int NO_BIAS = 100;

    /**
     * A percentAboveNextCat of 0 asks for no margin over the next best category.
     */
    public static final int NO_THRESHOLD = 0;

    public long id = -1;  //primary key for this category in the classifier

    public long gid = -1; //reference to the group we belong to

    public String cat; //this is the name of the category
    public int count = 1; //this is the number of times this category was seen with some features

    //this is the factor in percent by which to weigh a category for a feature
    //based on the category's overall count across all features (in that group)
    public int featureCatCountBiasFactor = NO_BIAS;

    //this is the % (e.g. 10 means 10%)
    //of the potential trained feature count for this group and category we attribute to each
    //specific trained feature that has never been found for this category. Potential trained feature count is
    //defined as the sum of counts of all trained features in this group for/with this cat.
    public int unknownFeatureBias = NO_BIAS;

    //Don't return a classification unless the prob of the result for this category is at least percentAboveNextCat
    //above the next best category in the respective group.
    //In other words if there is another category with a strong probability, within this group, then don't return a result.
    //the value should be less than 100.
    public int percentAboveNextCat = NO_THRESHOLD;

    //using the default automatic primary-key generation by being passed in the default -1

    public Category(long aId, long gid, String aCat, int counter, int catWeightBias, int unknownFeatureBias, int featureThreshold) {
        id = aId;
        this.gid = gid;
        cat = aCat;
        count = counter;
        featureCatCountBiasFactor = catWeightBias;
        this.unknownFeatureBias = unknownFeatureBias;
        this.percentAboveNextCat = featureThreshold;
    }

    @Override
    public String cacheKey() {
        return getCacheKey(cat);
    }

    /**
     * The prefix "c" keeps category keys apart from feature keys ("f...") and group keys ("g...").
     * For example, "spam" becomes "cspam". A null cat throws NullPointerException from concat.
     */
    public static String getCacheKey(String cat) {
        return "c".concat(cat);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        // Identity is the id alone. The name, counts and biases play no part, and two unsaved
        // categories that both hold -1 are equal.
        return id == category.id;

    }

    @Override
    public int hashCode() {
        // Folds the upper 32 bits into the lower ones, as Long.hashCode does, so equal ids give
        // equal hashes.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Category{" +
                "id=" + id +
                ", gid=" + gid +
                ", cat='" + cat + '\'' +
                ", count=" + count +
                ", featureCatCountBiasFactor=" + featureCatCountBiasFactor +
                ", unknownFeatureBias=" + unknownFeatureBias +
                ", percentAboveNextCat=" + percentAboveNextCat +
                '}';
    }
}

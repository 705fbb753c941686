package org.solveto.bayes;

import android.content.Context;

import java.util.Collection;
import java.util.List;

import org.solveto.bayes.model.Category;
import org.solveto.bayes.model.Feature;
import org.solveto.bayes.model.Group;

/**
 * A classifier whose features and categories are stored in a database.
 * <p>
 * A Classifier is an algorithm to identify which 'Category' (also known as Class or Tag) an arbitrary collection of
 * Features belongs in.
 * <p>
 * In this API, Features are the raw data used for classification, and a Category is what we use to classify the
 * feature set. An example (talking about weather and predicting the chance of rain) : features would be 'cloudy',
 * 'sunny', 'thunder'..., categories would be 'rain', 'no rain'. The classifier would in other words classify days based
 * on particular weather features into those having rain and those not having rain.
 *
 * To make predictions the Classifier must first be taught which features belong to which
 * categories. This is done using the {@link #learn(Classification)}
 * method. {@link #unlearn(Classification)} is also provided to undo a lesson.
 * <p>
 * In order to classify, call {@link #classify(Collection)}.
 */
public abstract class ClassifierNew {
	
	/**
	 * Every database read and write here is scoped to the group with this name.
	 */
	public static final String GROUP = "local";
	public static final int MEM_CACHE_SIZE = 2048;
	protected Context mContext;
	protected ClassifierSqliteOpenHelper mDbHelper;
	protected ModelLruCache mCache;

	protected Group mGroup;
	
	/** Opens the database, creates the cache and loads the group. */
	public ClassifierNew(Context context) {
		mContext = context;
		mDbHelper = new ClassifierSqliteOpenHelper(mContext);
		mCache = new ModelLruCache(MEM_CACHE_SIZE);
		
		// Needs mDbHelper first. The group row is created on first use, so later calls can always
		// pass mGroup.
		mGroup = mDbHelper.getGroupInsertIfNotExist(GROUP);
	}



	public List<Feature> getFeatures() {
		return mDbHelper.getFeatures(mGroup);
	}



	public List<Category> getCategories() {
		return mDbHelper.getCategories(mGroup);
	}



	public Category getCategrory(String cat, int featureCatBiasFactorIfCreate, int unknownFeatureBiasIfCreate, int probThresholdIfCreate) {
		// Cache first. On a miss the category is read or inserted with the IfCreate factors, then
		// cached.
		Category c = mCache.getCategory(cat);
		if (c == null) {
			c = mDbHelper.getCategoryInsertIfNotExist(mGroup, cat, featureCatBiasFactorIfCreate, unknownFeatureBiasIfCreate, probThresholdIfCreate);
			mCache.put(c);
		}
		return c;
	}



	public Category getCategrory(String cat) {
		// With 100 for every factor, featureProbability multiplies counts by 100 / 100, so the
		// bias has no effect.
		return getCategrory(cat, Category.NO_BIAS, Category.NO_BIAS, 100);
	}



	public int getCategoriesCountTotal() {
		return mDbHelper.getCategoriesCountTotal(mGroup);
	}



	public Feature getFeature(String feature, String subFeature) {
		// Cache first. On a miss the feature is read or inserted, then cached.
		Feature f = mCache.getFeature(feature, subFeature);
		if (f == null) {
			f = mDbHelper.getFeatureInsertIfNotExist(mGroup, feature, subFeature);
			mCache.put(f);
		}
		return f;
	}




	public void incrementFeature(Feature feature, Category category) {
		mDbHelper.incrementFeature(mGroup, category, feature);
	}

	public void incrementCategory(Category category) {
		mDbHelper.incrementCategory(mGroup, category);
	}

	public void decrementFeature(Feature feature, Category category) {
		mDbHelper.decrementFeature(mGroup, category, feature);
	}

	public void decrementCategory(Category category) {
		mDbHelper.decrementCategory(mGroup, category);
	}

	/** Returns the number of times a feature appears in the category. */
	public int featureCount(Feature feature, Category category) {
		return mDbHelper.getFeatureCatCount(mGroup, category, feature);
	}

	/** Returns the number of times this category appeared. */
	public int categoryCount(Category category) {
		return mDbHelper.getCategoriesCount(mGroup, category);
	}

	/**
	 * Returns the probability that a feature belongs in a Category, smoothed over the feature vocabulary
	 * and adjusted by the category's bias factors.
	 */
	public float featureProbability(Feature feature, Category category) {

		// calculate p(feature|category)
		
		int featureCatCount = featureCount(feature, category);
		int totalFeatureCatCount = mDbHelper.getTotalFeatureCatCount(mGroup, category);
		int featureVocabSize = mDbHelper.getFeatureVocabSize(mGroup);
		// An unseen feature counts as one more vocabulary entry, so its smoothed probability stays
		// above zero.
		featureVocabSize += featureCatCount == 0 ? 1 : 0; // adjust the vocab if the feature has yet to be discovered
		
		
		// featureCatCountBiasFactor acts as a percentage: 100 keeps the raw count, 200 doubles it.
		float biasedFCat = (category.featureCatCountBiasFactor * featureCatCount)/ 100f ;
		
		// For an unseen feature the total is scaled by 100 / unknownFeatureBias. A value of 100
		// leaves it unchanged, and larger values raise the probability of unseen features.
		float denominator = featureCatCount == 0 ? (float)totalFeatureCatCount  / category.unknownFeatureBias * 100f : totalFeatureCatCount;
		denominator += featureVocabSize;
		
		// Example with both bias factors at 100, a total of 50 and a vocabulary of 20: a feature
		// seen 3 times gives (1 + 3) / 70 * 3 ≈ 0.171, and an unseen one gives 1 / (50 + 21) ≈
		// 0.014.
		float prob = 
				(1f + biasedFCat) / ( denominator);
		if (featureCatCount != 0) {
			// Known features are scaled by their count once more; unseen ones keep the plain
			// smoothed value.
			prob *= (float)featureCatCount;
		}
		return prob;
	}

	/** Returns the probability that a feature belongs in a Category, using default values for the assumedProbability and the weight. */
	public float featureWeighedAverage(Feature feature, Category category) {
		// Defaults: a weight of 1.0 and an assumed probability of 0.5.
		return featureWeighedAverage(feature, category, 1.0f, 0.5f);
	}

	/**
	 * Returns the probability that a feature belongs in a Category, using a default value for the assumedProbability.
	 *
	 * @param weight
	 *            The weight assigned to the assumed probability.
	 */
	public float featureWeighedAverage(Feature feature, Category category, float weight) {
		return featureWeighedAverage(feature, category, weight, 0.5f);
	}

	/**
	 * Returns the probability that a feature belongs in a Category. The weight and the assumed
	 * probability are currently ignored and the plain {@link #featureProbability(Feature, Category)} is returned.
	 *
	 * @param feature
	 *            feature you want to see if it belongs in a category
	 * @param category
	 *            category you want to see the feature in
	 * @param weight
	 *            importance (weight) of the 'assumed probability'
	 * @param assumedProbability
	 *            expected probability [0..1]
	 * @return the feature probability
	 */
	public float featureWeighedAverage(Feature feature, Category category, float weight, float assumedProbability)
	{
		final float basicProbability = featureProbability(feature, category);

		return basicProbability;
	}



	/** Teaches the classifier by giving it feature lists and their classifications. */
	public void learn(final Category category, final Collection<Feature> features)
	{
		learn(new Classification<Feature, Category>(features, category));
	}

	/** Kindly asks the classifier to unlearn the lessons you taught it. */
	public void unlearn(final Category category, final Collection<Feature> features)
	{
		unlearn(new Classification<Feature, Category>(features, category));
	}

	/** Teaches the classifier by a Classification result */
	public void learn(Classification<Feature, Category> classification)
	{
		// Each element of the feature set is counted, so a collection holding a feature twice adds
		// two. The category count rises once per lesson.
		for (final Feature feature : classification.getFeatureset()) {
			incrementFeature(feature, classification.getCategory());
		}
		incrementCategory(classification.getCategory());
	}



	/** Unlearn the classifier by a Classification result */
	public void unlearn(Classification<Feature, Category> classification)
	{
		// This undoes learn only when it gets the same features and category that were learned.
		for (final Feature feature : classification.getFeatureset()) {
			decrementFeature(feature, classification.getCategory());
		}
		decrementCategory(classification.getCategory());
	}

	/** Returns the most likely Category for a collection of Features. */
	public abstract Classification<Feature, Category> classify(final Collection<Feature> features);

}

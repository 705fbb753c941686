package org.solveto.bayes;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An implementation of a Bayesian classifier which classifies feature sets into categories.
 * 
 * <p>
 * Example (talking about weather and predicting the chance of rain) : features would be 'cloudy', 'sunny', 'thunder'..., categories would be 'rain', 'no rain'. The classifier would in other words classify days based on particular weather features into those having rain and those not having rain.
 */
public class BayesClassifier<T, K> extends Classifier<T, K> {

	/**
	 * Sums the natural logarithms of the feature probabilities for the category.
	 * 
	 * @param features
	 *            list of Features to be checked against
	 * @param category
	 *            category to check for
	 * @return the sum of the log probabilities
	 */
	private double featuresProbabilityProduct(Collection<T> features,
			K category) {
		// Summing natural logs stands in for multiplying the probabilities, so many small factors
		// do not underflow. Example: three features at 0.1 give 3 * ln 0.1 ≈ -6.91, the same as ln
		// 0.001. An empty collection yields 0, the log of 1.
		double product = 0.0f ;
		for (T feature : features) {
			float fwa = featureWeighedAverage(feature, category);
			double f = Math.log(fwa);
			product += f;
		}
		return product;
	}

	/**
	 * Calculate the log probability that the featureset is in that category
	 * 
	 * @param features
	 * @param category
	 * @return the log probability
	 */
	private float categoryProbability(Collection<T> features, K category) {
		// The float cast keeps the division from truncating to an integer. Example: 30 of 100
		// lessons gives ln 0.3 ≈ -1.20, which is added to the feature sum as the log prior.
		double p = Math.log((float) categoryCount(category)
				/ getCategoriesCountTotal());
		double pxc = featuresProbabilityProduct(features, category);
		double c = p + pxc;
		return (float) c;
	}

	/**
	 * Calculate the probabilities of the featureset for every category, sorted by probability
	 * 
	 * @param features
	 * @return the classifications sorted by probability
	 */
	private SortedSet<Classification<T, K>> categoryProbabilities(Collection<T> features) {

		Classification.ProbabilityComparator<T, K> comparator = new Classification.ProbabilityComparator<T, K>();
		// TreeSet keeps only one of any classifications that the comparator rates equal.
		SortedSet<Classification<T, K>> probabilities = new TreeSet<Classification<T, K>>(comparator);
		for (K category : getCategories()) {
			float probability = categoryProbability(features, category);
			Classification<T, K> classification = new Classification<T, K>(features, category, probability);
			probabilities.add(classification);
		}
		return probabilities;
	}

	/**
	 * Determine the category for the featureset
	 * 
	 * @param features
	 *            features in the document
	 * @return the best fit category, or null if there are no categories
	 */
	@Override
	public Classification<T, K> classify(Collection<T> features) {
		SortedSet<Classification<T, K>> probabilites = categoryProbabilities(features);
		// last() is the greatest element under the comparator; an empty category list gives null.
		return probabilites.size() > 0 ? probabilites.last() : null;
	}

	public Collection<Classification<T, K>> classifyDetailed(Collection<T> features) {
		return categoryProbabilities(features);
	}
}

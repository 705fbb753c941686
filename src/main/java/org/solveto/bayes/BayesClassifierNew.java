package org.solveto.bayes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.solveto.bayes.model.Category;
import org.solveto.bayes.model.Feature;

/**
 * An implementation of a Bayesian classifier which classifies feature sets into categories stored in a database.
 * 
 * <p>
 * Example (talking about weather and predicting the chance of rain) : features would be 'cloudy', 'sunny', 'thunder'..., categories would be 'rain', 'no rain'. The classifier would in other words classify days based on particular weather features into those having rain and those not having rain.
 */
public class BayesClassifierNew extends ClassifierNew {

	public BayesClassifierNew(Context context) {
		super(context);
	}

	/**
	 * Sums the base-10 logarithms of the ten highest feature probabilities for the category.
	 * 
	 * @param features
	 *            list of Features to be checked against
	 * @param category
	 *            category to check for
	 * @return the sum of the log probabilities, 0 for no features
	 */
	private double featuresProbabilityProduct(Collection<Feature> features,
			Category category) {
		double product = 0.0f ;
		// An empty feature collection scores 0, the base-10 log of 1.
		if (features.size() == 0) {
			product = 0.0f;
		} else {
			List<FeatureProb> featureProbs = new ArrayList<FeatureProb>();
			
			for (Feature feature : features) {
				float fwa =  featureWeighedAverage(feature, category);
				featureProbs.add(new FeatureProb(fwa, feature));
			}
			
			// Sorted so that the loop below sums only the first ten entries.
			Collections.sort(featureProbs, new FeatureProb.ProbComparatorDesc());
			
			int count = 0;
			
			Iterator<FeatureProb> itr = featureProbs.iterator();
			// Features beyond ten do not lower the score. Example: twelve features contribute ten
			// terms, and a probability of 0.1 adds log10 0.1 = -1.
			while (itr.hasNext() && count <10) {
				count ++;
				FeatureProb next = itr.next();
				double f = Math.log10(next.prob);
				product += f;
			}
		}
		
		return product;
	}

	/**
	 * Calculate the log probability that the featureset is in that category.
	 * The category prior is computed but not added to the result.
	 * 
	 * @param features
	 * @param category
	 * @return the log probability
	 */
	private float categoryProbability(Collection<Feature> features, Category category) {
		float f = (float) categoryCount(category) / getCategoriesCountTotal();
		// The prior stays 0, so the category's share of lessons has no effect on the score; only
		// the feature terms count.
		double p = 0;
		
		double pxc = featuresProbabilityProduct(features, category);
		double c = p+pxc;
		return (float)c;
	}

	/**
	 * Calculate the probabilities of the featureset for every category, sorted by probability
	 * 
	 * @param features
	 * @return the classifications sorted by probability
	 */
	private TreeSet<Classification<Feature, Category>> categoryProbabilities(Collection<Feature> features) {

		Classification.ProbabilityComparator<Feature, Category> comparator = new Classification.ProbabilityComparator<Feature, Category>();
		// TreeSet keeps only one of any classifications that the comparator rates equal.
		TreeSet<Classification<Feature, Category>> probabilities = new TreeSet<Classification<Feature, Category>>(comparator);
		for (Category category : getCategories()) {
			float probability = categoryProbability(features, category);
			Classification<Feature, Category> classification = new Classification<Feature, Category>(features, category, probability);
			probabilities.add(classification);
		}
		return probabilities;
	}

	/**
	 * Determine the category for the featureset. Walks from the most to the least probable category
	 * and returns the first one whose lead over the next exceeds its threshold.
	 * 
	 * @param features
	 *            features in the document
	 * @return the best fit category, or null if there are no categories
	 */
	@Override
	public Classification<Feature, Category> classify(Collection<Feature> features) {
		TreeSet<Classification<Feature, Category>> probabilites = categoryProbabilities(features);
		if (probabilites.size() > 0) {
			Classification<Feature, Category> classification = null;
			
			// Walks from the highest to the lowest under the comparator; classification holds the
			// current candidate.
			Iterator<Classification<Feature, Category>> itr = probabilites.descendingIterator();
			while (itr.hasNext()) {
				Classification<Feature, Category> i = itr.next();
				
				if (classification == null) {
					classification = i;
				} else {
					// A threshold of 0 accepts the current candidate as soon as any next category
					// exists.
					if (classification.getCategory().percentAboveNextCat  == 0) {
						return classification;
					}
					
					float diff = classification.getProbability() - i.getProbability();
					// Scores are logs and so usually negative, which makes the ratio negative; its
					// sign is dropped next. Example: -2.0 against -2.3 gives 0.3 / -2.0 = -0.15,
					// then 0.15.
					float percentDiff = diff / classification.getProbability();
					if (percentDiff < 0) percentDiff *= -1;
					// The stored threshold is in tenths of a percent: 100 becomes 0.1, so the 0.15
					// lead above is enough.
					float preferred = classification.getCategory().percentAboveNextCat  / 1000f;
					if (percentDiff > preferred) {
						return classification;
					} else {
						// Otherwise the next category becomes the candidate and is judged against
						// the one after it.
						classification = i;
					}
					
				}
				
			}
			
			// Reached when no lead exceeded its threshold; this is the last category visited, the
			// lowest ranked.
			return classification;
			
		} else {
			return null;
		}
	}

	public Collection<Classification<Feature, Category>> classifyDetailed(Collection<Feature> features) {
		return categoryProbabilities(features);
	}
}

/*
 * Tests BayesClassifier on small hand-built lessons and ClassifierSqliteOpenHelper on
 * Robolectric's database. The cases cover an empty classifier, picking the likelier category when
 * some features were never learned, smoothed feature probabilities, category counts, and stored
 * counts summed over subfeatures.
 */
package org.solveto.bayes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solveto.bayes.model.Category;
import org.solveto.bayes.model.Group;

/**
 * Robolectric supplies the application context the SQLite helper needs.
 */
@RunWith(RobolectricTestRunner.class)
public class BayesClassifierTest {

    private static List<String> words(String text) {
        // Splits on single spaces, so "free free coins" yields three features with "free" counted
        // twice.
        return Arrays.asList(text.split(" "));
    }

    @Test
    public void noLessonsGivesNull() {
        // With no lessons there is no category to choose, and classify returns null.
        assertNull(new BayesClassifier<String, String>().classify(words("anything")));
    }

    @Test
    public void classifyPicksTheLikelierCategory() {
        BayesClassifier<String, String> bayes = new BayesClassifier<String, String>();
        bayes.learn("spam", words("buy now free coins"));
        bayes.learn("spam", words("big sale buy now"));
        bayes.learn("ham", words("lunch at noon"));
        bayes.learn("ham", words("meeting minutes attached"));

        assertEquals("spam", bayes.classify(words("free sale now")).getCategory());
        assertEquals("ham", bayes.classify(words("lunch meeting")).getCategory());
        // A feature never learned neither decides nor breaks the score.
        Classification<String, String> c = bayes.classify(words("lunch zebra"));
        assertEquals("ham", c.getCategory());
        // The score is negative and finite, so an unseen feature must not drive it to negative
        // infinity.
        assertTrue(c.getProbability() < 0 && !Float.isInfinite(c.getProbability()));
    }

    @Test
    public void featureProbabilityIsSmoothedAndSumsToOne() {
        BayesClassifier<String, String> bayes = new BayesClassifier<String, String>();
        bayes.learn("spam", words("free free coins"));
        bayes.learn("ham", words("lunch"));

        // spam: 3 feature counts, vocabulary {free, coins, lunch}: (1 + 2) / (3 + 3).
        assertEquals(0.5f, bayes.featureProbability("free", "spam"), 1e-6f);
        // "lunch" never appears in spam: (0 + 1) / (3 + 3) = 1/6. With "coins" at (1 + 1) / 6 =
        // 2/6, the three vocabulary words give 3/6 + 1/6 + 2/6 = 1.
        assertEquals(1f / 6, bayes.featureProbability("lunch", "spam"), 1e-6f);
        float sum = 0;
        for (String f : words("free coins lunch")) {
            sum += bayes.featureProbability(f, "spam");
        }
        assertEquals(1f, sum, 1e-6f);
        // The total counts learn calls, one per category here, not features.
        assertEquals(2, bayes.getCategoriesCountTotal());
        assertEquals(1, bayes.categoryCount("ham"));
    }

    @Test
    public void storedFeatureCountByNameAddsUpItsSubfeatures() {
        ClassifierSqliteOpenHelper db = new ClassifierSqliteOpenHelper(RuntimeEnvironment.getApplication());
        Group group = db.getGroupInsertIfNotExist("local");
        Category spam = db.getCategoryInsertIfNotExist(group, "spam", 100, 100, 0);
        // The same name "free" is stored under two subfeatures, "title" and "text", and the text
        // one is incremented twice.
        db.incrementFeature(group, spam, db.getFeatureInsertIfNotExist(group, "free", "title"));
        db.incrementFeature(group, spam, db.getFeatureInsertIfNotExist(group, "free", "text"));
        db.incrementFeature(group, spam, db.getFeatureInsertIfNotExist(group, "free", "text"));

        // Looking up by name alone sums the subfeatures: 1 + 2 = 3.
        assertEquals(3, db.getFeatureCatCount(group, spam, "free"));
    }
}

/*
 * Decides whether a notification is spam with a Bayes classifier over tokens taken from its
 * content view, and retrains that classifier from user reports. Packages on the whitelist skip
 * classification entirely. Each report method learns the reported category and, when the user had
 * earlier reported the opposite, unlearns that one. It then records the user's verdict on the
 * model and resets the model's classifier result to null. Feature extraction returns null when no
 * tokens are found, and every caller then does nothing.
 */
package org.solveto.notif.manager;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

import org.solveto.bayes.BayesClassifierNew;
import org.solveto.bayes.Classification;
import org.solveto.bayes.TokenUtils;
import org.solveto.bayes.model.Category;
import org.solveto.bayes.model.Feature;
import org.solveto.lib.spam.model.NotifModel;

public class BSpamManager {
    final static String CAT_SPAM = "spam";
    final static String CAT_HAM = "ham";

    BayesClassifierNew mClassifier;
    Category mHamCat;
    Category mSpamCat;
    WhitelistManager mWhitelistManager;
    Context mContext;

    private static BSpamManager sInstance;

    /**
     * Lazily created; construction also creates the whitelist singleton and the classifier, then
     * fetches both categories.
     */
    public static BSpamManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BSpamManager(context);
        }

        return sInstance;
    }

    public BSpamManager(Context context) {
        mContext = context.getApplicationContext();
        mWhitelistManager = WhitelistManager.getInstance(context);
        mClassifier = new BayesClassifierNew(context);
        init();
    }

    public boolean isSpam(NotifModel model) {
        boolean isSpam = false;
        // Whitelisted or token-less notifications return false and leave the model's
        // classification flag untouched.
        if (!isWhitelisted(model)) {
            Set<Feature> features = getFeatures(model);
            if (features != null) {
                Classification<Feature, Category> classified = mClassifier
                        .classify(features);
                Category category = classified.getCategory();
                // Compared by equals against the spam category fetched in init.
                isSpam = mSpamCat.equals(category);

                model.setClassifiedAsSpam(isSpam);
            }
        }

        return isSpam;
    }

    public boolean reportSpam(NotifModel model) {
        boolean result = false;
        Boolean classifiedAsSpam = model.getClassifiedAsSpam();
        // Acts only when the classifier did not already call it spam; e.g. classified true returns
        // false with no learning.
        if (classifiedAsSpam == null || !classifiedAsSpam) {
            // User reports false negative
            Boolean userReportedAsSpam = model.getUserReportedAsSpam();
            if (userReportedAsSpam == null || !userReportedAsSpam) {
                // not already reported as spam
                Set<Feature> features = getFeatures(model);
                if (features != null) {
                    // Report is Spam
                    mClassifier.learn(mSpamCat, features);
                    // A prior ham report (false) means ham had learned these features, so
                    // unlearning it keeps them from counting in both categories; null means no
                    // prior report and nothing to undo.
                    if (userReportedAsSpam != null && !userReportedAsSpam) {
                        mClassifier.unlearn(mHamCat, features);
                    }
                    model.setUserReportedAsSpam(true);
                    // Clearing the classifier result lets a later isSpam call reclassify with the
                    // updated training.
                    model.setClassifiedAsSpam(null);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Mirror of reportSpam: acts when classifiedAsSpam is null or true and the user had not
     * already reported ham, and unlearns spam after a prior spam report.
     */
    public boolean reportHam(NotifModel model) {
        boolean result = false;
        Boolean classifiedAsSpam = model.getClassifiedAsSpam();
        if (classifiedAsSpam == null || classifiedAsSpam) {
            // User reports false positive
            Boolean userReportedAsSpam = model.getUserReportedAsSpam();
            if (userReportedAsSpam == null || userReportedAsSpam) {
                // not already reported as ham
                Set<Feature> features = getFeatures(model);
                if (features != null) {
                    // Report is Ham
                    mClassifier.learn(mHamCat, features);
                    if (userReportedAsSpam != null && userReportedAsSpam) {
                        mClassifier.unlearn(mSpamCat, features);
                    }
                    model.setUserReportedAsSpam(false);
                    model.setClassifiedAsSpam(null);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Must run before isSpam or either report method, since they all use both category fields; the
     * constructor calls it.
     */
    private void init() {
        mHamCat = mClassifier.getCategrory(CAT_HAM, 200, 200, 0);
        mSpamCat = mClassifier.getCategrory(CAT_SPAM, 100, 100, 10);
    }

    protected Set<Feature> getFeatures(NotifModel model) {
        StatusBarNotification sbn = model.sbn;
        Notification notif = sbn.getNotification();
        Set<String> tokens = new HashSet<>();
        // Tokens go into a set, so a word repeated in the notification counts once as a feature.
        TokenUtils.tokenize(mContext, notif.contentView, tokens);

        Set<Feature> features;
        if (tokens.size() == 0) {
            features = null;
        } else {
            features = new HashSet<>();
            for (String t : tokens) {
                Feature f = mClassifier.getFeature(t, "");
                features.add(f);
            }
        }

        return features;
    }

    protected boolean isWhitelisted(NotifModel model) {
        String pkg = model.sbn.getPackageName();
        return mWhitelistManager.isWhitelisted(pkg);
    }
}

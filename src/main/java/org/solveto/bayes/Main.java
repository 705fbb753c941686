/*
 * Runs an offline pass over recorded notifications. It reads JSON-lines records, drops views
 * without labels into a cleaned file and reads that back, then walks the records twice. The first
 * walk splits each record's content-view labels into tokens and trains the BayesClassifier with
 * the record's cat, except when the classifier built so far already calls those tokens "spam". The
 * second walk classifies each record's tokens with the finished model and prints category,
 * probability, tokens and package name. One token list is shared and is cleared after each record
 * that produced tokens.
 */
package org.solveto.bayes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Main {
    static Set<String> stopIdNames = new HashSet<String>();

    static {
        // view ids to ignore
        stopIdNames.add("android:id/time");
        stopIdNames.add("android:id/progress");
        stopIdNames.add("android:id/action_divider");
        stopIdNames.add("android:id/chronometer");
    }


    /**
     * Trains the classifier on the labelled data, skipping items already
     * classified as spam, then prints the classification of each item.
     */
    public static void main(String[] args) throws IOException {
        File f = new File("7-22.txt");

        List<NotifJsonUtil.NotifJson> data = NotifJsonUtil.read(f);
        if (data == null) {
            System.out.println("Invalid data");
            return;
        }
        if (data.isEmpty()) {
            System.out.println("No data");
            return;
        }

        File cleaned = new File("7-22_clean.txt");
        NotifJsonUtil.removeRedundantFields(data, cleaned);
        // Re-reads the file just written, so both passes work from the serialized, cleaned
        // records.
        data = NotifJsonUtil.read(cleaned);

        BayesClassifier<String, String> bayes = new BayesClassifier<String, String>();

        /*
        1. analyze data and train classifier.
           - Ignore newly classified as spam
         */
        List<String> tokens = new ArrayList<String>();
        for (NotifJsonUtil.NotifJson i : data) {
            if (i.contentView != null) {
                if (i.contentView.views != null) {
                    for (NotifJsonUtil.NotifViewJson j : i.contentView.views) {
                        if (j.label != null && j.label.length() > 0) {
                            // Splits on each single whitespace character, so "a  b" yields "a",
                            // "", "b" and the empty string is kept as a token.
                            String[] t = j.label.split("\\s");
                            tokens.addAll(Arrays.asList(t));
                        }
                    }
                }
            }
            if (tokens.size() > 0) {
                // Classifies before learning, so the check sees only records trained earlier in
                // the file; a null result counts as not spam.
                Classification<String, String> classify = bayes.classify(tokens);
                // exclude spam from training data
                if (classify == null || !"spam".equals(classify.getCategory())) {
                    // i.cat is "unsure" for records whose JSON has no cat field.
                    bayes.learn(i.cat, tokens);
                }
                tokens.clear();
            }
        }
        /*
        2. analyze data and print result
         */
        tokens.clear();
        for (NotifJsonUtil.NotifJson i : data) {
            if (i.contentView != null) {
                if (i.contentView.views != null) {
                    for (NotifJsonUtil.NotifViewJson j : i.contentView.views) {
                        if (j.label != null && j.label.length() > 0) {
                            String[] t = j.label.split("\\s");
                            tokens.addAll(Arrays.asList(t));
                        }
                    }
                }
            }
            if (tokens.size() > 0) {
                Classification<String, String> classified = bayes.classify(tokens);
                String cat = classified.getCategory();
                float prob = classified.getProbability();
                {
                    System.out.println("cat " + cat + "\tp " + prob + " - tokens " + tokens + "\t" + i.packageName);
                    bayes.classifyDetailed(tokens);
                }
                tokens.clear();
            }
        }

    }
}

/*
 * Turns notification text into word tokens. A RemoteViews is inflated into a view tree, the tree
 * is walked breadth-first, and the text of each TextView leaf is cleaned and split. Cleaning
 * removes times, yyyy-MM-dd dates, standalone AM/PM, punctuation and whitespace-delimited integers
 * through a fixed chain of regex replacements, each turning a match into a space. The tokens are
 * appended to the caller's collection.
 */
package org.solveto.bayes;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TokenUtils {
    /**
     * [0-2]* accepts any run of leading 0-2 digits, and a suffix such as "pm" directly after the
     * minutes is removed with the time, as in "10:30pm".
     */
    static Pattern pHHSS = Pattern.compile("[0-2]*[0-9]:[0-5][0-9]([APap][mM])?");
    static Pattern pAmPm = Pattern.compile("\\s+[APap][mM]\\s+");
    /**
     * Only digits bounded by whitespace or string edges match, so "4g" and "5G" survive.
     */
    static Pattern pInteger = Pattern.compile("\\s([-+]?[0-9]+)\\s|(^[-+]?[0-9]+\\s)|(\\s[-+]?[0-9]+)$");
    static Pattern pDateNum = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    static Pattern pPunctuation = Pattern.compile("[!\"`,.:;?]|°[FCfc]?");

    public static void tokenize(Context context, RemoteViews remoteViews, Collection<String> outTokens) {
        if (remoteViews != null) {
            View v = remoteViews.apply(context, null);
            convert(context, v, outTokens);
        }
    }

    public static void convert(Context context, View v, Collection<String> outTokens) {
        Deque<View> queue = new ArrayDeque<View>();
        queue.offerLast(v);

        while (!queue.isEmpty()) {
            View view = queue.pollFirst();
            // A ViewGroup is only expanded: its children are queued, and no text of the group
            // itself is read.
            if (view instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) view;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View c = g.getChildAt(i);
                    queue.offerLast(c);
                }
                continue;
            }

            String label = null;
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                CharSequence text = tv.getText();
                label = text != null ? text.toString() : null;
            }

            if (!TextUtils.isEmpty(label)) {
                tokenize(label, outTokens);
            }
        }
    }

    /**
     * The label is padded with spaces so whitespace-bound patterns also match at its ends. Times
     * go before punctuation because the colon counts as punctuation. Example: "Call at 10:30 AM 5
     * missed" loses "10:30", then " AM ", then " 5 ", giving the tokens Call, at, missed.
     */
    public static Collection<String> tokenize(String label, Collection<String> output) {
        // 1. remove hh:mm or hh:mm AM
        // 2. remove date in format yyyy-MM-dd
        // 3. remove AM and PM
        // 4. replace punctuation with space
        // 5. remove generic integers, but not 4g and 5g
        String removed =  removeHHSS(" " + label + " ");
        String[] split = removeInteger(
                removePunctuation(
                        removeAmPm(
                                removeDateNum(
                                        removed)))).trim().split("\\s+");
        for (String i : split) {
            if (!TextUtils.isEmpty(i)) {
                output.add(i);
            }
        }
        return output;
    }

    protected static String removeHHSS(String token) {
        Matcher matcher = pHHSS.matcher(token);
        // find only decides whether to rebuild; replaceAll resets the matcher and replaces every
        // match, not just the first.
        if (matcher.find()) {
            // remove the time of day
            return matcher.replaceAll(" ");
        }
        return token;
    }

    protected static String removeAmPm(String token) {
        Matcher matcher = pAmPm.matcher(token);
        if (matcher.find()) {
            // we need to remove AM
            return matcher.replaceAll(" ");
        }
        return token;
    }

    protected static String removeInteger(String token) {
        // double the whitespace so neighbouring numbers each get their own delimiters
        String doubleSpaces = token.replaceAll("\\s", "  ");

        Matcher matcher = pInteger.matcher(doubleSpaces);
        if (matcher.find()) {
            return matcher.replaceAll(" ");
        }
        // An unchanged input comes back without doubled spaces; either way, the caller's split on
        // \\s+ absorbs extra spaces.
        return token;
    }

    protected static String removeDateNum(String token) {
        Matcher matcher = pDateNum.matcher(token);
        if (matcher.find()) {
            return matcher.replaceAll(" ");
        }
        return token;
    }

    protected static String removePunctuation(String token) {
        Matcher matcher = pPunctuation.matcher(token);
        if (matcher.find()) {
            return matcher.replaceAll(" ");
        }
        return token;
    }
}

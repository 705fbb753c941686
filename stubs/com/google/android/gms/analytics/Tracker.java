/*
 * Stand-in for Google Analytics' tracker: a(name) sets the screen name, send(hit) keeps the hit,
 * with the screen name in "&cd", in a list instead of uploading it.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private String screenName;
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) {
            copy.put("&cd", screenName);
        }
        sentHits.add(copy);
    }

    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}

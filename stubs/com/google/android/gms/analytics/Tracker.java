/*
 * Stand-in for Google Analytics' tracker: setScreenName(name) sets the screen name for the hits
 * that follow, send(hit) would upload the hit; nothing leaves the device here.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}

/*
 * Declares the public class GAEvents, which has no members.
 */
package org.solveto.notiflog.analytics;

public class GAEvents {

}

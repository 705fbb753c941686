/*
 * Holds a set of package names, which the constructor stores by reference without copying it.
 */
package org.solveto.lib.spam.manager.spam.event;

import java.util.Set;

public class LoadTopSpamReportsSuccessEvent {

    public Set<String> spamPackageNames;

    public LoadTopSpamReportsSuccessEvent(Set<String> spamPackageNames) {
        this.spamPackageNames = spamPackageNames;
    }
}

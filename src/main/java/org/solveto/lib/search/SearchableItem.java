package org.solveto.lib.search;

/**
 * An item a search can match by its tags.
 */
public interface SearchableItem {
    String[] getTags();
}

package org.solveto.bayes.model;

/**
 * This class only represents a group of categories.
 * It is a way of grouping these. When you classify you have
 * to say which group you want to use to classify. The win is that
 * you don't have to re-compiler or mess around with SQL to initialize
 * the DB and defined the categories for each group. Also it creates a namespace
 * so that when you get your result back you don't get a category like "enemy"
 * in your Spam detector because some feature matched in another group. If you
 * always only have one set of categories for every problem you are solving then
 * you can always just use "DEFAULT" as the argument to the classify method. Don't pick
 * something like a group name containing "ALL" or "GENERAL" as the group name
 * has to be something meaningful so that you pick the correct group. 
 * 
 * How to use this class:
 * This class can be used by the AbstractStorageManager or users of the storage manager directly.
 */
@SuppressWarnings("unused")
public class Group implements IModel {

    //the big difference here is that the id is not auto generated the group key is passed in
    //default is -1L just like the auto generated primary keys in the other tables!!!!!
    public long id = -1; //primary key for this grouping, this is how we keep track of this group
    public String group; //this is the name of the group like "JOKE_DETECT"

    public Group(long aId, String aGroup) {
        this.id = aId;
        this.group = aGroup;
    }

    @Override
    public String cacheKey() {
        // Keyed by id rather than by name, unlike categories and features. Id 7 gives "g7", and an
        // unsaved group gives "g-1".
        return "g" + id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Group group1 = (Group) o;

        // Identity is the id alone, matching cacheKey; the group name plays no part.
        return id == group1.id;

    }

    @Override
    public int hashCode() {
        // Same folding as Long.hashCode, consistent with equals.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Group{" +
                "id=" + id +
                ", group='" + group + '\'' +
                '}';
    }
}

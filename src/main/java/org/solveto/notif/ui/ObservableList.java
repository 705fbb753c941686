/*
 * Holds one section's items for a SectionedRecyclerAdapter, plus a parallel list of checked flags.
 * Each mutation can also send the matching section-relative adapter notification. The two lists
 * stay the same length: every insert, remove, swap and replace updates both, and new or replaced
 * items start unchecked. Items can be found in three ways: by notification id (also inside a
 * Pair), by full equality through NotificationUtils, or by notification key. Each method changes
 * the lists first and notifies afterwards, since the adapter rebuilds its index from the section
 * counts.
 */
package org.solveto.notif.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.NotificationUtils;

public class ObservableList<T> {
    List<T> items = new ArrayList<>();
    List<Boolean> checkedStates = new ArrayList<>();

    /**
     * section is the id this list reports in every adapter notification.
     */
    int section;
    SectionedRecyclerAdapter  adapter;

    public ObservableList(int section, SectionedRecyclerAdapter adapter) {
        this.section = section;
        this.adapter = adapter;

    }

    /**
     * Sends a change notification for the item with the given key, when it exists.
     *
     * @param key item key to look up.
     */
    public boolean notifyKeyChanged(String key) {
        int idx = indexOfKey(key);
        if (idx == -1) {
            return false;
        } else {
            adapter.notifySectionItemChanged(section, idx);
            return true;
        }
    }

    public int add(T item, boolean notify) {
        // add always inserts at the head, so it returns 0 and every earlier item moves down by
        // one.
        return insert(item, 0, notify);
    }
    public int insert(T item, int idx, boolean notify) {
        items.add(idx, item);
        // The flag is inserted at the same index so it stays beside its item.
        checkedStates.add(idx, false);

        if (notify) {
            adapter.notifySectionItemInserted(section, idx);
        }
        return idx;
    }

    public int put(T item, boolean notify) {
        // put matches by full equality, not by id. An equal item is overwritten in place and
        // unchecked. Otherwise the item is added at the head.
        int idx = indexOfEqual(item);
        if (idx == -1) {
            idx = add(item, notify);
        } else {
            items.set(idx, item);
            checkedStates.set(idx, false);
            if (notify) {
                adapter.notifySectionItemChanged(section, idx);
            }
        }
        return idx;
    }

    public int addAll(Collection<T> items, boolean notify) {
        // A null or empty collection changes nothing and sends nothing. The result is the old
        // size, which is where the new items begin. For example, 5 items plus 3 new ones returns 5
        // and notifies positions 5 to 7.
        int cCount = items != null ? items.size() : 0;
        int count = this.items.size();
        boolean changed = cCount > 0;

        if (changed) {
            this.items.addAll(items);

            for (int i=0; i<cCount; i++) {
                this.checkedStates.add(false);
            }
        }

        if (notify && changed) {
            adapter.notifySectionRangeInserted(section, count, cCount);
        }
        return count;
    }

    public void replaceAll(Collection<T> items, boolean notify) {
        // changed records whether anything existed before the clear, so replacing a full list with
        // nothing still notifies.
        boolean changed = this.items.size() > 0;
        this.items.clear();
        this.checkedStates.clear();
        boolean hasNewItems = items != null && items.size() >= 0;

        if (hasNewItems) {
            this.items.addAll(items);

            for (int i=0; i<items.size(); i++) {
                this.checkedStates.add(false);
            }
        }

        if (notify && (changed || hasNewItems)) {
            // The whole data set is reported as changed, not just this section's range.
            adapter.notifyDataSetChanged();
        }
    }

    public int removeEqual(T item, boolean notify) {
        // Removes the first item that isEqualItem matches and returns its former index, or -1 when
        // there is none.
        int idx = this.indexOfEqual(item);
        if (idx == -1 || idx >= this.items.size()) {
            return -1;
        } else {
            this.items.remove(idx);
            this.checkedStates.remove(idx);
            if (notify) {
                adapter.notifySectionItemRemoved(section, idx);
            }
            return idx;
        }
    }

    public int removeMatching(T item, boolean notify) {
        // Here the match is by id through sameId, so an updated copy of a notification removes the
        // stored one.
        int idx = this.indexOfMatch(item);
        if (idx == -1 || idx >= this.items.size()) {
            return -1;
        } else {
            this.items.remove(idx);
            this.checkedStates.remove(idx);
            if (notify) {
                adapter.notifySectionItemRemoved(section, idx);
            }

            return idx;
        }
    }

    public T removeAt(int idx, boolean notify) {
        // Index -1 and indexes past the end return null instead of throwing.
        if (idx == -1 || idx >= this.items.size()) {
            return null;
        } else {
            T item = this.items.remove(idx);
            this.checkedStates.remove(idx);
            if (notify) {
                adapter.notifySectionItemRemoved(section, idx);
            }
            return item;
        }
    }

    /**
     * p and q are positions within this section; each item's checked flag moves with it, and the
     * adapter is told of a move inside the same section.
     */
    public void swap(int p, int q, boolean notify) {
        Collections.swap(items, p, q);
        Collections.swap(checkedStates, p, q);
        if (notify)
            adapter.notifySectionItemMoved(section, p, section, q);
    }


    protected int  indexOfMatch(T item) {
        int idx = 0;
        for (T thisItem : items) {
            if (sameId(item, thisItem)) {
                return idx;
            }
            idx ++;
        }
        return -1;
    }

    protected int  indexOfEqual(T item) {
        int idx = 0;
        for (T thisItem : items) {
            if (isEqualItem(item, thisItem)) {
                return idx;
            }
            idx ++;
        }
        return -1;
    }

    protected int  indexOfKey(String key) {
        int idx = 0;
        for (T thisItem : items) {
            if (matchesKey(thisItem, key)) {
                return idx;
            }
            idx ++;
        }
        return -1;
    }

    /**
     * For a NotifModel the ids are compared. For a Pair, each side's NotifModel is taken from
     * first, or else from second, and the ids are compared; if either Pair has none, equals is
     * used. For example, Pair(model 7, "x") matches Pair("y", model 7). item2 must be the same
     * kind as item1, or its cast fails.
     */
    protected boolean sameId(T item1, T item2) {
        boolean eql = true;
        if (item1 instanceof NotifModel) {
            eql = ((NotifModel)item1).getId() == ((NotifModel)item2).getId();
        } else if (item1 instanceof Pair) {
            Pair<T, ?> p1 = (Pair<T, ?>) item1;
            Pair<T, ?> p2 = (Pair<T, ?>) item2;
            NotifModel m1 = p1.first instanceof NotifModel ? (NotifModel)p1.first :
                    p1.second instanceof NotifModel ? (NotifModel)p1.second : null;
            NotifModel m2 = p2.first instanceof NotifModel ? (NotifModel)p2.first :
                    p2.second instanceof NotifModel ? (NotifModel)p2.second : null;
            if (m1 != null && m2 != null) {
                eql = m1.getId() == m2.getId();
            } else {
                eql = item1.equals(item2);
            }
        } else {
            eql = item1.equals(item2);
        }
        return eql;
    }


    /**
     * NotifModel items are compared by NotificationUtils.isSameModel, and every other item,
     * including a Pair, by equals.
     */
    protected boolean isEqualItem(T item1, T item2) {
        boolean eql = true;
        if (item1 instanceof NotifModel) {
            eql = NotificationUtils.isSameModel((NotifModel) item1, (NotifModel) item2);
        } else  {
            eql = item1.equals(item2);
        }
        return eql;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected boolean matchesKey(T item1, String key) {
        boolean matches = false;
        if (item1 instanceof NotifModel) {
            matches = NotificationUtils.hasKey((NotifModel) item1, key );
        }
        return matches;
    }



    public T get(int idx) {
        return items.get(idx);
    }

    public List<T> getItems() {
        // Returns a copy, so callers can change the result without touching this list or its
        // flags.
        return new ArrayList<T>(items);
    }

    public boolean isChecked(int pos) {
        return checkedStates.get(pos);
    }
    public void setChecked(int pos, boolean checked) {
        checkedStates.set(pos, checked);
    }

    public int size() {
        return items.size();
    }

    public void clear(boolean notify) {
        int sizeBeforeClear = items.size();
        // An empty list returns before any notification is sent.
        if (sizeBeforeClear == 0)
            return;

        items.clear();
        checkedStates.clear();

        if (notify) {
            // One item is reported as a single removal at index 0. Several items are reported as
            // one range starting at 0.
            if (sizeBeforeClear == 1) {
                adapter.notifySectionItemRemoved(section, sizeBeforeClear - 1);
            } else if (sizeBeforeClear > 1) {
                adapter.notifySectionRangeRemoved(section, 0, sizeBeforeClear);
            }
        }
    }
}

/*
 * Shows several sections of items as one flat RecyclerView list. A lazily built index maps each
 * flat position to a section id and an index within it, and each section to its flat start and
 * count. The index is rebuilt from getSectionCount and getSectionItemCount. The notifySection
 * methods turn section positions into flat ones, reading the old index where the item's old place
 * matters, then rebuild and send the flat notification. An inner observer also rebuilds the index
 * after every change notification. View types, ids and binding all go through the index to the
 * section-based methods.
 */
package org.solveto.notif.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public abstract class SectionedRecyclerAdapter<VH extends  RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>{

    Map<Integer, int[]> positionMap = new HashMap<>(); // maps flat position to section position (section id, section idx)
    Map<Integer, int[]> sectionRanges = new HashMap<>(); // maps section id to flat ranges (range start, range count)
    /**
     * -1 means no index has been built yet, so getItemCount builds it on first use.
     */
    int cachedCount = -1;

    /**
     * This shared two-element buffer is reused by getItemViewType, getItemId and onBindViewHolder.
     * Its contents hold only until the next of those calls.
     */
    int[] scratchPosition = new int[2];

    protected Context context;

    public SectionedRecyclerAdapter(Context context) {
        super();
        this.context = context.getApplicationContext();
        init();
        sectionObserver = new SectionDataObserver();
        registerAdapterDataObserver(sectionObserver);
    }

    protected void init() {}

    private SectionDataObserver sectionObserver;

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Any other observer is inserted before sectionObserver, which is then registered again so
        // it stays last. RecyclerView's adapter observable notifies its observers from last to
        // first, so the index is rebuilt before other observers see the change.
        if (observer != sectionObserver) {
            unregisterAdapterDataObserver(sectionObserver);
            super.registerAdapterDataObserver(observer);
            registerAdapterDataObserver(sectionObserver);
        } else {
            super.registerAdapterDataObserver(observer);
        }
    }


    @Override
    public int getItemCount() {
        return cachedCount != -1 ? cachedCount : rebuildIndex();
    }

    @Override
    public int getItemViewType(int position) {
        fillSectionPosition(position, scratchPosition);
        return getSectionItemViewType(scratchPosition[0], scratchPosition[1]);
    }

    @Override
    public long getItemId(int position) {
        fillSectionPosition(position, scratchPosition);
        return getSectionItemId(scratchPosition[0], scratchPosition[1]);
    }

    public long getSectionItemId(int section, int positionInSection) {
        // The default -1 equals RecyclerView.NO_ID. Subclasses override this to give stable ids.
        return -1;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        fillSectionPosition(position, scratchPosition);
        onBindSectionViewHolder(holder, scratchPosition[0], scratchPosition[1]);
    }


    public void notifySectionItemChanged(int section, int positionInSection) {
        ensureCache();
        // A changed item keeps its position, so the existing index is used as it is.
        notifyItemChanged(getFlatPosition(section, positionInSection));
    }

    public void notifySectionItemInserted(int section, int positionInSection) {
        ensureCache();
        // allowEqual permits an index equal to the section's count, i.e. appending at the
        // section's end. For example, a section starting at 4 with 3 items accepts index 3 and
        // maps it to 7. The index is then rebuilt so the new count is in place before RecyclerView
        // is told.
        int flatPosition = computeFlatPosition(section, positionInSection, true);
        rebuildIndex();
        notifyItemInserted(flatPosition);
        notifyItemChanged(flatPosition);
    }
    public void notifySectionItemMoved(int fromSection, int fromPositionInSection, int toSection, int toPositionInSection) {
        ensureCache();
        // The source position is read from the old index and the target from the new one, since
        // a move between sections shifts the later section's range.
        int fromFlatPosition = getFlatPosition(fromSection, fromPositionInSection);
        rebuildIndex();
        int toFlatPosition = getFlatPosition(toSection, toPositionInSection);
        notifyItemMoved(fromFlatPosition, toFlatPosition);

    }

    public void notifySectionRangeInserted(int section, int positionStart, int itemCount) {
        ensureCache();
        // The start comes from the old index. rebuildIndex stores new arrays, so this reference
        // keeps its old values. For example, a section starting at 10 with positionStart 5 and 3
        // items reports positions 15 to 17.
        int[] range = sectionRanges.get(section);
        rebuildIndex();
        notifyItemRangeInserted(range[0] + positionStart, itemCount);
    }
    public void notifySectionRangeRemoved(int section, int positionStart, int itemCount) {
        ensureCache();
        int[] range = sectionRanges.get(section);

        rebuildIndex();
        notifyItemRangeRemoved(range[0] + positionStart, itemCount);
    }

    public void notifySectionItemRemoved(int section, int positionInSection) {
        ensureCache();
        // The flat position must be taken before rebuilding, because the removed item is no longer
        // in the new index.
        int idx = getFlatPosition(section, positionInSection);

        rebuildIndex();
        notifyItemRemoved(idx);
    }



    private void ensureCache() {
        // An existing index is kept as it is; only a missing one is built here.
        if (this.cachedCount == -1) {
            rebuildIndex();
        }
    }



    /**
     * Sections are walked in order, and their items get consecutive flat positions. For example,
     * counts 2, 0 and 3 give section 0 positions 0 to 1, section 1 the range [2, 0], section 2
     * positions 2 to 4, and a total of 5.
     */
    private int rebuildIndex() {
        int sectionCount = getSectionCount();
        int idx = 0;

        for (int sectionId=0; sectionId < sectionCount; ++sectionId) {
            int itemCount = getSectionItemCount(sectionId);
            for (int pos=0; pos < itemCount; ++pos) {
                int[] sectionPosition = new int[]{sectionId, pos};
                positionMap.put(idx + pos, sectionPosition);
            }

            int[] range = new int[]{idx, itemCount};
            sectionRanges.put(sectionId, range);

            idx += itemCount;
        }
        cachedCount = idx;
        return cachedCount;
    }




    public void fillSectionPosition(int flatPosition, int[] section) {
        int[] sectPosition = positionMap.get(flatPosition);
        // A position with no entry in the index throws. The message includes the map size and the
        // cached count.
        if (sectPosition == null) {
            throw new IllegalStateException("position " + flatPosition + "/" + positionMap.size() + " is invalid " + cachedCount);
        }
        section[0] = sectPosition[0];
        section[1] = sectPosition[1];
    }
    public int[] getSectionPosition(int flatPosition) {
        int[] sectPosition = new int[2];
        fillSectionPosition(flatPosition, sectPosition);
        return sectPosition;
    }

    public int getFlatPosition(int sectionPosition, int positionInSection) {
        return computeFlatPosition(sectionPosition, positionInSection, false);
    }


    protected int computeFlatPosition(int sectionPosition, int positionInSection, boolean allowEqual) {
        int[] range = sectionRanges.get(sectionPosition);
        if (range == null) {
            throw new IndexOutOfBoundsException("Invalid section " + sectionPosition + ", section count "+ sectionRanges.size());
        }
        // With allowEqual the largest accepted index is the count; without it, the largest is
        // count - 1.
        if (positionInSection > (allowEqual ? range[1] : range[1]-1)) {
            throw new IndexOutOfBoundsException("Invalid idx in section " + sectionPosition + "." + positionInSection + ", section start "+ range[0] + " count " + range[1] + ", section count " + sectionRanges.size());
        }
        return range[0] + positionInSection;
    }



    /**
     * Every notification kind, including plain changes, rebuilds the whole index, so each one
     * costs time in proportion to the total item count.
     */
    class SectionDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            SectionedRecyclerAdapter.this.rebuildIndex();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            SectionedRecyclerAdapter.this.rebuildIndex();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            SectionedRecyclerAdapter.this.rebuildIndex();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            SectionedRecyclerAdapter.this.rebuildIndex();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            SectionedRecyclerAdapter.this.rebuildIndex();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            SectionedRecyclerAdapter.this.rebuildIndex();
        }
    }


    public abstract void onBindSectionViewHolder(VH holder, int sectionId, int position);

    @SuppressWarnings("unused")
    abstract public int getSectionCount();

    @SuppressWarnings("unused")
    abstract public int getSectionItemCount(int sectionId);

    /**
     * Return the view type of the item at <code>position</code> within the given section,
     * for the purposes of view recycling.
     *
     * @param sectionId section to query
     * @param position position within the section
     * @return integer value identifying the type of the view needed to represent the item.
     */
    public abstract int getSectionItemViewType(int sectionId, int position);

}

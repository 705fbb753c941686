/*
 * Shows BaseModel items of mixed types in a RecyclerView, handing each row to the BaseItemAdapter
 * registered for the item's class or nearest registered superclass. Registered
 * DataItemTransformers can expand each stored item into extra rows that follow it, so row
 * positions differ from mData indexes and are recomputed by walking the list. Filtering keeps the
 * full list in mUnfilteredData and points mData at the matches until cancelFilter restores it.
 * Every add or remove updates both lists and, with auto sort on, re-sorts them by descending rank.
 */
package org.solveto.lib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.solveto.lib.model.BaseModel;

public class MixItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
                                        implements SwipeDismissRecyclerViewTouchListener.DismissCallbacks {
    
    public static final String TAG = "MixItemAdapter";

    /**
     * View type number to item adapter; numbers are handed out in registration order by
     * addItemAdapter.
     */
    protected Map<Integer, BaseItemAdapter<BaseModel>> mItemViewTypeAdapters = new HashMap<>();
    /**
     * Model class to view type number; lookups also try superclasses, so a subclass uses its
     * parent's adapter unless it is registered itself.
     */
    protected Map<Class,Integer> mItemViewType = new HashMap<>();
    /**
     * Transformers keyed by source class; while this map is non-empty, rows produced by
     * transformers are counted as well.
     */
    protected Map<Class,DataItemTransformer> mDataTransformers = new HashMap<>();

    /**
     * The list currently shown; while filtered it holds only the matches and is replaced by
     * publishResults and cancelFilter.
     */
    protected ArrayList<BaseModel> mData;
    protected LayoutInflater mInflater;
    protected boolean mEnableAutoSort;

    protected Context mContext;
    protected SwipeDismissRecyclerViewTouchListener mTouchListener;
    protected SwipeListener mSwipeListener;

    public MixItemAdapter(Context context) {
        this(context, new ArrayList<BaseModel>(), false);
    }


    public MixItemAdapter(Context context, boolean aEnableAutoSort) {
        this(context, new ArrayList<BaseModel>(), aEnableAutoSort);
    }

    public MixItemAdapter(Context context, List<? extends BaseModel> data, boolean aEnableAutoSort) {
        mContext = context;
        // An ArrayList argument is kept as is, so the caller's list and this adapter share it; any
        // other list is copied.
        mData = data instanceof ArrayList ? (ArrayList)data : new ArrayList<>(data);
        mInflater = LayoutInflater.from(context);
        mEnableAutoSort = aEnableAutoSort;
        sortData();
    }
    
    public void initSwipeDismiss(RecyclerView recyclerView) {
        // Guarded so the touch listener is created and attached only once per adapter.
        if(mTouchListener == null) {
            mTouchListener =
                    new SwipeDismissRecyclerViewTouchListener(
                            recyclerView,
                            this);
            recyclerView.addOnItemTouchListener(mTouchListener);
            // setOnScrollListener replaces any scroll listener set the same way earlier on this
            // RecyclerView.
            recyclerView.setOnScrollListener(mTouchListener.makeScrollListener());
        }
    }
    
    public void setSwipeListener(SwipeListener swipeListener) {
        mSwipeListener = swipeListener;
    }
    
    public SwipeDismissRecyclerViewTouchListener getSwipeDismissTouchListner() {
        return mTouchListener;
    }
    
    public ArrayList<BaseModel> getData() {
        return mData;
    }
    
    /**
     * The data methods call no notify method, so the RecyclerView sees the change only once the
     * caller notifies it.
     */
    public void addData(List<? extends BaseModel> data) {
        mData.addAll(data);
        // While a filter is active, new items go into both lists, so they show at once and stay
        // after cancelFilter even if they do not match the prefix.
        synchronized (mLock) {
            if (mUnfilteredData != null) {
                mUnfilteredData.addAll(data);
            }
        }
        sortData();
    }
    
    public void addData(BaseModel data) {
        mData.add(data);
        synchronized (mLock) {
            if (mUnfilteredData != null) {
                mUnfilteredData.add(data);
            }
        }
        sortData();
    }

    public boolean removeData(BaseModel data) {
        boolean removed = mData.remove(data);
        synchronized (mLock) {
            if (mUnfilteredData != null) {
                mUnfilteredData.remove(data);
            }
        }
        sortData();
        return removed;
    }

    /**
     * tPosition is an index into mData, not a row position; with transformers active, convert a
     * row with getOrigianlPosition first.
     */
    public BaseModel removeData(int tPosition) {
        BaseModel removed = mData.remove(tPosition);
        synchronized (mLock) {
            if (mUnfilteredData != null) {
                mUnfilteredData.remove(removed);
            }
        }
        sortData();
        return removed;
    }


    public void clearData() {
        mData.clear(); //clear doesn't need sort
        synchronized (mLock) {
            if (mUnfilteredData != null) {
                mUnfilteredData.clear();
            }
        }
    }


    protected void sortData() {
        if(mEnableAutoSort) {
            // reverseOrder of the rank comparator puts the highest-ranked items first.
            Collections.sort(mData, Collections.reverseOrder(new BaseModel.RankComparator()));
            synchronized (mLock) {
                if (mUnfilteredData != null) {
                    Collections.sort(mUnfilteredData, Collections.reverseOrder(new BaseModel.RankComparator()));
                }
            }
        }
    }

    public<S extends BaseModel, T extends BaseModel>  void addTransformer(Class<S> clazz, DataItemTransformer<S,T> transformer) {
        mDataTransformers.put(clazz, transformer);
    }

    public void removeTransformer(Class clazz) {
        mDataTransformers.remove(clazz);
    }

    public boolean hasTransformer() {
        return mDataTransformers.size() > 0;
    }

    public void addItemAdapter(Class modelClass, BaseItemAdapter<? extends BaseModel> adapter) {
        // The next type number equals the count of adapters already registered, so types run 0, 1,
        // 2 in registration order; registering a class again maps it to a new number while the old
        // adapter stays in place.
        int typeCount = mItemViewTypeAdapters.size();
        mItemViewType.put(modelClass, typeCount);
        mItemViewTypeAdapters.put(typeCount, (BaseItemAdapter<BaseModel>)adapter);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemAdapter<BaseModel> adapter = mItemViewTypeAdapters.get(viewType);
        return adapter.onCreateViewHolder(mInflater, parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int tPosition) {
        DataItemTransformer.Transformed item = getItem(tPosition);
        // The original item is looked up only when transformers exist; otherwise the row is the
        // stored item itself and null is passed as originalItem.
        BaseModel model = hasTransformer() ? getOriginalItem(tPosition) : null;
        int itemViewType = getItemViewTypeRecursive(item.type);
        BaseItemAdapter<BaseModel> adapter = mItemViewTypeAdapters.get(itemViewType);
        adapter.onBindViewHolder(this, holder, tPosition, item.data, model, null);
    }


    @Override
    public int getItemCount() {
        if (!hasTransformer()) {
            return mData.size();
        } else {
            // Each stored item gives one row for itself plus one per transformed item; e.g. A
            // expanding to two items and B to none gives 2 + 2 = 4 rows.
            int size = mData.size();
            Iterator<BaseModel> itr = mData.iterator();
            while(itr.hasNext()) {
                BaseModel model = itr.next();
                List<DataItemTransformer.Transformed> transformedItem = TransformerUtils.getTransformedItem(model, mDataTransformers);
                if (transformedItem != null) {
                    size += transformedItem.size();
                }
            }
            return size;
        }
    }

    public DataItemTransformer.Transformed getItem(int tPosition) {
        //transformer
        if(hasTransformer()) {
            // Walks mData from the start on every call, running each transformer it passes, so the
            // cost grows with the list and with the position.
            int allItemCount = 0;
            Iterator<BaseModel> itr = mData.iterator();
            while (itr.hasNext()) {
                BaseModel model = itr.next();
                if(allItemCount == tPosition) {
                    // A stored item comes first, then its transformed rows; for A expanding to two
                    // and B to none, positions 0 to 3 are A, A's first, A's second, B.
                    return DataItemTransformer.Transformed.get(model, model.getClass());
                }
                allItemCount++;

                List<DataItemTransformer.Transformed> transformedItem = TransformerUtils.getTransformedItem(model, mDataTransformers);
                if(transformedItem != null ) {
                    Iterator<DataItemTransformer.Transformed> transformedIterator = transformedItem.iterator();
                    while(transformedIterator.hasNext()) {
                        DataItemTransformer.Transformed transformed = transformedIterator.next();
                        if(allItemCount == tPosition) {
                            return transformed;
                        }
                        allItemCount++;
                    }
                }

            }
        } else {
            // Without transformers positions are mData indexes, and an out-of-range index throws
            // from ArrayList.get.
            BaseModel baseModel = mData.get(tPosition);
            return DataItemTransformer.Transformed.get(baseModel, baseModel.getClass());
        }
        // Reached only when tPosition is at or past the last row while transformers exist.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows move and do not follow an item.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        DataItemTransformer.Transformed item = getItem(position);
        Integer type = getItemViewTypeRecursive(item.type);
        return type;
    }

    /**
     * Walks from the class up through its superclasses and returns the first registered type, or
     * null when no class in the chain is registered.
     */
    protected Integer getItemViewTypeRecursive(Class type) {
        Integer ret = null;
        Class curType = type;
        while(ret == null && curType != null) {
            ret = mItemViewType.get(curType);
            if(ret != null) {
                break;
            }
            curType = curType.getSuperclass();
        }
        return ret;
    }

    /**
     * Counts registered model classes, which can be fewer than the adapters held if a class was
     * registered twice.
     */
    public int getViewTypeCount() {
        return mItemViewType.size();
    }

    /**
     * Finds the mData index of the stored item owning a row by adding each item's row span until
     * the total passes tPosition; in the A and B example, position 2 gives index 0 and position 3
     * gives index 1.
     */
    protected int getOrigianlPosition(int tPosition) {
        int originalPosition = 0;

        int allItemCount = 0;
        Iterator<BaseModel> itr = mData.iterator();
        while (itr.hasNext()) {
            BaseModel model = itr.next();
            List<DataItemTransformer.Transformed> transformedItem = TransformerUtils.getTransformedItem(model, mDataTransformers);
            allItemCount++;
            if (transformedItem != null) {
                allItemCount += transformedItem.size();
            }
            if (allItemCount > tPosition) {
                return originalPosition;
            }
            originalPosition++;
        }
        // Past the last row the index of the last item is returned; on an empty list this gives
        // -1.
        originalPosition--;
        return originalPosition;
    }

    /**
     * Don't use this in any performance critical area of code!
     */
    public BaseModel getOriginalItem(int tPosition) {
        int oPosition = getOrigianlPosition(tPosition);
        return mData.get(oPosition);
    }


    @Override
    public boolean canDismiss(int tPosition) {
        // Uses the same lookup as onBindViewHolder, so the item adapter decides row by row whether
        // swiping is allowed.
        BaseModel model = hasTransformer() ? getOriginalItem(tPosition) : null;
        DataItemTransformer.Transformed item = getItem(tPosition);
        int itemViewType = getItemViewTypeRecursive(item.type);
        BaseItemAdapter<BaseModel> adapter = mItemViewTypeAdapters.get(itemViewType);
        return adapter.canDismiss(this, tPosition, item.data, model, null);
    }

    @Override
    public boolean onDismiss(RecyclerView recyclerView, int tPosition) {
        BaseModel model = hasTransformer() ? getOriginalItem(tPosition) : null;
        DataItemTransformer.Transformed item = getItem(tPosition);
        int itemViewType = getItemViewTypeRecursive(item.type);
        BaseItemAdapter<BaseModel> adapter = mItemViewTypeAdapters.get(itemViewType);
        // The item adapter performs the dismissal, and its result is passed back to the touch
        // listener.
        return adapter.onDismiss(recyclerView, this, tPosition, item.data, model, null);
    }

    @Override
    public void onSwipeStarted(RecyclerView recyclerView, int position) {
        // Swipe and touch events go to the optional SwipeListener and are dropped when none is
        // set.
        if (mSwipeListener != null) {
            mSwipeListener.onSwipeStarted(recyclerView, this);
        }
    }

    @Override
    public void onSwipeStopped(RecyclerView recyclerView, int position) {
        if (mSwipeListener != null) {
            mSwipeListener.onSwipeStopped(recyclerView, this);
        }
    }

    @Override
    public void onTouchDown(RecyclerView recyclerView) {
        if (mSwipeListener != null) {
            mSwipeListener.onTouchDown(recyclerView, this);
        }
    }

    @Override
    public void onTouchUp(RecyclerView recyclerView, boolean isSwiping) {
        if (mSwipeListener != null) {
            mSwipeListener.onTouchUp(recyclerView, this, isSwiping);
        }
    }


    
    // *****************************************
    // Filterable code
    // *****************************************
    private SimpleFilter mFilter;
    /**
     * Non-null exactly while a filter is active; holds the full list that mData is filtered from.
     */
    private ArrayList<BaseModel> mUnfilteredData;
    /**
     * Guards mUnfilteredData, which the filter's worker thread copies while the UI thread changes it.
     */
    private final Object mLock = new Object();
    
    
    public void filter(CharSequence prefix) {
        // The filter is created on first use and reused afterwards.
        if(mFilter == null) {
            mFilter = new SimpleFilter();
        }
        // The full list is copied only on the first call, so each new prefix filters the full list
        // rather than the previous result.
        if (mUnfilteredData == null) {
            synchronized (mLock) {
                mUnfilteredData = new ArrayList<>(mData);
            }
        }
        // Filter.filter runs performFiltering on a worker thread and publishResults later on the
        // UI thread.
        mFilter.filter(prefix);
    }
    
    public void cancelFilter() {
        // Does nothing when not filtered; otherwise shows the full list again, including items
        // added while filtered.
        if(mUnfilteredData != null) {
            //so we're filtered, we need to un-filter
            synchronized (mLock) {
                mData = new ArrayList<>(mUnfilteredData);
                mUnfilteredData = null;
            }
            notifyDataSetChanged(); //notify this adapter watchers we have new data
        }
    }

    /**
     * Keeps the items that have a key word starting with the given prefix.
     */
    public class SimpleFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            final FilterResults results = new FilterResults();
            final ArrayList<BaseModel> unfilteredValues;
            synchronized (mLock) {
                if (mUnfilteredData == null) {
                    // cancelFilter came first; publishResults drops this result.
                    return results;
                }
                // Copied under the lock so the UI thread can keep changing mUnfilteredData during
                // the scan.
                unfilteredValues = new ArrayList<>(mUnfilteredData);
            }
            
            // A null or empty prefix keeps every item.
            if (prefix == null || prefix.length() == 0) {
                final ArrayList<BaseModel> list = unfilteredValues;
                results.values = list;
                results.count = list.size();
            } else {
                // Matching ignores case by lowercasing the prefix and each word with the default
                // locale.
                final String prefixString = prefix.toString().toLowerCase();

                
                int count = unfilteredValues.size();

                final ArrayList<BaseModel> newValues = new ArrayList<BaseModel>(count);

                for (int i = 0; i < count; i++) {
                    final BaseModel item = unfilteredValues.get(i);

                    if (item != null) {

                        // An item is added at most once, when any key word starts with the prefix;
                        // items with no key words never match.
                        String[] words = item.getKey();
                        
                        //go over all of the words, not only the first one;
                        //only the beginnings of words are matched

                        if(words != null && words.length > 0) {
                            for (String word : words) {
                                if (word.toLowerCase().startsWith(prefixString)) {
                                    newValues.add(item);
                                    break;
                                }
                            }
                        }
                    }
                }
                
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            //results here have all filtered products
            if (mUnfilteredData == null || results.values == null) {
                return; // the filter was cancelled after this result was asked for
            }
            // mData becomes the filter's own list, so later add and remove calls change this list
            // until cancelFilter.
            mData = (ArrayList<BaseModel>) results.values; // has the filtered values
            if (results.count > 0) {
                notifyDataSetChanged();  // notify about the new filtered list
            } else {
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Receives swipe and touch events for the whole list; the row position is not passed on.
     */
    public interface SwipeListener {
        void onSwipeStarted(RecyclerView recyclerView, MixItemAdapter adapter);
        void onSwipeStopped(RecyclerView recyclerView, MixItemAdapter adapter);
        void onTouchDown(RecyclerView recyclerView, MixItemAdapter adapter);
        void onTouchUp(RecyclerView recyclerView, MixItemAdapter adapter, boolean isSwiping);
    }
}

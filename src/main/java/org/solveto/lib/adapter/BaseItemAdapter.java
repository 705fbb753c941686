/*
 * Base for the per-type renderers that MixItemAdapter registers with addItemAdapter: each creates
 * view holders for one model class and binds rows whose data has that class or a subclass. When
 * transformers are active, the bind and dismiss calls also receive the stored item that the row
 * came from.
 */
package org.solveto.lib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.solveto.lib.model.BaseModel;

public abstract class BaseItemAdapter<T extends BaseModel> {
    protected Context mContext;

    
    protected BaseItemAdapter(Context context) {
        mContext = context;
    }
    
    public abstract RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater,
               ViewGroup parent, int viewType
     );
    
    public abstract void onBindViewHolder(
            MixItemAdapter adapter, 
            RecyclerView.ViewHolder holder, 
            int position, 
            T item,
            BaseModel originalItem,
            Object optionalData
            );
    
    /**
     * Rows of this type cannot be swiped away unless a subclass returns true here and handles
     * onDismiss.
     */
    public boolean canDismiss(MixItemAdapter adapter, int position, T item,  BaseModel originalItem, Object optionalData) {
        return false;
    }
    
    public boolean onDismiss(RecyclerView recyclerView, MixItemAdapter adapter, int position, T item, BaseModel originalItem, Object optionalData) {
        return false;
    }

    public Context getContext() {
        return mContext;
    }
}

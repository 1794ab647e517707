/*
 * Base of the device list adapters: holds the listener that rows report their taps to. Header and
 * footer callbacks are part of the interface for lists that add such rows.
 */
package com.ot.apapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onHeaderClick(View headerView);

        void onFooterClick(View footerView);
    }

    /**
     * Null until setOnItemClickListener is called; taps are ignored while it is null.
     */
    protected OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}

/*
 * Base of the record group adapter: holds the listener that rows report a tap, an export press and
 * an open-list press to, each with the row's position.
 */
package com.ot.apapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class DataRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onExportClick(int position);

        void onShareClick(int position);
    }

    /**
     * Null until setOnItemClickListener is called; presses are ignored while it is null.
     */
    protected OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}

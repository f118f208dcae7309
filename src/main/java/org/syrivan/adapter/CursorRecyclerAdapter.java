/*
 * Adapter that maps list position to cursor row: the item count is the cursor's row count, and
 * binding moves the cursor to the position before handing it to the subclass's bindView.
 */
package org.syrivan.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor. Subclasses bind one row with bindView.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    public abstract void bindView(RecyclerView.ViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A failed move skips binding, leaving the holder's previous contents.
        if (cursor.moveToPosition(position))
            bindView(holder, cursor);
    }

    /**
     * A null cursor has no rows.
     */
    @Override
    public int getItemCount() {
        return (cursor != null) ? cursor.getCount() : 0;
    }
}

package ru.evlarix.evlarix.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adapter base that keeps one index string per row; the sticky headers read the row's index
 * through getItem.
 */
public abstract class IndexedListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private ArrayList<String> items = new ArrayList<>();

    /**
     * Rows are only appended, never replaced, so indexes must be added in the adapter's row order.
     */
    public void addAll(String... items) {
        this.items.addAll(Arrays.asList(items));
        notifyDataSetChanged();
    }

    public String getItem(int position) {
        // A position past the added indexes throws IndexOutOfBoundsException.
        return items.get(position);
    }
}

// Stands in for dubu's IndexHeaderRecyclerview StickyRecyclerHeadersAdapter; hands on to timehop's sticky headers 0.4.3.
package com.github.dubu.indexheaderrecyclerview;

import android.support.v7.widget.RecyclerView;

public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder>
        extends com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter<VH> {
}

// Stands in for dubu's IndexHeaderRecyclerview StickyRecyclerHeadersDecoration; hands on to timehop's sticky headers 0.4.3.
package com.github.dubu.indexheaderrecyclerview;

public class StickyRecyclerHeadersDecoration extends com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration {

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        super(adapter);
    }
}

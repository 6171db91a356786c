// Stands in for PhotoView's OnMatrixChangedListener (com.github.chrisbanes.photoview).
package com.github.chrisbanes.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    /**
     * rect is the drawable as now displayed, in the view's coordinates.
     */
    void onMatrixChanged(RectF rect);
}

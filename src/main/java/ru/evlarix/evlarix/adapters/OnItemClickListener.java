/*
 * Callback for a click on a list row, receiving the clicked view and its position.
 */
package ru.evlarix.evlarix.adapters;

import android.view.View;

public interface OnItemClickListener {
    void onClick(View view, int position);
}

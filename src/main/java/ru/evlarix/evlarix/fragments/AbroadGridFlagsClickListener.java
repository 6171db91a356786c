/*
 * Callback that reports the tapped view and its position in a flags list.
 */
package ru.evlarix.evlarix.fragments;

import android.view.View;

public interface AbroadGridFlagsClickListener {
    void recyclerFlagsListClicked(View v, int position);
}

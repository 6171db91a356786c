/*
 * Shows the available themes as a vertical RecyclerView list backed by ThemesAdapter and opens it
 * scrolled to the theme at Config.activeIndex.
 */
package ru.evlarix.evlarix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.evlarix.evlarix.adapters.ThemesAdapter;
import ru.evlarix.evlarix.data.Config;

public class SelectorThemesFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them when
     * restoring state.
     */
    public SelectorThemesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_selector_themes, container, false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        final ThemesAdapter themesAdapter = new ThemesAdapter(getActivity(), false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.themes_list_view);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(themesAdapter);
        // Brings the active theme's row into view when the page opens.
        recyclerView.scrollToPosition(Config.activeIndex);

        return  rootView;
    }

}

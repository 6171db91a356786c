/*
 * Genre tab of the selector, listing RadioService.genresList. A tap starts a station search for
 * that genre across all cities: it sets static search fields on RadioService and shows a
 * SearchFragment through the main activity.
 */
package ru.evlarix.evlarix;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.evlarix.evlarix.adapters.CityGenreAdapter;
import ru.evlarix.evlarix.adapters.OnItemClickListener;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.fragments.SearchFragment;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SelectorGenresFragment extends Fragment implements OnItemClickListener {

    private MainActivity mainActivity;
    private RecyclerView recyclerView;

    @Override
    public void onResume() {
        super.onResume();
        // The layout manager and adapter are rebuilt on each resume from the current genresList;
        // recyclerView is assigned in onCreateView, which runs first.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.Adapter mAdapter = new CityGenreAdapter(getActivity(), RadioService.genresList, this, false, 0);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frg_selector_city_genre_list, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.cityGenreList);
        // The host activity must be a MainActivity, or this cast throws; onClick navigates through
        // it.
        mainActivity = (MainActivity) getActivity();
        TextView title = (TextView) rootView.findViewById(R.id.label);
        title.setText("ВЫБЕРИТЕ ЖАНР");
        return rootView;
    }


    /**
     * Поиск станций по жанру
     */
    @Override
    public void onClick(View view, int position) {
        // All search fields and the media type are set before the search fragment is shown, so it
        // finds them ready; the all-stations city constant keeps the search from being limited to
        // one city.
        RadioService.startSearch = true;
        RadioService.searchCity = Constants.ALL_STATIONS;
        RadioService.searchGenre = RadioService.genresList.get(position).getId();
        RadioApp.currentMediaType = Constants.MEDIA_SEARCH;

        SearchFragment searchFrg = new SearchFragment();
        mainActivity.displayFragment(searchFrg);
    }
}

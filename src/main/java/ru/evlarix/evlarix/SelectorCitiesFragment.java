/*
 * Lists the cities from RadioService.citiesList. Tapping one switches the app to the FM grid for
 * that city by setting global mode fields in RadioApp and asking the main activity to show an
 * FMGridFragment.
 */
package ru.evlarix.evlarix;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.evlarix.evlarix.adapters.CityGenreAdapter;
import ru.evlarix.evlarix.adapters.OnItemClickListener;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.fragments.FMGridFragment;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SelectorCitiesFragment extends Fragment implements OnItemClickListener {

    private RecyclerView recyclerView;

    @Override
    public void onResume() {
        super.onResume();
        // The layout manager and adapter are rebuilt on every resume, so the list reflects the
        // current citiesList; recyclerView is assigned in onCreateView, which runs before this.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.Adapter mAdapter = new CityGenreAdapter(getActivity(), RadioService.citiesList, this, false, 0);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frg_selector_city_genre_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.cityGenreList);

        // The static RadioApp.mainActivity is refreshed here because onClick navigates through it.
        RadioApp.mainActivity = (MainActivity) getActivity();
        TextView title = (TextView) rootView.findViewById(R.id.label);
        title.setText("ВЫБЕРИТЕ ГОРОД");

        return rootView;
    }

    @Override
    public void onClick(View view, int position) {
        // The mode fields and the city are set before the grid fragment is shown, so it finds them
        // in place; position indexes the same citiesList that was given to the adapter.
        RadioApp.currentMediaType = Constants.MEDIA_FM;
        RadioApp.currentFMType = Constants.FM_TYPE_GRID;
        RadioApp.instance.setCurrentCity(RadioService.citiesList.get(position));
        Log.d("---", RadioService.citiesList.get(position).getName());

        FMGridFragment frg = new FMGridFragment();
        RadioApp.mainActivity.displayFragment(frg);
    }
}

/*
 * Shows the favourite stations through FavListAdapter, with a message when there are none.
 * onCreateView builds the list and registers on EventBus. onResume reapplies the Config colours,
 * toggles the empty message from RadioService.favStations and stops playback when the current
 * station is not a favourite. onEvent redraws the list on each like or dislike event that carries
 * a station, and onDestroyView unregisters.
 */
package ru.evlarix.evlarix.fragments;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.adapters.FavListAdapter;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.events.EventLike;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FavoritesListFragment extends Fragment {

    private RadioApp app;

    private FavListAdapter favListAdapter;

    private MainActivity mainActivity;

    View fragmentView;

    public FavoritesListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = RadioApp.instance;

        // The cast means the fragment must be hosted by MainActivity; onResume uses the result for
        // the toolbar title and the settings button.
        mainActivity = (MainActivity) getActivity();

        fragmentView = inflater.inflate(R.layout.fragment_recent_favorites, container, false);

        final RecyclerView recView = fragmentView.findViewById(R.id.recyclerViewFavorites);

        TextView message = fragmentView.findViewById(R.id.message);
        message.setText("Вы еще не добавили радиостанции в \"Избранное\"");

        recView.setLayoutManager(new LinearLayoutManager(getActivity()));

        favListAdapter = new FavListAdapter(getActivity(), false);
        recView.setAdapter(favListAdapter);

        // Undone in onDestroyView, so onCreateView can run again on the same instance.
        EventBus.getDefault().register(this);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentView.findViewById(R.id.containerFavRecent).setBackground(ContextCompat.getDrawable(app, Config.resBackground));
        View divider = fragmentView.findViewById(R.id.recent_fav_top_divider);
        divider.setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));

        TextView message = fragmentView.findViewById(R.id.message);
        message.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));

        // The list is redrawn before the empty message is chosen, so both reflect the current
        // favStations.
        favListAdapter.notifyDataSetChanged();

        // A null or empty favourites list shows the message; any entry hides it.
        if (RadioService.favStations == null || RadioService.favStations.size() == 0)
            fragmentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
        else
            fragmentView.findViewById(R.id.message).setVisibility(View.GONE);

        // When the station in RadioService is not among the favourites (isListed gives -1),
        // opening this screen clears the notification, stops the radio and forgets the station.
        if (app.isListed(RadioService.theStation, RadioService.favStations) == -1) {
            app.cancelNotification();
            app.stopRadio();
            RadioService.theStation = null;
        }

        mainActivity.setToolbarTitle(R.string.title_fav, true);
        mainActivity.settingsButton.setVisibility(View.GONE);
    }

    /**
     * Redraws on LIKE and DISLIKE alike, so a change made with the FM header star shows here
     * without reopening the screen.
     */
    @Subscribe
    public void onEvent(final EventLike event) {
        if (event.station != null)
            favListAdapter.notifyDataSetChanged();
    }

}

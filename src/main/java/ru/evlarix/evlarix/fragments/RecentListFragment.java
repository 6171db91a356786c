/*
 * Shows the stations played within the last day. onCreateView only inflates the layout and keeps
 * references; onResume does the real work on every resume. It applies theme colours, drops entries
 * older than Constants.ONE_DAY from RadioService.recentStations and stores the result, then
 * attaches a fresh adapter and shows a message when the list is empty. Finally it either scrolls
 * to the current station or stops playback if that station is not listed. onResume reads fields
 * set in onCreateView, so that order is required.
 */
package ru.evlarix.evlarix.fragments;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.adapters.RecentListAdapter;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.tools.Tools;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecentListFragment extends Fragment {

    LinearLayoutManager listLayout;
    private RecyclerView recyclerView;
    private View fragmentView;
    private MainActivity mainActivity;

    private RadioApp app;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onResume() {
        super.onResume();
        fragmentView.findViewById(R.id.containerFavRecent).setBackground(ContextCompat.getDrawable(getActivity(),
                Config.resBackground));
        fragmentView.findViewById(R.id.recent_fav_top_divider).setBackgroundColor(ContextCompat.getColor(getActivity(),
                Config.resColor));
        ((TextView) fragmentView.findViewById(R.id.message)).setTextColor(ContextCompat.getColor(getActivity(),
                Config.resColor));
        getActivity().findViewById(R.id.settingsButton).setVisibility(View.GONE);
        if (RadioService.recentStations.size() > 0) {
            // Walking backwards lets remove(i) run without shifting entries not yet checked: with
            // three entries, removing index 2 then 1 leaves index 0 still valid.
            for (int i = RadioService.recentStations.size() - 1; i >= 0; i--) {
                // lastPlayed must use the same units as Tools.getTimeStamp for the one-day cutoff
                // to hold.
                if (RadioService.recentStations.get(i).lastPlayed < (Tools.getTimeStamp() - Constants.ONE_DAY)) {
                    RadioService.recentStations.remove(i);
                }
            }
            // The pruned list is stored only when it had entries to begin with.
            RadioApp.storeRecentStations();
        }
        // A new layout manager and adapter are made on every resume, so the list reflects the
        // pruning just done.
        listLayout = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(listLayout);
        RecentListAdapter adapter = new RecentListAdapter(app.getBaseContext(), false);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (RadioService.recentStations.size() == 0) {
            ((TextView) fragmentView.findViewById(R.id.message)).setText(R.string.msgYoureNotYetListenedStations);
            fragmentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.message).setVisibility(View.GONE);
        }
        mainActivity.setToolbarTitle(R.string.title_recent, true);
        mainActivity.settingsButton.setVisibility(View.INVISIBLE);
        RadioStation station = app.getCurrentStation();
        int index = RadioApp.isListed(station, RadioService.recentStations);
        if (index == -1) {//Stop radio if no current station in list
            RadioApp.getInstance().cancelNotification();
            app.stopRadio();
            RadioService.theStation = null;
        } else {
            // Offset 0 puts the current station at the top of the visible list.
            listLayout.scrollToPositionWithOffset(index, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = RadioApp.getInstance();
        mainActivity = (MainActivity) getActivity();
        fragmentView = inflater.inflate(R.layout.fragment_recent_favorites, container, false);
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recyclerViewFavorites);
        mainActivity.setToolbarTitle(R.string.title_recent, true);
        return fragmentView;
    }

}

/*
 * Shows the recently played stations from the shared static RadioService.recentStations list.
 * onCreateView inflates the layout, keeps the views and registers with the default EventBus, so it
 * must run before onResume, which uses those views. Each onResume drops stations whose lastPlayed
 * is older than Constants.ONE_DAY, stores the pruned list through RadioApp, builds a fresh
 * RecentListAdapter and shows the empty message only when nothing is left. Like events redraw the
 * adapter, radio control events rerun onResume, and onDestroyView unregisters from the bus.
 */
package ru.evlarix.evlarix;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.adapters.RecentListAdapter;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.events.EventLike;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.tools.Tools;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SelectorRecentFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Same view as the one looked up by R.id.message in onResume, so both steps in onResume set
     * the visibility of one message.
     */
    private TextView emptyMessage;

    private View fragmentView;
    private RecentListAdapter recentListAdapter;

    /**
     * Used as the Context for resolving the empty message colour.
     */
    private RadioApp app;

    @Override
    public void onResume() {
        super.onResume();

        if (RadioService.recentStations.size() > 0) {
            // Walks from the end so that removing index i does not shift the entries still to be
            // checked; going forward would skip the entry after each removal.
            for (int i = (RadioService.recentStations.size() - 1); i >= 0; i--) {
                if (RadioService.recentStations.get(i).lastPlayed < Tools.getTimeStamp() - Constants.ONE_DAY) {
                    /* Старше суток? Удалим! */
                    RadioService.recentStations.remove(i);
                }
            }
            // Stores the list on every resume that found entries, even when nothing was pruned.
            RadioApp.storeRecentStations();
            emptyMessage.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.VISIBLE);
            emptyMessage.setTextColor(ContextCompat.getColor(app, R.color.menuBackgroundColor));
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // A new adapter is built on every resume, including each resume called from the radio
        // control event.
        recentListAdapter = new RecentListAdapter(this.getActivity(), true);
        recyclerView.setAdapter(recentListAdapter);

        recentListAdapter.notifyDataSetChanged();

        // Checked again after pruning: if every entry was older than a day, the list was non-empty
        // above but is empty now, and this step shows the message again.
        if (RadioService.recentStations.size() == 0) {
            fragmentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.message).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* init the ui */
        app =   RadioApp.getInstance();
        fragmentView = inflater.inflate(R.layout.fragment_recent_favorites, container, false);
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recyclerViewFavorites);
        emptyMessage = (TextView) fragmentView.findViewById(R.id.message);
        emptyMessage.setText(R.string.msgYoureNotYetListenedStations);
        EventBus.getDefault().register(this);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view is torn down, pairing with the register in onCreateView, so
        // bus events stop reaching the released views.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onEvent(EventLike event) {
        // Like events without a station leave the list as it is.
        if (event.station != null) {
            recentListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A play changes the history while this page stays resumed under the other screens, so each
     * radio event rebuilds the list as onResume does.
     */
    @Subscribe
    public void onEvent(EventRadioOtherControl event) {
        onResume();
    }

}

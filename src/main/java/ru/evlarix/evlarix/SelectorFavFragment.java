/*
 * Shows the favourite stations through FavListAdapter, with a placeholder message when
 * RadioService.favStations is null or empty. The fragment is subscribed to EventBus from
 * onCreateView to onDestroyView and redraws the list whenever an EventLike carries a station.
 * onResume re-checks the empty state and refreshes the adapter.
 */
package ru.evlarix.evlarix;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import ru.evlarix.evlarix.adapters.FavListAdapter;
import ru.evlarix.evlarix.events.EventLike;

/**
 * Fragment to be used for Favorites.
 *
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SelectorFavFragment extends Fragment {

    private FavListAdapter favListAdapter;
    private RadioApp app;
    View fragmentView;
    TextView emptyMessageView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // app serves only as the context for the colour lookup in onResume.
        app = (RadioApp) getContext().getApplicationContext();
        fragmentView = inflater.inflate(R.layout.fragment_recent_favorites, container, false);
        emptyMessageView = (TextView) fragmentView.findViewById(R.id.message);
        emptyMessageView.setText("Вы еще не добавили радиостанции в \"Избранное\"");

        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recyclerViewFavorites);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        favListAdapter = new FavListAdapter(getActivity(), true);
        recyclerView.setAdapter(favListAdapter);
        // Registering here pairs with unregister in onDestroyView, so events arrive only while the
        // view exists and favListAdapter is set.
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

        // A null list counts as empty; the text colour is applied only when the message is shown.
        if(RadioService.favStations == null || RadioService.favStations.size() == 0) {
            emptyMessageView.setVisibility(View.VISIBLE);
            emptyMessageView.setTextColor(ContextCompat.getColor(app, R.color.menuBackgroundColor));
        } else {
            emptyMessageView.setVisibility(View.GONE);
        }
        favListAdapter.notifyDataSetChanged();



        // Если нет добавленных радиостанций в Избранное, то показать сообщение
        if(null != RadioService.favStations && RadioService.favStations.size() != 0) {
            fragmentView.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            fragmentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEvent(EventLike data) {
        // Events without a station are ignored. The adapter is only told to redraw, and the
        // placeholder's visibility waits until the next onResume.
        if(data.station != null) {
            favListAdapter.notifyDataSetChanged();
        }
    }
}

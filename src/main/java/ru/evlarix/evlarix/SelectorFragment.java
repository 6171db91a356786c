/*
 * Main selector screen: a ViewPager with seven tabs whose history and favourites titles carry item
 * counts. onCreateView builds the pager, marks the selector as shown on the main activity and
 * hides its app bar. updateFavRecent then refreshes the counts and the tab fonts on each resume
 * and on every EventRadioOtherControl event. This class is a framework Fragment, while its tab
 * pages are support fragments run by the main activity's support fragment manager.
 */
package ru.evlarix.evlarix;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.fragments.SelectorAboutFragment;
import ru.evlarix.evlarix.view.SmartTabsCustom.SmartTabLayoutCustom;

/**
 * Станции, жанры, добавленные в избранное
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SelectorFragment extends Fragment {

    View fragmentView;
    View container;

    SelectorMediaListFragment selectorMediaListFragment;

    ViewPager viewPager;
    FragmentPagerItemAdapter selectorFragmentsAdapter;
    SmartTabLayoutCustom viewPagerTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;

        fragmentView = inflater.inflate(R.layout.frg_selector, container, false);

        // EventBus throws when the same subscriber registers twice, so this check keeps a
        // re-created view from failing; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        RadioApp.mainActivity.mainSelectorPresented = true;

        // Both lists must be non-null here, since size() is called without a check.
        int recentCount = RadioService.recentStations.size();
        int countFav = RadioService.favStations.size();

        String recentCountStr = "";
        String countFavStr = "";

        // A count is shown only when positive: 3 recent stations give "История (3)", while none
        // gives plain "История".
        if(recentCount > 0)
            recentCountStr = " ("+ recentCount +")";
        if(countFav > 0)
            countFavStr = " ("+ countFav +")";


        selectorMediaListFragment = new SelectorMediaListFragment();

        // Tab order matters: updateFavRecent addresses history as tab 1 and favourites as tab 2,
        // and its font loop expects exactly these seven tabs.
        selectorFragmentsAdapter = new FragmentPagerItemAdapter(
                RadioApp.mainActivity.getSupportFragmentManager(), FragmentPagerItems.with(getActivity())
                .add("Радиостанции", SelectorMediaListFragment.class)
                .add("История"+recentCountStr, SelectorRecentFragment.class)
                .add("Избранное"+countFavStr, SelectorFavFragment.class)
                .add("Жанры", SelectorGenresFragment.class)
                .add("Города", SelectorCitiesFragment.class)
                .add("Цветовые темы", SelectorThemesFragment.class)
                .add("О проекте", SelectorAboutFragment.class)
                .create());

        viewPager = (ViewPager) fragmentView.findViewById(R.id.selectorViewPager);
        viewPager.setAdapter(selectorFragmentsAdapter);

        viewPagerTab = (SmartTabLayoutCustom) fragmentView.findViewById(R.id.selectorViewPagerTab);
        viewPagerTab.setViewPager(viewPager);

        RadioApp.mainActivity.appBar.setVisibility(View.GONE);
        RadioApp.mainActivity.setToolbarTitle(R.string.title_listen_radios, false);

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

        updateFavRecent();
    }

    @Subscribe
    public void onEvent(EventRadioOtherControl data) {

        updateFavRecent();
    }

    public void updateFavRecent() {
        // Tells the pager adapter that its data changed before the tab labels are rewritten.
        selectorFragmentsAdapter.notifyDataSetChanged();

        int recentCount = RadioService.recentStations.size();
        int countFav = RadioService.favStations.size();

        String recentCountStr = "";
        String countFavStr = "";

        if(recentCount > 0)
            recentCountStr = " ("+ recentCount +")";
        if(countFav > 0)
            countFavStr = " ("+ countFav +")";

        // The titles are rewritten on the tab views directly, because the adapter's titles were
        // fixed when it was built.
        TextView view = (TextView) viewPagerTab.getTabAt(1);
        view.setText("История"+recentCountStr);

        view = (TextView) viewPagerTab.getTabAt(2);
        view.setText("Избранное"+countFavStr);


        // Set font for tabs
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/lato-light.ttf");

        // The font is read from assets on each call and given, with an 18sp size, to each of the
        // seven tabs; this bound must match the number of tabs added in onCreateView.
        for(int i=0; i < 7; i++) {
            TextView tab = (TextView) viewPagerTab.getTabAt(i);
            tab.setTextSize(18f);
            tab.setTypeface(tf);
        }
    }


}

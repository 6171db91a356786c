/*
 * Builds a sectioned list with one section per key in Abroad.keys: each section has a header with
 * the country's flag and upper-cased name, and items for the stations in that country's
 * Abroad.lists entry. Tapping an item reports the country key to the listener, then either
 * switches RadioApp to FM grid mode for Abroad.RUSSIA_CODE, or points RadioService at that
 * country's stations and plays or stops the tapped one. The adapter registers itself on the
 * default EventBus in its constructor, and again whenever its RecyclerView attaches, and
 * unregisters on detach. Each EventRadioOtherControl rebinds every row, so the play, pause and
 * buffering indicators follow the service state. The context, the listener and currentIndex are
 * static, so the most recently constructed adapter's values are the ones every holder uses.
 */
package ru.evlarix.evlarix.adapters;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.cunoraz.gifview.library.GifView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.data.Abroad;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.fragments.AbroadListItemClickListener;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AbroadListAdapter extends SectionedRecyclerViewAdapter<AbroadListAdapter.MainVH> {

    /**
     * Static, so each constructor call replaces it for every instance; onClick and the header
     * binding both read it.
     */
    public static Context ctx;
    /**
     * Section of the most recently tapped item; it stays at -1 until the first tap.
     */
    static int currentIndex = -1;

    /**
     * Static, so clicks from every instance go to the listener of the adapter constructed last.
     */
    private static AbroadListItemClickListener itemListener;

    static class MainVH extends SectionedViewHolder implements View.OnClickListener {
        RadioApp app = RadioApp.getInstance();
        /**
         * Only item rows get a station in onBindViewHolder; header and footer holders leave it
         * null, which is why onClick returns early for them.
         */
        public RadioStation station;

        final ImageView flag;
        final TextView title;
        final TextView countryLabel;
        final ImageView control;
        final RelativeLayout container;
        final AbroadListAdapter adapter;
        final GifView loader;
        final ImageView animationFirst;
        final ImageView animationSecond;

        MainVH(View itemView, AbroadListAdapter adapter) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.container);
            flag = (ImageView) itemView.findViewById(R.id.flag);
            title = (TextView) itemView.findViewById(R.id.label);
            countryLabel = (TextView) itemView.findViewById(R.id.country_label);
            control = (ImageView) itemView.findViewById(R.id.control);
            loader = (GifView) itemView.findViewById(R.id.loader_bubble);
            this.adapter = adapter;
            // The whole row is clickable, headers and footers included, hence the isHeader and
            // isFooter check at the top of onClick.
            itemView.setOnClickListener(this);
            animationFirst = (ImageView) itemView.findViewById(R.id.animation_first);
            animationSecond = (ImageView) itemView.findViewById(R.id.animation_second);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View v) {
            if (isHeader() || isFooter()) return;
            // The section becomes the country key: a tap in section 2 uses Abroad.keys.get(2), and
            // that section is also saved as currentIndex.
            int section = this.getRelativePosition().section();
            AbroadListAdapter.currentIndex = section;
            int k = Abroad.keys.get(section);
            // The listener hears about the tap before any playback change is made.
            itemListener.recyclerAbroadListClicked(k);
            // For this country code nothing plays: the radio stops, the notification is cleared,
            // RadioApp switches to FM grid mode, and the static ctx, which must be a MainActivity,
            // redraws the main screen.
            if (k==Abroad.RUSSIA_CODE) {
                RadioApp.getInstance().stopRadio();
                RadioApp.getInstance().cancelNotification();

                RadioApp.currentMediaType = Constants.MEDIA_FM;
                RadioApp.currentFMType = Constants.FM_TYPE_GRID;

                MainActivity mainActivity = (MainActivity)ctx;
                mainActivity.refreshMainView();

            } else {
                // Abroad.lists must hold a list for k here; the copy constructor on the next line
                // throws on null.
                RadioService.abroadStations = Abroad.lists.get(k);
                RadioService.selectedList = new ArrayList<>(RadioService.abroadStations);
                if (RadioService.theStation == null) {
                    app.playRadio(station);
                } else {
                    //just stop if playing this station
                    if (station.id == RadioService.theStation.id) {

                        // A tap on the current station stops it while it is playing or buffering,
                        // and restarts it in any other state.
                        if (RadioService.theStation.state == RadioStation.State.PLAY || RadioService.theStation.state == RadioStation.State.BUFF) {
                            app.stopRadio();
                        } else {
                            app.playRadio(station);

                        }
                    } else {
                        app.playRadio(station);
                    }
                }
            }

        }
    }

    private boolean animSetup = false;
    /**
     * Both animations are loaded when the adapter is constructed, from the application context, so
     * they do not depend on ctx.
     */
    private Animation anim1 = AnimationUtils.loadAnimation(RadioApp.getInstance(),  R.anim.grid_radio_play_1);
    private Animation anim2 = AnimationUtils.loadAnimation(RadioApp.getInstance(),  R.anim.grid_radio_play_2);

    private void animSetup() {
        // Guards so the setup below runs only once per adapter instance.
        if (animSetup) return;
        animSetup = true;
        // The two loops last 3 and 5 seconds and repeat 100,000,000 times; the interpolators below
        // return their input unchanged, so progress is linear in time.
        anim1.setDuration(3000);
        anim2.setDuration(5000);
        anim1.setRepeatCount(100000000);
        anim2.setRepeatCount(100000000);
        anim1.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float v) {return v;}
        });
        anim2.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float v) {return v;}
        });

    }

    public AbroadListAdapter(Context ctx, AbroadListItemClickListener listener) {
        // This assignment writes the static ctx, so every existing instance now sees this context.
        this.ctx = ctx;
        animSetup();
        app = RadioApp.getInstance();
        itemListener = listener;
        // Registered at once, so the adapter receives events even before its RecyclerView is
        // attached to a window.
        EventBus.getDefault().register(this);
    }

    // Subscribed while its list is in a window, so a list closed with its screen lets it go.
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The isRegistered check is needed because the constructor has already registered,
                // and EventBus throws on a second register of the same subscriber.
                if (!EventBus.getDefault().isRegistered(AbroadListAdapter.this)) EventBus.getDefault().register(AbroadListAdapter.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // After a detach, the next attach registers the adapter again through the check
                // above.
                EventBus.getDefault().unregister(AbroadListAdapter.this);
            }
        });
    }

    /**
     * Set in the constructor; the item binding uses it for drawables and for playRadio.
     */
    private RadioApp app;

    @Override
    public int getSectionCount() {
        // There is one section for each country key, in the order of Abroad.keys.
        return Abroad.keys.size();
    }

    @Override
    public int getItemCount(int section) {
        int k = Abroad.keys.get(section);
        // Every key must have an entry in Abroad.lists, or this size call throws
        // NullPointerException.
        return Abroad.lists.get(k).size();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean foundActiveStationCoords() {
        if (RadioService.theStation == null) return false;
        for (int i = 0; i < Abroad.keys.size(); i++) {
            ArrayList<RadioStation> stations = Abroad.lists.get(Abroad.keys.get(i));
            for (int j = 0; j < stations.size(); j++) {
                if (RadioService.theStation.id == stations.get(j).id) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void onBindHeaderViewHolder(MainVH holder, int section, boolean expanded) {
        int k = Abroad.keys.get(section);
        // The flag is found by drawable name, so key 7 resolves to flag_7; getIdentifier returns 0
        // when no drawable has that name.
        int imgId = ctx.getResources().getIdentifier("flag_" + k, "drawable", ctx.getPackageName());
        holder.flag.setImageDrawable(ContextCompat.getDrawable(ctx, imgId));
        // Abroad.names must have an entry for k; toUpperCase uses the device's default locale.
        holder.countryLabel.setText(Abroad.names.get(k).toUpperCase());
        // The header text colour follows the colour at Config.activeIndex in Config.colors, the
        // same colour the item titles use.
        holder.countryLabel.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.colors[Config.activeIndex]));
        holder.container.setTag(k);
    }

    @Override
    public void onBindFooterViewHolder(MainVH holder, int section) {
        // Formats the section number into the footer text, for example "Section footer 3" for
        // section 3.
        holder.title.setText(String.format("Section footer %d", section));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(MainVH holder, int section, int relativePosition, int absolutePosition) {
        // The section picks the country and relativePosition picks the station within it, so
        // section 0, position 2 is the third station of the first country.
        int k = Abroad.keys.get(section);
        String title = Abroad.lists.get(k).get(relativePosition).name;
        holder.title.setText(title);
        holder.title.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.colors[Config.activeIndex]));
        holder.loader.setGifResource(R.drawable.loader_bubble);
        holder.station = Abroad.lists.get(k).get(relativePosition);
        // This uses the same state-to-icon mapping as the grid station adapter, but with the
        // exo_controls play and pause drawables.
        if (RadioService.theStation != null)
            if (holder.station.id == RadioService.theStation.id) {
                if (holder.station.id == RadioService.theStation.id) {
                    holder.control.setVisibility(View.VISIBLE);
                    switch (RadioService.theStation.state) {
                        case PLAY:
                            holder.loader.pause();
                            holder.loader.setVisibility(View.INVISIBLE);
                            holder.control.setImageDrawable(ContextCompat.getDrawable(app, R.drawable.exo_controls_pause));
                            holder.control.setVisibility(View.VISIBLE);
                            break;
                        case BUFF:
                            holder.loader.play();
                            holder.loader.setVisibility(View.VISIBLE);
                            holder.control.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            holder.loader.pause();
                            holder.loader.setVisibility(View.INVISIBLE);
                            holder.control.setImageDrawable(ContextCompat.getDrawable(app, R.drawable.exo_controls_play));
                            holder.control.setVisibility(View.VISIBLE);
                            break;
                    }
                } else {
                    holder.loader.pause();
                    holder.loader.setVisibility(View.INVISIBLE);
                    app.playRadio(holder.station);
                }
            } else {
                holder.loader.pause();
                holder.loader.setVisibility(View.INVISIBLE);
                holder.control.setVisibility(View.INVISIBLE);
            }
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        // Items in section 1 get view type 0; items in every other section take the type that
        // SectionedRecyclerViewAdapter assigns.
        if (section == 1) {
            return 0;
        }
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    //Note that this is different from a normal RecyclerView adapter's onCreateViewHolder(), it is always used regardless of the number of view types
    @Override
    public MainVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Item rows use the default layout; header and footer view types switch to their own
        // layouts.
        int layout = R.layout.abroad_list_item;
        switch (viewType) {
            case VIEW_TYPE_HEADER: {
                layout = R.layout.abroad_list_item_header;
                break;
            }
            case VIEW_TYPE_FOOTER: {
                layout = R.layout.abroad_list_item_footer;
                break;
            }
        }
        // Rows are inflated with the parent's context, not the static ctx.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new MainVH(v, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Subscribe
    public void onEvent(EventRadioOtherControl event) {
        // This rebinds every row, so each row redraws its indicator from RadioService.theStation.
        foundActiveStationCoords();
        notifyDataSetChanged();
    }

}

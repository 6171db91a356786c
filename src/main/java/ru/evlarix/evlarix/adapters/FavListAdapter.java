/*
 * Shows the stations of RadioService.favStations as rows with name, city, frequency, icon and a
 * play-state mask. Each bind reads the shared static list. Only the row whose station id equals
 * RadioService.theStation shows a play, pause or buffering mask; every other row gets a
 * transparent one. Holders listen on EventBus while attached and update the mask and their
 * station's state on playback events, where STOP also clears the row. Clicks need a connection,
 * then either toggle playback or start the station and open its screen with a shallow copy of the
 * favourites list.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventRadioControl;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.tools.Tools;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FavListAdapter extends RecyclerView.Adapter<FavListAdapter.ItemViewHolder>{

    /**
     * Application singleton for Picasso, resources and playback calls.
     */
    private RadioApp app = RadioApp.getInstance();
    /**
     * Context used to resolve the inverse text colour.
     */
    private Context ctx;
    /**
     * Fixed for the adapter's life; when true, every row's name and frequency use textBlueGrey.
     */
    private boolean inverseListItemColor;
    /**
     * Loaded once and shared by every buffering row of this adapter.
     */
    private final Animation animBuff;

    public FavListAdapter(Context context, boolean inverseListItemColor) {
        this.ctx = context;
        this.inverseListItemColor = inverseListItemColor;
        this.animBuff = AnimationUtils.loadAnimation(RadioApp.getContext(), R.anim.anim_buff);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_station, parent, false);

        return new ItemViewHolder(v, parent);
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // Replaced on every bind because holders are reused; event handlers and clicks act on this
        // station.
        holder.station = RadioService.favStations.get(position);

        String cityName = RadioService.favStations.get(position).cityName;
        String stationName = RadioService.favStations.get(position).name;

        // Only the true case sets a colour; otherwise the layout's colour stays, and since the
        // flag never changes for this adapter, recycled rows stay consistent.
        if (inverseListItemColor){
            holder.name.setTextColor(ContextCompat.getColor(ctx, R.color.textBlueGrey));
            holder.freq.setTextColor(ContextCompat.getColor(ctx, R.color.textBlueGrey));
        }

        // A freq of 0 shows the bare name with no frequency; the city is added only for stations
        // with a frequency.
        if (RadioService.favStations.get(position).freq == 0){
            holder.freq.setText("");
            holder.name.setText(stationName);
            // The else branch puts the name back, as a recycled row may have shown such a station.
            holder.name.setY(30);
        } else {
            holder.name.setTranslationY(0);
            String title = stationName;
            // Example: name "Jazz" with city "City" gives "Jazz - City"; a null or empty city
            // leaves "Jazz".
            if (cityName != null && !cityName.isEmpty()) title += " - " + cityName;
            holder.name.setText(title);

            // The freq is formatted through the format_station_freq resource.
            String freqStr = app.getBaseContext().getString(R.string.format_station_freq);
            holder.freq.setText(String.format(freqStr, RadioService.favStations.get(position).freq));
        }

        // indicate active state of current station; a buffering animation of the row's last
        // station stops
        holder.maskView.clearAnimation();
        // Only the service's current station, matched by id, shows its state. The state stored on
        // other stations is ignored here, so their rows always look idle.
        if (RadioService.theStation != null){
            if (RadioService.theStation.id == holder.station.id){
                if (holder.station.state == RadioStation.State.PLAY){
                    holder.maskView.setImageResource(R.drawable.pause_mask_station);
                } else if (holder.station.state == RadioStation.State.STOP){
                    holder.maskView.setImageResource(R.drawable.play_mask_station);
                } else if (holder.station.state == RadioStation.State.ENABLED){
                    holder.maskView.setImageResource(R.drawable.transparent_mask);
                } else if (holder.station.state == RadioStation.State.BUFF){
                    holder.maskView.clearAnimation();
                    holder.maskView.setImageResource(R.drawable.anim_bg);
                    holder.maskView.startAnimation(animBuff);
                }
            } else {
                holder.maskView.setImageResource(R.drawable.transparent_mask);
                holder.maskView.clearAnimation();
            }
        } else {
            holder.maskView.setImageResource(R.drawable.transparent_mask);
            holder.maskView.clearAnimation();
        }

        // The spinner shows until either Picasso callback hides it.
        holder.progressView.setVisibility(View.VISIBLE);

        // centerInside scales the icon to fit whole inside the view, and a failed load shows
        // ic_logo_circle.
        app.getPicassoInstance()
                .load(RadioService.favStations.get(position).icon)
                .error(R.mipmap.ic_logo_circle)
                .fit()
                .centerInside()
                .into(holder.icon, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressView.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError() {
                        holder.progressView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public int getItemCount() {
        // The row count follows the shared static list.
        return RadioService.favStations.size();
    }

    /**
     * Each holder is on the EventBus while its row is attached to a window.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnAttachStateChangeListener{

        /**
         * Set on each bind; null until then.
         */
        RadioStation station;
        ViewGroup parent;
        ImageView icon;
        ProgressBar progressView;
        TextView name;
        TextView freq;
        ImageView maskView;
        View wrapper;

        /**
         * Views are found once; five of them share this onClick, which acts by the clicked view's
         * id.
         */
        ItemViewHolder(final View itemView, ViewGroup parent) {
            super(itemView);

            this.parent = parent;

            icon = (ImageView) itemView.findViewById(R.id.abroadIcon);
            progressView = (ProgressBar) itemView.findViewById(R.id.item_resource_progress);
            name = (TextView) itemView.findViewById(R.id.name);
            freq = (TextView) itemView.findViewById(R.id.freq);
            maskView = (ImageView) itemView.findViewById(R.id.mask_view);
            wrapper = itemView.findViewById(R.id.station_wrapper);

            name.setOnClickListener(this);
            freq.setOnClickListener(this);
            icon.setOnClickListener(this);
            maskView.setOnClickListener(this);
            wrapper.setOnClickListener(this);
            // Attaching and detaching the row drives the EventBus registration below.
            itemView.addOnAttachStateChangeListener(this);
        }

        // On the bus only while its row is in a window: a row is bound before it is shown, and
        // rows scrolled off or closed with their screen are let go.
        @Override
        public void onViewAttachedToWindow(View v) {
            EventBus.getDefault().register(this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // EventBus refuses to register one subscriber twice, so each attach needs this
            // matching unregister.
            EventBus.getDefault().unregister(this);
        }

        @Subscribe
        public void onEvent(EventRadioOtherControl event){
            // Stations are matched by id rather than by object.
            if (station.id == event.station.id){
                // PLAY and STOP store the new state in the row's station so a rebind agrees; BUFF
                // only changes the picture and starts the shared animation.
                if (event.action == EventRadioOtherControl.Action.PLAY){
                    maskView.clearAnimation();
                    station.setStatePlay();
                    maskView.setImageResource(R.drawable.pause_mask_station);
                } else if (event.action == EventRadioOtherControl.Action.STOP){
                    maskView.clearAnimation();
                    station.setStateStop();
                    maskView.setImageResource(R.drawable.play_mask_station);
                } else if (event.action == EventRadioOtherControl.Action.BUFF){
                    maskView.setImageResource(R.drawable.anim_bg);
                    maskView.startAnimation(animBuff);
                }
            } else {
                // Events for any other station clear both the mask image and its animation on this
                // row.
                maskView.setImageBitmap(null);
                maskView.clearAnimation();
            }
        }

        @Subscribe
        public void onEvent(EventRadioControl event){
            // ENABLED and STOP both reset every attached row to a transparent mask and the ENABLED
            // state, whichever station it shows.
            if (event.action == EventRadioControl.Action.ENABLED) {
                maskView.setImageResource(R.drawable.transparent_mask);
                station.setStateEnabled();
                maskView.clearAnimation();
            }
            if (event.action == EventRadioControl.Action.STOP){
                maskView.setImageResource(R.drawable.transparent_mask);
                station.setStateEnabled();
                maskView.clearAnimation();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View v) {
            // Without a connection nothing plays, and a toast explains why.
            boolean isOnline = Tools.hasConnection(v.getContext());
            if (isOnline){
                // Icon and mask clicks toggle playback; name, frequency and wrapper clicks open
                // the station screen.
                if (v.getId() != R.id.name && v.getId() != R.id.freq && v.getId() != R.id.station_wrapper){
                    // This decides by the service's current station and its state, not the row's
                    // stored state. PLAY or BUFF stops the radio, any other state plays again, and
                    // a different station is started.
                    if (RadioService.theStation != null && RadioService.theStation.id == station.id){
                        if (RadioService.theStation.state == RadioStation.State.PLAY
                                || RadioService.theStation.state == RadioStation.State.BUFF) {
                            app.stopRadio();
                        } else {
                            app.playRadio(station);
                        }
                    } else {
                        app.playRadio(station);
                    }

                } else {
                    // The station is started only if it is not already current, so opening its
                    // screen keeps playback running.
                    if (RadioService.theStation != null){
                        if (RadioService.theStation.id != station.id){
                            app.playRadio(station);
                        }
                    } else {
                        app.playRadio(station);
                    }
                    // ArrayList.clone copies the list but not the stations, so the screen gets its
                    // own list holding the same RadioStation objects.
                    ArrayList<RadioStation> fakeList = (ArrayList<RadioStation>) RadioService.favStations.clone();
                    app.openStationActivity(station, fakeList);
                }
            } else {
                Toast.makeText(v.getContext(), R.string.error_play_nointernet, Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Shows the stations of RadioService.fmListStations as rows with a name, a frequency, an icon
 * loaded through Picasso, and a mask image over the icon that marks play, stop or buffering. The
 * adapter keeps no list of its own: getItemCount and each bind read the shared static list, and
 * each holder keeps the RadioStation it was last bound to. While a row is attached to a window,
 * its holder listens on EventBus and rewrites its mask and its station's state when playback
 * events arrive. Clicks check the connection, then either toggle playback through RadioApp or
 * start the station and open its screen.
 */
package ru.evlarix.evlarix.adapters;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventRadioControl;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.tools.Tools;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FMListAdapter extends RecyclerView.Adapter<FMListAdapter.ResViewHolder>{

    private static final String LOG_TAG = "LOG_TAG_RVA";
    /**
     * Application singleton, used for the Picasso instance, for resources, and for the playRadio
     * and openStationActivity calls.
     */
    private RadioApp app = RadioApp.getInstance();
    /**
     * Loaded once here and shared by every row that shows the buffering mask, both in binds and in
     * BUFF events.
     */
    private final Animation animBuff;

    public FMListAdapter() {
        this.animBuff = AnimationUtils.loadAnimation(RadioApp.getContext(), R.anim.anim_buff);
    }

    @Override
    public ResViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_station, parent, false);

        // The parent is passed along and kept in the holder.
        return new ResViewHolder(v, parent);
    }

    @Override
    public void onViewRecycled(ResViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ResViewHolder holder, int position) {
        // Holders are reused, so the row's station is replaced on every bind; event handlers and
        // clicks read this field, not the position.
        holder.station = RadioService.fmListStations.get(position);

        // The colour comes from Config.colors at Config.activeIndex. Setting it on each bind as
        // well as in the holder constructor lets rows bound after activeIndex changes take the
        // current colour.
        holder.name.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.colors[Config.activeIndex]));
        holder.freq.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.colors[Config.activeIndex]));

        holder.name.setText(RadioService.fmListStations.get(position).name);
        // A freq of 0 means the row shows only the name, with the frequency text cleared; other
        // stations get their frequency formatted.
        if (RadioService.fmListStations.get(position).freq == 0){
            holder.name.setText(RadioService.fmListStations.get(position).name);
            // The else branch puts the name back, as a recycled row may have shown such a station.
            holder.name.setY(20);
            holder.freq.setText("");
        } else {
            holder.name.setTranslationY(0);
            // format_station_freq is filled by String.format with the freq value, so the
            // resource's placeholder must accept freq's type.
            String freqStr = app.getBaseContext().getString(R.string.format_station_freq);
            holder.freq.setText(String.format(freqStr, RadioService.fmListStations.get(position).freq));
        }

        // The mask image mirrors the station state; a state outside these four leaves whatever
        // mask the recycled row last had. A buffering animation of the row's last station stops.
        holder.maskView.clearAnimation();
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

        // The spinner shows while the icon loads; both Picasso callbacks hide it, so it goes away
        // whether the load works or fails.
        holder.progressView.setVisibility(View.VISIBLE);

        // fit waits for the icon view to be measured and resizes the image to it, centerCrop fills
        // the view, and a failed load shows ic_logo_circle.
        app.getPicassoInstance()
                .load(RadioService.fmListStations.get(position).icon)
                .error(R.mipmap.ic_logo_circle)
                .fit()
                .centerCrop()
                .into(holder.icon, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressView.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError() {
                        holder.progressView.setVisibility(View.GONE);
                        Log.d(LOG_TAG," onError");
                    }
                });
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public int getItemCount() {
        // Read from the shared static list each time, so the row count follows that list.
        return RadioService.fmListStations.size();
    }

    /**
     * Each holder is on the EventBus while its row is attached to a window.
     */
    public class ResViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnAttachStateChangeListener{

        /**
         * Set on every bind; null before the first bind.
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
         * Views are looked up once per holder; five of them, the wrapper included, share this
         * onClick, which picks an action by the clicked view's id.
         */
        ResViewHolder(final View itemView, ViewGroup parent) {
            super(itemView);

            this.parent = parent;

            icon = (ImageView) itemView.findViewById(R.id.abroadIcon);
            progressView = (ProgressBar) itemView.findViewById(R.id.item_resource_progress);
            name = (TextView) itemView.findViewById(R.id.name);
            freq = (TextView) itemView.findViewById(R.id.freq);
            maskView = (ImageView) itemView.findViewById(R.id.mask_view);
            wrapper = itemView.findViewById(R.id.station_wrapper);

            // The same colour as set on bind, so the row looks right before its first bind.
            name.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.colors[Config.activeIndex]));
            freq.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.colors[Config.activeIndex]));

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
            // EventBus throws when one subscriber is registered twice, so each attach must be
            // matched by this detach.
            EventBus.getDefault().unregister(this);
        }

        @Subscribe
        public void onEvent(EventRadioOtherControl event){
            // Stations are matched by id, as the event may carry a different RadioStation object
            // for the same station.
            if (station.id == event.station.id){
                // PLAY and STOP also write the new state into the row's station, so a later rebind
                // draws the same mask; BUFF only changes the picture.
                if (event.action == EventRadioOtherControl.Action.PLAY){
                    maskView.clearAnimation();
                    station.setStatePlay();
                    maskView.setImageResource(R.drawable.pause_mask_station);
                } else if (event.action == EventRadioOtherControl.Action.STOP){
                    maskView.clearAnimation();
                    station.setStateStop();
                    maskView.setImageResource(R.drawable.play_mask_station);
                } else if (event.action == EventRadioOtherControl.Action.BUFF){
                    maskView.clearAnimation();
                    maskView.setImageResource(R.drawable.anim_bg);
                    maskView.startAnimation(animBuff);
                }
            } else {
                // Any event about another station blanks this row's mask, so only the event's
                // station shows a control.
                try {
                    maskView.setImageResource(R.drawable.transparent_mask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Subscribe
        public void onEvent(EventRadioControl event){
            // ENABLED resets every attached row to a transparent mask and the ENABLED state; other
            // actions leave rows untouched.
            if (event.action == EventRadioControl.Action.ENABLED) {
                maskView.setImageResource(R.drawable.transparent_mask);
                station.setStateEnabled();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View v) {
            // With no connection nothing plays, and a long toast explains why.
            boolean isOnline = Tools.hasConnection(v.getContext());
            if (isOnline){
                // Icon and mask clicks toggle playback; name, frequency and wrapper clicks open
                // the station screen.
                if (v.getId() != R.id.name && v.getId() != R.id.freq && v.getId() != R.id.station_wrapper){
                    RadioStation st = RadioApp.getInstance().getCurrentStation();
                    // Example: if the row's station is current and in BUFF, the click stops the
                    // radio; if it is in STOP or ENABLED, it plays again. A different station, or
                    // no current station, means this one is started.
                    if (st != null && st.id == station.id) {
                        if (st.state == RadioStation.State.PLAY || st.state == RadioStation.State.BUFF){
                            RadioApp.getInstance().stopRadio();
                        } else {
                            Log.d(LOG_TAG,"StationFreq != 0 " + (station.freq != 0));
                            RadioApp.getInstance().playRadio(station);
                        }
                    } else {
                        Log.d(LOG_TAG,"StationFreq != 0 " + (station.freq != 0));
                        RadioApp.getInstance().playRadio(station);
                    }
                } else {
                    // The station is started only if it is not already the service's station, so
                    // opening its screen does not restart playback.
                    if (RadioService.theStation != null){
                        if (RadioService.theStation.id != station.id){
                            app.playRadio(station);
                        }
                    } else {
                        app.playRadio(station);
                    }
                    // The screen gets the shared fmListStations list itself, not a copy.
                    app.openStationActivity(station, RadioService.fmListStations);
                }
            } else {
                Toast.makeText(v.getContext(), R.string.error_play_nointernet, Toast.LENGTH_LONG).show();
            }
        }
    }
}

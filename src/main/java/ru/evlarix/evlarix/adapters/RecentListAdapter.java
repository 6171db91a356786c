/*
 * Shows the stations in the shared RadioService.recentStations list, reading it directly for both
 * item count and binding. Only the row of the current station shows a state mask. Holders are on
 * the EventBus while attached and repaint their masks on play, stop, buffering and enable events.
 * A click either opens the station screen with the recent list or toggles playback for that row. A
 * flag chosen at construction switches row text to a fixed blue-grey.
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
public class RecentListAdapter extends RecyclerView.Adapter<RecentListAdapter.ResViewHolder> {
    /**
     * Captured when the adapter is created and used for playback, Picasso and string formatting.
     */
    private RadioApp app = RadioApp.getInstance();
    private static final String LOG_TAG = "LOG_TAG_RVA";

    Context ctx;
    /**
     * When true, every bind overrides the theme text colour set in the holder constructor with
     * textBlueGrey. When false, the constructor colour stays.
     */
    boolean inverseListItemColor;
    private final Animation animBuff;

    public RecentListAdapter(Context ctx, boolean inverse) {
        this.ctx=ctx;
        // One buffering Animation is shared by every row.
        animBuff = AnimationUtils.loadAnimation(RadioApp.getContext(), R.anim.anim_buff);
        inverseListItemColor = inverse;
    }

    @Override
    public ResViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_station, parent, false);
        return new ResViewHolder(view, parent);
    }

    @Override
    public void onViewRecycled(ResViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * On the EventBus while its row is attached to a window.
     */
    public class ResViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnAttachStateChangeListener {
        /**
         * Assigned in onBindViewHolder. The event handlers and onClick dereference it without a
         * null check.
         */
        RadioStation station;
        ViewGroup parent;

        ImageView icon;
        ProgressBar progressView;
        TextView name;
        TextView freq;
        ImageView maskView;
        View wrapper;

        ResViewHolder(View view, ViewGroup parent) {
            super(view);
            this.parent=parent;
            icon = (ImageView)view.findViewById(R.id.abroadIcon);
            progressView = (ProgressBar)view.findViewById(R.id.item_resource_progress);
            name = (TextView)view.findViewById(R.id.name);
            freq = (TextView)view.findViewById(R.id.freq);
            maskView = (ImageView)view.findViewById(R.id.mask_view);
            wrapper = view.findViewById(R.id.station_wrapper);

            // Theme text colour is taken from Config.colors[Config.activeIndex] once, at holder
            // creation.
            name.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.colors[Config.activeIndex]));
            freq.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.colors[Config.activeIndex]));

            // Clicks on name, freq and wrapper open the station screen; clicks on icon and
            // maskView toggle playback.
            name.setOnClickListener(this);
            freq.setOnClickListener(this);
            icon.setOnClickListener(this);
            maskView.setOnClickListener(this);
            wrapper.setOnClickListener(this);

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
            EventBus.getDefault().unregister(this);
        }

        @Subscribe
        public void onEvent(EventRadioOtherControl event){
            // PLAY and STOP update both the station object and the mask for this row's station;
            // BUFF changes only the mask. An event for another station clears this row's mask.
            if (station.id == event.station.id){
                if(event.action == EventRadioOtherControl.Action.PLAY) {
                    maskView.clearAnimation();
                    station.setStatePlay();
                    maskView.setImageResource(R.drawable.pause_mask_station);
                }
                else if(event.action == EventRadioOtherControl.Action.STOP) {
                    maskView.clearAnimation();
                    station.setStateStop();
                    maskView.setImageResource(R.drawable.play_mask_station);
                }
                else if(event.action == EventRadioOtherControl.Action.BUFF) {
                    maskView.clearAnimation();
                    maskView.setImageResource(R.drawable.anim_bg);
                    maskView.startAnimation(animBuff);
                }
            }
            else{
                try{
                    maskView.setImageResource(R.drawable.transparent_mask);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Subscribe
        public void onEvent(EventRadioControl event){
            // Every attached row clears its mask and marks its station enabled on an ENABLED
            // event.
            if(event.action == EventRadioControl.Action.ENABLED){
                maskView.setImageResource(R.drawable.transparent_mask);
                station.setStateEnabled();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View view) {

            if(Tools.hasConnection(view.getContext())) {

                if (view.getId() == R.id.name || view.getId() == R.id.freq || view.getId() == R.id.station_wrapper) {
                    // Starts the station only if it is not already current, then opens the station
                    // screen over the whole recent list.
                    if(RadioService.theStation == null || RadioService.theStation.id != station.id){
                        app.playRadio(station);

                    }
                    RadioApp.getInstance().openStationActivity(station, RadioService.recentStations);
                } else {
                    // The toggle branch asks RadioApp for the current station, while the open
                    // branch reads RadioService.theStation.
                    RadioStation theStation = RadioApp.getInstance().getCurrentStation();
                    // Stops only when this station is current and is playing or buffering;
                    // otherwise it plays this station.
                    if (theStation != null && theStation.id == station.id &&
                            (theStation.state == RadioStation.State.PLAY || theStation.state == RadioStation.State.BUFF)) {
                        RadioApp.getInstance().stopRadio();
                    } else {
                        RadioApp.getInstance().playRadio(station);
                    }
                }
            }
            else{
                // With no connection, only a toast is shown and nothing else happens.
                Toast.makeText(view.getContext(), R.string.error_play_nointernet, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBindViewHolder(ResViewHolder holder, int position) {
        // Reads the shared list by position, so any change to recentStations must be followed by
        // an adapter notification to keep count and rows in step.
        holder.station = RadioService.recentStations.get(position);
        String name = RadioService.recentStations.get(position).name;
        String cityName = RadioService.recentStations.get(position).cityName;
        if(inverseListItemColor){
            holder.name.setTextColor(ContextCompat.getColor(ctx, R.color.textBlueGrey));
            holder.freq.setTextColor(ContextCompat.getColor(ctx, R.color.textBlueGrey));
        }
        // With no frequency the city is not appended and the name moves to y=20; other rows put it
        // back, as a recycled view may have shown such a station.
        if(RadioService.recentStations.get(position).freq == 0) {                                                                      // если нет частоты
            holder.freq.setText("");
            holder.name.setText(name);
            // setY places the view at an absolute position by adjusting its translation, so
            // setTranslationY(0) in the other branch returns the name to its layout position.
            holder.name.setY(20);
        }
        else {                                                                                                  // если есть частота
            holder.name.setTranslationY(0);
            // Unlike the indexed adapter, a null or empty cityName is allowed here and just omits
            // the suffix.
            if(cityName!=null && !cityName.isEmpty())
                name+=" - "+cityName;
            holder.name.setText(name);
            holder.freq.setText(String.format(app.getBaseContext().getString(R.string.format_station_freq), RadioService.recentStations.get(position).freq));
        }

        // Only the current station shows a state mask; every other row is cleared. A buffering
        // animation of the row's last station stops.
        holder.maskView.clearAnimation();
        // The mask branches apply only when this row's station has the same id as
        // RadioService.theStation.
        if(RadioService.theStation != null && RadioService.theStation.id == holder.station.id){
            if (holder.station.state == RadioStation.State.PLAY) {
                holder.maskView.setImageResource(R.drawable.pause_mask_station);
            } else if (holder.station.state == RadioStation.State.STOP) {
                holder.maskView.setImageResource(R.drawable.play_mask_station);
            } else if (holder.station.state == RadioStation.State.ENABLED) {
                holder.maskView.setImageResource(R.drawable.transparent_mask);
            } else if (holder.station.state == RadioStation.State.BUFF) {
                holder.maskView.clearAnimation();
                holder.maskView.setImageResource(R.drawable.anim_bg);
                holder.maskView.startAnimation(animBuff);
            }
        }
        else{
            holder.maskView.setImageResource(R.drawable.transparent_mask);
            holder.maskView.clearAnimation();
        }

        // The spinner stays visible until Picasso's success or error callback hides it. On error
        // the logo mipmap is shown.
        holder.progressView.setVisibility(View.VISIBLE);

        app.getPicassoInstance()
                .load(RadioService.recentStations.get(position).icon)
                .error(R.mipmap.ic_logo_circle)
                .fit().centerInside()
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
    public int getItemCount() {
        // The count comes from the shared list at call time, so it tracks whatever RadioService
        // holds.
        return RadioService.recentStations.size();
    }
}

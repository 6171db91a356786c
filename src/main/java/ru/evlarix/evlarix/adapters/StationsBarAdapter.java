/*
 * Shows the internet station list as rows with a state mask over each icon. Its data lives in the
 * static field RadioService.inetIndexStations, which the constructor overwrites and which every
 * count and bind reads. Binding draws the mask from each station's stored state and loads its icon
 * through Picasso. Attached holders then follow playback events on the default EventBus. A click
 * copies the list into RadioService.selectedList and, when online, either opens the station screen
 * or starts or stops playback through RadioApp, depending on the clicked view's id.
 */
package ru.evlarix.evlarix.adapters;

import android.os.Build;
import android.support.annotation.RequiresApi;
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
public class StationsBarAdapter extends RecyclerView.Adapter<StationsBarAdapter.ResViewHolder> {

    /**
     * One Animation object for the whole adapter, started on every mask that shows buffering.
     */
    private final Animation animBuff;
    private RadioApp app = RadioApp.getInstance();

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StationsBarAdapter(ArrayList<RadioStation> inetIndexStations) {
        // A static assignment: the list is shared with RadioService and any other code reading the
        // field. Constructing another StationsBarAdapter replaces it for this one too, since this
        // adapter keeps no list of its own.
        RadioService.inetIndexStations = inetIndexStations;

        animBuff = AnimationUtils.loadAnimation(RadioApp.getContext(), R.anim.anim_buff);

    }

    @Override
    public ResViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inet_bottom_bar_station_item, parent, false);
        return new ResViewHolder(view, parent);
    }

    @Override
    public void onViewRecycled(ResViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ResViewHolder holder, final int position) {

        // The holder keeps the station object from the shared list, so state changes made by the
        // handlers below land on that list's entries.
        holder.currentStation = RadioService.inetIndexStations.get(position);

        // A buffering animation of the holder's last station stops.
        holder.maskView.clearAnimation();
        // Only these four states pick a mask; any other state leaves whatever image the reused
        // holder last showed.
        if (holder.currentStation.state == RadioStation.State.PLAY) {
            holder.maskView.setImageResource(R.drawable.pause_mask_station);
        } else if (holder.currentStation.state == RadioStation.State.STOP) {
            holder.maskView.setImageResource(R.drawable.play_mask_station);
        } else if (holder.currentStation.state == RadioStation.State.ENABLED) {
            holder.maskView.setImageResource(R.drawable.transparent_mask);
        } else if (holder.currentStation.state == RadioStation.State.BUFF) {
            holder.maskView.clearAnimation();
            holder.maskView.setImageResource(R.drawable.anim_bg);
            holder.maskView.startAnimation(animBuff);
        }

        // Made visible on each bind because a reused holder may have hidden it; both Picasso
        // callbacks hide it, so a failed load ends showing the fallback logo.
        holder.progressView.setVisibility(View.VISIBLE);
        app.getPicassoInstance()
                .load(RadioService.inetIndexStations.get(position).icon)
                .error(R.mipmap.ic_logo_circle)
                .fit()
                .centerCrop()
                .into(holder.stationImage, new Callback() {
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
        // Read from the static field each time, so it tracks whatever list
        // RadioService.inetIndexStations holds now.
        return RadioService.inetIndexStations.size();
    }

    public class ResViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnAttachStateChangeListener {
        ImageView stationImage;
        ProgressBar progressView;
        TextView stationName;
        TextView stationFreq;
        ImageView maskView;
        View wrapper;
        /**
         * Rebound on each bind; the event handlers and onClick act on this object.
         */
        RadioStation currentStation;
        ViewGroup parent;

        ResViewHolder(View itemView, final ViewGroup parent) {
            super(itemView);

            this.parent = parent;

            stationImage = (ImageView) itemView.findViewById(R.id.abroadIcon);
            progressView = (ProgressBar) itemView.findViewById(R.id.item_resource_progress);
            stationName = (TextView) itemView.findViewById(R.id.name);
            stationFreq = (TextView) itemView.findViewById(R.id.freq);
            maskView = (ImageView) itemView.findViewById(R.id.mask_view);
            wrapper = itemView.findViewById(R.id.station_wrapper);

            // Only these two views get this holder as their click listener.
            stationImage.setOnClickListener(this);
            maskView.setOnClickListener(this);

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
        public void onEvent(EventRadioOtherControl event) {
            // Every holder on screen gets each event; only the row whose station id matches changes its
            // state.
            if (currentStation.id == event.station.id) {
                // PLAY and STOP update the station's stored state along with the mask; BUFF only
                // changes the mask and starts the animation.
                if (event.action == EventRadioOtherControl.Action.PLAY) {
                    maskView.clearAnimation();
                    currentStation.setStatePlay();
                    maskView.setImageResource(R.drawable.pause_mask_station);
                } else if (event.action == EventRadioOtherControl.Action.STOP) {
                    maskView.clearAnimation();
                    currentStation.setStateStop();
                    maskView.setImageResource(R.drawable.play_mask_station);
                } else if (event.action == EventRadioOtherControl.Action.BUFF) {
                    maskView.clearAnimation();
                    maskView.setImageResource(R.drawable.anim_bg);
                    maskView.startAnimation(animBuff);
                }
            } else {
                // A row whose station is not the event's goes transparent whatever its state; its
                // state is kept, so a rebind draws its own mask again.
                try {
                    maskView.setImageResource(R.drawable.transparent_mask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Subscribe
        public void onEvent(EventRadioControl event) {
            // ENABLED carries no station match: each attached row clears its mask and sets its own
            // station to enabled.
            if (event.action == EventRadioControl.Action.ENABLED) {
                maskView.setImageResource(R.drawable.transparent_mask);
                currentStation.setStateEnabled();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View v) {
                // Copied on every tap, before the connection check, so RadioService.selectedList
                // is a separate list of the same stations.
                RadioService.selectedList = new ArrayList<>(RadioService.inetIndexStations);

                if (Tools.hasConnection(v.getContext())) {
                    // Views with the name, frequency or wrapper id open the station screen with
                    // the whole shared list; any other clicked view toggles playback.
                    if (v.getId() == R.id.name || v.getId() == R.id.freq || v.getId() == R.id.station_wrapper) {
                        app.openStationActivity(currentStation, RadioService.inetIndexStations);
                    } else {
                        RadioStation curr = app.getCurrentStation();
                        // Worked case: with station 7 current and playing or buffering, a tap on
                        // its row stops it; with station 7 current but stopped, or another station
                        // current, the tap plays station 7.
                        if (curr != null
                                && curr.id == currentStation.id
                                && (curr.state == RadioStation.State.PLAY || curr.state == RadioStation.State.BUFF))
                            app.stopRadio();
                        else
                            app.playRadio(currentStation);
                    }
                } else {
                    Toast.makeText(v.getContext(), R.string.error_play_nointernet, Toast.LENGTH_LONG).show();
            }
        }
    }
}

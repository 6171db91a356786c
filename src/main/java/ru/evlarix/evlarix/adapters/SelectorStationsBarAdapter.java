/*
 * Shows a list of radio stations as rows. Each row's icon loads through the app's Picasso
 * instance, and an overlay mask on it reflects that station's playback state. Binding draws the
 * mask from the state stored on the RadioStation. After that, each holder listens on the default
 * EventBus while its row is attached and redraws its mask when playback events arrive; for play
 * and stop it also updates that station's state. Tapping the icon or mask copies the adapter's
 * list into RadioService.selectedList and asks RadioApp to start or stop that station, or shows a
 * toast when there is no connection.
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
public class SelectorStationsBarAdapter extends RecyclerView.Adapter<SelectorStationsBarAdapter.ResViewHolder> {

    /**
     * Loaded once per adapter; this one Animation object is started on every mask that shows
     * buffering, both in binds and in BUFF events.
     */
    private final Animation animBuff;
    private RadioApp app = RadioApp.getInstance();

    /**
     * Held by reference, not copied: getItemCount and every bind read it directly, so items added
     * to or removed from it elsewhere need an adapter notification before the rows match.
     */
    ArrayList<RadioStation> stationsList;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SelectorStationsBarAdapter(ArrayList<RadioStation> stationsList) {
        this.stationsList = stationsList;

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

        // The holder keeps the station object itself, so the event handlers and onClick below
        // compare and change that same object's state.
        holder.currentStation = stationsList.get(position);

        // Only these four states set the mask; a holder reused for a station in any other state
        // keeps the mask of its previous station, but not its buffering animation.
        holder.maskView.clearAnimation();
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

        // Shown on every bind, since a reused holder may have hidden it for its previous icon;
        // both callbacks hide it again, so a failed load ends on the fallback logo without a
        // spinner.
        holder.progressView.setVisibility(View.VISIBLE);
        app.getPicassoInstance()
                .load(stationsList.get(position).icon)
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
        return stationsList.size();
    }

    public class ResViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnAttachStateChangeListener {

        ImageView stationImage;
        ProgressBar progressView;
        TextView stationName;
        TextView stationFreq;
        ImageView maskView;
        View wrapper;
        /**
         * Set on each bind; the handlers read its id, so a recycled holder follows whichever
         * station it was last bound to.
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
            // Events arrive for every holder on screen, so this match by id picks the one row whose
            // station the event refers to.
            if (currentStation.id == event.station.id) {
                // PLAY and STOP change the station's stored state as well as the mask; BUFF only
                // starts the buffering animation and leaves the state field as it was.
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
                // Every non-matching row has its mask set to transparent, whatever its station's
                // state; the state itself is untouched, so a later rebind draws that state's mask
                // again.
                try {
                    maskView.setImageResource(R.drawable.transparent_mask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Subscribe
        public void onEvent(EventRadioControl event) {
            // ENABLED is not tied to a station id: every attached row goes transparent and marks
            // its own station enabled, and other actions are ignored.
            if (event.action == EventRadioControl.Action.ENABLED) {
                maskView.setImageResource(R.drawable.transparent_mask);
                currentStation.setStateEnabled();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View v) {
                // A new ArrayList of the same station objects, taken on every tap even without a
                // connection, so later changes to stationsList do not alter the service's copy.
                RadioService.selectedList = new ArrayList<>(stationsList);

                if (Tools.hasConnection(v.getContext())) {
                    RadioStation curr = app.getCurrentStation();
                    // Worked case: with station 7 current and playing or buffering, tapping
                    // station 7's row stops playback; with station 3 playing, or no current
                    // station, the same tap plays station 7.
                    if (curr != null
                            && curr.id == currentStation.id
                            && (curr.state == RadioStation.State.PLAY || curr.state == RadioStation.State.BUFF))
                        app.stopRadio();
                    else
                        app.playRadio(currentStation);
                } else {
                    Toast.makeText(v.getContext(), R.string.error_play_nointernet, Toast.LENGTH_LONG).show();
            }
        }
    }
}

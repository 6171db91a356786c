/*
 * Lists the radio stations from the given list as rows of names, and marks the row whose id
 * matches RadioService.theStation with a pause icon, a play icon or a buffering animation. Tapping
 * a row copies that country's station list from Abroad.lists into RadioService, then through
 * RadioApp either starts or stops playback, or leaves for the FM grid mode. Each row holder puts
 * itself on the default EventBus while its row is attached to a window, and it redraws its icons
 * on every EventRadioOtherControl, so playback changes reach visible rows without a rebind. All
 * playback state is kept in static fields of RadioService and RadioApp, which every row shares.
 */
package ru.evlarix.evlarix.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cunoraz.gifview.library.GifView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.data.Abroad;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventRadioOtherControl;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AbroadGridStationsListAdapter extends RecyclerView.Adapter<AbroadGridStationsListAdapter.ItemViewHolder> {

    private LayoutInflater inflater;
    /**
     * Backs the rows by position; the constructor keeps the caller's list rather than a copy.
     */
    ArrayList<RadioStation> data;
    private RadioApp app;
    private Context ctx;

    public Activity activity;

    /**
     * Holds the most recently inflated row; each onCreateViewHolder call overwrites it.
     */
    View view;

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnAttachStateChangeListener {

        TextView title;
        /**
         * Set in onBindViewHolder; onClick and onEvent both read it, so a holder has to be bound
         * before either one runs.
         */
        RadioStation station;
        ImageView control;
        View container;
        GifView loader;

        ItemViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.label);
            control = (ImageView) view.findViewById(R.id.control);

            container = view.findViewById(R.id.container);
            loader = (GifView) view.findViewById(R.id.loader_bubble);
            container.setOnClickListener(this);
            itemView.addOnAttachStateChangeListener(this);

        }

        // On the bus only while its row is in a window: a row is bound before it is shown, and
        // rows scrolled off or closed with their screen are let go.
        @Override
        public void onViewAttachedToWindow(View v) {
            // Attach and detach calls alternate, so each register here is matched by the
            // unregister below; EventBus throws if the same subscriber is registered twice.
            EventBus.getDefault().register(this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            EventBus.getDefault().unregister(this);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onClick(View v) {
            // Abroad.lists is looked up by the station's country and can return null, which the
            // next check handles.
            RadioService.abroadStations = Abroad.lists.get(station.country);

            // With no list for the country, the selection becomes empty; otherwise it gets its own
            // copy, so changes to selectedList leave the Abroad.lists entry alone.
            if (RadioService.abroadStations == null) {
                RadioService.selectedList = new ArrayList<>();
            }else {
                RadioService.selectedList = new ArrayList<>(RadioService.abroadStations);
            }
            // A cityId of -1 does not play anything: it stops the radio, clears the notification,
            // switches RadioApp to FM grid mode and redraws the main screen.
            if (station.cityId == -1) {
                RadioApp.getInstance().stopRadio();
                RadioApp.getInstance().cancelNotification();

                RadioApp.currentMediaType = Constants.MEDIA_FM;
                RadioApp.currentFMType = Constants.FM_TYPE_GRID;

                // The constructor's context must be a MainActivity here, or this cast throws
                // ClassCastException.
                MainActivity mainActivity = (MainActivity)ctx;
                mainActivity.refreshMainView();
            } else {

                // With no current station, the tapped one simply starts.
                if (RadioService.theStation == null) {
                    app.playRadio(station);
                } else {
                    //just stop if playing this station
                    if (station.id == RadioService.theStation.id) {
                        control.setVisibility(View.VISIBLE);
                        // PLAY and BUFF both stop playback, so a second tap on a buffering row
                        // cancels it; any other state starts this station again.
                        switch (RadioService.theStation.state) {

                            case PLAY:
                                app.stopRadio();
                                break;
                            case BUFF:
                                app.stopRadio();
                                break;
                            default:
                                app.playRadio(station);
                                break;


                        }
                    } else {
                        // A different station replaces whichever one is current.
                        app.playRadio(station);
                    }
                }
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Subscribe
        public void onEvent(EventRadioOtherControl event) {

            // Assumes RadioService.theStation is non-null; it being null here throws.
            if (station.id == RadioService.theStation.id) {
                // The matching row shows pause while playing, the bubble animation with the icon
                // hidden while buffering, and play in any other state; every other row hides both.
                control.setVisibility(View.VISIBLE);
                switch (RadioService.theStation.state) {
                    case PLAY:
                        loader.pause();
                        loader.setVisibility(View.INVISIBLE);
                        control.setImageDrawable(ContextCompat.getDrawable(app, R.drawable.ic_pause_blue));
                        control.setVisibility(View.VISIBLE);
                        break;
                    case BUFF:
                        loader.play();
                        loader.setVisibility(View.VISIBLE);
                        control.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        loader.pause();
                        loader.setVisibility(View.INVISIBLE);
                        control.setImageDrawable(ContextCompat.getDrawable(app, R.drawable.ic_play_blue));
                        control.setVisibility(View.VISIBLE);
                        break;

                }

            } else {
                loader.pause();
                loader.setVisibility(View.INVISIBLE);
                control.setVisibility(View.INVISIBLE);
            }
        }
    }

    // data is passed into the constructor
    public AbroadGridStationsListAdapter(Context ctx, ArrayList<RadioStation> data) {
        // The RadioApp singleton is taken once here and then supplies the drawables and the play
        // and stop calls.
        this.inflater = LayoutInflater.from(ctx);
        this.data = data;
        this.app = RadioApp.getInstance();
        this.ctx = ctx;
    }

    // inflates the row layout from xml when needed
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.abroad_grid_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    // binds the data to the TextView in each row
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The station is stored first, because the state check below and the holder's click and
        // event handlers all compare its id.
        holder.station = data.get(position);
        holder.title.setText(data.get(position).name);
        holder.container.setTag(position);
        // The GIF resource is set again on every bind, so a recycled holder always has the loader
        // ready before play() or pause() is called.
        holder.loader.setGifResource(R.drawable.loader_bubble);

        // Nothing below runs when there is no current station, so a recycled holder keeps the icon
        // visibility from its previous bind until the next event arrives.
        if (RadioService.theStation != null)
            if (holder.station.id == RadioService.theStation.id) {
                if (holder.station.id == RadioService.theStation.id) {
                    holder.control.setVisibility(View.VISIBLE);
                    // This is the same state-to-icon mapping that onEvent uses, so a freshly bound
                    // row and an event-updated row look alike.
                    switch (RadioService.theStation.state) {

                        case PLAY:
                            holder.loader.pause();
                            holder.loader.setVisibility(View.INVISIBLE);
                            holder.control.setImageDrawable(ContextCompat.getDrawable(app, R.drawable.ic_pause_blue));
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
                            holder.control.setImageDrawable(ContextCompat.getDrawable(app, R.drawable.ic_play_blue));
                            holder.control.setVisibility(View.VISIBLE);
                            break;
                    }
                } else {
                    holder.loader.pause();
                    holder.loader.setVisibility(View.INVISIBLE);
                    app.playRadio(holder.station);
                }
            } else {
                // A row for any station other than the current one hides both the loader and the
                // control.
                holder.loader.pause();
                holder.loader.setVisibility(View.INVISIBLE);
                holder.control.setVisibility(View.INVISIBLE);
            }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The row count follows the list given to the constructor.
        return data.size();
    }
}

/*
 * Shows radio stations as rows with a state mask, an optional frequency line and an icon loaded by
 * Picasso, and gives sticky section headers keyed by first character. The constructor groups the
 * stations into a TreeMap keyed by the first character of sortName, or of name when sortName is
 * empty. The sorted keys become Indices, which are used to find a station's group and its position
 * in grouped order. Each row holder is on the EventBus while attached and repaints its mask on
 * play, stop, buffering and enable events. A click stores the station's group in
 * RadioService.foundStations, then either opens the station screen or toggles playback.
 */
package ru.evlarix.evlarix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dubu.indexheaderrecyclerview.StickyRecyclerHeadersAdapter;
import com.squareup.picasso.Callback;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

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
public class IndexedStationsAdapter extends IndexedListAdapter<IndexedStationsAdapter.StationViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    private Context ctx;
    private ArrayList<RadioStation>list;

    private RadioApp app;
    private final Animation animBuff;
    /**
     * Groups of stations keyed by a one-character string. Built only in the constructor, so later
     * changes to list are not reflected here.
     */
    private TreeMap<String, ArrayList<RadioStation>> stationsTree;
    /**
     * Keys of stationsTree in ascending TreeMap order, which compares by char value: "A" comes
     * before "a". Both getActiveStationIndex and getStationKey walk the groups in this order.
     */
    private String[] Indices;

    /**
     * Groups stations by the first character of sortName, falling back to name when sortName is
     * empty. For example, sortName "Europa" and "echo" land under separate keys "E" and "e".
     * Within a group, stations keep their order in the input list. A station whose sortName and
     * name are both empty makes charAt(0) throw.
     */
    private TreeMap<String, ArrayList<RadioStation>> getStationsTree(ArrayList<RadioStation> list){
        TreeMap<String, ArrayList<RadioStation>> tree = new TreeMap<>();

        for(RadioStation station : list) {
            String index =  station.sortName.length()>0?String.valueOf(station.sortName.charAt(0)):String.valueOf(station.name.charAt(0));

            if(tree.get(index) == null){
                tree.put(index, new ArrayList<RadioStation>());
            }
            ArrayList<RadioStation> items = tree.get(index);
            items.add(station);
            tree.put(index, items);
        }
        return tree;
    }

    /**
     * Counts stations group by group in Indices order and returns the count of stations before the
     * current station. For example, with groups A=[x, y] and B=[z] and z playing, the result is 2.
     * It returns 0 when nothing is current, and the total station count when the current id is in
     * no group.
     */
    public int getActiveStationIndex(){
        if(RadioService.theStation == null)return 0;

        int pos = 0;
        for (String index : Indices) {
            ArrayList<RadioStation> items = stationsTree.get(index);
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == RadioService.theStation.id)
                    return pos;
                else
                    pos++;
            }
        }
        return pos;
    }
    /**
     * Returns the map's keys in ascending order, sized exactly to the key set.
     */
    private String[] getStationsTreeIndices(TreeMap<String, ArrayList<RadioStation>> tree){
        return tree.keySet().toArray(new String[tree.keySet().size()]);
    }

    /**
     * Returns the index in Indices of the first group holding a station with this id, or -1 when
     * no group holds it. onClick uses the result directly as an array index.
     */
    private int getStationKey(int stationId){
        for (int i = 0; i < Indices.length; i++) {
            ArrayList<RadioStation> items = stationsTree.get(Indices[i]);
            for (int j = 0; j < items.size(); j++) {
                if (stationId == items.get(j).id)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Stores list by reference, and binding reads from it by position. The grouping and index
     * arrays are derived from list once, here.
     */
    public IndexedStationsAdapter(Context ctx, ArrayList<RadioStation>list) {
        this.ctx=ctx;
        this.list=list;
        app=RadioApp.getInstance();
        // One Animation instance is shared by every holder and started on each buffering mask.
        animBuff = AnimationUtils.loadAnimation(RadioApp.getContext(), R.anim.anim_buff);
        stationsTree = getStationsTree(list);
        Indices =  getStationsTreeIndices(stationsTree);
    }
    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_station_indexed, parent, false);
        // The holder keeps the adapter's context, not the parent's.
        return new StationViewHolder(ctx, view, parent);
    }

    /**
     * Each holder is on the EventBus while its row is attached to a window.
     */
    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnAttachStateChangeListener {
        /**
         * Set in onBindViewHolder. Both event handlers and onClick read it without a null check.
         */
        RadioStation station;
        Context ctx;
        ViewGroup parent;

        ImageView icon;
        ProgressBar progressView;
        TextView name;
        TextView freq;
        ImageView maskView;
        View wrapper;
        RelativeLayout container;

        StationViewHolder(Context ctx, View view, ViewGroup parent) {
            super(view);
            this.ctx=ctx;
            this.parent=parent;
            icon = (ImageView)view.findViewById(R.id.abroadIcon);
            progressView = (ProgressBar)view.findViewById(R.id.item_resource_progress);
            name = (TextView)view.findViewById(R.id.name);
            freq = (TextView)view.findViewById(R.id.freq);
            maskView = (ImageView)view.findViewById(R.id.mask_view);

            wrapper = view.findViewById(R.id.station_wrapper);
            container = (RelativeLayout)view.findViewById(R.id.list_station_indexed_container);

            // Text colour comes from Config.resColor and is set once, when the holder is created.
            name.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.resColor));
            freq.setTextColor(ContextCompat.getColor(RadioApp.getContext(), Config.resColor));

            // All these views route to onClick, which branches on the clicked view's id. Clicks on
            // name and wrapper open the station screen; clicks on container, icon and maskView
            // toggle playback.
            container.setOnClickListener(this);
            name.setOnClickListener(this);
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

        /**
         * For this row's station, PLAY and STOP change both the station object's state and the
         * mask. BUFF changes only the mask and starts the shared animation. An event for any other
         * station clears this row's mask to transparent and leaves any running animation alone.
         */
        @Subscribe
        public void onEvent(EventRadioOtherControl event){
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
            // An ENABLED control event clears the mask and marks the station enabled on every
            // attached row, whatever the station.
            if(event.action == EventRadioControl.Action.ENABLED){
                maskView.setImageResource(R.drawable.transparent_mask);
                station.setStateEnabled();
            }
        }

        @Override
        public void onClick(View view) {
            // The group is looked up and published to foundStations before the connectivity check,
            // so this happens even when offline.
            int key = getStationKey(station.id);

            RadioService.foundStations = stationsTree.get(Indices[key]);

            if(Tools.hasConnection(view.getContext())) {

                if (view.getId() == R.id.name || view.getId() == R.id.freq || view.getId() == R.id.station_wrapper) {
                    // Starts playback only when another station, or none, is current, so reopening
                    // the playing station does not restart it.
                    if(RadioService.theStation == null || RadioService.theStation.id != station.id) {
                        app.playRadio(station);
                    }
                    // Sorts the shared selectedList in place, case-insensitively by sortName, on
                    // every open, then passes it to the station screen.
                    Collections.sort(RadioService.selectedList, new Comparator<RadioStation>() {
                        @Override
                        public int compare(RadioStation o1, RadioStation o2) {
                            return o1.sortName.compareToIgnoreCase(o2.sortName);
                        }
                    });
                    app.openStationActivity(station, RadioService.selectedList);
                } else {
                    // Stops only when this is the current station and it is playing or buffering;
                    // in every other case this station is played.
                    if(RadioService.theStation != null && RadioService.theStation.id == station.id &&
                            (RadioService.theStation.state == RadioStation.State.PLAY || RadioService.theStation.state == RadioStation.State.BUFF) ) {
                        app.stopRadio();
                    }
                    else{
                        app.playRadio(station);
                    }
                }
            }
            else{
                Toast.makeText(view.getContext(), R.string.error_play_nointernet, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        // The holder references the same RadioStation object held in list, so state changes made
        // by the event handlers persist across rebinds.
        holder.station = list.get(position);

        // Requires a non-null cityName. A station with a city is shown as "name - city".
        if(list.get(position).cityName.isEmpty() ) {
            holder.name.setText(list.get(position).name);
        }
        else {
            holder.name.setText(list.get(position).name + " - " + list.get(position).cityName);
        }
        if(list.get(position).freq == 0) {                                                                      // если нет частоты
            // INVISIBLE rather than GONE keeps the frequency line's space, so rows keep the same
            // height.
            holder.freq.setVisibility(View.INVISIBLE);
        }
        else {                                                                                                  // если есть частота
            holder.freq.setVisibility(View.VISIBLE);
            holder.freq.setText(String.format(app.getBaseContext().getString(R.string.format_station_freq), list.get(position).freq));
        }

        // Reapplies the mask for the station's stored state because recycled holders keep the
        // previous row's image and animation; in BUFF the animation restarts.
        holder.maskView.clearAnimation();
        if (holder.station.state == RadioStation.State.PLAY) {
            holder.maskView.setImageResource(R.drawable.pause_mask_station);
        } else if (holder.station.state == RadioStation.State.STOP) {
            holder.maskView.setImageResource(R.drawable.play_mask_station);
        } else if (holder.station.state == RadioStation.State.ENABLED) {
            holder.maskView.setImageResource(R.drawable.transparent_mask);
        }else if (holder.station.state == RadioStation.State.BUFF) {
            holder.maskView.clearAnimation();
            holder.maskView.setImageResource(R.drawable.anim_bg);
            holder.maskView.startAnimation(animBuff);
        }

        // The spinner is visible until Picasso reports success or error. On error the logo mipmap
        // is shown instead.
        holder.progressView.setVisibility(View.VISIBLE);
        app.getPicassoInstance()
                .load(list.get(position).icon)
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
        return list.size();
    }

    @Override
    public long getHeaderId(int position) {
        // Uses the char code of the item's first character as the header id. Adjacent rows sharing
        // it share one header; for example, 'A' gives 65.
        return getItem(position).charAt(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.indexed_list_section_header, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView textView = (TextView) holder.itemView;
        // The header text colour follows Config.colors[Config.activeIndex] at bind time, while the
        // row text uses Config.resColor.
        textView.setTextColor(ContextCompat.getColor(ctx, Config.colors[Config.activeIndex]));
        textView.setText(String.valueOf(getItem(position).charAt(0)));

        // The typeface is created from assets on every header bind, and a new random background is
        // applied each time.
        textView.setTypeface(Typeface.createFromAsset(app.getAssets(), "fonts/lato-regular.ttf"));
        holder.itemView.setBackgroundColor(getRandomColor());
    }

    /**
     * Picks a hue from 0 to 358 at full saturation and value, with a new SecureRandom per call, so
     * a header's colour changes whenever it is rebound.
     */
    private int getRandomColor() {
        SecureRandom rgen = new SecureRandom();
        return Color.HSVToColor(0, new float[]{ rgen.nextInt(359), 1, 1 });
    }
}

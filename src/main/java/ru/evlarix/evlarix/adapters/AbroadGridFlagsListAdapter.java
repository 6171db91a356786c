/*
 * Shows one flag image per country key in the static Abroad.keys list, and tints the row whose key
 * equals AbroadGridFragment.stationKey. Row count and order are read straight from Abroad.keys on
 * every bind, so the strip shows that list as it stands when each row is bound. A tap on a row's
 * container goes to the listener given to the constructor, together with the row position. The
 * country key is also stored as the container's tag, so the listener can read it from the clicked
 * view.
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
import android.widget.ImageView;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.data.Abroad;
import ru.evlarix.evlarix.fragments.AbroadGridFlagsClickListener;
import ru.evlarix.evlarix.fragments.AbroadGridFragment;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AbroadGridFlagsListAdapter extends RecyclerView.Adapter<AbroadGridFlagsListAdapter.ItemViewHolder> {

    private LayoutInflater inflater;
    private Context ctx;
    /**
     * Holds the most recently inflated row; each onCreateViewHolder call overwrites it.
     */
    View view;

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView flag;
        View divider;
        View container;


        ItemViewHolder(View view) {
            super(view);
            flag = (ImageView) view.findViewById(R.id.control);
            divider = view.findViewById(R.id.top_divider);
            container = view.findViewById(R.id.container);
            // Only the container takes clicks, so the view passed on in onClick is the container
            // that carries the country key tag.
            container.setOnClickListener(this);

        }

        public void onClick(View v) {
            flagListener.recyclerFlagsListClicked(v, getPosition());
        }


    }

    /**
     * The listener this adapter was built with.
     */
    private AbroadGridFlagsClickListener flagListener;

    public AbroadGridFlagsListAdapter(Context ctx, AbroadGridFlagsClickListener listener) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(this.ctx);
        // The listener must be set here before any row can be clicked, since onClick calls it
        // without a null check.
        flagListener = listener;
    }

    // inflates the row layout from xml when needed
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.abroad_grid_flag_item, parent, false);
        return new ItemViewHolder(view);
    }

    // binds the country flag to each row, highlighting the selected country
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The row position indexes Abroad.keys directly, so row 0 shows the first key in that
        // list.
        int k = Abroad.keys.get(position);


        // Both branches set both the divider and the background, so a recycled holder never keeps
        // the highlight from the row it showed before.
        if (AbroadGridFragment.stationKey == k) {
            holder.divider.setVisibility(View.INVISIBLE);
            holder.container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.abroad_list_back));
        } else {
            holder.divider.setVisibility(View.VISIBLE);
            holder.container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
        }

        // The drawable is looked up by name, so key 7 resolves to a drawable named flag_7;
        // getIdentifier returns 0 when no drawable has that name.
        int imgId = ctx.getResources().getIdentifier("flag_" + k, "drawable", ctx.getPackageName());
        holder.flag.setImageDrawable(ContextCompat.getDrawable(ctx, imgId));

        holder.container.setTag(k);

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return Abroad.keys.size();
    }

}

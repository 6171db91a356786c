/*
 * Shows one flag image per key in Abroad.keys, like the grid flag strip, but with no highlighted
 * row: every background is reset to transparent. The divider is tinted with Config.resColor only
 * when the constructor flag asks for it. A tap on a row's container goes to a static listener with
 * the row position, and the container's tag carries the country key. Because the listener is
 * static, the adapter constructed last receives clicks from every instance.
 */
package ru.evlarix.evlarix.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.data.Abroad;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.fragments.AbroadGridFlagsClickListener;

public class AbroadListFlagsListAdapter extends RecyclerView.Adapter<AbroadListFlagsListAdapter.ItemViewHolder> {

    private LayoutInflater inflater;
    private Context ctx;
    View view;
    /**
     * Fixed at construction; when it is false, the divider keeps the colour from the layout.
     */
    private boolean useConfigColor = false;

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView flag;
        View divider;
        View container;


        ItemViewHolder(View view) {
            super(view);
            flag = (ImageView) view.findViewById(R.id.control);
            divider = view.findViewById(R.id.top_divider);
            container = view.findViewById(R.id.container);
            container.setOnClickListener(this);

        }

        public void onClick(View v) {
            // The clicked view is the container, whose tag holds the country key set in
            // onBindViewHolder.
            flagListener.recyclerFlagsListClicked(v, getPosition());
        }


    }

    /**
     * Static and shared by every instance; each constructor call replaces it.
     */
    private static AbroadGridFlagsClickListener flagListener;

    public AbroadListFlagsListAdapter(Context ctx, AbroadGridFlagsClickListener listener, boolean useConfigColor) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(this.ctx);
        flagListener = listener;
        this.useConfigColor = useConfigColor;
    }


    // inflates the row layout from xml when needed
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.abroad_grid_flag_item, parent, false);
        return new ItemViewHolder(view);
    }

    // binds the country flag to each row
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The row position indexes Abroad.keys directly.
        int k = Abroad.keys.get(position);

        // The drawable is looked up by name, so key 7 resolves to flag_7; getIdentifier returns 0
        // when no drawable has that name.
        int imgId = ctx.getResources().getIdentifier("flag_" + k, "drawable", ctx.getPackageName());
        holder.flag.setImageDrawable(ContextCompat.getDrawable(ctx, imgId));
        // Every row gets a transparent background, so this strip never highlights a selection.
        holder.container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
        if (useConfigColor) holder.divider.setBackgroundColor(ContextCompat.getColor(ctx, Config.resColor));
        // Stores the country key so the click listener can read it from the container.
        holder.container.setTag(k);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return Abroad.keys.size();
    }

}

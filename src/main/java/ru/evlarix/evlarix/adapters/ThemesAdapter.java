/*
 * Lists the available themes from Config's parallel arrays, marking the one whose position equals
 * Config.activeIndex. Each row's container carries its position as a tag. A tap saves that index
 * through Config.configSave, redraws all rows and, unless finish was turned off, closes the host
 * activity.
 */
package ru.evlarix.evlarix.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.ThemeSelectorActivity;
import ru.evlarix.evlarix.data.Config;

public class ThemesAdapter extends RecyclerView.Adapter<ThemesAdapter.ItemViewHolder> {

    /**
     * True by default; when true, the context must be a ThemeSelectorActivity, because onClick
     * casts it in order to finish it.
     */
    private boolean finish = true;

    private LayoutInflater inflater;
    private Context ctx;

    /**
     * Holds only the most recently inflated row.
     */
    View view;

    public ThemesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        ctx = context;
    }

    /**
     * With finish set to false, choosing a theme saves it without closing the host activity.
     */
    public ThemesAdapter(Context context, boolean finish) {
        inflater = LayoutInflater.from(context);
        ctx = context;
        this.finish = finish;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView preview;
        ImageView checked;
        View container;
        TextView label;
        ThemesAdapter adapter;

        ItemViewHolder(View v, ThemesAdapter adapter) {
            super(v);
            this.adapter = adapter;
            container = v.findViewById(R.id.container);
            checked = (ImageView) v.findViewById(R.id.checked);
            preview = (ImageView) v.findViewById(R.id.preview);
            label = (TextView) v.findViewById(R.id.label);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the Integer position set in onBindViewHolder, unboxed here; tapping the
            // third row saves 2.
            Config.configSave(adapter.ctx, (int)v.getTag());
            // Every row is redrawn, so each one rereads Config.activeIndex for its check mark.
            adapter.notifyDataSetChanged();
            if(finish)
                ((ThemeSelectorActivity)adapter.ctx).finish();
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.list_theme_item, parent, false);
        return new ItemViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.checked.setVisibility(position == Config.activeIndex ? View.VISIBLE : View.INVISIBLE);
        // Config.previews must have at least as many entries as Config.names, since the item count
        // comes from names.
        holder.preview.setImageDrawable(ContextCompat.getDrawable(ctx, Config.previews[position]));
        // toUpperCase() without a locale argument uses the device's default locale.
        holder.label.setText(Config.names[position].toUpperCase());
        holder.container.setTag(position);
    }

    @Override
    public int getItemCount() {
        return Config.names.length;
    }

}

/*
 * Lists CityGenre names sorted without regard to case, with the entry whose id is 0 moved to the
 * top, and shows a check mark on the row whose id equals selectedId. The constructor sorts and
 * reorders the caller's list in place and keeps it, so the caller sees the new order too. A tap
 * sets selectedId from the tapped row, rebinds every row so that only that row keeps the check
 * mark, and then calls the callback with the position.
 */
package ru.evlarix.evlarix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.data.CityGenre;

public class CityGenreAdapter extends RecyclerView.Adapter<CityGenreAdapter.ItemViewHolder> {

    List<CityGenre> data;
    private LayoutInflater inflater;

    private OnItemClickListener callback;
    /**
     * Chooses between the inversed and the normal row layout in onCreateViewHolder.
     */
    private boolean inversed;
    /**
     * Holds the id of the checked entry; the constructor sets it, and a row tap replaces it.
     */
    private int selectedId = 0;

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        CityGenre genre;
        ImageView checkMark;
        View container;
        CityGenreAdapter adapter;

        ItemViewHolder(View view, CityGenreAdapter adapter) {
            super(view);
            this.adapter = adapter;
            title = (TextView) view.findViewById(R.id.row_text_view);
            checkMark = (ImageView) view.findViewById(R.id.checkMark);
            container = view.findViewById(R.id.row_container);
            view.setOnClickListener(this);
        }

        public void onClick(View v) {
            // The clicked view's tag must be an Integer row index set during binding, or this cast
            // fails.
            selectedId = data.get((int) v.getTag()).getId();
            // Rebinding every row clears the check mark from the previously selected row.
            adapter.notifyDataSetChanged();
            // The callback runs after selectedId has changed, so it already sees the new
            // selection.
            callback.onClick(v, getPosition());
        }
    }

    public CityGenreAdapter(Context context, List<CityGenre> data, OnItemClickListener iCallback, boolean isInversed, int selectedId) {
        this.inflater = LayoutInflater.from(context);
        this.callback = iCallback;
        this.inversed = isInversed;
        this.selectedId = selectedId;

        // sort
        Collections.sort(data, new Comparator<CityGenre>() {
            @Override
            public int compare(CityGenre c1, CityGenre c2) {
                return (c1.getName().compareToIgnoreCase(c2.getName()));
            }
        });
        //move the entry with id 0 to the top
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getId() == 0) {
                CityGenre c = data.get(i);
                data.remove(i);
                data.add(0, c);
                break;
            }
        }
        this.data = data;
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(this.inversed ? R.layout.item_city_genre_inversed : R.layout.item_city_genre, parent, false);
        return new ItemViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.genre = data.get(position);
        holder.title.setText(data.get(position).getName());

        holder.container.setTag(position);
        // Every row whose id equals selectedId shows the check mark; INVISIBLE rather than GONE
        // keeps the row layout the same width.
        if (data.get(position).getId()==this.selectedId) {
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            holder.checkMark.setVisibility(View.INVISIBLE );
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the sorted list kept from the constructor.
        return data.size();
    }
}

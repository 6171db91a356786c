/*
 * Lists cities or genres as rows and puts a check mark on the entry whose id equals the selected
 * id. The constructor decides the order. Genres are sorted by name case-insensitively, with the
 * entry of id 0 moved to the top. Cities lose the two special ids, are sorted, and get "All
 * stations" then "Internet radio" entries at the front. getDataItem maps a position back to its
 * entry.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.data.Constants;

public class SearchCityGenreSelectorAdapter extends RecyclerView.Adapter<SearchCityGenreSelectorAdapter.MyViewHolder> {
    private LayoutInflater inflater;
    List<CityGenre> data;
    /**
     * Holds an entry id, not a position: binding compares it with getId().
     */
    private int selected = 0;

    public SearchCityGenreSelectorAdapter(Context context, List<CityGenre> data, int selected, SearchSelectorType type){
        inflater = LayoutInflater.from(context);
        this.data = data;
        // For genres, this.data is the caller's list, so the sort and the move below reorder that
        // list in place.
        if(type != SearchSelectorType.cities) {
            Collections.sort(this.data, new Comparator<CityGenre>() {
                @Override
                public int compare(CityGenre o1, CityGenre o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            // Moves only the first entry with id 0 to index 0. For example, sorted [Jazz(5),
            // Pop(0), Rock(3)] becomes [Pop, Jazz, Rock].
            for(int i=0;i<data.size();i++){
                if(data.get(i).getId() == 0){
                    CityGenre genre = data.get(i);
                    data.remove(i);
                    data.add(0, genre);
                    break;
                }
            }
        }
        else{
            // For cities a new list is built, so the caller's list is left as it was. Any existing
            // entries with the two special ids are dropped here before being added again with
            // fixed names.
            ArrayList<CityGenre>cities=new ArrayList<>();
            for(CityGenre city : data){
                if(city.getId()!=Constants.SEARCH_INTERNET_STATIONS && city.getId()!=Constants.ALL_STATIONS)cities.add(city);
            }
            this.data=cities;
            Collections.sort(this.data, new Comparator<CityGenre>() {
                @Override
                public int compare(CityGenre o1, CityGenre o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            // Both inserts go to index 0, so the final order is "All stations", then "Internet
            // radio", then the sorted cities.
            this.data.add(0, new CityGenre(Constants.SEARCH_INTERNET_STATIONS, "Интернет-радио", false));
            this.data.add(0, new CityGenre(Constants.ALL_STATIONS, "Все станции", false));
        }
        this.selected = selected;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_city_genre, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.genre = data.get(position);
        holder.title.setText(data.get(position).getName());
        // Every bind either sets or clears the check, so a recycled row never keeps the previous
        // entry's mark.
        if(data.get(position).getId() == selected){
            makeViewChecked(holder.checkIV);
        }
        else{
            clearCheck(holder.checkIV);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView title;
        ImageView checkIV;
        View container;
        CityGenre genre;

        MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_text_view);
            checkIV = (ImageView)itemView.findViewById(R.id.checkMark);
            container = itemView.findViewById(R.id.row_container);
        }

        @Override
        public void onClick(View v) {
            // Highlights the row container.
            makeViewSelected(container);
        }
    }

    /**
     * Paints the given view's background with colorPrimary and turns its row_text_view child
     * white. It expects a view that contains R.id.row_text_view.
     */
    public void makeViewSelected(View view){
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        ((TextView)view.findViewById(R.id.row_text_view)).setTextColor(ContextCompat.getColor(view.getContext(), R.color.clearWhite));
    }

    private void makeViewChecked(ImageView imageView){
        imageView.setImageResource(R.drawable.check);
    }

    private void clearCheck(ImageView imageView){
        // A transparent colour resource replaces the check drawable, which hides the mark.
        imageView.setImageResource(android.R.color.transparent);
    }

    public CityGenre getDataItem(int position){
        return data.get(position);
    }
}

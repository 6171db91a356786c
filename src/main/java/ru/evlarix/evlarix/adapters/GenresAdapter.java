/*
 * Lists CityGenre items by name, ignoring case, with the first genre of id 0 moved to the top, and
 * shows a check mark on those marked checked. The constructor reorders the caller's list in place
 * and keeps that same list as its data, so later changes to it show up in the adapter. getDataItem
 * returns items in this display order.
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

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.data.CityGenre;

public class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.MyViewHolder>{


    private LayoutInflater inflater;
    /**
     * The caller's list itself, after sorting, not a copy.
     */
    List<CityGenre> data;

    public GenresAdapter(Context context, List<CityGenre> cityGenres){
        inflater = LayoutInflater.from(context);
        // Collections.sort is stable and sorts the passed list in place, so the caller sees the
        // new order.
        Collections.sort(cityGenres, new Comparator<CityGenre>() {
            @Override
            public int compare(CityGenre lhs, CityGenre rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        // Example: sorted [Jazz id 5, Pop id 0, Rock id 2] becomes [Pop, Jazz, Rock]. The break
        // moves only the first id-0 genre; an empty list, or one without id 0, stays as sorted.
        for (int i = 0; i < cityGenres.size(); i++){
            if (cityGenres.get(i).getId() == 0){
                CityGenre cg = cityGenres.get(i);
                cityGenres.remove(i);
                cityGenres.add(0, cg);
                break;
            }
        }
        this.data = cityGenres;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.item_city_genre, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
        // The holder keeps the bound genre.
        myViewHolder.genre = data.get(position);
        myViewHolder.title.setText(data.get(position).getName());
        // Both branches set the image, so a recycled row never keeps a check from another genre.
        if (data.get(position).isChecked()){
            makeViewChecked(myViewHolder.checkIV);
        } else {
            clearCheck(myViewHolder.checkIV);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The view must contain row_text_view; its background turns colorPrimary and that text turns
     * clearWhite.
     */
    public void makeViewSelected(View view){
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        TextView tv = (TextView) view.findViewById(R.id.row_text_view);
        tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.clearWhite));
    }

    private void makeViewChecked(ImageView view){
        view.setImageResource(R.drawable.check);
    }

    private void clearCheck(ImageView view){
        // nе отображать его если текущий жанр не выбран
        view.setImageResource(android.R.color.transparent);
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CityGenre genre;
        TextView title;
        ImageView checkIV;
        View container;

        MyViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.row_text_view);
            checkIV = (ImageView) itemView.findViewById(R.id.checkMark);
            container = itemView.findViewById(R.id.row_container);
        }

        @Override
        public void onClick(View v) {
            makeViewSelected(container);
        }
    }

    // возвращает текущий объект CityGenre
    public CityGenre getDataItem(int pos){
        // Positions index the sorted order that rows are bound in.
        return data.get(pos);
    }
}

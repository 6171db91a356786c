/*
 * Stand-alone genre picker that lists RadioService.genresList. A tap finishes with RESULT_OK and
 * the chosen genre's id in the "SelectedGenre" extra. The close button and the back key finish
 * without setting a result, so the caller gets the default RESULT_CANCELED.
 */
package ru.evlarix.evlarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ru.evlarix.evlarix.adapters.CityGenreAdapter;
import ru.evlarix.evlarix.adapters.OnItemClickListener;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SelectorGenresActivity extends AppCompatActivity implements OnItemClickListener {

    TextView label;
    TextView closeButton;

    LinearLayoutManager listLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the city and genre list layout shared with the selector fragments; only here is
        // the close button made visible.
        setContentView(R.layout.frg_selector_city_genre_list);

        label = (TextView) findViewById(R.id.label);
        label.setText("ВЫБЕРИТЕ ЖАНР");

        closeButton = (TextView) findViewById(R.id.closeButton);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RecyclerView cityGenreList = (RecyclerView) findViewById(R.id.cityGenreList);
        listLayout = new LinearLayoutManager(this);
        cityGenreList.setLayoutManager(listLayout);

        RecyclerView.Adapter mAdapter = new CityGenreAdapter(this, RadioService.genresList, this, false, 0);
        cityGenreList.setAdapter(mAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view, int position) {
        Intent resultIntent = new Intent();
        // The position indexes the same genresList that was given to the adapter; the result
        // carries the genre's id, not the position.
        resultIntent.putExtra("SelectedGenre", RadioService.genresList.get(position).getId());
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }
}

/*
 * Lists the available themes in a vertical RecyclerView filled by ThemesAdapter, scrolled so the
 * active theme's row is in view. The close button just finishes the screen.
 */
package ru.evlarix.evlarix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.evlarix.evlarix.adapters.ThemesAdapter;
import ru.evlarix.evlarix.data.Config;

public class ThemeSelectorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_selector);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        ThemesAdapter themesAdapter = new ThemesAdapter(this);

        RecyclerView recyclerView = (RecyclerView) findViewById( R.id.themes_list_view );
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(themesAdapter);
        // Config.activeIndex is used as a row position. scrollToPosition only brings that row on
        // screen and does not select it.
        recyclerView.scrollToPosition(Config.activeIndex);

        View close = findViewById(R.id.close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

package ru.evlarix.evlarix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import ru.evlarix.evlarix.data.Constants;

/**
 * Главное меню: выбор передаётся в MainActivity через RadioApp.selectedMenuItem
 */
public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_menu);

        // Stays so when the menu is closed without a choice.
        RadioApp.selectedMenuItem = Constants.MENU_NO_ITEM_SELECTED;

        // Each item's tag is the value MainActivity.onActivityResult switches on.
        ViewGroup items = (ViewGroup) findViewById(R.id.menu_items);
        // Only direct children of menu_items get a listener; views nested deeper inside a child
        // get none.
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every item needs a numeric String tag; a missing or non-numeric tag throws
                    // when the item is tapped.
                    RadioApp.selectedMenuItem = Integer.parseInt((String) v.getTag());
                    finish();
                }
            });
        }

        // Closing without a choice finishes with selectedMenuItem still at the value set above.
        findViewById(R.id.menu_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

/*
 * Shows one advertising text: the activity inflates act_advertising and puts the intent's "block"
 * string extra into its advertising_block view.
 */
package ru.evlarix.evlarix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Рекламный блок, названный в extra "block"
 */
public class AdvertisingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_advertising);

        TextView block = (TextView) findViewById(R.id.advertising_block);
        // A missing extra gives null, which shows as empty text.
        block.setText(getIntent().getStringExtra("block"));
    }
}

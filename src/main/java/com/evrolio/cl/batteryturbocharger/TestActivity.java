package com.evrolio.cl.batteryturbocharger;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

/**
 * Screen with one floating button that toggles the "turboStatus" setting kept in TinyDB.
 */
public class TestActivity extends AppCompatActivity {

    private TinyDB tinydb;
    private FloatingActionButton floatButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // TinyDB has settings stored
        tinydb = new TinyDB(this);

        floatButton = findViewById(R.id.floatButton);
        if (tinydb.getBoolean("turboStatus", false)) {
        }

        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggle the turbo state only while power is connected
                if (tinydb.getBoolean("connectPower", false)) {

                    // Turbo is off and will now be turned on
                    if (!tinydb.getBoolean("turboStatus", false)){

                        if ( tinydb.getLong("turboMode", 0) == 0 ){

                        } else if ( tinydb.getLong("turboMode",0) == 1 ) {

                        } else if ( tinydb.getLong("turboMode",0) == 2 ) {

                        }


                        // The tint and the stored flag change together, so the button colour
                        // matches "turboStatus" as long as nothing else writes that key.
                        floatButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_stop)));
                        tinydb.putBoolean("turboStatus", true);

                    // Turbo is on and will now be turned off
                    } else if (tinydb.getBoolean("turboStatus", false)){

                        // Turning turbo off restores the default tint and clears the flag,
                        // mirroring the branch above.
                        floatButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_default)));
                        tinydb.putBoolean("turboStatus", false);
                    }
                } else {
                    // Without a stored "connectPower" flag (the default is false), a click only
                    // shows this message and leaves "turboStatus" unchanged.
                    Snackbar.make(v, getResources().getString(R.string.toast_connect), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true marks the settings item as handled, and nothing else is done for it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Settings screen whose switches read and write TinyDB boolean keys that PowerService and
 * ServiceReceiver consult: service, auto-open, temperature unit, full alarm and the AC, USB and
 * wireless connection alerts. onCreate sets each switch from its stored key before any listener is
 * attached, so the initial setChecked calls write nothing back. The write-settings switch instead
 * mirrors Settings.System.canWrite and opens the system page. onResume and onPause toggle
 * GlobalClass's mainActivityStatus, which PowerService reads before auto-opening MainActivity or
 * scheduling its delayed reset.
 */
package com.evrolio.cl.batteryturbocharger;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.andexert.library.RippleView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class SetupActivity extends AppCompatActivity  {

    private TextView textTop,titleGeneralSetup,titleChargeSetup, titleNotifySetup;
    private SwitchCompat switchService, switchOpen, switchTempUnit, switchWriteSettings, switchFull, switchAC,switchUSB, switchWireless;
    private CardView cardViewService,cardViewGeneral,cardViewAlarm,cardViewNotify;

    private RippleView rippleView;

    //Setup persistence
    private TinyDB tinydb;
    private Functions functions;
    /**
     * This screen reports its visibility through the shared Application object, so PowerService
     * treats the app as in front while settings are shown.
     */
    private GlobalClass globalClass;

    //Define Custom Fonts
    private Typeface robotoCRegular,robotoCLight,robotoLight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        tinydb = new TinyDB(this);
        globalClass = (GlobalClass)getApplicationContext();
        functions = new Functions(this);

        //Toolbar for android version 19 and up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // From KitKat the bars are tinted by SystemBarTintManager. The toolbar's top padding
            // is set to the status bar height from Functions, so its content starts below that
            // height.
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            int mstatusbarheigth = functions.getStatusBarHeight();
            toolbar.setPadding(0, mstatusbarheigth, 0, 0);
            Log.i("Status Bar Height", "Equal= " + mstatusbarheigth);
            SystemBarTintManager statusbar = new SystemBarTintManager(this);
            statusbar.setStatusBarTintEnabled(true);
            statusbar.setNavigationBarTintEnabled(true);
            statusbar.setTintColor(Color.parseColor("#20000000"));
        }

        textTop = findViewById(R.id.textTop);
        rippleView = findViewById(R.id.rippleView);
        titleGeneralSetup = findViewById(R.id.titleGeneralSetup);
        titleChargeSetup = findViewById(R.id.titleChargeSetup);
        titleNotifySetup = findViewById(R.id.titleNotifySetup);

        switchService = findViewById(R.id.switchService);
        switchTempUnit = findViewById(R.id.switchTempUnit);
        switchOpen = findViewById(R.id.switchOpen);
        switchWriteSettings = findViewById(R.id.switchWriteSettings);
        switchFull = findViewById(R.id.switchFull);
        switchAC = findViewById(R.id.switchAC);
        switchUSB = findViewById(R.id.switchUSB);
        switchWireless = findViewById(R.id.switchWireless);

        cardViewService = findViewById(R.id.cardViewService);
        cardViewGeneral = findViewById(R.id.cardViewGeneral);
        cardViewAlarm = findViewById(R.id.cardViewAlarm);
        cardViewNotify = findViewById(R.id.cardViewNotify);


        // Typeface
        robotoCRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        // All three font files must exist under assets/fonts; createFromAsset throws while the
        // screen is being created if one is missing.
        robotoCLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
        robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        textTop.setTypeface(robotoCRegular);
        titleGeneralSetup.setTypeface(robotoCRegular);
        titleChargeSetup.setTypeface(robotoCRegular);
        titleNotifySetup.setTypeface(robotoCRegular);

        //Setup Title Colors
        titleGeneralSetup.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.card_title_color)));
        titleChargeSetup.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.card_title_color)));
        titleNotifySetup.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.card_title_color)));

        switchService.setTypeface(robotoCRegular);
        switchOpen.setTypeface(robotoLight);
        switchTempUnit.setTypeface(robotoLight);
        switchWriteSettings.setTypeface(robotoLight);
        switchFull.setTypeface(robotoLight);
        switchAC.setTypeface(robotoLight);
        switchUSB.setTypeface(robotoLight);
        switchWireless.setTypeface(robotoLight);


        // Only Available over API 26
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Below O, the service card's visibility and switchService's state are left as the
            // layout defines them.
            cardViewService.setVisibility(View.VISIBLE);

            // Each if/else below amounts to setChecked with the stored value; a key that was never
            // written reads as false.
            if (tinydb.getBoolean("switchService",false)) {
                switchService.setChecked(true);
            }
            else {
                switchService.setChecked(false);
            }
        }

        if (tinydb.getBoolean("switchOpen",false)) {
            switchOpen.setChecked(true);
        }
        else {
            switchOpen.setChecked(false);
        }

        if (tinydb.getBoolean("switchTempUnit",false)) {
            switchTempUnit.setChecked(true);
        }
        else {
            switchTempUnit.setChecked(false);
        }

        //Android only for API 23+ ->
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // canWrite reflects the system-level WRITE_SETTINGS grant rather than a TinyDB key, so
            // this switch only displays that grant.
            switchWriteSettings.setVisibility(View.VISIBLE);

            if (Settings.System.canWrite(this)) {
                switchWriteSettings.setChecked(true);
            }
            else {
                switchWriteSettings.setChecked(false);
            }
        }

        // Switch ids and TinyDB keys differ for the alert switches: switchFull maps to
        // switchFullAlarm, switchAC to switchNotifyAC, switchUSB to switchNotifyUSB and
        // switchWireless to switchNotifyWireless.
        if (tinydb.getBoolean("switchFullAlarm",false)) {
            switchFull.setChecked(true);
        }
        else {
            switchFull.setChecked(false);
        }

        if (tinydb.getBoolean("switchNotifyAC",false)) {
            switchAC.setChecked(true);
        }
        else {
            switchAC.setChecked(false);
        }

        if (tinydb.getBoolean("switchNotifyUSB",false)) {
            switchUSB.setChecked(true);
        }
        else {
            switchUSB.setChecked(false);
        }

        // Show Switch only if WIRELESS CHARGING was detected
        if (tinydb.getBoolean("hasWirelessCharge",false)) {
            // PowerService sets hasWirelessCharge only on a wiCharge message, so the switch stays
            // hidden until wireless charging has been seen once. Its checked state is still loaded
            // below either way.
            switchWireless.setVisibility(View.VISIBLE);
        }
        else {
            switchWireless.setVisibility(View.GONE);
        }

        if (tinydb.getBoolean("switchNotifyWireless",false)) {
            switchWireless.setChecked(true);
        }
        else {
            switchWireless.setChecked(false);
        }

        // Set SwitchToggledChangeListener
        switchService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // In both branches the key is written before checkPowerService runs, so any read
                // of switchService inside that call sees the new value. Only the off branch goes
                // on to call appChargeMonitor.
                if (isChecked) {

                    tinydb.putBoolean("switchService",true);
                    functions.checkPowerService();
                }
                else {
                    tinydb.putBoolean("switchService",false);
                    functions.checkPowerService();
                    functions.appChargeMonitor();
                }
            }
        });

        switchOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // PowerService reads switchOpen on the first message of a connection to decide
                // whether to launch MainActivity.
                if (isChecked) {

                    tinydb.putBoolean("switchOpen",true);
                }
                else {
                    tinydb.putBoolean("switchOpen",false);
                }
            }
        });

        switchTempUnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    tinydb.putBoolean("switchTempUnit",true);
                }
                else {
                    tinydb.putBoolean("switchTempUnit",false);
                }
            }
        });

        switchWriteSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click listener is used, not a checked-change one, because the real state lives
                // in system settings. Tapping flips the switch visually, but only the system page
                // changes canWrite, and onResume resets the switch to the actual grant.
                Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: data URI opens the write-settings page for this app directly rather
                // than the general list.
                writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                writeSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(writeSettingsIntent);
            }
        });

        switchFull.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    tinydb.putBoolean("switchFullAlarm",true);
                }
                else {
                    tinydb.putBoolean("switchFullAlarm",false);
                }
            }
        });

        switchAC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // PowerService checks these alert keys only while connectPower is false, so
                // turning one on mid-connection takes effect from the next plug-in.
                if (isChecked) {

                    tinydb.putBoolean("switchNotifyAC",true);
                }
                else {
                    tinydb.putBoolean("switchNotifyAC",false);
                }
            }
        });

        switchUSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    tinydb.putBoolean("switchNotifyUSB",true);
                }
                else {
                    tinydb.putBoolean("switchNotifyUSB",false);
                }
            }
        });

        switchWireless.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    tinydb.putBoolean("switchNotifyWireless",true);
                }
                else {
                    tinydb.putBoolean("switchNotifyWireless",false);
                }
            }
        });

        //rippleView for push animation
        rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

            @Override
            public void onComplete(RippleView rippleView) {
              // finish waits for the ripple to complete, so the press animation is seen before the
              // screen closes.
              finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setup, menu);
        // Returning true shows the inflated setup menu in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        // While this flag is set, PowerService skips auto-opening MainActivity and the delayed
        // turbo reset; onPause clears it again.
        globalClass.setmainActivityStatus(true);

        // Only Android for API 23+ ->
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            switchWriteSettings.setVisibility(View.VISIBLE);

            // Refreshed on every resume, since the user may have granted or revoked the permission
            // on the system page opened from the switch.
            if (Settings.System.canWrite(this)) {
                switchWriteSettings.setChecked(true);
            }
            else {
                switchWriteSettings.setChecked(false);
            }
        }
        super.onResume();

    }

    @Override
    public void onPause() {

        globalClass.setmainActivityStatus(false);
        super.onPause();

    }

}

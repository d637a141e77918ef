/*
 * Drives the main screen: it shows battery level, temperature, voltage and technology from
 * "BatteryTurbo" local broadcasts, lets the user pick one of three modes, and starts or stops the
 * chosen mode with a floating button. The tinydb store holds the state that the parts share. The
 * click handlers, the mode dialog, the async tasks and TurboReceiver write turboStatus, turboMode
 * and connectPower, and onCreate and onResume read them back to set the button tint, icon and
 * enabled state. Starting a mode needs connectPower, which is set by an earlier broadcast;
 * backupParams then runs before the matching AsyncTask makes its Functions calls, and stopping
 * runs setDefaultParams inside asyncStop. Once Mobile Ads initialization completes, bannerAd picks
 * what the banner slot shows: the ad banner or one of the promotion panels.
 */
package com.evrolio.cl.batteryturbocharger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuPopup;
import com.shehabic.droppy.animations.DroppyFadeInAnimation;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * Mode and running status live in tinydb, not in fields, so they outlast a recreated activity. The
 * fields only hold views looked up in onCreate, the helper objects and the two package ids used
 * for promotion.
 */
@SuppressLint("MissingPermission")
public class MainActivity extends AppCompatActivity {
    private TextView textTop, titleChargeModes, titleInfo1, titleInfo2, titleInfo3;
    /**
     * Stays true until the first "info" broadcast after onCreate or onPause. That broadcast
     * animates the arc up from 0, and every later one sets the level directly.
     */
    boolean cpbFirst = true;
    private RippleView rippleView;
    private FloatingActionButton floatButton;
    private GlobalClass globalClass;
    private Functions functions;
    private TextSwitcher textSwitcher;
    private TextView textInfo1, textInfo2, textInfo3, textTip;
    private Typeface robotoCRegular, robotoRegular, robotoCLight, robotoLight;
    private ArcProgress arcProgress;
    private Button buttonModes;
    private CoordinatorLayout coordinatorMain;
    private TinyDB tinydb;
    private CrossPromotion crossPromotion;
    private ActivityManager activityManager;
    /**
     * Static and public. It is replaced each time bannerAd builds a new request.
     */
    public static AdRequest adRequest;
    private AdView adView;
    private Button btnAdsMB, btnAdsBL;

    /**
     * Package ids used in two ways: the promotion buttons open their store pages, and bannerAd
     * passes them to isPackageExisted to choose which promotion panel to show.
     */
    String packageMB = "com.evrolio.mobilebooster";
    String packageBL = "com.evrolio.cl.batterylife";

    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tinydb = new TinyDB(this);
        // The cast only succeeds if the application object is a GlobalClass; otherwise it throws
        // ClassCastException before any view is set up.
        globalClass = (GlobalClass) getApplicationContext();
        functions = new Functions(this);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Set true here and in onResume, and cleared in onPause, so the flag follows whether this
        // screen is in the foreground.
        globalClass.setmainActivityStatus(true);
        crossPromotion = new CrossPromotion(this);

        ServiceHandler sh = new ServiceHandler(getApplicationContext());
        sh.setAlarm();

        /* Safe fix for 5.0.0 version */
        boolean fixOK = true;
        // Fix51 reads as true until this block writes false, so the block runs once. On a fresh
        // install it runs together with the firstConfig block below, and both write the same
        // values for switchTempUnit, switchOpen and verifyInstaller.
        if (tinydb.getBoolean("Fix51", true) & fixOK) {
            Log.i("Fix", "5.0.0 Recognized");
            tinydb.putBoolean("switchTempUnit", false);
            tinydb.putBoolean("verifyInstaller", functions.verifyInstaller());
            tinydb.putBoolean("switchOpen", false);
            tinydb.putBoolean("Fix51", false);
        }

        // firstConfig defaults to true, so these defaults are written on the first launch only.
        // switchService is switched on before checkPowerService reads it.
        if (tinydb.getBoolean("firstConfig", true)) {
            tinydb.putBoolean("switchService", true);
            tinydb.putBoolean("switchOpen", false);
            tinydb.putBoolean("switchTempUnit", false);
            tinydb.putBoolean("switchNotifyAC", true);
            tinydb.putBoolean("switchNotifyUSB", true);
            tinydb.putBoolean("switchNotifyWireless", true);
            tinydb.putBoolean("safeDisconnect", false);
            tinydb.putBoolean("firstConfig", false);
            tinydb.putBoolean("verifyInstaller", functions.verifyInstaller());
            Log.i("Battery Turbo", "First config");
        }

        // The service is checked after the first-run defaults, which switch it on.
        functions.checkPowerService();

        if (tinydb.getBoolean("bugFixes", true) & false) {
            ContentResolver.setMasterSyncAutomatically(true);
            tinydb.putBoolean("bugFixes", false);
        }

        coordinatorMain = findViewById(R.id.coordinatorMain);
        /* Button ads listener */
        btnAdsMB = findViewById(R.id.btnAdsMB);
        // The market URI opens the Play Store app. If no activity can handle it,
        // ActivityNotFoundException sends the user to the web page for the same package id
        // instead.
        btnAdsMB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageMB)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageMB)));
                }
            }
        });
        btnAdsBL = findViewById(R.id.btnAdsBL);
        // Same store-then-web fallback as above, for packageBL.
        btnAdsBL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageBL)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageBL)));
                }
            }
        });
        textTop = findViewById(R.id.textTop);
        rippleView = findViewById(R.id.rippleView);
        floatButton = findViewById(R.id.floatButton);
        textInfo1 = findViewById(R.id.textInfo1);
        textInfo2 = findViewById(R.id.textInfo2);
        textInfo3 = findViewById(R.id.textInfo3);
        titleInfo1 = findViewById(R.id.titleInfo1);
        titleInfo2 = findViewById(R.id.titleInfo2);
        titleInfo3 = findViewById(R.id.titleInfo3);
        textSwitcher = findViewById(R.id.textSwitcher);
        titleChargeModes = findViewById(R.id.titleChargeModes);
        textTip = findViewById(R.id.textTip);

        adView = findViewById(R.id.adView);

        buttonModes = findViewById(R.id.buttonModes);
        // Opens the mode dialog. The button is disabled whenever turboStatus is true, so the mode
        // cannot change while a mode is running.
        buttonModes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listBatteryModes();
            }
        });

        /* Font Typeface */
        robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        robotoCRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        robotoCLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
        robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        /* apply font style */
        textTop.setTypeface(robotoCRegular);
        titleChargeModes.setTypeface(robotoCRegular);
        titleChargeModes.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.card_title_color)));
        textTip.setTypeface(robotoLight);
        textTip.setTextColor(Color.parseColor("#80000000"));
        titleInfo1.setTypeface(robotoCLight);
        titleInfo2.setTypeface(robotoCLight);
        titleInfo3.setTypeface(robotoCLight);
        textInfo1.setTypeface(robotoCRegular);
        textInfo2.setTypeface(robotoCRegular);
        textInfo3.setTypeface(robotoCRegular);
        buttonModes.setTypeface(robotoCRegular);

        // triggerOnAnchorClick(false) stops the popup from attaching its own click handler to the
        // anchor. The menu opens only once the ripple animation has finished.
        rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {

                new DroppyMenuPopup
                        .Builder(MainActivity.this, rippleView)
                        .fromMenu(R.menu.main)
                        .triggerOnAnchorClick(false)
                        .setOnClick(new DroppyClickCallbackInterface() {
                            @Override
                            public void call(View v, int id) {
                                // Dispatch uses the clicked view's id: 0 opens SetupActivity, 1
                                // calls appShare and 2 calls appAbout. Any other id is only
                                // logged. The id argument is logged but plays no part in the
                                // choice.
                                int viewId = v.getId();

                                Log.d("Id:", "Num: " + viewId + " Info: " + id);

                                if (viewId == 0) {
                                    Intent i = new Intent(MainActivity.this, SetupActivity.class);
                                    startActivity(i);
                                }

                                if (viewId == 1) {
                                    functions.appShare();
                                }

                                if (viewId == 2) {
                                    functions.appAbout();
                                }
                            }
                        })
                        .setPopupAnimation(new DroppyFadeInAnimation())
                        .setXOffset(5)
                        .setYOffset(5)
                        .build()
                        .show();

            }
        });

        // Restores the button's look from the persisted turboStatus and copies it into
        // globalClass. onResume repeats the same logic each time the screen returns.
        if (tinydb.getBoolean("turboStatus", false)) {
            floatButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_stop)));
            floatButton.setImageResource(R.drawable.ic_action_pause);
            globalClass.setturboStatus(true);
            buttonModes.setEnabled(false);
        } else {
            floatButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_default)));
            floatButton.setImageResource(R.drawable.ic_action_power);
            globalClass.setturboStatus(false);
            buttonModes.setEnabled(true);
        }

        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TurboReceiver writes connectPower from the chargePlug extra. Before any
                // broadcast has arrived it reads false, so the button only calls appConnectPhone.
                if (tinydb.getBoolean("connectPower", false)) {
                    /* Check connection to AC Network */
                    if (!tinydb.getBoolean("turboStatus", false)) {
                        // backupParams completes on the UI thread before execMode hands the mode's
                        // work to a background task.
                        functions.backupParams();
                        execMode();
                    } else {
                        if (tinydb.getBoolean("turboStatus", false)) {
                            // The button and turboStatus are reset right away on the UI thread,
                            // without waiting for asyncStop. asyncStop writes turboStatus false
                            // again from its background thread.
                            new asyncStop().execute();
                            floatButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_default)));
                            floatButton.setImageResource(R.drawable.ic_action_power);
                            tinydb.putBoolean("turboStatus", false);
                            buttonModes.setEnabled(true);
                        }
                    }
                } else {
                    functions.appConnectPhone();
                }
            }
        });

        // The factory builds each TextView the switcher alternates between. Every one gets the
        // same font, 17 sp size and color, so switching text does not change the style.
        textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView myText = new TextView(MainActivity.this);
                myText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                myText.setTypeface(robotoLight);
                myText.setTextSize(17);
                myText.setTextColor(Color.parseColor("#80000000"));
                return myText;
            }
        });

        // The new text slides in from the left while the old text slides out to the right.
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        textSwitcher.setInAnimation(in);
        textSwitcher.setOutAnimation(out);
        // textSwitchLoad only acts below KitKat. On newer releases the switcher text comes from
        // the turboMode block below.
        textSwitchLoad();

        arcProgress = findViewById(R.id.arcProgress);

        // turboMode values 0, 1 and 2 select the extreme, fast and slow labels. Any other stored
        // value leaves both views as they are. listBatteryModes and textSwitchLoad repeat the same
        // mapping.
        if (tinydb.getLong("turboMode", 0) == 0) {
            buttonModes.setText(getResources().getString(R.string.mode_extreme));
            textSwitcher.setText(getResources().getString(R.string.extreme_info));
        } else if (tinydb.getLong("turboMode", 0) == 1) {
            buttonModes.setText(getResources().getString(R.string.mode_fast));
            textSwitcher.setText(getResources().getString(R.string.fast_info));
        } else if (tinydb.getLong("turboMode", 0) == 2) {
            buttonModes.setText(getResources().getString(R.string.mode_slow));
            textSwitcher.setText(getResources().getString(R.string.slow_info));
        }

        /* Launch app rater dialog */
        if (tinydb.getInt("rateInt", 0) == 7) {
            tinydb.putInt("rateInt", 0);
            functions.appRate();
        }

        /* Define app rater default values */
        if (tinydb.getInt("rateInt", 0) == 9) {
            Log.i("Rate Intent", "Ok!");
        } else {
            tinydb.putInt("rateInt", tinydb.getInt("rateInt", 0) + 1);
            Log.i("Rate Intent", "N: " + tinydb.getInt("rateInt", 0));
        }

        /* Permission for write settings */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only checked on Marshmallow and later. While permInt is 0, appPermissions runs on
            // every launch without write-settings access. A nonzero value advances by one per
            // launch and wraps to 0 on reaching 3, which brings the prompt back.
            if (!Settings.System.canWrite(this)) {
                if (tinydb.getInt("permInt", 0) == 0) {
                    functions.appPermissions();
                }
                if (tinydb.getInt("permInt", 0) > 0) {
                    tinydb.putInt("permInt", tinydb.getInt("permInt", 0) + 1);
                }
                if (tinydb.getInt("permInt", 0) == 3) {
                    tinydb.putInt("permInt", 0);
                }
            }
        }

        // Reset together with the receiver registration below, so the first info broadcast to
        // arrive animates the arc.
        cpbFirst = true;

        // onResume unregisters and re-registers this same receiver, which keeps a single
        // registration after onCreate has already added it.
        LocalBroadcastManager.getInstance(this).registerReceiver(TurboReceiver,
                new IntentFilter("BatteryTurbo"));

        // bannerAd is called only from the initialization callback, so the first ad request is
        // made after initialization has completed. Before that, each adapter's description and
        // latency is logged.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }

                bannerAd();
            }
        });
    }

    /**
     * Fills the banner slot with one panel. It first shows the shimmer placeholder and hides the
     * ad and all three promotion panels. If verifyInstaller is set and AdImpRecently is not, it
     * loads a real ad. Otherwise it shows a promotion panel chosen from a 1 to 6 roll and from
     * isPackageExisted for the two package ids. It can call itself again after compareImpTime.
     */
    public void bannerAd() {
        Log.i("Admob", "running...");

        final RelativeLayout layoutBanner = findViewById(R.id.layoutBanner);
        final LinearLayout bannerMBoost = findViewById(R.id.bannerMbooster);
        final LinearLayout bannerBLife = findViewById(R.id.bannerBLife);
        final LinearLayout bannerTips = findViewById(R.id.bannerTips);

        // The shimmer acts as a placeholder while a panel is chosen or an ad loads. Each branch
        // that makes a panel visible also hides and stops it.
        final ShimmerFrameLayout shimmerfl = findViewById(R.id.shimmerView);
        if (shimmerfl.getVisibility() != View.VISIBLE) {
            shimmerfl.setVisibility(View.VISIBLE);
            shimmerfl.startShimmer();
        }

        // The ad and the three panels are hidden so each call starts from an empty slot. INVISIBLE
        // keeps their layout space reserved.
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }
        if (bannerMBoost.getVisibility() == View.VISIBLE) {
            bannerMBoost.setVisibility(View.INVISIBLE);
        }
        if (bannerBLife.getVisibility() == View.VISIBLE) {
            bannerBLife.setVisibility(View.INVISIBLE);
        }
        if (bannerTips.getVisibility() == View.VISIBLE) {
            bannerTips.setVisibility(View.INVISIBLE);
        }

        // Without the verifyInstaller flag no ad is requested at all. The else branch at the end
        // picks a promotion panel only.
        if (tinydb.getBoolean("verifyInstaller", false)) {
            if (!tinydb.getBoolean("AdImpRecently", false)) {
                // A new request is built only while AdImpRecently is false, that is, until four
                // impressions have been counted.
                adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);

                // The listener runs on the UI thread, and every callback re-reads AdImpRecently
                // because onAdImpression can change it between loads.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.i("Banner Ads", "Loaded");
                        // The outer layout is made visible when the first ad loads, and the
                        // placeholder is removed.
                        if (layoutBanner.getVisibility() != View.VISIBLE) {
                            layoutBanner.setVisibility(View.VISIBLE);
                        }
                        if (shimmerfl.getVisibility() == View.VISIBLE) {
                            shimmerfl.setVisibility(View.INVISIBLE);
                            shimmerfl.stopShimmer();
                        }
                        if (!tinydb.getBoolean("AdImpRecently", false) && adView.getVisibility() != View.VISIBLE) {
                            adView.setVisibility(View.VISIBLE);
                        }

                        // If the impression limit was reached after this load began, the loaded ad
                        // is hidden and a promotion is shown instead.
                        if (tinydb.getBoolean("AdImpRecently", false) && adView.getVisibility() == View.VISIBLE) {
                            Random rand = new Random();
                            // nextInt(6) + 1 gives 1 to 6. Rolls 1 and 2 (two of six) show
                            // bannerMBoost, and rolls 3 to 6 (four of six) show bannerBLife. For
                            // example, a roll of 4 shows bannerBLife.
                            int magicNumber = rand.nextInt(6) + 1;
                            Log.i("Random Number", "is: " + magicNumber);
                            adView.setVisibility(View.INVISIBLE);
                            if (magicNumber <= 2 && bannerMBoost.getVisibility() != View.VISIBLE) {
                                bannerMBoost.setVisibility(View.VISIBLE);
                                shimmerfl.setVisibility(View.INVISIBLE);
                                shimmerfl.stopShimmer();
                            }
                            if (magicNumber >= 3 && bannerBLife.getVisibility() != View.VISIBLE) {
                                bannerBLife.setVisibility(View.VISIBLE);
                                shimmerfl.setVisibility(View.INVISIBLE);
                                shimmerfl.stopShimmer();
                            }
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // A failed load falls back to bannerMBoost, whatever the failure code.
                        if (bannerMBoost.getVisibility() != View.VISIBLE) {
                            bannerMBoost.setVisibility(View.VISIBLE);
                            shimmerfl.setVisibility(View.INVISIBLE);
                            shimmerfl.stopShimmer();
                            adView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        Log.i("AdImpression", "GET");
                        // Counts impressions while AdImpRecently is false. Counts 1, 2 and 3 leave
                        // the ad in place. The 4th impression stores minNowImp as minutesImpAds,
                        // sets AdImpRecently and swaps the ad for a promotion picked by the 1 to 6
                        // roll.
                        if (!tinydb.getBoolean("AdImpRecently", false)) {
                            tinydb.putInt("AdRecentlyInt", tinydb.getInt("AdRecentlyInt", 0) + 1);
                            Log.i("AdImpression", "Count: " + tinydb.getInt("AdRecentlyInt", 0));
                            if (tinydb.getInt("AdRecentlyInt", 0) >= 4) {
                                tinydb.putString("minutesImpAds", Functions.minNowImp());
                                tinydb.putBoolean("AdImpRecently", true);
                                Random rand = new Random();
                                int magicNumber = rand.nextInt(6) + 1;
                                Log.i("Random Number", "is: " + magicNumber);
                                if (adView.getVisibility() == View.VISIBLE) {
                                    adView.setVisibility(View.INVISIBLE);
                                }

                                if (magicNumber <= 2 && bannerMBoost.getVisibility() != View.VISIBLE) {
                                    bannerMBoost.setVisibility(View.VISIBLE);
                                    shimmerfl.setVisibility(View.INVISIBLE);
                                    shimmerfl.stopShimmer();
                                }
                                if (magicNumber >= 3 && bannerBLife.getVisibility() != View.VISIBLE) {
                                    bannerBLife.setVisibility(View.VISIBLE);
                                    shimmerfl.setVisibility(View.INVISIBLE);
                                    shimmerfl.stopShimmer();
                                }
                            }
                        } else {
                            try {
                                // compareImpTime runs before AdImpRecently is read again, so the
                                // branch below depends on the flag as compareImpTime leaves it. A
                                // ParseException is printed and the stored flag is used unchanged.
                                functions.compareImpTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (!tinydb.getBoolean("AdImpRecently", false)) {
                                // When the flag has been cleared, bannerAd runs again from an
                                // empty slot and requests a fresh ad.
                                bannerAd();
                            } else {
                                // While the flag stays set, the ad is hidden and a promotion is
                                // picked with the same 1-2 versus 3-6 split as in onAdLoaded.
                                Random rand = new Random();
                                int magicNumber = rand.nextInt(6) + 1;
                                Log.i("Random Number", "is: " + magicNumber);
                                if (adView.getVisibility() == View.VISIBLE) {
                                    adView.setVisibility(View.INVISIBLE);
                                }
                                if (magicNumber <= 2 && bannerMBoost.getVisibility() != View.VISIBLE) {
                                    bannerMBoost.setVisibility(View.VISIBLE);
                                    shimmerfl.setVisibility(View.INVISIBLE);
                                    shimmerfl.stopShimmer();
                                }
                                if (magicNumber >= 3 && bannerBLife.getVisibility() != View.VISIBLE) {
                                    bannerBLife.setVisibility(View.VISIBLE);
                                    shimmerfl.setVisibility(View.INVISIBLE);
                                    shimmerfl.stopShimmer();
                                }
                            }
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });

            } else {
                try {
                    // Same check as in onAdImpression: compareImpTime may leave AdImpRecently
                    // cleared, in which case bannerAd restarts and loads an ad.
                    functions.compareImpTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (!tinydb.getBoolean("AdImpRecently", false)) {
                    bannerAd();
                } else {
                    Log.i("AdImpression Recently", "The banner is recently loaded");
                    Random rand = new Random();
                    int magicNumber = rand.nextInt(6) + 1;
                    Log.i("Random Number", "is: " + magicNumber);
                    // Traced over the isPackageExisted results. Both false: the roll alone picks,
                    // 1-2 bannerMBoost and 3-6 bannerBLife. Only packageMB true: bannerBLife
                    // always. Only packageBL true: bannerMBoost always. Both true: neither block
                    // shows anything, and bannerTips below fills the slot.
                    if (!functions.isPackageExisted(packageMB)) {
                        if (magicNumber <= 2 && bannerMBoost.getVisibility() != View.VISIBLE) {
                            bannerMBoost.setVisibility(View.VISIBLE);
                            shimmerfl.setVisibility(View.INVISIBLE);
                            shimmerfl.stopShimmer();
                        }
                    } else {
                        if (!functions.isPackageExisted(packageBL)) {
                            if (bannerBLife.getVisibility() != View.VISIBLE) {
                                bannerBLife.setVisibility(View.VISIBLE);
                                shimmerfl.setVisibility(View.INVISIBLE);
                                shimmerfl.stopShimmer();
                            }
                        }
                    }

                    // The mirror of the block above. Together the two blocks show one of the two
                    // panels only for the package whose isPackageExisted result is false.
                    if (!functions.isPackageExisted(packageBL)) {
                        if (magicNumber >= 3 && bannerBLife.getVisibility() != View.VISIBLE) {
                            bannerBLife.setVisibility(View.VISIBLE);
                            shimmerfl.setVisibility(View.INVISIBLE);
                            shimmerfl.stopShimmer();
                        }
                    } else {
                        if (!functions.isPackageExisted(packageMB)) {
                            if (bannerMBoost.getVisibility() != View.VISIBLE) {
                                bannerMBoost.setVisibility(View.VISIBLE);
                                shimmerfl.setVisibility(View.INVISIBLE);
                                shimmerfl.stopShimmer();
                            }
                        }
                    }

                    // The only case that shows bannerTips: isPackageExisted is true for both
                    // package ids.
                    if (functions.isPackageExisted(packageBL) && functions.isPackageExisted(packageMB)) {
                        if (bannerTips.getVisibility() != View.VISIBLE) {
                            bannerTips.setVisibility(View.VISIBLE);
                            shimmerfl.setVisibility(View.INVISIBLE);
                            shimmerfl.stopShimmer();
                        }
                    }
                }
            }
        } else {
            // No ad is requested on this path. The promotion choice follows the same roll and
            // isPackageExisted rules as the recent-impression branch above.
            Log.i("Google Installer", ": " + tinydb.getBoolean("verifyInstaller", false));
            Random rand = new Random();
            int magicNumber = rand.nextInt(6) + 1;
            Log.i("Random Number", "is: " + magicNumber);
            if (!functions.isPackageExisted(packageMB)) {
                if (magicNumber <= 2 && bannerMBoost.getVisibility() != View.VISIBLE) {
                    bannerMBoost.setVisibility(View.VISIBLE);
                    shimmerfl.setVisibility(View.INVISIBLE);
                    shimmerfl.stopShimmer();
                }
            } else {
                if (!functions.isPackageExisted(packageBL)) {
                    if (bannerBLife.getVisibility() != View.VISIBLE) {
                        bannerBLife.setVisibility(View.VISIBLE);
                        shimmerfl.setVisibility(View.INVISIBLE);
                        shimmerfl.stopShimmer();
                    }
                }
            }

            if (!functions.isPackageExisted(packageBL)) {
                if (magicNumber >= 3 && bannerBLife.getVisibility() != View.VISIBLE) {
                    bannerBLife.setVisibility(View.VISIBLE);
                    shimmerfl.setVisibility(View.INVISIBLE);
                    shimmerfl.stopShimmer();
                }
            } else {
                if (!functions.isPackageExisted(packageMB)) {
                    if (bannerMBoost.getVisibility() != View.VISIBLE) {
                        bannerMBoost.setVisibility(View.VISIBLE);
                        shimmerfl.setVisibility(View.INVISIBLE);
                        shimmerfl.stopShimmer();
                    }
                }
            }

            if (functions.isPackageExisted(packageBL) && functions.isPackageExisted(packageMB)) {
                if (bannerTips.getVisibility() != View.VISIBLE) {
                    bannerTips.setVisibility(View.VISIBLE);
                    shimmerfl.setVisibility(View.INVISIBLE);
                    shimmerfl.stopShimmer();
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog listing the three modes. A tap writes the tapped position
     * straight into turboMode. Accept redraws the button and info text from turboMode, and Cancel
     * restores the value saved in turboModePrev when the dialog opened.
     */
    public void listBatteryModes() {
        // The list order matters: the positions 0, 1 and 2 become the turboMode values that
        // execMode maps to extreme, fast and slow.
        ArrayList<String> slist = new ArrayList<>();

        slist.add(getResources().getString(R.string.mode_extreme));
        slist.add(getResources().getString(R.string.mode_fast));
        slist.add(getResources().getString(R.string.mode_slow));

        // The current mode is saved before any tap can overwrite turboMode. It is narrowed from
        // the stored long to an int, which holds the values 0 to 2.
        tinydb.putInt("turboModePrev", (int) tinydb.getLong("turboMode", 0));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.ad_modes, null);

        TextView titleText = view.findViewById(R.id.titleText);
        titleText.setTypeface(robotoCRegular);

        RecyclerView rvModes = view.findViewById(R.id.rvModes);
        rvModes.setLayoutManager(new LinearLayoutManager(this));

        /* Set RecyclerView SEPARATOR LINES */
        rvModes.addItemDecoration(new DividerItemDecoration(rvModes.getContext(), DividerItemDecoration.VERTICAL));
        rvModes.setHasFixedSize(true);

        final BatteryModesAdapter batteryModesAdapter = new BatteryModesAdapter(this, slist);

        // bind the Adapter to the RecyclerView
        rvModes.setAdapter(batteryModesAdapter);

        // Set the view to the AlertDialog
        builder.setView(view);
        // Back and outside taps cannot close the dialog, so the user has to press Accept or
        // Cancel, and a tapped mode is either kept or rolled back.
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.mlist_btn_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Taps have already stored the choice, so Accept only refreshes the button label
                // and the switcher text.
                if (tinydb.getLong("turboMode", 0) == 0) {
                    buttonModes.setText(getResources().getString(R.string.mode_extreme));
                    textSwitcher.setText(getResources().getString(R.string.extreme_info));
                } else if (tinydb.getLong("turboMode", 0) == 1) {
                    buttonModes.setText(getResources().getString(R.string.mode_fast));
                    textSwitcher.setText(getResources().getString(R.string.fast_info));
                } else if (tinydb.getLong("turboMode", 0) == 2) {
                    buttonModes.setText(getResources().getString(R.string.mode_slow));
                    textSwitcher.setText(getResources().getString(R.string.slow_info));
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.mlist_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores the mode from before the dialog opened, undoing any taps made in it.
                tinydb.putLong("turboMode", tinydb.getInt("turboModePrev", 0));
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The size is applied after show() so the displayed window uses it. The values are in
        // pixels, not dp.
        alertDialog.getWindow().setLayout(600, 400); //Controlling width and height.

        // The dialog only creates its buttons when it is shown, so these lookups must come after
        // show().
        final Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        negativeButton.setTextColor(getResources().getColor(R.color.alertdialog_negative_button));
        positiveButton.setTextColor(getResources().getColor(R.color.alertdialog_positive_button));

        batteryModesAdapter.notifyDataSetChanged();
        // Each tap stores its adapter position as turboMode right away. The dialog buttons only
        // decide whether that value stays.
        rvModes.addOnItemTouchListener(
                new BatteryModesAdapter.RecyclerItemClickListener(this, new BatteryModesAdapter.RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        TextView itemName = view.findViewById(R.id.txtModeName);
                        String got = itemName.getText().toString();

                        Log.i("Item Listener", "selected: " + got + " ID: " + position);
                        tinydb.putLong("turboMode", position);
                    }
                })
        );
    }

    /**
     * Starts the selected mode. It advances the interInt counter, launches the AsyncTask matching
     * turboMode and switches the button to its running state. The UI and turboStatus change even
     * when turboMode is outside 0 to 2 and no task starts.
     */
    private void execMode() {
        // interInt cycles 1, 2, 3, 4, 0. Every fifth start hits the reset branch, which only logs.
        if (tinydb.getInt("interInt", 0) == 4) {
            tinydb.putInt("interInt", 0);
            Log.i("Interstitial", "create interstitial...");
        } else {
            tinydb.putInt("interInt", tinydb.getInt("interInt", 0) + 1);
            Log.i("Interstitial", "N: " + tinydb.getInt("interInt", 0));
        }

        if (tinydb.getLong("turboMode", 0) == 0) {
            new asyncExtreme().execute();
        } else if (tinydb.getLong("turboMode", 0) == 1) {
            new asyncFast().execute();
        } else if (tinydb.getLong("turboMode", 0) == 2) {
            new asyncSlow().execute();
        }

        // The UI is switched on the UI thread right after the task is queued, without waiting for
        // the background work to finish.
        floatButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_stop)));
        floatButton.setImageResource(R.drawable.ic_action_pause);
        tinydb.putBoolean("turboStatus", true);
        buttonModes.setEnabled(false);
    }

    /**
     * Only runs below KitKat, where the switcher text is set again 900 ms after onCreate from the
     * stored turboMode. On later releases this does nothing.
     */
    private void textSwitchLoad() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tinydb.getLong("turboMode", 0) == 0) {
                        textSwitcher.setText(getResources().getString(R.string.extreme_info));
                    } else if (tinydb.getLong("turboMode", 0) == 1) {
                        textSwitcher.setText(getResources().getString(R.string.fast_info));
                    } else if (tinydb.getLong("turboMode", 0) == 2) {
                        textSwitcher.setText(getResources().getString(R.string.slow_info));
                    }
                }
            }, 900);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The extreme mode: the strongest set of Functions calls of the three, with brightFunc(5).
     */
    private class asyncExtreme extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it
         * stays up for the whole background run.
         */
        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread: taskFunc, sync off, brightFunc(5), bluetooth off, and
            // on releases before Lollipop also mobile data and wifi off.
            functions.taskFunc();
            functions.syncFunc("OFF");
            functions.brightFunc(5);
            // mdFunc and wifiFunc are only called before Lollipop. From Lollipop on, this mode
            // leaves them out.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                functions.mdFunc("OFF");
                functions.wifiFunc("OFF");
            }
            functions.btFunc("OFF");

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            // dismissProgressDialog skips the dismissal if the activity is finishing or has been
            // destroyed while the task ran.
            if (dialog.isShowing()) {
                dismissProgressDialog(dialog);
            }

            // From Android 12 on, BLUETOOTH_CONNECT is a runtime permission. If it is denied,
            // bluetoothPermissions is called after the work has finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                    functions.bluetoothPermissions();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            final String dialogText = getResources().getString(R.string.pdialog_text_extreme);
            // The span colors the whole message, from 0 to its length, with progdialog_color.
            SpannableString spannableString = new SpannableString(dialogText);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.progdialog_color)), 0, spannableString.length(), 0);
            dialog.setMessage(spannableString);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * The fast mode: the same steps as asyncExtreme, but with brightFunc(10) and without wifiFunc.
     */
    private class asyncFast extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(Void... params) {
            functions.taskFunc();
            functions.syncFunc("OFF");
            // Before Lollipop only mobile data is turned off here. bluetooth is turned off on
            // every release.
            functions.brightFunc(10);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                functions.mdFunc("OFF");
            }
            functions.btFunc("OFF");

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {

            if (dialog.isShowing()) {
                dismissProgressDialog(dialog);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                    functions.bluetoothPermissions();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            final String dialogText = getResources().getString(R.string.pdialog_text_fast);
            SpannableString spannableString = new SpannableString(dialogText);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.progdialog_color)), 0, spannableString.length(), 0);
            dialog.setMessage(spannableString);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * The slow mode: taskFunc, sync off and brightFunc(15). It makes no radio calls.
     */
    private class asyncSlow extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(Void... params) {
            functions.taskFunc();
            functions.syncFunc("OFF");
            functions.brightFunc(15);

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing()) {
                dismissProgressDialog(dialog);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                    functions.bluetoothPermissions();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            final String dialogText = getResources().getString(R.string.pdialog_text_slow);
            SpannableString spannableString = new SpannableString(dialogText);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.progdialog_color)), 0, spannableString.length(), 0);
            dialog.setMessage(spannableString);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Stops a running mode by resetting turboStatus and calling setDefaultParams off the UI
     * thread. The stop message stays on screen for a moment afterwards.
     */
    private class asyncStop extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(Void... params) {
            // Written on the background thread. The floating button's click handler has already
            // written the same value on the UI thread.
            tinydb.putBoolean("turboStatus", false);
            functions.setDefaultParams();

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {

            // The dismissal is delayed by 1000 ms, so the stop message stays visible for at least
            // a second after setDefaultParams returns.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dismissProgressDialog(dialog);
                    }

                }
            }, 1000);

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            final String dialogText = getResources().getString(R.string.pdialog_text_stop);
            SpannableString spannableString = new SpannableString(dialogText);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.progdialog_color)), 0, spannableString.length(), 0);
            dialog.setMessage(spannableString);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Resets the running state after power is lost, but only while safeDisconnect is false.
     * TurboReceiver calls it 2000 ms after a noMode broadcast that arrives while turboStatus is
     * set.
     */
    public void setDefaultParamsC() {
        if (!tinydb.getBoolean("safeDisconnect", false)) {
            functions.setDefaultParams();
            tinydb.putBoolean("safeDisconnect", false);
            floatButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_default)));
            floatButton.setImageResource(R.drawable.ic_action_power);
            tinydb.putBoolean("turboStatus", false);
            buttonModes.setEnabled(true);
            Log.i("PowerService", "sin conexion a corriente");
        }
    }

    /**
     * Assigned a new BatteryReceiver on each onResume and unregistered in onPause. The two calls
     * must stay paired, since unregistering a receiver that is not registered throws.
     */
    private BroadcastReceiver batteryReceiver;
    /**
     * Handles the "BatteryTurbo" local broadcasts on the UI thread. Info broadcasts update the arc
     * and the three info texts. Every broadcast updates connectPower from chargePlug, and a noMode
     * charging mode schedules setDefaultParamsC while a mode is running.
     */
    private BroadcastReceiver TurboReceiver = new BroadcastReceiver() {

        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String type = intent.getStringExtra("type");
            final String cMode = intent.getStringExtra("chargingMode");

            // A missing chargePlug extra defaults to 0 and counts as unplugged. Missing level,
            // temperature and voltage default to 1.
            int plugged = intent.getIntExtra("chargePlug", 0);
            final int level = intent.getIntExtra("level", 1);
            final int tempLevel = intent.getIntExtra("templevel", 1);

            int status = intent.getIntExtra("status", 1); // Current charge status
            final int voltage = intent.getIntExtra("voltage", 1); // Current battery voltage level
            final String tech = intent.getStringExtra("technology"); // Current battery technology

            // Only "info" broadcasts touch the gauge and the text views. The plug and noMode
            // handling below runs for every broadcast that has a type.
            if (type.equals("info")) {

                if (cpbFirst) {

                    // A one-element array lets the anonymous Runnable change the counter, because
                    // captured locals must be effectively final.
                    final int[] mProgressStatus = {0};
                    // Created on the UI thread inside onReceive, so the runnables posted to it run
                    // on the UI thread, where setProgress must be called.
                    final Handler mHandler = new Handler();

                    // Start lengthy operation in a background thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Steps from 0 up to level, one point per 14 ms sleep. A level of 80
                            // takes 80 steps, about 1.1 s, with each step posted to the UI thread.
                            while (mProgressStatus[0] < level) {
                                mProgressStatus[0] += 1;
                                try {
                                    Thread.sleep(14);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Update the progress bar
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        arcProgress.setProgress(mProgressStatus[0]);
                                    }
                                });
                            }
                        }
                    }).start();

                    // Cleared right after the animation thread starts, so broadcasts that arrive
                    // during the animation skip straight to setProgress(level).
                    cpbFirst = false;

                } else {
                    arcProgress.setProgress(level);
                }

                /* Returns the voltage value in Volts */
                double volts = voltage;
                // The voltage extra is divided by 1000 to get volts. For example, 4200 becomes
                // 4.2, which the "#.##" pattern prints as "4.2 V ", with at most two decimals and
                // no trailing zeros.
                volts /= 1000;
                DecimalFormat df = new DecimalFormat("#.##");

                /* Check tempUnit option from settings */

                if (!tinydb.getBoolean("switchTempUnit", false)) {
                    textInfo1.setText(tempLevel + "\u00b0C");
                } else {
                    textInfo1.setText(functions.convertCelsiusToFahrenheit(Float.valueOf(tempLevel)) + "\u00b0F");
                }

                textInfo2.setText(df.format(volts) + " V ");
                textInfo3.setText(tech);
            }

            // Any nonzero chargePlug counts as connected. The floating button reads this flag
            // before it starts or stops a mode.
            if (plugged != 0) {
                Log.i("Turbo Mode Main", "plugged: " + plugged);
                tinydb.putBoolean("connectPower", true);
            } else {
                Log.i("Turbo Mode Main", "unplugged: " + plugged);
                tinydb.putBoolean("connectPower", false);
            }

            // The null check skips broadcasts that have no chargingMode extra. The 2000 ms delay
            // means setDefaultParamsC reads safeDisconnect as it stands two seconds later.
            if (cMode != null && cMode.equals("noMode")) {
                Log.i("Turbo Mode Main", "No mode");
                if (tinydb.getBoolean("turboStatus", false)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setDefaultParamsC();
                        }
                    }, 2000);
                }
            }
        }
    };

    /**
     * Registers for the sticky ACTION_BATTERY_CHANGED broadcast. Each call creates a new receiver
     * instance and stores it in batteryReceiver for onPause.
     */
    private void registerBatteryReceiver() {
        final IntentFilter intentfilter;
        intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, intentfilter);
    }

    /**
     * Re-registers both receivers and re-syncs the button and globalClass from tinydb, since a
     * mode may have been started or stopped while the screen was away.
     */
    @Override
    public void onResume() {
        // Unregistering first means the registration from onCreate is not duplicated when the
        // first onResume registers the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(TurboReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(TurboReceiver,
                new IntentFilter("BatteryTurbo"));
        registerBatteryReceiver();
        globalClass.setmainActivityStatus(true);
        if (tinydb.getBoolean("turboStatus", false)) {
            floatButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_stop)));
            floatButton.setImageResource(R.drawable.ic_action_pause);
            globalClass.setturboStatus(true);
            buttonModes.setEnabled(false);
        } else {
            floatButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_default)));
            floatButton.setImageResource(R.drawable.ic_action_power);
            globalClass.setturboStatus(false);
            buttonModes.setEnabled(true);
        }
        super.onResume();
    }

    /**
     * Undoes onResume: both receivers are unregistered and the foreground flag is cleared.
     */
    @Override
    public void onPause() {
        unregisterReceiver(batteryReceiver);
        globalClass.setmainActivityStatus(false);
        /* Reset so the progress animation runs again on the next info update */
        cpbFirst = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(TurboReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default back handling. Both close this activity.
        finish();
        super.onBackPressed();
    }

    /**
     * Dismisses the dialog only if it is showing and its activity is still alive, which avoids
     * dismissing a dialog whose window has gone.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void dismissProgressDialog(ProgressDialog pd) {
        if (pd != null && pd.isShowing()) {
            // A dialog's context is a themed wrapper around the activity. getBaseContext() unwraps
            // it one level to reach the activity itself.
            Context context = ((ContextWrapper) pd.getContext()).getBaseContext();
            if (context instanceof Activity) {
                // isDestroyed() only exists from API 17 on, so older releases check isFinishing()
                // alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dismissWithExceptionHandling(pd);
                    }
                } else {
                    if (!((Activity) context).isFinishing()) {
                        dismissWithExceptionHandling(pd);
                    }
                }
            } else {
                dismissWithExceptionHandling(pd);
            }
        }
    }

    /**
     * Any exception from dismiss() is caught and ignored, so a failed dismissal does not crash the
     * caller.
     */
    public void dismissWithExceptionHandling(ProgressDialog dialog) {
        try {
            dialog.dismiss();
        } catch (final Exception e) {
            // Do nothing.
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // For requests made with code 2, an empty result or a denied first permission
                // increments bluePerm while it is at most 2. Tracing from 0 gives 1, 2 and 3,
                // after which it stops counting.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && tinydb.getInt("bluePerm", 0) <= 2) {
                    tinydb.putInt("bluePerm", tinydb.getInt("bluePerm", 0) + 1);
                }
                break;
        }
    }
}

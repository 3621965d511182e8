/*
 * Runs a countdown that, when it ends, locks the screen through a device admin and optionally
 * turns Wi‑Fi off. onCreate wires the minutes slider, the Wi‑Fi switch and the buttons. onLaunch
 * reads the chosen settings into delay and wifi, builds a notification and starts a CountDownTimer
 * whose ticks refresh that notification. Either onFinish or the stop button then calls end, which
 * clears timer; updateButtonStates derives which buttons are enabled from timer and admin status.
 * When the full resource flag is false, the slider and switch reset themselves and open a dialog
 * pointing to the store.
 */
package com.velnetra.louis.sleepdown;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    /**
     * Notification id used by every notify call, so each update replaces the same notification
     * instead of adding another.
     */
    public static final int ID = 0;
    static final int RESULT_ENABLE = 1;
    /**
     * Slider maximum in minutes, so a countdown can last up to 3 hours.
     */
    static final int MAX_TIME = 180; //in minutes

    DevicePolicyManager deviceManager;
    DevicePolicyManager deviceManger;
    ActivityManager activityManager;
    ComponentName compName;

    private Button enable;
    private Button stop;
    private Button start;
    private TextView time_label;
    private SeekBar time_widget;

    private CountDownTimer timer;

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private Switch wifi_widget;
    public boolean wifi = false;
    /**
     * Countdown length in milliseconds, 30 min = 1,800,000 by default; onLaunch overwrites it from
     * the slider only when the full flag is true.
     */
    public int delay = 30 * 60 * 1000;
    /**
     * Ensures the ten-minute warning toast appears once per launch; onLaunch resets it.
     */
    private boolean toastDisplayed = false;

    /**
     * Offers a store page for a fixed package id, falling back to the web URL when no app handles
     * the market: scheme, plus a neutral button that calls rateApp.
     */
    public void openMarket() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.unlock_dialog_title)
                .setMessage(R.string.unlock_dialog_text)
                .setPositiveButton(R.string.unlock_dialog_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String appPackageName = "com.example.sleepdown.full";
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { dialog.dismiss(); }
                })
                .setNeutralButton(R.string.unlock_dialog_neutral, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { rateApp(); }
                })
                .show();
    }

    public void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    public void showInstructions(View v) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.instructions_title)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setMessage(R.string.instructions)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        deviceManger = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        compName = new ComponentName(this, MyAdmin.class);

        enable = (Button) findViewById(R.id.btnEnable);
        stop = (Button) findViewById(R.id.button2);
        start = (Button) findViewById(R.id.button);
        time_label = (TextView) findViewById(R.id.textView);

        time_widget = (SeekBar) findViewById(R.id.seekBar);
        // Set while the default max of 100 still applies, so 30 fits; the label is filled by hand
        // because the listener is not attached yet.
        time_widget.setProgress(30);
        time_label.setText(String.format(getString(R.string.time_before_lock), time_widget.getProgress()));
        time_widget.setMax(MAX_TIME);
        time_widget.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Without the full flag any move snaps back to 30 minutes, and the label keeps
                // showing 30.
                if(!getResources().getBoolean(R.bool.full))
                    seekBar.setProgress(30);
                time_label.setText(String.format(getString(R.string.time_before_lock), time_widget.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(!getResources().getBoolean(R.bool.full))
                   openMarket();
            }
        });

        wifi_widget = (Switch) findViewById(R.id.switch1);
        wifi_widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without the full flag the switch cannot stay on, so wifi stays false at launch.
                if(!getResources().getBoolean(R.bool.full)) {
                    buttonView.setChecked(false);
                    openMarket();
                }
            }
        });
        // Runs once views and compName exist, since it queries admin status and toggles the
        // buttons.
        updateButtonStates();
    }

    /**
     * lock true is the natural finish: marks the notification complete, turns Wi‑Fi off if chosen,
     * and locks only if the admin is active. lock false cancels a running timer and marks the
     * notification cancelled. Both paths null timer before refreshing the buttons.
     */
    public void end(boolean lock) {
        if (lock) {
            timer = null;
            // setProgress(0,0,false) removes the progress bar from the notification.
            mBuilder.setContentText(getString(R.string.countdown_complete)).setProgress(0,0,false);
            mNotifyManager.notify(ID, mBuilder.build());

            if (wifi) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                wifiManager.setWifiEnabled(false);
            }

            boolean active = deviceManger.isAdminActive(compName);
            if (active)  deviceManger.lockNow();

        } else {

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
           mBuilder.setContentText("").setContentTitle(getString(R.string.countdown_cancelled)).setProgress(0,0,false);
           mNotifyManager.notify(ID, mBuilder.build());

        }
        updateButtonStates();
    }

    public void onLaunch(View v) {

        toastDisplayed = false;

        if(getResources().getBoolean(R.bool.full)) {
            // Slider minutes to milliseconds, e.g. 45 gives 45 * 1000 * 60 = 2,700,000.
            delay = time_widget.getProgress() * 1000 * 60;
            wifi = wifi_widget.isChecked();
        }
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.running))
                .setContentText(String.format(getString(R.string.minutes_remaining), (delay/1000/60)))
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
        // Cancels a previous countdown so only one timer can call end.
        if (timer != null){
            timer.cancel();
        }
        // Ticks every 10 seconds; the first tick comes right after start.
        timer = new CountDownTimer(delay,10000) {
            //when time is updated
            @Override
            public void onTick(long millisUntilFinished) {
                // Bar max is total seconds and progress is elapsed seconds: with delay 1,800,000
                // and 1,200,000 left, max is 1800 and progress (600,000)/1000 = 600.
                mBuilder.setProgress((delay/1000), (int) (delay-millisUntilFinished)/1000, false);
                mBuilder.setContentText(String.format(getString(R.string.minutes_remaining), millisUntilFinished/1000/60));
                mNotifyManager.notify(ID, mBuilder.build());

                //Min to display toast in millisecondes (10 min)
                if((millisUntilFinished < (10 * 60 * 1000)) && !toastDisplayed) {
                    toastDisplayed = true;
                    Toast.makeText(MainActivity.this, String.format(getString(R.string.minutes_remaining), 10), Toast.LENGTH_LONG).show();
                }
            }

            //when time is up
            @Override
            public void onFinish() {
                end(true);
            }
        };
        timer.start();

        // Minutes come from delay/1000/60 and seconds from the remainder of whole seconds modulo
        // 60; 1,800,000 gives 30 and 0.
        String m = String.format(getString(R.string.countdown_started_message), delay/1000/60, (delay/1000) % 60);
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();

        updateButtonStates();
    }

    /**
     * Only the enable button is handled; it asks the user to activate MyAdmin, with RESULT_ENABLE
     * as the request code checked in onActivityResult.
     */
    public void onClick(View v) {
        if (v == enable) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
            startActivityForResult(intent, RESULT_ENABLE);
        }
    }

    public void onStop(View v) {
        end(false);
    }

    /**
     * Admin status sets enable and start first; a running timer then overrides start to disabled
     * and enables stop, otherwise stop is disabled.
     */
    private void updateButtonStates() {
        boolean active = deviceManger.isAdminActive(compName);
        if (active) {
            enable.setEnabled(false);
            start.setEnabled(true);
        } else {
            enable.setEnabled(true);
            start.setEnabled(false);
        }

        if (timer != null) {
            start.setEnabled(false);
            stop.setEnabled(true);
        } else {
            stop.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_ENABLE:
                // Buttons are refreshed only when the user accepted the admin request; on refusal
                // they keep their state.
                if (resultCode == RESULT_OK) {
                    updateButtonStates();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

}

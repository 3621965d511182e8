/*
 * Robolectric tests drive MainActivity through its buttons, seek bar, switch and dialogs, then
 * check the label, toasts, notification, keyguard and started intents that result. Each test
 * begins with launch, which builds the activity and, when asked, replays the device-admin grant.
 * Helpers then click views, move the main looper's clock forward by whole minutes, and read state
 * back from the shadowed system services. FullActivity swaps in resources that report R.bool.full
 * as true, so the same helpers cover both builds. The dialog helpers always act on the latest
 * dialog shown.
 */
package com.velnetra.louis.sleepdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The full build, set by the tests alone: R.bool.full answers true. */
    public static class FullActivity extends MainActivity {
        private Resources full;

        @Override
        public Resources getResources() {
            // The wrapper is built once and cached, so every call returns the same Resources. It
            // shares the base assets, metrics and configuration, so strings and layouts resolve
            // unchanged.
            if (full == null) {
                Resources base = super.getResources();
                full = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Only R.bool.full is forced to true. Every other id still returns the
                        // value the real resources give.
                        return id == R.bool.full || super.getBoolean(id);
                    }
                };
            }
            return full;
        }
    }

    private MainActivity activity;

    /**
     * setupActivity takes the activity through create, start and resume, so its views exist on
     * return. With admin true, the grant comes back as RESULT_OK for the very intent Enable
     * started, which leaves Start enabled.
     */
    private void launch(Class<? extends MainActivity> type, boolean admin) {
        activity = Robolectric.setupActivity(type);
        if (admin) {
            shadowOf(activity).receiveResult(askForAdmin(), Activity.RESULT_OK, null);
        }
    }

    /** Taps Enable and grants the admin rights that it asks for. */
    private Intent askForAdmin() {
        click(R.id.btnEnable);
        // The admin is marked active before any result is delivered, so checks made while handling
        // that result see MyAdmin as active. The intent must be read after the click, since it is
        // taken from the queue of activities started for result.
        shadowOf(activity.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(activity, MyAdmin.class));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void passMinutes(int minutes) {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // span, in order, so delayed countdown work fires as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private Notification notification() {
        // Looks up the notification posted under MainActivity.ID, which all countdown states
        // share.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(MainActivity.ID);
    }

    private boolean locked() {
        return activity.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * The arguments follow the screen order Enable, Start (R.id.button), Stop (R.id.button2).
     */
    private void assertButtons(boolean enable, boolean start, boolean stop) {
        assertEquals(enable, activity.findViewById(R.id.btnEnable).isEnabled());
        assertEquals(start, activity.findViewById(R.id.button).isEnabled());
        assertEquals(stop, activity.findViewById(R.id.button2).isEnabled());
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        // Idling after the click runs work the button posted, such as dismissing the dialog or
        // starting an activity, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsThirtyMinutesAndOnlyEnable() {
        launch(MainActivity.class, false);

        assertEquals(activity.getString(R.string.time_before_lock, 30), label());
        // A max of 180 lets the bar span 0 to 180 minutes.
        assertEquals(180, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        assertButtons(true, false, false);
    }

    @Test
    public void enableAsksForDeviceAdminAndOnlyAGrantTurnsStartOn() {
        launch(MainActivity.class, false);
        Intent asked = askForAdmin();

        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(new ComponentName(activity, MyAdmin.class),
                asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // A cancelled result leaves the buttons as they were. Only RESULT_OK turns Enable off and
        // Start on.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertButtons(true, false, false);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertButtons(false, true, false);
    }

    @Test
    public void startCountsDownInTheNotificationAndWarnsOnceUnderTenMinutes() {
        launch(MainActivity.class, true);
        click(R.id.button);

        // The default countdown formats as 30 and 0 in the started message.
        assertEquals(activity.getString(R.string.countdown_started_message, 30, 0), ShadowToast.getTextOfLatestToast());
        assertButtons(false, false, true);
        passMinutes(5);
        Notification shown = notification();
        assertEquals(activity.getString(R.string.running), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.minutes_remaining, 25), shown.extras.getString(Notification.EXTRA_TEXT));
        // Progress counts elapsed seconds. Thirty minutes gives a max of 1800, and after 5 minutes
        // 300 seconds have passed.
        assertEquals(1800, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(300, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        passMinutes(16);
        // By the 21-minute mark the warning at 10 minutes remaining has fired.
        assertEquals(activity.getString(R.string.minutes_remaining, 10), ShadowToast.getTextOfLatestToast());
        passMinutes(5);
        // The two toasts are the start message and a single warning, so the warning is not
        // repeated in the last minutes.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void runningOutLocksThePhoneAndTurnsStartOnAgain() {
        launch(MainActivity.class, true);
        click(R.id.button);
        // Exactly 30 minutes reaches the end of the default countdown.
        passMinutes(30);

        assertEquals(activity.getString(R.string.countdown_complete), notification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(locked());
        assertButtons(false, true, false);
    }

    @Test
    public void stopCancelsTheCountdownSoNothingLocks() {
        launch(MainActivity.class, true);
        click(R.id.button);
        click(R.id.button2);
        // At 31 minutes the original end has passed, which shows Stop removed the scheduled lock
        // as well as the display.
        passMinutes(31);

        assertEquals(activity.getString(R.string.countdown_cancelled), notification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(locked());
        assertButtons(false, true, false);
    }

    @Test
    public void instructionsOpenADialogThatOkCloses() {
        launch(MainActivity.class, false);
        click(R.id.instructions);

        assertEquals(activity.getString(R.string.instructions), message());
        // The neutral button is the dialog's only dismiss action.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void shippedBuildKeepsThirtyMinutesAndWifiOnAndOffersTheFullVersion() {
        launch(MainActivity.class, true);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        long now = SystemClock.uptimeMillis();
        // The touch lands at 80% of the bar's width. The shipped build does not keep that
        // position: progress stays at 30 and the unlock dialog opens instead.
        float x = bar.getWidth() * 0.8f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));

        assertEquals(30, bar.getProgress());
        assertEquals(activity.getString(R.string.time_before_lock, 30), label());
        assertEquals(activity.getString(R.string.unlock_dialog_text), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        // After the offer is declined, the Wi-Fi switch also refuses to turn on and a dialog is
        // showing again.
        click(R.id.switch1);
        assertFalse(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void unlockDialogOpensTheStoreRatesOrCloses() {
        launch(MainActivity.class, false);
        activity.openMarket();
        // Positive opens the full build's store page through the market scheme.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.sleepdown.full",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.openMarket();
        // Neutral opens this app's own page. Its flags open it as a separate document that leaves
        // no history entry.
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT, rate.getFlags());

        activity.openMarket();
        // Negative only closes the dialog, so no activity is started.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withNoStoreAppTheWebPagesOpen() {
        launch(MainActivity.class, false);
        // With activity checking on, starting an intent that nothing resolves fails. The market
        // scheme has no handler here, while the registered https filter lets the web fallback
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        activity.openMarket();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.sleepdown.full",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.openMarket();
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fullBuildTakesTheMinutesAndSwitchesWifiOff() {
        launch(FullActivity.class, true);
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(45);
        click(R.id.switch1);
        click(R.id.button);

        assertEquals(activity.getString(R.string.time_before_lock, 45), label());
        assertEquals(activity.getString(R.string.countdown_started_message, 45, 0), ShadowToast.getTextOfLatestToast());
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi stays on while the countdown runs and turns off only when it ends, together with
        // the lock.
        assertTrue(wifi.isWifiEnabled());
        passMinutes(45);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(locked());
    }

    @Test
    public void fullBuildAtZeroMinutesEndsAtOnce() {
        launch(FullActivity.class, true);
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(0);
        // At zero minutes the countdown completes within the Start click, before any looper time
        // passes.
        click(R.id.button);

        assertEquals(activity.getString(R.string.countdown_complete), notification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(locked());
        assertButtons(false, true, false);
    }
}

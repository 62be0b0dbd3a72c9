/*
 * Robolectric tests that open the screens reached from the main screen and check that their
 * controls reach either a simulated device or the shared preferences. Most tests build a
 * sim.RackProDevice, connect it with the inherited connected helper, and open a screen with open.
 * They then drive it by clicks, synthetic touches on seek bars or text typed into dialogs, and
 * wait with waitFor until the device's values match. The helpers open, slide, tap and type are
 * defined here; prefs, dialog, text, tapInDialog, waitFor, settled, snackbar, status and the MAC
 * constants come from AppTest.
 */
package com.elsatec.rackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elsatec.rackpro.activity.AboutUs;
import com.elsatec.rackpro.activity.Device_Settings;
import com.elsatec.rackpro.activity.KeysActivity;
import com.elsatec.rackpro.activity.MainActivity;
import com.elsatec.rackpro.activity.ParkLocation;
import com.elsatec.rackpro.activity.Profile;
import com.elsatec.rackpro.activity.ProximityLockUnlock;
import com.elsatec.rackpro.activity.Security;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sim.Phone;
import sim.RackProDevice;

/** The screens opened from the main screen and its drawer. */
public class ScreensTest extends AppTest {

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Phone.idle(50);
        return activity;
    }

    /** Drags a seek bar's thumb to a point of its track and lifts the finger there. */
    private static void slide(Activity screen, int seekBar, float fraction) {
        View bar = screen.findViewById(seekBar);
        // The thumb's radius is taken as half the bar's height, the same padding BubbleSeekBar
        // subtracts, so fraction 0 is the track's start and 1 its end. For example, a bar 100 wide
        // and 20 high with fraction 0.5 gives pad 10 and x = 10 + 80 × 0.5 = 50.
        float pad = bar.getHeight() / 2f, x = pad + (bar.getWidth() - 2 * pad) * fraction;
        long now = SystemClock.uptimeMillis();
        // BubbleSeekBar moves to the finger on both events, but it calls getProgressOnActionUp and
        // getProgressOnFinally only on the UP, so the UP is needed for the screen to hear the
        // final value.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, pad, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, pad, 0));
    }

    /** A finger taps the view, through the view's own touch handling. */
    private static void tap(View view) {
        // Real touch events are used instead of performClick, so the tap has to pass the view's
        // own touch handling; a plain View posts its click on the UP, and the idle afterwards lets
        // it run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Phone.idle(20);
    }

    /**
     * Sets the text directly in a field of the dialog that dialog() returns; no key events are
     * sent.
     */
    private static void type(int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
    }

    @Test
    public void parkScreenShowsTheSavedPosition() {
        prefs().edit().putString("latitude", "48.5").putString("longitude", "16.25").commit();
        ParkLocation park = open(ParkLocation.class);
        String map = ((TextView) park.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        // Passing the whole map text as the message shows it if the check fails.
        assertTrue(map, map.contains("Your Park Location: 48.5,16.25"));
        assertFalse(park.isFinishing());
    }

    @Test
    public void parkScreenWithoutANetworkSaysSoAndCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the phone looks offline from the moment the screen opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ParkLocation park = open(ParkLocation.class);
        assertEquals("Internet Error", text(dialog(), R.id.title_alert));
        tapInDialog(R.id.btn_oki);
        // isFinishing becomes true only if the OK button closed the screen.
        assertTrue(park.isFinishing());
    }

    @Test
    public void carListShowsTheCarsAndATappedOneIsConnected() {
        RackProDevice car = new RackProDevice(MAC);
        RackProDevice other = new RackProDevice(OTHER_MAC);
        MainActivity app = connected(car);
        Profile list = open(Profile.class);
        tap(list.findViewById(R.id.refresh_list));  // during the first scan: not taken
        // This idle lets the first scan end; after it the list should hold both devices created
        // above.
        Phone.idle(1300);
        ListView rows = list.findViewById(R.id.devicesList);
        assertEquals(2, rows.getAdapter().getCount());
        // The connected car's row has two spaces around its address and a Connected mark; the
        // other row has single spaces and ends in one.
        assertEquals("RACK Pro  (" + MAC + ")  (Connected)", rows.getAdapter().getItem(0));
        assertEquals("RACK Pro (" + OTHER_MAC + ") ", rows.getAdapter().getItem(1));

        // Once the first scan is over a tap is taken, and the button shows it is scanning until
        // the next idle ends the scan.
        tap(list.findViewById(R.id.refresh_list));
        assertEquals("Scanning...", text(list, R.id.refresh_list));
        Phone.idle(1300);
        assertEquals(2, rows.getAdapter().getCount());

        // Picking row 1, the other car, closes the list and makes the main screen switch its
        // connection.
        shadowOf(rows).performItemClick(1);
        assertTrue(list.isFinishing());
        waitFor("the other car", () -> other.device.equals(MainActivity.connectedWith)
                && "Connected".equals(status(app)) && settled());
        assertEquals(2, other.get(3));
    }

    @Test
    public void securitySwitchesAndTimerReachTheDevice() {
        RackProDevice car = new RackProDevice(MAC);
        connected(car);
        Security security = open(Security.class);
        View timer = security.findViewById(R.id.SecurityTimmer);
        // The engine-kill timer row stays hidden until engine kill on disconnect is switched on.
        assertEquals(View.GONE, timer.getVisibility());
        security.findViewById(R.id.switchLockOnDiscount).performClick();
        waitFor("auto lock on", () -> car.get(22) == 12 && settled());
        security.findViewById(R.id.switchEngineKill).performClick();
        waitFor("engine kill on disconnect on", () -> car.get(25) == 18 && settled());
        assertEquals(View.VISIBLE, timer.getVisibility());
        slide(security, R.id.seekbar_EngineKillTimer, 0.5f);
        waitFor("the engine kill timer", () -> car.get(28) == 15 && settled());
        // A second click turns engine kill off again, which hides the timer row once more.
        security.findViewById(R.id.switchEngineKill).performClick();
        waitFor("engine kill on disconnect off", () -> car.get(25) == 19 && settled());
        assertEquals(View.GONE, timer.getVisibility());
    }

    @Test
    public void proximitySwitchesReachTheDeviceAndTheSavedRangeIsUsed() {
        RackProDevice car = new RackProDevice(MAC).set(6, 0).set(7, 4);
        connected(car);
        ProximityLockUnlock proximity = open(ProximityLockUnlock.class);
        assertEquals(View.VISIBLE, proximity.findViewById(R.id.prox_1).getVisibility());
        proximity.findViewById(R.id.sw_StartStop).performClick();
        waitFor("start/stop on", () -> car.get(24) == 16 && settled());
        proximity.findViewById(R.id.sw_StartStop).performClick();
        waitFor("start/stop off", () -> car.get(24) == 17 && settled());
        proximity.findViewById(R.id.switch_auto_lock_unlock).performClick();
        waitFor("lock/unlock on", () -> car.get(23) == 14 && settled());

        // Fraction 1 puts the range seek bar at level 4, which the screen saves per device under
        // MAC + "proxLU".
        slide(proximity, R.id.seekbar_lock_unlock, 1f);
        assertEquals("4", prefs().getString(MAC + "proxLU", null));
        car.rssi(-63);
        // Here the test checks that nothing happens, so instead of waitFor it idles for 4 seconds
        // of wall-clock time. With -63 dBm the car must stay unlocked throughout.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            Phone.idle(50);
        }
        assertEquals(0, car.get(6));  // level 4 locks at -65 dBm and below
        // Two thirds of the track lands on level 3. The -63 dBm reading still in place is within
        // level 3's -61 dBm bound, so the lock should follow without a new rssi.
        slide(proximity, R.id.seekbar_lock_unlock, 2f / 3);
        assertEquals("3", prefs().getString(MAC + "proxLU", null));
        waitFor("the lock at level 3, from -61 dBm", () -> car.get(6) == 3);
    }

    @Test
    public void startStopIsHiddenForFirmware12() {
        // With firmware 1.2.0 both start/stop rows, prox_1 and prox_2, are hidden.
        connected(new RackProDevice(MAC).firmware("1.2.0"));
        ProximityLockUnlock proximity = open(ProximityLockUnlock.class);
        assertEquals(View.GONE, proximity.findViewById(R.id.prox_1).getVisibility());
        assertEquals(View.GONE, proximity.findViewById(R.id.prox_2).getVisibility());
    }

    @Test
    public void deviceSettingsReachTheDeviceAndShowItsInfo() {
        RackProDevice car = new RackProDevice(MAC);
        connected(car);
        Device_Settings settings = open(Device_Settings.class);
        assertEquals("Self Start", text(settings, R.id.CarType));

        settings.findViewById(R.id.switchTrunk).performClick();
        // The trunk switch is checked in the preferences right after the click, without waiting
        // for the device.
        assertEquals("1", prefs().getString("trunk", null));
        slide(settings, R.id.seekbar_self_stater_timer, 1f);
        waitFor("the self-start timer", () -> car.get(18) == 20 && settled());

        settings.findViewById(R.id.btn_DeviceInfo).performClick();
        // Waits until the dialog shown is the info dialog with its d_manu field, not just any
        // dialog.
        waitFor("the device info", () -> dialog() != null && dialog().findViewById(R.id.d_manu) != null);
        assertEquals("RACK Pro", text(dialog(), R.id.d_name));
        assertEquals("RACK Pro", text(dialog(), R.id.d_serial));
        assertEquals("1.3", text(dialog(), R.id.d_firmware));
        assertEquals("Stand-in Devices", text(dialog(), R.id.d_manu));
        tapInDialog(R.id.infobtnok);

        settings.findViewById(R.id.btn_carType).performClick();
        // The same button is tapped in two successive dialogs before the settings screen closes.
        tapInDialog(R.id.btn_d_CTL);
        tapInDialog(R.id.btn_d_CTL);
        assertTrue(settings.isFinishing());
        waitFor("the car type", () -> car.get(29) == 12 && settled());
    }

    @Test
    public void startStopProximityIsArmedAfterTheDeviceInfoWasRead() {
        RackProDevice car = new RackProDevice(MAC);
        connected(car);
        // The device info is read first; that order is what lets the start/stop switch below lead
        // to the automatic start.
        open(Device_Settings.class).findViewById(R.id.btn_DeviceInfo).performClick();
        waitFor("the device info", () -> dialog() != null && dialog().findViewById(R.id.d_manu) != null);
        tapInDialog(R.id.infobtnok);
        open(ProximityLockUnlock.class).findViewById(R.id.sw_StartStop).performClick();
        waitFor("the automatic start", () -> car.get(27) == 23 && settled());
    }

    @Test
    public void changedNameIsSavedAndShownAndAnEmptyOneRefused() {
        MainActivity app = connected(new RackProDevice(MAC));
        Device_Settings settings = open(Device_Settings.class);
        settings.findViewById(R.id.btn_changeName).performClick();
        // An empty name is answered with an error snackbar.
        type(R.id.input_key, "");
        tapInDialog(R.id.btn_c_done);
        assertEquals("Error: Wrong Name Input!", snackbar(settings));

        settings.findViewById(R.id.btn_changeName).performClick();
        type(R.id.input_key, "My Car");
        tapInDialog(R.id.btn_c_done);
        assertEquals("My Car", text(settings, R.id.tv_carName));
        assertEquals("My Car", text(app, R.id.carName));
        // The name is saved as the value under a key built from the MAC, the default name and the
        // regular key. MAC + "_RACK Pro-1010" now maps to MAC + "_My Car-1010", and the key itself
        // keeps the old name.
        assertEquals(MAC + "_My Car-1010", prefs().getString(MAC + "_RACK Pro-1010", null));

        // Entering the regular key again must leave the stored name as it was.
        open(KeysActivity.class).findViewById(R.id.btn_enterRegularKey).performClick();
        type(R.id.input_key, "1010");
        tapInDialog(R.id.btn_c_done);
        assertEquals(MAC + "_My Car-1010", prefs().getString(MAC + "_RACK Pro-1010", null));
    }

    @Test
    public void aNameWithAHyphenKeepsTheKeyWhole() {
        // The name itself holds a hyphen, so only the last hyphen may split off the key. The main
        // screen should then show "My-Car" and share key 1010.
        prefs().edit().putString(MAC + "_RACK Pro-1010", MAC + "_My-Car-1010").commit();
        MainActivity app = connected(new RackProDevice(MAC));
        assertEquals("My-Car", text(app, R.id.carName));
        app.findViewById(R.id.btnSharekey).performClick();
        // The share button starts a chooser, and its EXTRA_INTENT carries the actual share intent.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Regular Key: 1010 "));
    }

    @Test
    public void changedRegularKeyIsUsedByTheDeviceAndTheApp() {
        // keys takes the regular key, then the master key, as the wrong-master-key test below
        // bears out.
        RackProDevice car = new RackProDevice(MAC).keys("1010", "2468").set(6, 0).set(7, 4);
        MainActivity app = connected(car);
        open(KeysActivity.class).findViewById(R.id.btn_changeRegularKey).performClick();
        // Changing the regular key first asks for the master key, 2468 here, and then turns the
        // dialog into the new-key form.
        type(R.id.input_key, "2468");
        tapInDialog(R.id.btn_c_done);
        assertEquals("Enter New Regular Key", text(dialog(), R.id.newKeyTv));
        type(R.id.newKeyEt, "4321");
        type(R.id.confirnKeyEt, "4321");
        tapInDialog(R.id.btn_d_done);
        waitFor("the new key", () -> "4321".equals(car.regularKey()) && car.get(3) == 4);
        open(Device_Settings.class).findViewById(R.id.btn_changeName).performClick();
        type(R.id.input_key, "Blue");
        tapInDialog(R.id.btn_c_done);
        // The preference key keeps the original name and key, while its value holds both the new
        // name and the new key, 4321.
        assertEquals(MAC + "_Blue-4321", prefs().getString(MAC + "_RACK Pro-1010", null));

        // Locking proves that the app now uses 4321 with the device.
        app.findViewById(R.id.btnLock).performClick();
        waitFor("locked with the new key", () -> car.get(6) == 3 && settled());
    }

    @Test
    public void changedMasterKeyIsTheDevicesNewMasterKey() {
        RackProDevice car = new RackProDevice(MAC).keys("1010", "2468");
        connected(car);
        open(KeysActivity.class).findViewById(R.id.btn_changeMasterKey).performClick();
        type(R.id.input_key, "2468");
        tapInDialog(R.id.btn_c_done);
        type(R.id.newKeyEt, "1357");
        type(R.id.confirnKeyEt, "1357");
        tapInDialog(R.id.btn_d_done);
        waitFor("the new master key", () -> "1357".equals(car.masterKey()));
    }

    @Test
    public void aWrongMasterKeyIsRefused() {
        RackProDevice car = new RackProDevice(MAC).keys("1010", "2468");
        connected(car);
        KeysActivity keys = open(KeysActivity.class);
        keys.findViewById(R.id.btn_changeRegularKey).performClick();
        type(R.id.input_key, "1111");
        tapInDialog(R.id.btn_c_done);
        // A wrong master key is refused, and the device keeps its regular key.
        assertEquals("Invalid Master Key...!", snackbar(keys));
        assertEquals("1010", car.regularKey());
    }

    @Test
    public void enteringTheRegularKeyAfterAFailedCheckLetsTheAppOperate() {
        // The device's regular key is 4321 rather than the 1010 the other tests use, so the app's
        // key check fails until the user enters 4321.
        RackProDevice car = new RackProDevice(MAC).keys("4321", "2468").set(6, 0).set(7, 4);
        MainActivity app = connected(car);
        KeysActivity keys = open(KeysActivity.class);
        keys.findViewById(R.id.btn_enterRegularKey).performClick();
        type(R.id.input_key, "4321");
        tapInDialog(R.id.btn_c_done);
        assertEquals("Key Changed Successfully!", snackbar(keys));
        app.findViewById(R.id.btnLock).performClick();
        waitFor("locked with the entered key", () -> car.get(6) == 3 && settled());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        AboutUs about = open(AboutUs.class);
        assertEquals("About", text(about, R.id.toolbar_title));
        assertEquals("Version 1.0", text(about, R.id.tv_version));
    }
}

/*
 * Tests the main screen's controls against a connected simulated car. press and hold perform a tap
 * or long tap, then wait until the car's entries show the effect and the app has finished its
 * operation, so each later step starts from a settled state. This mirrors the key handshake and
 * read-back the app performs. The tests cover locking, the ignition steps, three engine start
 * paths (self-start, firmware 1.3 and push-start), security, engine kill, proximity, the trunk,
 * sharing the key and parking. They also cover status bar taps after a disconnect, remote versus
 * app mode, and which drawer items open screens with and without a connection.
 */
package com.elsatec.rackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.elsatec.rackpro.activity.AboutUs;
import com.elsatec.rackpro.activity.Device_Settings;
import com.elsatec.rackpro.activity.KeysActivity;
import com.elsatec.rackpro.activity.MainActivity;
import com.elsatec.rackpro.activity.ParkLocation;
import com.elsatec.rackpro.activity.ProximityLockUnlock;
import com.elsatec.rackpro.activity.Security;

import org.junit.Test;

import sim.Phone;
import sim.RackProDevice;

/** The main screen's controls, each through the key handshake and the device's read-back. */
public class ControlsTest extends AppTest {

    /**
     * The device condition is checked together with settled(), so a value written by the car
     * doesn't end the wait while the app is still handling the reply.
     */
    private static void press(MainActivity app, int button, String what, java.util.function.BooleanSupplier done) {
        app.findViewById(button).performClick();
        waitFor(what, () -> done.getAsBoolean() && settled());
    }

    /**
     * This is the long-tap form. The engine start and engine kill act on a long tap.
     */
    private static void hold(MainActivity app, int button, String what, java.util.function.BooleanSupplier done) {
        app.findViewById(button).performLongClick();
        waitFor(what, () -> done.getAsBoolean() && settled());
    }

    @Test
    public void lockThenUnlock() {
        // Locking writes 3 to entry 6. Unlocking writes 4 to entry 7 and also resets entry 6 to 0,
        // and the lock and unlock drawables swap each time.
        RackProDevice car = new RackProDevice(MAC).set(6, 0).set(7, 4);
        MainActivity app = connected(car);
        press(app, R.id.btnLock, "locked", () -> car.get(6) == 3);
        assertLook(R.drawable.ic_lock_press, app.findViewById(R.id.btnLock));
        assertLook(R.drawable.ic_unlock_unpress, app.findViewById(R.id.btnUnlock));
        press(app, R.id.btnUnlock, "unlocked", () -> car.get(7) == 4);
        assertEquals(0, car.get(6));
        assertLook(R.drawable.ic_unlock_press, app.findViewById(R.id.btnUnlock));
        assertLook(R.drawable.ic_lock_unpress, app.findViewById(R.id.btnLock));
    }

    @Test
    public void ignitionWalksAccPowerAndOff() {
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        View start = app.findViewById(R.id.btnStart);
        press(app, R.id.btnStart, "acc on", () -> car.get(8) == 5);
        assertLook(R.drawable.ic_s_acc_on, start);
        press(app, R.id.btnStart, "power on", () -> car.get(9) == 7);
        assertLook(R.drawable.ic_s_power_on, start);
        press(app, R.id.btnStart, "acc and power off", () -> car.get(8) == 6 && car.get(9) == 8);
        assertLook(R.drawable.ic_s_all_off, start);
    }

    @Test
    public void selfStartCarStartsAndStopsThroughAccPowerAndStart() {
        // With firmware "1.2.0", the start goes through entry 10 (9 when started, 0 when stopped),
        // and stopping also turns the accessory off (8 at 6).
        RackProDevice car = new RackProDevice(MAC).firmware("1.2.0");
        MainActivity app = connected(car);
        hold(app, R.id.btnStart, "engine started", () -> car.get(10) == 9);
        assertLook(R.drawable.ic_s_start, app.findViewById(R.id.btnStart));
        hold(app, R.id.btnStart, "engine stopped", () -> car.get(10) == 0 && car.get(8) == 6);
        assertLook(R.drawable.ic_s_all_off, app.findViewById(R.id.btnStart));
    }

    @Test
    public void firmware13StartsAndStopsThroughEntry27() {
        // With the default firmware "1.3", the start and stop go through entry 27 (23 and 24), and
        // entry 10 stays 0.
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        hold(app, R.id.btnStart, "engine started", () -> car.get(27) == 23);
        assertLook(R.drawable.ic_s_start, app.findViewById(R.id.btnStart));
        hold(app, R.id.btnStart, "engine stopped", () -> car.get(27) == 24);
        assertEquals(0, car.get(10));
        assertLook(R.drawable.ic_s_all_off, app.findViewById(R.id.btnStart));
    }

    @Test
    public void pushStartCarStartsWithAccOnAndStopsWithAccOff() {
        // Entry 29 at 12 is push-start. A short tap turns the accessory on, a long tap starts the
        // engine through entry 31 at 26, and a later short tap clears both 8 and 31.
        RackProDevice car = new RackProDevice(MAC).set(29, 12);
        MainActivity app = connected(car);
        press(app, R.id.btnStart, "acc on", () -> car.get(8) == 5);
        assertLook(R.drawable.ic_p_acc_on, app.findViewById(R.id.btnStart));
        hold(app, R.id.btnStart, "engine started", () -> car.get(31) == 26);
        assertLook(R.drawable.ic_p_start, app.findViewById(R.id.btnStart));
        Phone.idle(2600);
        press(app, R.id.btnStart, "engine stopped", () -> car.get(8) == 6 && car.get(31) == 0);
        assertLook(R.drawable.ic_p_all_off, app.findViewById(R.id.btnStart));
    }

    @Test
    public void securityOnAndOff() {
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        press(app, R.id.btnSecure, "security on", () -> car.get(25) == 18);
        assertLook(R.drawable.ic_security_press, app.findViewById(R.id.btnSecure));
        press(app, R.id.btnSecure, "security off", () -> car.get(25) == 19);
        assertLook(R.drawable.ic_security_unpress, app.findViewById(R.id.btnSecure));
    }

    @Test
    public void engineKillDisablesTheStartButtonWhileOn() {
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        // While engine kill is on (12 at 14), the start button is disabled. Turning it off (12 at
        // 15) enables the start button again.
        hold(app, R.id.btnEnginekill, "engine kill on", () -> car.get(12) == 14);
        assertLook(R.drawable.ic_enginekill_press, app.findViewById(R.id.btnEnginekill));
        assertFalse(app.findViewById(R.id.btnStart).isEnabled());
        hold(app, R.id.btnEnginekill, "engine kill off", () -> car.get(12) == 15);
        assertLook(R.drawable.ic_enginekill_unpress, app.findViewById(R.id.btnEnginekill));
        assertTrue(app.findViewById(R.id.btnStart).isEnabled());
    }

    @Test
    public void proximityOnAddsAutoLockAndSecurityAndOffLeavesThem() {
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        // Turning proximity on writes four entries, including security on (25 at 18). Turning it
        // off resets 23 and 24 but leaves security on.
        press(app, R.id.btnProximity, "proximity on",
                () -> car.get(23) == 14 && car.get(24) == 16 && car.get(22) == 12 && car.get(25) == 18);
        assertLook(R.drawable.ic_proximity_press, app.findViewById(R.id.btnProximity));
        assertLook(R.drawable.ic_security_press, app.findViewById(R.id.btnSecure));
        press(app, R.id.btnProximity, "proximity off", () -> car.get(23) == 15 && car.get(24) == 17);
        assertEquals(18, car.get(25));
        assertLook(R.drawable.ic_proximity_unpress, app.findViewById(R.id.btnProximity));
    }

    @Test
    public void trunkButtonShownByTheSettingOpensTheTrunk() {
        // The trunk preference must be set before connecting for the trunk button to show. A tap
        // then writes 25 to entry 30.
        prefs().edit().putString("trunk", "1").commit();
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        assertEquals(View.VISIBLE, app.findViewById(R.id.btnTrunk).getVisibility());
        press(app, R.id.btnTrunk, "trunk opened", () -> car.get(30) == 25);
    }

    @Test
    public void shareKeySendsTheKeyAndTheParkedLocation() {
        MainActivity app = connected(new RackProDevice(MAC));
        app.findViewById(R.id.btnSharekey).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text joins the regular key "1010", the simulated car's default, with a maps
        // link built from the simulated phone's position.
        assertEquals("Regular Key: 1010 Parked Location: https://maps.google.com/maps?q=48.2082,16.3738",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void parkOpensTheParkScreen() {
        MainActivity app = connected(new RackProDevice(MAC));
        app.findViewById(R.id.btnPark).performClick();
        assertEquals(ParkLocation.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusBarTapsAskForBluetoothAndRescanAfterADisconnect() {
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        // After the disconnect, a tap on the status bar starts a new connection, shown as
        // "Connecting...".
        car.rssi(null);
        waitFor("the disconnect", () -> "Disconnected. Tap to Scan again.".equals(status(app)));
        app.findViewById(R.id.statusBar).performClick();
        waitFor("a new connection", () -> "Connecting...".equals(status(app)));

        Phone.bluetooth(false);
        // Earlier starts are cleared so the check below reads what the status bar tap started.
        // With Bluetooth off, the tap asks to enable it with request code 1, as on the first run.
        shadowOf(app).clearNextStartedActivities();
        assertEquals("Bluetooth is Off. Tap to turn it On", status(app));
        app.findViewById(R.id.statusBar).performClick();
        assertEquals(1, shadowOf(app).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void remoteModeLocksSettingsAndAppModeRestoresThem() {
        // The car starts with security, entry 22, unlocked doors and engine kill all on. This lets
        // remote mode be seen switching off security (25 to 19), entry 22 (to 13) and engine kill
        // (12 to 15).
        RackProDevice car = new RackProDevice(MAC).set(25, 18).set(22, 12).set(7, 4).set(6, 0).set(12, 14);
        MainActivity app = connected(car);
        NavigationView nav = app.findViewById(R.id.nav_view);
        ((DrawerLayout) app.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Phone.idle(500);
        // The radio button is clicked after the drawer has opened and the idle has passed, the
        // same way a user would reach it.
        nav.getMenu().findItem(R.id.nav_switch).getActionView().findViewById(R.id.rb_remote).performClick();
        waitFor("remote mode", () -> car.get(25) == 19 && car.get(22) == 13 && car.get(12) == 15 && settled()
                && "Remote Mode Activated".equals(status(app)));
        // After 1.1 s, the status text has gone from "Remote Mode Activated" back to "Connected".
        Phone.idle(1100);
        assertEquals("Connected", status(app));
        assertFalse(app.findViewById(R.id.btnEnginekill).isEnabled());
        assertFalse(app.findViewById(R.id.btnSecure).isClickable());
        // Sharing the key and parking don't re-enable engine kill or security while in remote
        // mode. The security settings item is refused with a snackbar.
        app.findViewById(R.id.btnSharekey).performClick();
        app.findViewById(R.id.btnPark).performClick();
        assertFalse(app.findViewById(R.id.btnEnginekill).isEnabled());
        assertFalse(app.findViewById(R.id.btnSecure).isClickable());
        nav.getMenu().performIdentifierAction(R.id.nav_scurity, 0);
        assertEquals("Can't view these settings in Remote Mode.", snackbar(app));

        ((DrawerLayout) app.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Phone.idle(500);
        nav.getMenu().findItem(R.id.nav_switch).getActionView().findViewById(R.id.rb_app).performClick();
        // Going back to app mode restores security (18) and entry 22 (12). The wait checks only
        // those two entries.
        waitFor("app mode", () -> car.get(25) == 18 && car.get(22) == 12 && settled()
                && "App Mode Activated".equals(status(app)));
        Phone.idle(1100);
        assertTrue(app.findViewById(R.id.btnSecure).isClickable());
        assertTrue(app.findViewById(R.id.btnEnginekill).isEnabled());
    }

    @Test
    public void drawerOpensOnlyAboutBeforeAConnectionAndEveryScreenAfter() {
        // Without Bluetooth there is no connection. Then the keys item starts nothing, while the
        // about item and the buy button still open their targets.
        Phone.bluetooth(false);
        MainActivity app = launch();
        NavigationView nav = app.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_keys, 0);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutUs.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().findItem(R.id.nav_buy).getActionView().performClick();
        assertEquals("https://examplebrand.example/buy", shadowOf(app).getNextStartedActivity().getDataString());
        app.finish();

        Phone.bluetooth(true);
        MainActivity connected = connected(new RackProDevice(MAC));
        nav = connected.findViewById(R.id.nav_view);
        // The two arrays line up by index. Each drawer item must open the screen at the same
        // position in the second array.
        int[] items = {R.id.nav_keys, R.id.nav_scurity, R.id.nav_proximity, R.id.nav_device_settings, R.id.nav_about};
        Class<?>[] screens = {KeysActivity.class, Security.class, ProximityLockUnlock.class, Device_Settings.class, AboutUs.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(connected).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

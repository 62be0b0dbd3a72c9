/*
 * Tests what the app does on its own while linked to a simulated car, with no taps. Most tests
 * start from connected(), change the car's signal or the phone's battery, Bluetooth or location,
 * and then poll for the resulting device entries, status text or button drawables. The entry
 * values checked match those the controls write in ControlsTest: for example, 6 set to 3 means
 * locked, 7 set to 4 means unlocked, and 27 set to 23 or 24 means engine started or stopped. Two
 * tests look at framework state instead: the receivers left after recreating the main screen, and
 * the first messaging log entry.
 */
package com.elsatec.rackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;

import com.elsatec.rackpro.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import sim.Phone;
import sim.RackProDevice;

/** What runs in the background. */
public class BackgroundTest extends AppTest {

    /**
     * Collects the title of every notification posted so far. String.valueOf turns a missing title
     * into "null" rather than failing.
     */
    private static List<String> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    @Test
    public void signalBarsFollowTheAveragedReadingsAndAStaleReadingDropsTheLink() {
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        View bars = app.findViewById(R.id.text_rssi);
        // The signal bars step down as the readings weaken: four bars at the default signal, three
        // at -45 and one at RackProDevice.FAR.
        waitFor("four bars near the car", () -> look(bars) == R.drawable.btn_indicators_four);
        car.rssi(-45);
        waitFor("three bars a little further", () -> look(bars) == R.drawable.btn_indicators_three);
        car.rssi(RackProDevice.FAR);
        waitFor("one bar far away", () -> look(bars) == R.drawable.btn_indicators_one);

        // Holding the reading keeps it from updating. The app treats a stale reading as a lost
        // link and shows the disconnected status.
        car.holdRssi = true;
        waitFor("the stale link dropped", () -> "Disconnected. Tap to Scan again.".equals(status(app)));
    }

    @Test
    public void proximityLocksWhenThePhoneGoesAwayAndUnlocksWhenItComesNear() {
        // The car starts unlocked, with entry 23 already at 14, the value the proximity button
        // writes when it is turned on.
        RackProDevice car = new RackProDevice(MAC).set(6, 0).set(7, 4).set(23, 14);
        MainActivity app = connected(car);
        car.rssi(RackProDevice.FAR);
        waitFor("the automatic lock", () -> car.get(6) == 3);
        car.rssi(RackProDevice.NEAR);
        waitFor("the automatic unlock", () -> car.get(7) == 4 && settled()
                && look(app.findViewById(R.id.btnUnlock)) == R.drawable.ic_unlock_press);
    }

    @Test
    public void armedProximityStartsTheEngineNearAndStopsItAway() {
        // Entry 24 at 16, which is also written by turning proximity on, makes the app start the
        // engine by itself once connected nearby.
        RackProDevice car = new RackProDevice(MAC).set(24, 16);
        MainActivity app = connected(car);
        waitFor("the automatic start", () -> car.get(27) == 23 && settled());
        assertLook(R.drawable.ic_s_start, app.findViewById(R.id.btnStart));
        car.rssi(RackProDevice.FAR);
        waitFor("the automatic stop", () -> car.get(27) == 24 && settled());
        assertLook(R.drawable.ic_s_all_off, app.findViewById(R.id.btnStart));
        // No BluetoothGatt log entry may carry an exception during the automatic start and stop.
        assertTrue(ShadowLog.getLogsForTag("BluetoothGatt").stream().noneMatch(log -> log.throwable != null));
    }

    @Test
    public void lowBatteryWarnsThenSwitchesSecurityOff() {
        // Entry 25 at 18 is the security-on value. The warning at 15% and the switch-off at 9%
        // both depend on it being on.
        RackProDevice car = new RackProDevice(MAC).set(25, 18);
        connected(car);
        // At 15% the app only posts the warning. At 9% it also writes 19 to entry 25, the
        // security-off value.
        Phone.battery(15);
        assertTrue(notifications().contains(
                "Battery level is less then 20%. And auto Engine Deactive on Disconnect is on."));
        Phone.battery(9);
        waitFor("security off", () -> car.get(25) == 19 && settled());
        assertTrue(notifications().contains("Turning Engine Deactive on Disconnect OFF, to avoid trouble."));
    }

    @Test
    public void lostLinkResetsTheScreenWarnsOfTheEngineAndReconnects() {
        // The car starts with accessory, power and start on, the engine running through entry 27,
        // and the doors unlocked, so the disconnect has an engine warning to post.
        RackProDevice car = new RackProDevice(MAC).set(8, 5).set(9, 7).set(10, 9).set(27, 23).set(7, 4).set(6, 0);
        MainActivity app = connected(car);
        assertLook(R.drawable.ic_s_start, app.findViewById(R.id.btnStart));
        // The latitude is removed so the assertion below shows that the disconnect itself saved
        // the position again. "48.2082" is the latitude the simulated phone reports.
        prefs().edit().remove("latitude").commit();
        // A null reading stops the signal, which the app handles as a lost link.
        car.rssi(null);
        waitFor("the disconnect", () -> "Disconnected. Tap to Scan again.".equals(status(app)));
        assertLook(R.drawable.ic_s_disconnect, app.findViewById(R.id.btnStart));
        assertLook(R.drawable.ic_unlock_unpress, app.findViewById(R.id.btnUnlock));
        assertTrue(notifications().contains("Your Engine is on"));
        assertEquals("48.2082", prefs().getString("latitude", null));

        car.rssi(RackProDevice.NEAR);
        waitFor("the reconnection", () -> "Connected".equals(status(app)) && settled());
        assertLook(R.drawable.ic_unlock_press, app.findViewById(R.id.btnUnlock));
    }

    @Test
    public void aRecreatedMainScreenLeavesNoReceiverBehind() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // If the receiver count after recreate() equals the count before, the old instance
        // unregistered everything it had registered.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        app.recreate();
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void bluetoothTurnedOffAsksToTurnItOnAndConnectsAfter() {
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        Phone.bluetooth(false);
        // The status text changes as soon as Bluetooth goes off, and the app starts the system's
        // enable request by itself.
        assertEquals("Bluetooth is Off. Tap to turn it On", status(app));
        ShadowActivity.IntentForResult prompt = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());

        Phone.bluetooth(true);
        // The test plays the system's role by answering the request with RESULT_OK, after which
        // the app connects again.
        shadowOf(app).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        waitFor("the connection", () -> "Connected".equals(status(app)) && MainActivity.connectedWith != null && settled());
    }

    @Test
    public void subscribesToTheUpdatesTopic() {
        launch();
        // The subscription must be the first message logged under the FirebaseMessaging tag.
        assertEquals("subscribed to topic RackProUpdates",
                ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
    }

    @Test
    public void leavingTheAppSavesTheLastPosition() {
        // The position is saved once shortly after the screen is set up. Pausing and stopping the
        // screen saves the newer position, checked here as 46.5 and 14.25.
        Phone.location(47.0, 15.5);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle(20);
        assertEquals("47.0", prefs().getString("latitude", null));
        Phone.location(46.5, 14.25);
        app.pause().stop();
        Phone.idle(20);
        assertEquals("46.5", prefs().getString("latitude", null));
        assertEquals("14.25", prefs().getString("longitude", null));
    }
}

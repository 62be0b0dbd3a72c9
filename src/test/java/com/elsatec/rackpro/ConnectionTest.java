/*
 * Tests launch and connection. It checks that the main screen and every layout inflate, and that a
 * phone without BLE closes the screen. It follows the first run through the agreement, the
 * Bluetooth request, scanning, bonding and connecting. It checks how one car, several cars or a
 * saved bonded car are handled, and what a connection reads from the car and reports. Each
 * scenario builds simulated cars and preferences before launching, then polls the status bar text,
 * static MainActivity fields, the simulated car's entries or dialogs until the expected state
 * appears.
 */
package com.elsatec.rackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.view.LayoutInflater;
import android.widget.Button;

import com.elsatec.rackpro.activity.MainActivity;
import com.elsatec.rackpro.activity.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sim.Phone;
import sim.RackProDevice;

/** Start and connection. */
public class ConnectionTest extends AppTest {

    @Test
    public void launchShowsTheMainScreenAndEveryScreenInflates() {
        MainActivity app = launch();
        // Each view the main screen's controls rely on must exist after launch.
        for (int id : new int[]{R.id.toolbar, R.id.carName, R.id.text_rssi, R.id.btnLock, R.id.btnUnlock,
                R.id.btnStart, R.id.btnSecure, R.id.btnEnginekill, R.id.btnProximity, R.id.btnSharekey,
                R.id.btnPark, R.id.statusBar, R.id.drawer_layout}) {
            assertNotNull(app.findViewById(id));
        }
        NavigationView nav = app.findViewById(R.id.nav_view);
        // The switch item's action view holds the remote-mode radio button, and the buy item's
        // action view is itself a Button.
        assertNotNull(nav.getMenu().findItem(R.id.nav_switch).getActionView().findViewById(R.id.rb_remote));
        assertTrue(nav.getMenu().findItem(R.id.nav_buy).getActionView() instanceof Button);
        LayoutInflater inflater = app.getLayoutInflater();
        // Every other screen and dialog layout is inflated without a parent, so a broken layout
        // fails here even if its screen is never opened.
        for (int layout : new int[]{R.layout.activity_profile, R.layout.activity_scurity,
                R.layout.activity_proximity_settings, R.layout.activity_device__settings, R.layout.activity_keys,
                R.layout.activity_about, R.layout.car_type_dialoge, R.layout.alert_dialog_ble, R.layout.custom_layout,
                R.layout.dialog_new_keys, R.layout.dialoge_info, R.layout.dialoge_nowifi}) {
            assertNotNull(inflater.inflate(layout, null));
        }
    }

    @Test
    public void aPhoneWithoutBleClosesTheScreen() {
        // The BLE feature is removed before create(). The screen is only created, and that is
        // enough for the toast and for finishing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("BLE Not Supported", ShadowToast.getTextOfLatestToast());
        assertTrue(app.isFinishing());
    }

    @Test
    public void firstRunAgreementAsksToTurnBluetoothOnThenScans() {
        // Bluetooth is off before launch, so accepting the first-run dialog leads to the enable
        // request with request code 1.
        Phone.bluetooth(false);
        MainActivity app = launch();
        tapInDialog(R.id.ok_btn);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        Phone.bluetooth(true);
        // Answering RESULT_OK starts scanning at once. With no simulated car, the scan ends in the
        // "No Device Found!" status.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Searching...", status(app));
        waitFor("no device", () -> "No Device Found! Tap to scan again.".equals(status(app)));
    }

    @Test
    public void oneUnbondedCarIsScannedBondedAndConnected() {
        // The car is not bonded. The status reads "Verifying Connection..." only after bonding has
        // completed, and the bond shows both on the device and in the adapter's list.
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = launch();
        tapInDialog(R.id.ok_btn);
        waitFor("bonding", () -> "Verifying Connection...".equals(status(app)));
        assertEquals(BluetoothDevice.BOND_BONDED, car.device.getBondState());
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(car.device));
        waitFor("the connection", () -> "Connected".equals(status(app)) && MainActivity.isAllowed && settled());
        assertEquals(car.device, MainActivity.connectedWith);
    }

    @Test
    public void severalCarsAskForTheCarList() {
        // Two cars and no saved car leave the app with no way to choose. Tapping the status bar
        // then opens the Profile screen to pick one.
        new RackProDevice(MAC);
        new RackProDevice(OTHER_MAC);
        MainActivity app = launch();
        tapInDialog(R.id.ok_btn);
        waitFor("several cars", () -> "Multiple Cars Found! Tap to Select".equals(status(app)));
        Phone.idle(500);
        app.findViewById(R.id.statusBar).performClick();
        assertEquals(Profile.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void severalCarsConnectToTheLastConnectedOne() {
        // With the second car saved as last connected, the app connects to that one. DeviceCount
        // of 2 shows that both cars were scanned.
        new RackProDevice(MAC);
        RackProDevice last = new RackProDevice(OTHER_MAC);
        prefs().edit()
                .putBoolean("firsttime", false).putString("lastconnected", OTHER_MAC + "_RACK Pro-1010").commit();
        MainActivity app = launch();
        waitFor("the connection", () -> "Connected".equals(status(app)) && MainActivity.isAllowed && settled());
        assertEquals(last.device, MainActivity.connectedWith);
        assertEquals(2, MainActivity.DeviceCount);
    }

    @Test
    public void laterRunReconnectsToTheSavedBondedCarWithoutAScan() {
        // A bonded car that isn't the saved one is ignored. The saved car is reached without a
        // scan, which is why DeviceCount stays 0 and no toast appears.
        new RackProDevice(OTHER_MAC).paired();
        RackProDevice car = new RackProDevice(MAC);
        MainActivity app = connected(car);
        assertEquals(car.device, MainActivity.connectedWith);
        assertEquals(0, MainActivity.DeviceCount);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("Connected", status(app));
    }

    @Test
    public void connectionReadsTheCarsStatesAndChecksTheKey() {
        // Entry 29 at 12 selects the push-start button drawables, and entries 6, 7 and 25 set the
        // lock and security drawables. After connecting, entry 3 at 2 shows the key check passed,
        // and entry 12 at 15 is the engine-kill-off value. The firmware reads "1.3" because that
        // is the simulated car's default.
        RackProDevice car = new RackProDevice(MAC).set(6, 0).set(7, 4).set(25, 18).set(29, 12);
        MainActivity app = connected(car);
        assertEquals("RACK Pro", text(app, R.id.carName));
        assertLook(R.drawable.ic_unlock_press, app.findViewById(R.id.btnUnlock));
        assertLook(R.drawable.ic_lock_unpress, app.findViewById(R.id.btnLock));
        assertLook(R.drawable.ic_security_press, app.findViewById(R.id.btnSecure));
        assertLook(R.drawable.ic_p_all_off, app.findViewById(R.id.btnStart));
        assertEquals(2, car.get(3));  // the key check passed on the device
        assertEquals(15, car.get(12));
        assertEquals("1.3", BluetoothModel.getInstance().GetFirmWare());
        assertEquals(null, snackbar(app));
    }

    @Test
    public void aWrongRegularKeyIsReported() {
        // The car's regular key differs from the one the app sends, so entry 3 stays 0 and a
        // snackbar reports it.
        RackProDevice car = new RackProDevice(MAC).keys("4321", "2020").set(25, 18);
        MainActivity app = connected(car);
        waitFor("the snackbar", () -> "Regular Key Not Valid...".equals(snackbar(app)));
        assertEquals(0, car.get(3));
    }

    @Test
    public void aCarWithoutCarTypeAsksForItAndTheChoiceReachesTheDevice() {
        // A car type of 0 brings up the chooser. The first tap of btn_d_CTL picks a type and the
        // second confirms it, which writes 12 to entry 29 and switches to the push-start
        // drawables.
        RackProDevice car = new RackProDevice(MAC).set(29, 0);
        MainActivity app = connected(car);
        assertEquals("Choose your car type", text(dialog(), R.id.tv_d_CT));
        tapInDialog(R.id.btn_d_CTL);
        assertEquals("Are you sure, you want to change Car Type?", text(dialog(), R.id.tv_d_CT));
        tapInDialog(R.id.btn_d_CTL);
        waitFor("the car type", () -> car.get(29) == 12 && settled());
        assertLook(R.drawable.ic_p_all_off, app.findViewById(R.id.btnStart));
    }
}

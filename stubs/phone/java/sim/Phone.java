/*
 * The simulated phone the app runs on (Robolectric): a phone with Bluetooth LE and Bluetooth on,
 * location on with a last known position, the permissions a user grants, and the RACK Pro device
 * stand-ins around it. Robolectric's main looper only moves when it is idled, while the devices
 * answer on their own threads in real time: waitFor idles the main looper until a condition holds.
 */
package sim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.elsatec.rackpro.BluetoothModel;
import com.elsatec.rackpro.activity.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

public final class Phone {
    private Phone() {
    }

    /** A phone as a user has it before the app starts; the app's process starts afresh. */
    public static void start() {
        stop();
        BluetoothModel.instance = new BluetoothModel();
        BluetoothModel.RK1 = null;
        MainActivity.isAllowed = false;
        MainActivity.AccBtnType = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        location(48.2082, 16.3738);
    }

    /** Ends a run: the app's link and the devices' threads stop. */
    public static void stop() {
        shadowOf(Looper.getMainLooper()).idle();
        if (MainActivity.connectedWith != null && MainActivity.characteristicsModelList != null
                && !MainActivity.characteristicsModelList.isEmpty()) {
            BluetoothModel.getInstance().onStop();
        }
        MainActivity.connectedWith = null;
        synchronized (RackProDevice.ALL) {
            for (RackProDevice device : RackProDevice.ALL) {
                device.shutdown();
            }
            RackProDevice.ALL.clear();
        }
    }

    public static void location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Turns Bluetooth on or off, with the broadcast the system sends. */
    public static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle(10);
    }

    /** The battery's level as the system reports it, a sticky broadcast. */
    public static void battery(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle(10);
    }

    /** Lets the main looper's clock and real time run on together for about ms milliseconds. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            step();
        }
    }

    /** Idles the main looper until the condition holds, for at most timeoutMs of real time. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Part of the RACK Pro device stand-in (see RackProDevice): a scan hears every stand-in device that
 * is in range, with its advertised name, as soon as it starts.
 */
package sim;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class ShadowSimScanner extends ShadowBluetoothLeScanner {
    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        List<RackProDevice> devices;
        synchronized (RackProDevice.ALL) {
            devices = new ArrayList<>(RackProDevice.ALL);
        }
        for (RackProDevice device : devices) {
            if (device.inRange()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.advertisement());
            }
        }
    }
}

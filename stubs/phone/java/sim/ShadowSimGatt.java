/*
 * Part of the RACK Pro device stand-in (see RackProDevice): the phone's side of a GATT link, as a
 * real Bluetooth stack behaves and Robolectric's own ShadowBluetoothGatt does not. Every answer
 * comes on the device's callback thread a few milliseconds after its request; one characteristic
 * read or write is pending at a time (another one asked for meanwhile is refused), and one RSSI
 * read. After close() no callback is delivered; connect() opens the link again.
 */
package sim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Replaces a BluetoothGatt's link with timed replies from a RackProDevice, attached by attach(),
 * which registers the link in the device's list so rssi() can drop or reconnect it. Each request
 * is posted to the device's callback thread, so answers reach the app a few milliseconds later,
 * and deliver() discards them once close() has run. Objects never attached fall through to
 * Robolectric's own shadow.
 */
@Implements(BluetoothGatt.class)
public class ShadowSimGatt extends ShadowBluetoothGatt {
    static final long LATENCY_MS = 5, CONNECT_MS = 30, RSSI_MS = 2;
    private final AtomicBoolean pending = new AtomicBoolean(), rssiPending = new AtomicBoolean();
    private BluetoothGatt gatt;
    private RackProDevice dev;
    private volatile boolean linked, closed, waitingToConnect;

    void attach(BluetoothGatt gatt, RackProDevice dev) {
        this.gatt = gatt;
        this.dev = dev;
        synchronized (dev.links) {
            dev.links.add(this);
        }
        connect();
    }

    private void state(boolean connected) {
        linked = connected;
        pending.set(false);
        rssiPending.set(false);
        // Every status this stub reports is GATT_SUCCESS, unlike a real Bluetooth stack, which can
        // report failure codes, for example when a link drops.
        dev.post(connected ? CONNECT_MS : LATENCY_MS, () -> deliver(() -> getGattCallback().onConnectionStateChange(gatt,
                BluetoothGatt.GATT_SUCCESS, connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED)));
    }

    private void deliver(Runnable callback) {
        if (!closed) {
            callback.run();
        }
    }

    void rangeChanged(boolean inRange) {
        if (!inRange && linked) {
            state(false);
        } else if (inRange && waitingToConnect) {
            waitingToConnect = false;
            state(true);
        }
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (dev == null) {
            return super.connect();
        }
        closed = false;
        if (dev.inRange()) {
            state(true);
        } else {
            waitingToConnect = true;
        }
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (dev == null) {
            super.disconnect();
        } else if (linked) {
            state(false);
        } else {
            waitingToConnect = false;
        }
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        linked = false;
        waitingToConnect = false;
        super.close();
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (dev == null) {
            return super.discoverServices();
        }
        dev.post(LATENCY_MS, () -> deliver(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)));
        return linked;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return dev == null ? super.getServices() : new ArrayList<>(dev.services);
    }

    @SuppressWarnings("deprecation")
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        if (dev == null) {
            return super.writeCharacteristic(c);
        }
        if (!linked || !pending.compareAndSet(false, true)) {
            return false;
        }
        byte[] sent = c.getValue() == null ? new byte[0] : c.getValue().clone();
        dev.post(LATENCY_MS, () -> {
            pending.set(false);
            dev.write(dev.serviceIndex(c), dev.charIndex(c), sent);
            deliver(() -> getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS));
        });
        return true;
    }

    @SuppressWarnings("deprecation")
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        if (dev == null) {
            return super.readCharacteristic(c);
        }
        if (!linked || !pending.compareAndSet(false, true)) {
            return false;
        }
        dev.post(LATENCY_MS, () -> {
            pending.set(false);
            byte[] value = dev.read(dev.serviceIndex(c), dev.charIndex(c));
            c.setValue(value);
            deliver(() -> getGattCallback().onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS));
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        if (dev == null) {
            return super.readRemoteRssi();
        }
        if (!linked || !rssiPending.compareAndSet(false, true)) {
            return false;
        }
        dev.post(RSSI_MS, () -> {
            rssiPending.set(false);
            if (linked) {
                deliver(() -> getGattCallback().onReadRemoteRssi(gatt, dev.nextRssi(), BluetoothGatt.GATT_SUCCESS));
            }
        });
        return true;
    }
}

/*
 * Stand-in for the car's RACK Pro keyless controller, a Bluetooth LE device that can't be had here
 * (see ../shared/DEVICE.md). It is not the real firmware: it keeps its own GATT table in a fixed
 * order, its own values, and computes each answer from what the app writes (key handshakes, key
 * changes, the car's states). Its GATT callbacks run on one background thread, as a phone's
 * Bluetooth stack delivers them; ShadowSimGatt, ShadowSimDevice and ShadowSimScanner attach it to
 * Robolectric's phone.
 */
package sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

public class RackProDevice {
    public static final String NAME = "RACK Pro";
    /** RSSI levels: near the car, and far enough away for proximity lock and stop. */
    public static final int NEAR = -40, FAR = -66;
    static final List<RackProDevice> ALL = new ArrayList<>();
    static final int INFO = 2, CONTROL = 3;
    /** Entries that take "10" for on and "20" for off, with the codes they then read back. */
    private static final int[][] TOGGLES = {{11, 23, 24}, {12, 14, 15}, {22, 12, 13}, {23, 14, 15},
            {24, 16, 17}, {25, 18, 19}};

    public final BluetoothDevice device;
    final List<BluetoothGattService> services = new ArrayList<>();
    final List<ShadowSimGatt> links = new ArrayList<>();
    private final ScheduledExecutorService binder;
    private final Random random = new Random();
    private final int[] code = new int[32];
    private final String[] info = {NAME, "", "RP-0001", "1.3.2", "", "Stand-in Devices"};
    private int[] regularKey = {10, 10}, masterKey = {20, 20};
    private int progress, changeType, newFirst;
    private char firstHalf;
    private boolean authorized, masterChecked;
    private volatile Integer rssiLevel = NEAR;
    /** While set, every RSSI reading is the level itself. */
    public volatile boolean holdRssi;

    public RackProDevice(String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        int[] counts = {2, 1, 6, 32};
        for (int s = 0; s < counts.length; s++) {
            BluetoothGattService service = new BluetoothGattService(uuid(s, 0xFF), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int c = 0; c < counts[s]; c++) {
                service.addCharacteristic(new BluetoothGattCharacteristic(uuid(s, c),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            services.add(service);
        }
        // locked, engine and acc off, security, engine kill, auto lock and proximity off, self start
        int[][] start = {{6, 3}, {8, 6}, {9, 8}, {11, 24}, {12, 15}, {18, 13}, {22, 13}, {23, 15},
                {24, 17}, {25, 19}, {27, 24}, {28, 11}, {29, 11}};
        for (int[] entry : start) {
            code[entry[0]] = entry[1];
        }
        binder = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "binder:" + mac);
            t.setDaemon(true);
            return t;
        });
        ShadowSimDevice shadow = Shadow.extract(device);
        shadow.setName(NAME);
        shadow.standIn = this;
        shadow.setGattConnectionInterceptor(gatt -> ((ShadowSimGatt) Shadow.extract(gatt)).attach(gatt, this));
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    private static UUID uuid(int service, int index) {
        return UUID.fromString(String.format("0000%02x%02x-0000-1000-8000-00805f9b34fb", service, index));
    }

    // ---- the values a run or test chooses, and what the device holds ----

    /** The code that control entry {@code entry} reads back, such as 3 for locked at entry 6. */
    public synchronized int get(int entry) {
        return code[entry];
    }

    /** Sets a starting state, such as set(25, 18) for security on or set(29, 0) for no car type. */
    public synchronized RackProDevice set(int entry, int value) {
        code[entry] = value;
        return this;
    }

    /** Bonded to the phone already, as after an earlier run. */
    public RackProDevice paired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        Shadow.<org.robolectric.shadows.ShadowBluetoothAdapter>extract(adapter).setBondedDevices(bonded);
        Shadow.<ShadowSimDevice>extract(device).setBondState(BluetoothDevice.BOND_BONDED);
        return this;
    }

    public synchronized RackProDevice firmware(String text) {
        info[3] = text;
        return this;
    }

    public synchronized RackProDevice keys(String regular, String master) {
        regularKey = halves(regular);
        masterKey = halves(master);
        return this;
    }

    public synchronized String regularKey() {
        return String.format("%02d%02d", regularKey[0], regularKey[1]);
    }

    public synchronized String masterKey() {
        return String.format("%02d%02d", masterKey[0], masterKey[1]);
    }

    private static int[] halves(String key) {
        return new int[]{Integer.parseInt(key.substring(0, 2)), Integer.parseInt(key.substring(2, 4))};
    }

    // ---- what the device answers ----

    synchronized byte[] read(int service, int index) {
        if (service == INFO) {
            return info[index].getBytes(StandardCharsets.UTF_8);
        }
        return new byte[]{(byte) (service == CONTROL ? code[index] : 0)};
    }

    synchronized void write(int service, int index, byte[] value) {
        if (service != CONTROL || value.length == 0) {
            return;
        }
        int v = value[0] & 0xFF;
        switch (index) {
            case 0:
            case 1:
                firstHalf(index == 0 ? 'M' : 'R', v);
                break;
            case 2:
            case 5:
                secondHalf(index == 5 ? 'M' : 'R', v);
                break;
            case 3:
                break;
            case 4:
                changeType = v;
                masterChecked = false;
                break;
            default:
                if (authorized) {
                    authorized = false;
                    operate(index, v);
                }
        }
    }

    /** A changing key's own type: 10 after entry 4 got "10" (master), 20 after "20" (regular). */
    private boolean changing(char key) {
        return masterChecked && changeType == (key == 'M' ? 10 : 20);
    }

    private void firstHalf(char key, int v) {
        if (changing(key)) {
            newFirst = v;
            progress = 3;
            code[3] = progress;
            return;
        }
        firstHalf = key;
        progress = v == (key == 'M' ? masterKey : regularKey)[0] ? 1 : 0;
        code[3] = progress;
    }

    private void secondHalf(char key, int v) {
        if (changing(key) && progress == 3) {
            if (key == 'M') {
                masterKey = new int[]{newFirst, v};
            } else {
                regularKey = new int[]{newFirst, v};
            }
            progress = 4;
            masterChecked = false;
            changeType = 0;
        } else if (progress == 1 && firstHalf == key && v == (key == 'M' ? masterKey : regularKey)[1]) {
            progress = 2;
            authorized = key == 'R';
            masterChecked = key == 'M';
        } else {
            progress = 0;
        }
        code[3] = progress;
    }

    private void operate(int index, int v) {
        switch (index) {
            case 6:
            case 7:
                if (v == 10) {
                    code[6] = index == 6 ? 3 : 0;
                    code[7] = index == 7 ? 4 : 0;
                }
                break;
            case 8:
            case 9:
                if (v == 10) {
                    code[index] = index == 8 ? 5 : 7;
                } else if (v == 0) {
                    code[index] = index == 8 ? 6 : 8;
                    engine(false);
                }
                break;
            case 10:
            case 31:
                if (v == 10) {
                    engine(true);
                }
                break;
            case 27:
                if (v == 15) {
                    engine(true);
                } else if (v == 20) {
                    code[8] = 6;
                    code[9] = 8;
                    engine(false);
                }
                break;
            case 18:
            case 28:
                if (v >= 1 && v <= 10) {
                    code[index] = 10 + v;
                }
                break;
            case 29:
                if (v == 20 || v == 10) {
                    code[29] = v == 20 ? 12 : 11;
                }
                break;
            case 30:
                if (v == 10) {
                    code[30] = 25;
                }
                break;
            default:
                for (int[] toggle : TOGGLES) {
                    if (toggle[0] == index && (v == 10 || v == 20)) {
                        code[index] = v == 10 ? toggle[1] : toggle[2];
                    }
                }
        }
    }

    /** One engine: starting turns acc and power on; stopping leaves what stopped it. */
    private void engine(boolean on) {
        if (on) {
            code[8] = 5;
            code[9] = 7;
        }
        code[10] = on ? 9 : 0;
        code[27] = on ? 23 : 24;
        code[31] = on ? 26 : 0;
    }

    int serviceIndex(BluetoothGattCharacteristic c) {
        return services.indexOf(c.getService());
    }

    int charIndex(BluetoothGattCharacteristic c) {
        return c.getService().getCharacteristics().indexOf(c);
    }

    // ---- radio: range, RSSI, advertising ----

    public boolean inRange() {
        return rssiLevel != null;
    }

    /** Moves the phone to an RSSI level, or out of range with null: the links drop, and links
     * waiting to connect connect once the device is back. */
    public void rssi(Integer level) {
        rssiLevel = level;
        synchronized (links) {
            for (ShadowSimGatt link : links) {
                link.rangeChanged(level != null);
            }
        }
    }

    int nextRssi() {
        Integer level = rssiLevel;
        return level == null ? -127 : holdRssi ? level : level + random.nextInt(5) - 2;
    }

    /** What a scan hears from this device: its address and the advertised Complete Local Name. */
    ScanResult advertisement() {
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), nextRssi(), SystemClock.elapsedRealtimeNanos());
    }

    /** Runs a callback on the device's one callback thread after a delay, as over the air. */
    void post(long delayMs, Runnable callback) {
        if (binder.isShutdown()) {
            return;
        }
        binder.schedule(() -> {
            try {
                callback.run();
            } catch (Throwable e) {
                // a Bluetooth binder thread logs what a callback throws and goes on
                Log.w("BluetoothGatt", "Unhandled exception in callback", e);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Bonding: BONDING now, BONDED 200 ms later, each with its broadcast. */
    boolean bond() {
        ShadowSimDevice shadow = Shadow.extract(device);
        shadow.setBondState(BluetoothDevice.BOND_BONDING);
        broadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        post(200, () -> {
            paired();
            broadcast(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        });
        return true;
    }

    private void broadcast(int state, int previous) {
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)));
    }

    /** Switches the device off for good: no more callbacks. */
    void shutdown() {
        binder.shutdownNow();
    }
}

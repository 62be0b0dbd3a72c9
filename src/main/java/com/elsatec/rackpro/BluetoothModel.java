/*
 * Runs one shared Bluetooth LE session with a single device. It pairs the device if needed,
 * connects, picks characteristics by their position in the discovered services, reads their states
 * one by one, checks a four-digit key, and then sends commands and reacts to their feedback. All
 * device traffic is chained through gattCallback: each read or write result triggers the next
 * request. The step counter stage and the flags CheckRK, CheckMk, MainActivity.Operation and
 * OperationKeyChange decide which chain a result belongs to. The read handlers store the decoded
 * numbers as text in the characteristics of MainActivity.characteristicsModelList, so later checks
 * compare strings such as "14". A scheduled task polls RSSI, and 170-reading averages compared
 * with thresholds from BluetoothDistance can queue lock, unlock, start or stop commands.
 */
package com.elsatec.rackpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bugfender.sdk.Bugfender;
import com.elsatec.rackpro.activity.MainActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves the whole app, and its fields hold the state of one connection at a time.
 * They are written from the main thread (dialogs, init) and from the Bluetooth callback and RSSI
 * threads. intilizeConstants(MainActivity) must run before SetFoundDevice or connect, because both
 * use mActivity and sharedPref. The Activity overload must run before the dialogs and the settings
 * feedback snackbars, because they use activity.
 */
public class BluetoothModel
{
    /**
     * Created when the class loads. The field is public and not final, so code elsewhere can read
     * it or replace it directly instead of going through getInstance.
     */
    public static BluetoothModel instance = new BluetoothModel();
    private MainActivity mActivity;
    private BluetoothGatt mGatt;
    private BluetoothDevice mdevice;
    private byte[] pin;
    /**
     * index walks chars and infoIndex walks StrDeviceInfoList, both from the last entry down to
     * -1. average_rssi is the latest damped 170-reading mean and stays 0 until the first window
     * closes. rssi_count is the fill level of rssiValues. The unlock, start and stop proximity
     * fields hold levels that getRange turns into thresholds; they are set by SetLockUnlockRages
     * and SetStartStopRages.
     */
    private int index, infoIndex, average_rssi, rssi_count, unlockProximity, startProximity, stopProximity;
    /**
     * First two digits of the regular key; RK2 holds the last two. Each half goes to the device as
     * one byte through WriteValue, so the key "1234" is sent as 12 and then 34.
     */
    public static String RK1;
    /**
     * MK1 and MK2 are the halves of the master key typed in alertDialougeForChangeKey. The new*
     * fields hold the halves of a requested key change until the device confirms it, and only then
     * are they copied into RK1/RK2 or MK1/MK2.
     */
    private String MK1, RK2, MK2, newRK1, newRK2, newMK1, newMK2;
    /**
     * outOfRangeCounter is the length of the current run of identical RSSI readings kept in
     * outOfRange. notify counts processed readings between two NotifyDevice calls.
     */
    private int oldRssi, newRssi, outOfRangeCounter, notify; // For Range Control
    /**
     * ShowRssi gates all RSSI handling and becomes true once the initial state read has finished.
     * DeviceInfo sends read results to the device information chain. The is*Proximity flags arm
     * each proximity direction, and the RSSI handler and the feedback handlers flip them as
     * commands are sent and confirmed.
     */
    private boolean ShowRssi, DeviceInfo, isStartStopProximity, isStartProximity, isStopProximity;
    /**
     * isLockUnlockProximity and isStartStopProximity switch each proximity feature on or off as a
     * whole. RegularKeyChange and MasterKeyChange tell the key change chain which key it is
     * replacing.
     */
    private boolean isLockUnlockProximity, RegularKeyChange, MasterKeyChange;
    // Set on the Bluetooth callback thread and awaited in the key dialogs' loops on the main thread.
    private volatile boolean ook;

    /**
     * Created in the first intilizeConstants. It holds per-device entries keyed by the address
     * plus suffixes such as "mode", "SAP", "proxLU" and "proxSS", and also the shared
     * "lastconnected" entry.
     */
    private SharedPref sharedPref;
    /**
     * carNum is the stored record "<address>_<name>-<key>", which trimMac, trimName and trimRK
     * split. cond_2 is the cached text of entry 12, sampled each time an RSSI window closes and
     * tested by start/stop proximity.
     */
    private String carNum, cond_2;
    /**
     * readStates sends read results to the initial state chain. CheckRK and CheckMk send them to
     * the regular and master key checks, and OperationKeyChange sends them to a key change.
     */
    private boolean readStates, CheckRK, CheckMk, OperationKeyChange;
    /**
     * Services in discovery order; entries 2 and 3 are used only by their position.
     */
    private List<BluetoothGattService> services;
    /**
     * Read queue for the initial state read. It is filled in onServicesDiscovered and consumed
     * from its end, one entry per read result.
     */
    private List<BluetoothGattCharacteristic> chars;
    /**
     * Characteristics of service 2. Entries 0, 2, 3 and 5 are shown in the info dialog. Entry 3
     * also holds the firmware text cut to three characters, which GetFirmWare returns.
     */
    private List<BluetoothGattCharacteristic> infoList;
    /**
     * Read queue for ReadDeviceInfo. It holds infoList entries 0, 2, 3 and 5 and is emptied from
     * its end as each result arrives.
     */
    private List<BluetoothGattCharacteristic> StrDeviceInfoList;
    /**
     * Screen given to the second intilizeConstants; key and name dialogs, the info dialog and the
     * settings feedback snackbars appear on it. mActivity is the main screen, used for connection
     * status and buttons.
     */
    private Activity activity;
    /**
     * User-given name parsed from carNum by trimName, shown in the info dialog and written by the
     * name dialog.
     */
    private String DeviceName;
    /**
     * Message shown when a key check or a queued operation fails. A passed regular key check sets
     * it back to the waiting text.
     */
    private String errorString;
    /**
     * Holds the current run of equal RSSI values; the run is cut off at 299 entries, so the last
     * slot of the 300 is not reached.
     */
    private int[] outOfRange;
    /**
     * One averaging window of 170 readings, summed when it is full.
     */
    private int[] rssiValues;
    /**
     * RSSI thresholds chosen in intilizeConstants by MainActivity.api. getRange reads indexes 0 to
     * 10, so the table must hold at least 11 values.
     */
    private int[] ranges;
    private int lockProximity;
    /**
     * Step counter shared by the regular key check, the master key check, queued operations and
     * the key change. Each flow expects it at 0 when it starts, and each success path sets it back
     * to 0, so only one flow may run at a time.
     */
    private int stage;
    /**
     * True while the command queued at the end of the initial read is pending. If its first key
     * step fails, the regular-key error text is set; feedback "15" on entry 12 clears it.
     */
    private boolean onStart;
    /**
     * reqConnection is set while pairing opens a link, cleared by reInit_StaticVariable, and
     * tested when the link drops.
     */
    private boolean isDummyConn, reqConnection;
    /**
     * Created when an initial read completes and shut down on disconnect, on a device switch and
     * in onStop. A shut-down executor cannot be restarted, so each session builds a new one.
     */
    private ScheduledExecutorService scheduleTask4Rsii;
    /**
     * Full firmware text from the initial read, compared against "1.1", "1.2" and "1.3" before it
     * is saved.
     */
    private String firmware;
    private boolean isUnlockProximity, isLockProximity;
    /**
     * Set by the Bluetooth callback thread when a key check passes and polled by the dialog loops
     * on the click thread. They are volatile so the loops see the change.
     */
    private volatile boolean RKOk, MKok;
    /**
     * Lets one proximity command run at a time. It is cleared when a proximity command is queued,
     * and set again by feedback handlers, by a closed RSSI window whose mean is below ranges[10],
     * and by the proximity set-up methods.
     */
    private boolean OneOperation;

    public static BluetoothModel getInstance()
    {
        return instance;
    }

    /**
     * Resets every per-session flag and counter, clears the shared characteristic list and
     * allocates fresh buffers and lists. It must run before a connection starts, not during one,
     * because the callbacks index into the list it clears. MainActivity.api equal to 0 selects the
     * minimum range table; any other value selects the maximum table.
     */
    public void intilizeConstants(MainActivity activity)
    {
        mActivity = activity;
        sharedPref = new SharedPref(mActivity);
        MainActivity.characteristicsModelList.clear();
        infoList = new ArrayList<>();
        chars = new ArrayList<>();
        DeviceInfo = false;
        average_rssi = 0;
        infoIndex = 0;
        MainActivity.Operation = false;
        isLockProximity = false;
        isUnlockProximity = false;
        isLockUnlockProximity = false;
        isStartStopProximity = false;
        CheckRK = false;
        OneOperation = true;
        readStates = false;
        onStart = false;
        isDummyConn = false;
        reqConnection = false;
        OperationKeyChange = false;
        RegularKeyChange = false;
        MasterKeyChange = false;
        MainActivity.fromProximityStart = false;
        MainActivity.fromProximityStop = false;
        MainActivity.fromProximityLock = false;
        MainActivity.fromProximityUnlock = false;
        ShowRssi = false;
        isStartProximity = false;
        isStopProximity = false;
        errorString = "Wait For Operation...";
        notify = 0;
        stage = 0;
        index = 0;
        newRssi = -1;
        oldRssi = 0;
        outOfRangeCounter = 0;
        StrDeviceInfoList = new ArrayList<>();
        rssi_count = 0;
        // These sizes set the limits the RSSI handler uses: a run of up to 299 equal readings and
        // a window of 170 readings.
        outOfRange = new int[300];
        rssiValues = new int[170];
        BluetoothDistance distance = new BluetoothDistance();
        if (MainActivity.api == 0)
        {
            ranges = distance.getMinRanges();
        } else
        {
            ranges = distance.getMaxRanges();
        }
        writeBugLogs("Init Constants M");
    }

    /*Init for Updating Devices*/
    public void intilizeConstants(Activity activity, String qwerty)
    {
        this.activity = activity;
        MainActivity.OperationFeedback = false;
        readStates = false;
        OperationKeyChange = false;
        RegularKeyChange = false;
        MasterKeyChange = false;
        MainActivity.Operation = false;
        stage = 0;
        writeBugLogs("Init Constants A");
    }

    /**
     * Runs on a new thread so the 500 ms pause below does not hold the caller. A bonded device
     * goes straight to connect. An unbonded one first drops any completed session, then opens a
     * GATT link and requests bonding, and boundStateReciver calls this method again once the bond
     * succeeds. A device in BOND_BONDING matches neither branch, so nothing happens for it.
     */
    public void SetFoundDevice(BluetoothDevice mdevices)
    {
        mdevice = mdevices;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mdevice.getBondState() == BluetoothDevice.BOND_BONDED)
                {
                    writeBugLogs("Device Bounded");
                    connect();
                }
                if (mdevice.getBondState() == BluetoothDevice.BOND_NONE)
                {
                    writeBugLogs("Device Not Bounded");
                    mActivity.setBottomBarStatus(3);
                    // connectedWith is set only when an initial read completes, so this teardown
                    // of the RSSI task and buttons runs only for a session that reached that
                    // point.
                    if (MainActivity.connectedWith != null)
                    {
                        index = 0;
                        chars = new ArrayList<>();
                        mActivity.EngineOnNotification();
                        mActivity.SetButtonsState(13);
                        ShowRssi = false;            // For RSSI Read
                        scheduleTask4Rsii.shutdown(); // Stop RSSi Check Thread
                    }

                    writeBugLogs("Req 4 Pairing");
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    // The receiver unregisters itself once a bonding attempt ends, whether it
                    // succeeded or failed.
                    mActivity.registerReceiver(boundStateReciver, filter);   // Register For Bounding Broadcast
                    // Loads or creates the stored record, which fills RK1, RK2, DeviceName and the
                    // proximity levels before the link comes up.
                    isNewDevice();
                    // The link is opened before createBond. When it connects, the callback chain
                    // starts discovery and reads. After a successful bond the receiver closes this
                    // GATT and the second pass opens a new one.
                    mGatt = mdevice.connectGatt(mActivity, false, gattCallback);
                    // Records that this path asked for a connection; onConnectionStateChange tests
                    // the flag when the link drops.
                    reqConnection = true;

                    try
                    {
                        // Leaves half a second between opening the link and requesting the bond.
                        Thread.sleep(500);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    mdevice.createBond();
                }
            }
        }).start();
    }

    /**
     * Receives bond changes after SetFoundDevice registers it. On BONDING it waits for the final
     * state. After a successful bond the pairing GATT is closed, and 5 s later the receiver is
     * unregistered and SetFoundDevice runs again, now finding the device bonded. After a failed
     * bond the receiver is unregistered at once.
     */
    private final BroadcastReceiver boundStateReciver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()))
            {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                // Only a BONDING broadcast is acted on. A broadcast that already carries BONDED or
                // NONE is ignored, and the receiver stays registered.
                if (state == BluetoothDevice.BOND_BONDING)
                {
                    boolean flag = true;
                    /*Wait until bonding has finished or failed*/
                    while (flag)
                    {
                        if (mdevice.getBondState() == BluetoothDevice.BOND_BONDED
                                || mdevice.getBondState() == BluetoothDevice.BOND_NONE)
                        {
                            flag = false;
                        }
                    }
                    if (mdevice.getBondState() == BluetoothDevice.BOND_BONDED)
                    {
                        writeBugLogs("Bounded Broadcast");
                        if (mGatt != null)
                        {
                            mGatt.disconnect();
                            mGatt.close();
                        }

                        // Cleared so that the second SetFoundDevice pass, through connect, finds
                        // an empty list and opens a fresh link.
                        MainActivity.characteristicsModelList.clear();
                        mActivity.setBottomBarStatus(7);
                        // A Handler made with no arguments binds to the looper of the thread
                        // running onReceive, so the delayed task runs on that thread 5 seconds
                        // later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                mActivity.unregisterReceiver(boundStateReciver);

                                SetFoundDevice(mdevice);
                            }
                        }, 5000);
                    } else
                    {
                        mActivity.unregisterReceiver(boundStateReciver);
                    }
                }
            }
        }
    };

    /**
     * Clears per-connection state shared with MainActivity, the read and operation flags and the
     * pending key change, and sets stage to 0. It leaves CheckRK, CheckMk, ShowRssi, index and the
     * RSSI buffers unchanged. It runs on every connect and disconnect event and from onStop.
     */
    private void reInit_StaticVariable()
    {
        MainActivity.characteristicsModelList.clear();
        // Emptied so onServicesDiscovered can append service 2's characteristics again without
        // duplicates; infoList must already exist from intilizeConstants.
        infoList.clear();
        chars = new ArrayList<>();
        readStates = false;
        reqConnection = false;
        OperationKeyChange = false;
        RegularKeyChange = false;
        MasterKeyChange = false;
        MainActivity.Operation = false;
        MainActivity.OperationFeedback = false;
        stage = 0;
    }

    /**
     * Queues infoList entries 0, 2, 3 and 5 and reads them from the last down, one per
     * onCharacteristicRead result. When the queue is used up, the callback shows
     * alertDialougeDeviceInfo. infoIndex starts at 3 for exactly four entries, so
     * StrDeviceInfoList must be empty beforehand, as a finished run leaves it.
     */
    public void ReadDeviceInfo()
    {
        DeviceInfo = true;
        StrDeviceInfoList.add(infoList.get(0));
        StrDeviceInfoList.add(infoList.get(2));
        StrDeviceInfoList.add(infoList.get(3));
        StrDeviceInfoList.add(infoList.get(5));
        infoIndex = 3;
        recursiveRead();
    }

    /**
     * Reads the queue entry at infoIndex. The read callback calls this again after each result
     * until infoIndex reaches -1.
     */
    public void recursiveRead()
    {
        mGatt.readCharacteristic(StrDeviceInfoList.get(infoIndex));
    }

    /**
     * Arms start/stop proximity only when the firmware is "1.3" and cached entry 24 reads "16";
     * otherwise it disarms it. Arming reloads the stored levels and sets both direction flags and
     * both fromProximity flags, so the next qualifying average can trigger either start or stop.
     */
    public void ProximityStartStopSet()
    {
        if (GetFirmWare().equals("1.3") && BytesToString(MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().getValue()).equals("16"))
        {
            isStartProximity = true;
            isStopProximity = true;
            UpdateProximities();
            MainActivity.fromProximityStart = true;
            MainActivity.fromProximityStop = true;
            OneOperation = true;
            isStartStopProximity = true;
        } else
        {
            isStartStopProximity = false;
            isStartProximity = false;
            isStopProximity = false;
        }
    }

    /**
     * Arms lock/unlock proximity when cached entry 23 reads "14", with no firmware check. It
     * reloads the levels and sets both directions and both fromProximity flags; any other value
     * disarms the feature.
     */
    public void LockUnlockProximity()
    {
        if (BytesToString(MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().getValue()).equals("14"))
        {
            UpdateProximities();
            OneOperation = true;
            isUnlockProximity = true;
            isLockProximity = true;
            MainActivity.fromProximityLock = true;
            MainActivity.fromProximityUnlock = true;
            isLockUnlockProximity = true;
        } else
        {
            isLockUnlockProximity = false;
            isUnlockProximity = false;
            isLockProximity = false;
        }
    }

    /**
     * Disarms lock/unlock proximity. The stored levels and the fromProximity flags are left as
     * they are.
     */
    public void RestProximityLockUnlock()
    {
        isLockUnlockProximity = false;
        isUnlockProximity = false;
        isLockProximity = false;
    }

    /**
     * Disarms start/stop proximity. The stored levels and the fromProximity flags are left as they
     * are.
     */
    public void RestProximityStartStop()
    {
        isStartStopProximity = false;
        isStartProximity = false;
        isStopProximity = false;
    }

    /*To Update the Correct Proximities (LockUnlock and StartStop)*/
    public void UpdateProximities()
    {
        // The settings screen stores levels 1 to 4, so "0" means no entry. In that case both
        // defaults are written back, 2 for lock/unlock and 3 for start/stop, whatever proxSS held.
        // Both stored values must be numeric for parseInt.
        if (Integer.parseInt(sharedPref.readValue(mdevice.getAddress() + "proxLU", "0")) == 0)
        {
            sharedPref.writeValue(mdevice.getAddress() + "proxLU", "2");
            sharedPref.writeValue(mdevice.getAddress() + "proxSS", "3");

            SetLockUnlockRages(2);
            SetStartStopRages(3);
        } else
        {
            int t1, t2;

            // Stored levels 1 to 4 become choices 0 to 3. A stored proxLU of "2" gives choice 1,
            // which is unlock level 5 and lock level 8. A stored proxSS of "3" gives choice 2,
            // which is start level 4 and stop level 8.
            t1 = Integer.parseInt(sharedPref.readValue(mdevice.getAddress() + "proxLU", "2"));
            t2 = Integer.parseInt(sharedPref.readValue(mdevice.getAddress() + "proxSS", "3"));

            SetLockUnlockRages(t1 - 1);
            SetStartStopRages(t2 - 1);
        }
    }

    /*Picks the button state:
     * SetButtonsState(10) -> both LockUnlock and StartStop proximities on
     * SetButtonsState(11) -> otherwise*/
    public void ProxmitiesInit()
    {
        // Before the initial read fills these entries, BytesToString returns "-" for an empty
        // value, so the test fails and state 11 is chosen.
        if (BytesToString(MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().getValue()).equals("14") && BytesToString(MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().getValue()).equals("16"))
        {
            mActivity.SetButtonsState(10);
        } else
        {
            mActivity.SetButtonsState(11);
        }
    }

    /**
     * Splits the stored record: DeviceName comes from trimName, and the key from trimRK is cut
     * into two-digit halves. A record ending in "-1010" gives RK1 "10" and RK2 "10". The key part
     * needs at least four characters. The method then loads the proximity levels stored for this
     * address.
     */
    private void ReadRkFromSharePref()
    {
        DeviceName = trimName();        /*Update DeviceName*/
        String RK = trimRK();

        RK1 = RK.substring(0, 2);
        RK2 = RK.substring(2, 4);
        UpdateProximities();
    }

    /**
     * Returns the firmware text cached in infoList entry 3. The initial read cuts it to three
     * characters, such as "1.3". Before that read it is whatever the characteristic holds, or "-"
     * when it holds nothing.
     */
    public String GetFirmWare()
    {
        return BytesToString(infoList.get(3).getValue());
    }

    /**
     * Opens a link only when there is no filled list or the device differs from the connected one.
     * With an empty list and a device set, it connects. With a filled list and a different
     * connectedWith, it tears down the current link and RSSI task first. With a filled list and
     * the same device, or a filled list and no connectedWith, it does nothing.
     */
    public void connect()
    {
        if (MainActivity.isFirstOnce)
        {
            // In a first-time setup, lastconnected points at this device with the key part "1010"
            // that new records get.
            sharedPref.writeValue("lastconnected", mdevice.getAddress() + "_" + mActivity.getString(R.string.DeviceName) + "-" + "1010");
        }

        if (MainActivity.characteristicsModelList.isEmpty() || MainActivity.connectedWith == null)
        {
            if (MainActivity.characteristicsModelList.isEmpty() && mdevice != null)
            {
                MainActivity.characteristicsModelList.clear();
                writeBugLogs("Request to connect");
                mActivity.setBottomBarStatus(3);
                isNewDevice();
                mGatt = mdevice.connectGatt(mActivity, false, gattCallback);
            }
        } else if (!MainActivity.connectedWith.getAddress().equals(mdevice.getAddress()))
        {
            writeBugLogs("Switch Car");
            mActivity.SetButtonsState(16);
            mGatt.disconnect();
            scheduleTask4Rsii.shutdown();
            mGatt.close();
            isNewDevice();
            mGatt = mdevice.connectGatt(mActivity, false, gattCallback);
        }
    }

    /**
     * Looks up the record stored under "<address>_<resource name>-1010", where the default "0"
     * means no record exists. A new device gets mode "App", SAP flags "0_0_0_0", a lastconnected
     * entry, and a record whose value equals its key, so its name is the resource string and its
     * key "1010". Either way carNum is set and parsed. The local DeviceName is the resource string
     * and hides the field of the same name.
     */
    private void isNewDevice()
    {
        String address = mdevice.getAddress();
        String DeviceName = mActivity.getString(R.string.DeviceName);
        String temp2 = sharedPref.readValue(address + "_" + DeviceName + "-" + "1010", "0");
        if (temp2.equals("0"))
        {
            writeBugLogs("Registering new device");
            sharedPref.writeValue(address + "mode", "App");
            sharedPref.writeValue(address + "SAP", "0_0_0_0");
            sharedPref.writeValue("lastconnected", mdevice.getAddress() + "_" + mActivity.getString(R.string.DeviceName) + "-" + "1010");
            sharedPref.writeValue(address + "_" + DeviceName + "-" + "1010", address + "_" + DeviceName + "-" + "1010");
            carNum = address + "_" + DeviceName + "-" + "1010";
            ReadRkFromSharePref();
        } else
        {
            carNum = temp2;
            ReadRkFromSharePref();

        }
    }

    /**
     * Receives all link events on a Bluetooth callback thread, not the main thread. Each handler
     * picks the next request from the flags and stage described on the fields, so only one read or
     * write chain is expected to be in flight.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            switch (newState)
            {
                // A new link starts from a cleared state and then discovers services; discovery
                // builds the list and starts the read chain.
                case BluetoothProfile.STATE_CONNECTED:
                    writeBugLogs("Gatt Connected");
                    mActivity.setBottomBarStatus(3);
                    reInit_StaticVariable();
                    gatt.discoverServices();
                    break;
                // A drop tears down notification, the RSSI task and location only for a session
                // that completed its initial read. It then clears the cached list, shows the
                // disconnected state and asks the same GATT object to connect again.
                case BluetoothProfile.STATE_DISCONNECTED:
                    writeBugLogs("Gatt Disconnected");
                    index = 0;
                    if (MainActivity.connectedWith != null)
                    {
                        mGatt.setCharacteristicNotification(MainActivity.characteristicsModelList.get(17).getBluetoothGattCharacteristic(), false);
                        mActivity.EngineOnNotification();
                        scheduleTask4Rsii.shutdown();
                        mActivity.getLocation();
                    }

                    reInit_StaticVariable();
                    MainActivity.characteristicsModelList.clear();

                    mActivity.setBottomBarStatus(2);
                    mActivity.SetButtonsState(13);
                    ShowRssi = false;
                    if (!reqConnection)
                    {
                        reqConnection = true;
                        mGatt.connect();
                    }
                    break;
            }
        }

        // Sets readStates before reading so the result is handled by the initial state chain in
        // onCharacteristicRead.
        public void requestCharacteristics()
        {
            readStates = true;
            mGatt.readCharacteristic(chars.get(index));

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // A status other than GATT_SUCCESS ends here with no read chain, and the list stays
            // empty.
            switch (status)
            {
                case BluetoothGatt.GATT_SUCCESS:
                {
                    // Services are used by position. Service 3 supplies the control list, whose
                    // indexes 0 to 31 the rest of the class names directly. Service 2 supplies the
                    // information list. The device must expose them in this order and with at
                    // least that many characteristics.
                    services = gatt.getServices();

                    writeBugLogs("Services Found");

                    for (BluetoothGattCharacteristic characteristic : services.get(3).getCharacteristics())
                    {
                        MainActivity.characteristicsModelList.add(new Characteristics_Model(false, characteristic, "0"));
                    }

                    for (BluetoothGattCharacteristic characteristic : services.get(2).getCharacteristics())
                    {
                        infoList.add(characteristic);
                    }

                    // Notifications on entry 17 stay on for the session and are turned off when a
                    // completed session drops.
                    mGatt.setCharacteristicNotification(MainActivity.characteristicsModelList.get(17).bluetoothGattCharacteristic, true);

                    /*The list is read from its last entry backwards*/
                    /*device Info*/
                    chars.add(infoList.get(3));
                    chars.add(MainActivity.characteristicsModelList.get(18).bluetoothGattCharacteristic);  /*SelfStart Timmer*/
                    chars.add(MainActivity.characteristicsModelList.get(28).bluetoothGattCharacteristic);  /*Enginekill Timer*/
                    chars.add(MainActivity.characteristicsModelList.get(22).bluetoothGattCharacteristic);  /*AutoLock*/
                    chars.add(MainActivity.characteristicsModelList.get(24).bluetoothGattCharacteristic);  /*ProxSS*/
                    chars.add(MainActivity.characteristicsModelList.get(25).bluetoothGattCharacteristic);  /*Security*/
                    chars.add(MainActivity.characteristicsModelList.get(12).bluetoothGattCharacteristic);  /*EngineKill*/
                    chars.add(MainActivity.characteristicsModelList.get(23).bluetoothGattCharacteristic);  /*ProxLU*/
                    chars.add(MainActivity.characteristicsModelList.get(10).bluetoothGattCharacteristic);  /*Start*/
                    chars.add(MainActivity.characteristicsModelList.get(9).bluetoothGattCharacteristic);   /*Power*/
                    chars.add(MainActivity.characteristicsModelList.get(8).bluetoothGattCharacteristic);   /*Acc*/
                    chars.add(MainActivity.characteristicsModelList.get(29).bluetoothGattCharacteristic);  /*CarType*/
                    chars.add(MainActivity.characteristicsModelList.get(6).bluetoothGattCharacteristic);   /*Lock*/
                    chars.add(MainActivity.characteristicsModelList.get(7).bluetoothGattCharacteristic);   /*Unlock*/

                    // The queue has 14 entries, 0 to 13, read from 13 down. Entry 7 is read first,
                    // then 6 and 29, so the car type in entry 29 is cached before entries 8, 9 and
                    // 10, whose handlers compare against it. The firmware text is read last, just
                    // before the completion step uses it.
                    index = 13;
                    requestCharacteristics();
                }
                break;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int st)
        {
            final int status = st;
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Arrays.toString gives "[n]" for a single byte, for example "[14]". The key
                // checks compare this form, and the later blocks turn it into "14" with TrimValue.
                String temp = Arrays.toString(characteristic.getValue());

                // A read of [1] after the first half sends the second half to entry 2. A read of
                // [2] passes the key and stores it in lastconnected. Anything else fails the check
                // and sets ook to false, which ends the dialog loop.
                if (CheckRK)
                {
                    if (temp.equals("[1]"))
                    {
                        stage++;
                        WriteValue(2, RK2);
                    } else if (temp.equals("[2]"))
                    {
                        RKOk = true;
                        stage = 0;
                        writeBugLogs("RK Test OK");
                        UpdateRKinLastConnected(RK1 + RK2);
                        errorString = "Wait For Operation...";
                        CheckRK = false;
                    } else
                    {
                        ook = false;
                        RKOk = false;
                        stage = 0;
                        CheckRK = false;
                        writeBugLogs("RK Test Failed");
                        errorString = "Regular Key Not Valid...";
                    }
                }

                // The same two-step check for the master key: a read of [1] sends the second half
                // to entry 5, and a read of [2] sets MKok. A failure clears both ook and MKok but
                // sets no error text.
                if (CheckMk)
                {
                    if (temp.equals("[1]"))
                    {
                        stage++;
                        WriteValue(5, MK2);
                    } else if (temp.equals("[2]"))
                    {
                        writeBugLogs("MK Test OK");
                        MKok = true;
                        stage = 0;
                        CheckMk = false;
                    } else
                    {
                        writeBugLogs("MK Test Failed");
                        ook = false;
                        MKok = false;
                        stage = 0;
                        CheckMk = false;
                    }
                }

                // Device information chain. The raw bytes are decoded as UTF-8 and written back
                // into the matching infoList entry as text. The firmware entry is cut to three
                // characters, so "1.3.0" becomes "1.3".
                if (DeviceInfo)
                {
                    temp = TrimValue(temp);

                    if (characteristic.getUuid() == infoList.get(0).getUuid())
                    {
                        byte[] bytes = characteristic.getValue();
                        String str = null;
                        try
                        {
                            str = new String(bytes, "UTF-8");
                            infoList.get(0).setValue(str);
                        } catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    } else if (characteristic.getUuid() == infoList.get(2).getUuid())
                    {
                        byte[] bytes = characteristic.getValue();
                        String str = null;
                        try
                        {
                            str = new String(bytes, "UTF-8");
                            infoList.get(2).setValue(str);
                        } catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    } else if (characteristic.getUuid() == infoList.get(3).getUuid())
                    {
                        byte[] bytes = characteristic.getValue();
                        String str = null;
                        try
                        {
                            str = new String(bytes, "UTF-8");
                            infoList.get(3).setValue(str.substring(0, 3));
                        } catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    } else if (characteristic.getUuid() == infoList.get(5).getUuid())
                    {
                        byte[] bytes = characteristic.getValue();
                        String str = null;
                        try
                        {
                            str = new String(bytes, "UTF-8");
                            infoList.get(5).setValue(str);
                        } catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Drops the entry just read, which is the last one, and steps to the one
                    // before. At -1 every queued entry has been read, and alertDialougeDeviceInfo
                    // posts the dialog to the UI thread.
                    StrDeviceInfoList.remove(StrDeviceInfoList.get(infoIndex));
                    if (StrDeviceInfoList.size() >= 0)
                    {
                        infoIndex--;
                        if (infoIndex == -1)
                        {
                            readStates = false;
                            DeviceInfo = false;
                            alertDialougeDeviceInfo();
                        } else
                        {
                            recursiveRead();
                        }
                    }
                }

                // Initial state chain. Recognised values are stored as text in the cached entry,
                // and some of them set a button state on the main screen. Other values leave the
                // entry holding the raw byte that was read.
                if (readStates)
                {
                    temp = TrimValue(temp);

                    if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(6).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("3".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(6).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(0);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(7).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("4".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(7).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(1);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(8).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("5".equals(temp))
                        {
                            // Entry 29 was read earlier in this chain, so its cached "12" is
                            // available here and sets AccBtnType.
                            if (BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))
                            {
                                MainActivity.AccBtnType = true;
                            }
                            MainActivity.characteristicsModelList.get(8).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(2);
                        } else if ("6".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(8).getBluetoothGattCharacteristic().setValue(temp);
                            if (BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))
                            {
                                MainActivity.AccBtnType = true;
                            }

                            mActivity.SetButtonsState(5);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(9).getBluetoothGattCharacteristic().getUuid()
                            && BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("11"))
                    {
                        // Entries 9 and 10 are handled only when cached entry 29 reads "11". With
                        // any other car type their results match no branch and only move the queue
                        // on.
                        if ("7".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(9).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(3);
                        } else if ("8".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(9).getBluetoothGattCharacteristic().setValue(temp);
                            // Power off restores the accessory button from cached entry 8: state 2
                            // if it reads "5", otherwise state 5.
                            if (BytesToString(MainActivity.characteristicsModelList.get(8).getBluetoothGattCharacteristic().getValue()).equals("5"))
                            {
                                mActivity.SetButtonsState(2);
                            } else
                            {
                                mActivity.SetButtonsState(5);
                            }
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(10).getBluetoothGattCharacteristic().getUuid()
                            && BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("11"))
                    {
                        if ("9".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(10).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(4);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(11).getBluetoothGattCharacteristic().getUuid()
                            && BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))
                    {
                        if ("24".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(11).getBluetoothGattCharacteristic().setValue(temp);

                        } else if ("23".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(11).getBluetoothGattCharacteristic().setValue(temp);

                        } else if ("0".equals(temp))
                        {
                            // A 0 from entry 11 is stored as "24". This branch clears readStates
                            // whichever value arrives.
                            MainActivity.characteristicsModelList.get(11).getBluetoothGattCharacteristic().setValue("24");
                        }
                        readStates = false;
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("14".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(8);
                        } else if ("15".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(9);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(18).getBluetoothGattCharacteristic().getUuid())
                    {
                        // A 0 from entry 18 is stored as "12". Entries 22 and 28 do the same with
                        // "12" and "11".
                        if (temp.equals("0"))
                        {
                            MainActivity.characteristicsModelList.get(18).getBluetoothGattCharacteristic().setValue("12");
                        } else
                        {
                            MainActivity.characteristicsModelList.get(18).getBluetoothGattCharacteristic().setValue(temp);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().getUuid())
                    {
                        // Clearing readStates does not stop this pass. The completion step below
                        // is already inside the block, and requestCharacteristics sets the flag
                        // again for the next read.
                        readStates = false;
                        if ("12".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().setValue(temp);
                        } else if ("0".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().setValue(temp);
                        } else if ("13".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().setValue(temp);
                        }

                        if ("0".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().setValue("12");
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("14".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().setValue(temp);
                        } else if ("15".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().setValue(temp);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("16".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().setValue(temp);
                        } else if ("17".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().setValue(temp);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("18".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(6);
                        } else if ("19".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(7);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(28).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("0".equals(temp))
                        {
                            MainActivity.characteristicsModelList.get(28).getBluetoothGattCharacteristic().setValue("11");
                        } else
                        {
                            MainActivity.characteristicsModelList.get(28).getBluetoothGattCharacteristic().setValue(temp);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getUuid())
                    {
                        // Car type "11" or "12" sets AccBtnType. "0" marks a first-time setup and
                        // asks the main screen for the car type. Button state 5 is set for every
                        // value, recognised or not.
                        if ("11".equals(temp))
                        {
                            MainActivity.AccBtnType = false;
                            MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().setValue(temp);
                        } else if ("12".equals(temp))
                        {
                            MainActivity.AccBtnType = true;
                            MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().setValue(temp);
                        } else if ("0".equals(temp))
                        {
                            MainActivity.isFirstOnce = true;
                            mActivity.getCarType();
                        }
                        mActivity.SetButtonsState(5);                    /*Only For Acc Off*/
                    }
                    else if (characteristic.getUuid() == infoList.get(3).getUuid())
                    {
                        // Last queued read: the full text goes to firmware, and the
                        // three-character form goes to infoList entry 3 for GetFirmWare.
                        byte[] bytes = characteristic.getValue();
                        String str;
                        try
                        {
                            str = new String(bytes, "UTF-8");
                            infoList.get(3).setValue(str.substring(0, 3));
                            firmware = str;
                        } catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    chars.remove(chars.get(index));

                    if (chars.size() >= 0)
                    {
                        // index follows the shrinking queue. At -1 all 14 entries have been read
                        // and the completion step runs; otherwise the next entry is read.
                        index--;
                        if (index == -1)
                        {
                            readStates = false;
                            writeBugLogs("Read device states complete");
                            // AfterConnectionEstablish works on views, so it is posted to the UI
                            // thread instead of running on the callback thread.
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mActivity.AfterConnectionEstablish();
                                }
                            });
                            // Only firmware "1.1", "1.2" or "1.3" is saved to the "firmware"
                            // preference. Other text leaves the stored value unchanged.
                            if (firmware.equals("1.2") || firmware.equals("1.1"))
                            {
                                sharedPref.writeValue("firmware", firmware);
                            } else if (firmware.equals("1.3"))
                            {
                                sharedPref.writeValue("firmware", firmware);
                            }

                            // If cached entry 25 reads "18" or entry 12 reads "14", the key is
                            // sent as the first step of a queued operation that writes "20" to
                            // entry 12. Otherwise it is sent as a plain key check. Both paths
                            // begin by writing RK1 to entry 1 and continue in the write and read
                            // callbacks.
                            if (BytesToString(MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().getValue()).equals("18") || BytesToString(MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().getValue()).equals("14"))
                            {
                                onStart = true;
                                MainActivity.Operation = true;
                                MainActivity.NumberOfOper = 1;
                                MainActivity.characteristicsModelList.get(12).setOperation(true);
                                MainActivity.characteristicsModelList.get(12).setOperationValue("20");
                                WriteValue(1, RK1);
                            } else
                            {
                                stage = 0;
                                CheckRK = true;
                                WriteValue(1, RK1);
                            }

                            NotifyDevice();
                            // From here on, connectedWith marks a completed session; connect,
                            // SetFoundDevice and the disconnect handler all test it.
                            MainActivity.connectedWith = mdevice;

                            scheduleTask4Rsii = Executors.newScheduledThreadPool(1);
                            // Requests an RSSI read every 3 ms. Results arrive in
                            // onReadRemoteRssi, which groups them into 170-reading windows.
                            scheduleTask4Rsii.scheduleAtFixedRate(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mGatt.readRemoteRssi();
                                }
                            }, 0, 3, TimeUnit.MILLISECONDS);

                            mActivity.setBottomBarStatus(1);
                            // lastconnected now carries the name and key parsed from the stored
                            // record, not the defaults.
                            sharedPref.writeValue("lastconnected", mdevice.getAddress() + "_" + DeviceName + "-" + RK1 + RK2);
                            if (MainActivity.connectedWith != null)
                            {
                                // Proximity is set up only in "App" mode. A device with no stored
                                // mode reads as "Remote".
                                String mode = sharedPref.readValue(MainActivity.connectedWith.getAddress() + "mode", "Remote");

                                if (mode.equals("App"))
                                {
                                    ProxmitiesInit();
                                    LockUnlockProximity();
                                    ProximityStartStopSet();
                                }
                            }

                            // RSSI results are processed only from here on, and onResume may now
                            // restore buttons.
                            ShowRssi = true;            // For RSSI Read
                            MainActivity.isAllowed = true;           // For On Resume
                        } else
                        {
                            requestCharacteristics();
                        }
                    }


                }

                // Feedback chain. It is switched on at stage 2 of a queued operation, after the
                // value is written, so this read returns the device's resulting state. A
                // recognised value is cached, the entry's pending flag and OperationFeedback are
                // cleared, and for proximity-related entries the arm flags are flipped for the
                // next move.
                if (MainActivity.OperationFeedback)
                {
                    temp = TrimValue(temp);
                    if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(6).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("3".equals(temp))
                        {

                            writeBugLogs("Lock Feedback");

                            MainActivity.OperationFeedback = false;
                            OneOperation      = true;
                            // With lock/unlock proximity on (entry 23 reads "14"), a lock arms the
                            // next unlock and disarms lock, and the unlock branch below does the
                            // reverse. A level of 0 or less leaves its flag untouched.
                            if (BytesToString(MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().getValue()).equals("14"))
                            {
                                if (lockProximity > 0)
                                {
                                    isLockProximity = false;
                                }
                                if (unlockProximity > 0)
                                {
                                    isUnlockProximity = true;

                                }
                            }
                            MainActivity.characteristicsModelList.get(6).setOperation(false);
                            MainActivity.characteristicsModelList.get(6).getBluetoothGattCharacteristic().setValue(temp);
                            // The opposite entry's cache is set to "0", so proximity checks for
                            // "4" or "3" on it fail until it is read again.
                            MainActivity.characteristicsModelList.get(7).getBluetoothGattCharacteristic().setValue("0");
                            mActivity.SetButtonsState(0);
                        }

                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(7).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("4".equals(temp))
                        {
                            writeBugLogs("Unlock Feedback");
                            MainActivity.OperationFeedback = false;
                            OneOperation = true;
                            if (BytesToString(MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().getValue()).equals("14"))
                            {
                                if (lockProximity > 0)
                                {
                                    isLockProximity = true;
                                }
                                if (unlockProximity > 0)
                                {
                                    isUnlockProximity = false;
                                }
                            }
                            MainActivity.characteristicsModelList.get(7).setOperation(false);
                            MainActivity.characteristicsModelList.get(7).getBluetoothGattCharacteristic().setValue(temp);
                            MainActivity.characteristicsModelList.get(6).getBluetoothGattCharacteristic().setValue("0");
                            mActivity.SetButtonsState(1);
                        }

                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(8).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("5".equals(temp))
                        {
                            writeBugLogs("Acc on Feedback");
                            MainActivity.OperationFeedback = false;

                            MainActivity.characteristicsModelList.get(8).setOperation(false);
                            // On car type "12", accessory-on feedback arms the stop direction, and
                            // accessory-off feedback below arms start.
                            if (BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))
                            {
                                isStartProximity = false;
                                isStopProximity  =  true;
                                OneOperation     =  true;
                            }
                            MainActivity.characteristicsModelList.get(8).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(2);

                        } else if ("6".equals(temp))
                        {
                            writeBugLogs("Acc off Feedback");

                            if (BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))
                            {
                                isStartProximity = true;
                                isStopProximity = false;
                                OneOperation    = true;
                            }

                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(8).setOperation(false);
                            MainActivity.characteristicsModelList.get(8).getBluetoothGattCharacteristic().setValue(temp);

                            mActivity.SetButtonsState(5);
                        }


                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(9).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("7".equals(temp))
                        {
                            writeBugLogs("Power on Feedback");

                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(9).setOperation(false);
                            MainActivity.characteristicsModelList.get(9).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(3);
                        } else if ("8".equals(temp))
                        {
                            writeBugLogs("power off Feedback");

                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(9).setOperation(false);
                            OneOperation = true;
                            MainActivity.characteristicsModelList.get(9).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(2);
                        }

                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(10).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("9".equals(temp))
                        {
                            writeBugLogs("Start Feedback");

                            // Start feedback arms stop only when cached entry 24 reads "16",
                            // meaning start/stop proximity is on.
                            if( BytesToString(MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().getValue()).equals("16"))
                            {
                                isStartProximity    = false;
                                isStopProximity     = true;
                                OneOperation        = true;
                            }

                            MainActivity.characteristicsModelList.get(10).getBluetoothGattCharacteristic().setValue(temp);
                            MainActivity.characteristicsModelList.get(10).setOperation(false);
                            MainActivity.OperationFeedback = false;
                            mActivity.SetButtonsState(4);
                        }

                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(11).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("23".equals(temp))
                        {
                            writeBugLogs("Push Retain on Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(11).setOperation(false);
                            MainActivity.characteristicsModelList.get(11).getBluetoothGattCharacteristic().setValue(temp);
                        } else if ("24".equals(temp))
                        {
                            writeBugLogs("Push Retain off Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(11).setOperation(false);
                            MainActivity.characteristicsModelList.get(11).getBluetoothGattCharacteristic().setValue(temp);
                        }

                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("14".equals(temp))
                        {
                            writeBugLogs("Engine Kill on Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(12).setOperation(false);
                            MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(8);
                        } else if ("15".equals(temp))
                        {
                            writeBugLogs("Engine kill off Feedback");
                            onStart = false;
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(12).setOperation(false);
                            MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(9);
                        }

                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(18).getBluetoothGattCharacteristic().getUuid())
                    {
                        // Accepts values from 11 to 20. The snackbar is shown on activity, so the
                        // second intilizeConstants must have run.
                        int val = Integer.parseInt(temp);
                        if (val > 10 && val < 21)
                        {
                            writeBugLogs("Selfstart timmer Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(18).setOperation(false);
                            MainActivity.characteristicsModelList.get(18).getBluetoothGattCharacteristic().setValue("" + val);
                            Snackbar.make(activity.findViewById(android.R.id.content), "Self Start Timmer Changed!", Snackbar.LENGTH_LONG).show();
                        }


                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("12".equals(temp))
                        {
                            writeBugLogs("Autolock on Feedback");
                            isUnlockProximity = true;
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(22).setOperation(false);
                            MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().setValue(temp);

                        } else if ("13".equals(temp))
                        {
                            writeBugLogs("Autolock off Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(22).setOperation(false);
                            MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().setValue(temp);
                        }

                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("14".equals(temp))
                        {
                            writeBugLogs("ProxLU on Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(23).setOperation(false);
                            MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().setValue(temp);
                            // When mainProximity is set, the lock/unlock set-up is left to the
                            // entry 24 feedback, which runs it together with start/stop and clears
                            // the flag.
                            if (!MainActivity.mainProximity)
                            {

                                ProxmitiesInit();
                                LockUnlockProximity();

                            }

                        } else if ("15".equals(temp))
                        {
                            writeBugLogs("ProxLU off Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(23).setOperation(false);
                            MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().setValue(temp);

                            ProxmitiesInit();
                            RestProximityLockUnlock();
                        }

                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("18".equals(temp))
                        {
                            writeBugLogs("Security on Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(25).setOperation(false);
                            MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(6);
                        } else if ("19".equals(temp))
                        {
                            writeBugLogs("Security off Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(25).setOperation(false);
                            MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(7);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(28).getBluetoothGattCharacteristic().getUuid())
                    {
                        int val = Integer.parseInt(temp);
                        if (val >= 11 && val <= 20)
                        {
                            writeBugLogs("Security timmer Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(28).setOperation(false);
                            MainActivity.characteristicsModelList.get(28).getBluetoothGattCharacteristic().setValue(temp);
                            Snackbar.make(activity.findViewById(android.R.id.content), "Engine Kill Time Set!", Snackbar.LENGTH_LONG).show();
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getUuid())
                    {
                        // Car type feedback turns readStates back on unless RSSI handling is
                        // already live.
                        if (!ShowRssi)
                        {
                            readStates = true;
                        }

                        if ("12".equals(temp))
                        {
                            writeBugLogs("CarType push Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(29).setOperation(false);
                            MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(14);
                            // writeTimmer acts only in a first-time setup, so this normally just
                            // updates buttons.
                            writeTimmer();

                        }
                        if ("11".equals(temp))
                        {
                            writeBugLogs("CarType Self Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(29).setOperation(false);
                            MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().setValue(temp);
                            mActivity.SetButtonsState(15);
                            writeTimmer();

                        }

                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(30).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("25".equals(temp))
                        {
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(30).setOperation(false);
                            MainActivity.characteristicsModelList.get(30).getBluetoothGattCharacteristic().setValue(temp);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(31).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("26".equals(temp))
                        {
                            writeBugLogs("PushPower Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(31).setOperation(false);
                            MainActivity.characteristicsModelList.get(31).getBluetoothGattCharacteristic().setValue(temp);

                            mActivity.SetButtonsState(12);
                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("16".equals(temp))
                        {
                            writeBugLogs("ProxSS on Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(24).setOperation(false);
                            MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().setValue(temp);

                            // The first ProxSS-on feedback after mainProximity was set also arms
                            // lock/unlock and clears the flag; later ones refresh only start/stop.
                            if (MainActivity.mainProximity)
                            {
                                MainActivity.mainProximity = false;
                                ProxmitiesInit();
                                LockUnlockProximity();
                                ProximityStartStopSet();
                            } else
                            {
                                ProxmitiesInit();
                                ProximityStartStopSet();
                            }


                        } else if ("17".equals(temp))
                        {
                            writeBugLogs("ProxSS off Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(24).setOperation(false);
                            MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().setValue(temp);

                            // ProxSS-off feedback refreshes the buttons and disarms start/stop,
                            // keeping the stored levels.
                            ProxmitiesInit();
                            RestProximityStartStop();

                        }
                    } else if (characteristic.getUuid() == MainActivity.characteristicsModelList.get(27).getBluetoothGattCharacteristic().getUuid())
                    {
                        if ("23".equals(temp))
                        {
                            writeBugLogs("Prox start Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(27).setOperation(false);
                            MainActivity.characteristicsModelList.get(27).getBluetoothGattCharacteristic().setValue(temp);
                            // Start feedback "23" on entry 27 arms stop; stop feedback "24" arms
                            // start. Both reopen OneOperation.
                            isStartProximity = false;
                            isStopProximity  = true;
                            OneOperation     = true;
                            mActivity.SetButtonsState(4);
                        } else if ("24".equals(temp))
                        {
                            writeBugLogs("prox stop Feedback");
                            MainActivity.OperationFeedback = false;
                            MainActivity.characteristicsModelList.get(27).setOperation(false);
                            MainActivity.characteristicsModelList.get(27).getBluetoothGattCharacteristic().setValue(temp);
                            isStartProximity = true;
                            isStopProximity  = false;
                            OneOperation     = true;
                            mActivity.SetButtonsState(5);
                        }
                    }
                }
                // Queued operation sequence, advanced one step per read. Stage 0 expects 1 after
                // RK1 and sends RK2. Stage 1 expects 2, writes the value of the first flagged
                // entry and counts one operation done. Stage 3, reached after the feedback read,
                // either starts the next operation with RK1 or ends the sequence. Stage 2
                // completes in onCharacteristicWrite.
                if (MainActivity.Operation)
                {
                    temp = TrimValue(temp);
                    switch (stage)
                    {
                        case 0:
                            if (temp.equals("1"))
                            {
                                stage++;
                                WriteValue(2, RK2);
                            } else
                            {
                                // A first-step failure clears every pending flag and ends the
                                // sequence with a snackbar. errorString switches to the key
                                // message only for the operation queued at connect time.
                                if (onStart)
                                {
                                    onStart = false;
                                    writeBugLogs("RegularKey not ok");
                                    errorString = "Regular Key Not Valid...";
                                }

                                for (int m = 0; m < MainActivity.characteristicsModelList.size(); m++)
                                {
                                    if (MainActivity.characteristicsModelList.get(m).getOperation())
                                    {
                                        MainActivity.characteristicsModelList.get(m).setOperation(false);
                                    }
                                }

                                MainActivity.Operation = false;
                                Snackbar.make(mActivity.findViewById(android.R.id.content), errorString, Snackbar.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            if (temp.equals("2"))
                            {
                                stage++;

                                // Flagged entries are served in this fixed order, one per round.
                                // Feedback clears the flag of the entry just served, so a
                                // following round, started while NumberOfOper is above 0, takes
                                // the next flagged entry.
                                if (MainActivity.characteristicsModelList.get(6).getOperation())
                                {
                                    WriteValue(6, MainActivity.characteristicsModelList.get(6).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(7).getOperation())
                                {
                                    WriteValue(7, MainActivity.characteristicsModelList.get(7).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(9).getOperation())
                                {
                                    WriteValue(9, MainActivity.characteristicsModelList.get(9).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(8).getOperation())
                                {
                                    WriteValue(8, MainActivity.characteristicsModelList.get(8).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(10).getOperation())
                                {
                                    WriteValue(10, MainActivity.characteristicsModelList.get(10).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(11).getOperation())
                                {
                                    WriteValue(11, MainActivity.characteristicsModelList.get(11).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(12).getOperation())
                                {
                                    WriteValue(12, MainActivity.characteristicsModelList.get(12).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(18).getOperation())
                                {
                                    WriteValue(18, MainActivity.characteristicsModelList.get(18).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(25).getOperation())
                                {
                                    WriteValue(25, MainActivity.characteristicsModelList.get(25).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(22).getOperation())
                                {
                                    WriteValue(22, MainActivity.characteristicsModelList.get(22).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(23).getOperation())
                                {
                                    WriteValue(23, MainActivity.characteristicsModelList.get(23).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(24).getOperation())
                                {
                                    WriteValue(24, MainActivity.characteristicsModelList.get(24).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(27).getOperation())
                                {
                                    WriteValue(27, MainActivity.characteristicsModelList.get(27).getOperationValue());
                                } else if (MainActivity.characteristicsModelList.get(28).getOperation())
                                {
                                    WriteValue(28, MainActivity.characteristicsModelList.get(28).getOperationValue());

                                } else if (MainActivity.characteristicsModelList.get(29).getOperation())
                                {
                                    WriteValue(29, MainActivity.characteristicsModelList.get(29).getOperationValue());

                                } else if (MainActivity.characteristicsModelList.get(30).getOperation())
                                {
                                    WriteValue(30, MainActivity.characteristicsModelList.get(30).getOperationValue());

                                } else if (MainActivity.characteristicsModelList.get(31).getOperation())
                                {
                                    WriteValue(31, MainActivity.characteristicsModelList.get(31).getOperationValue());
                                }
                            }
                            MainActivity.NumberOfOper--;
                            break;
                        case 3:
                            // NumberOfOper counts the rounds left. While it is non-zero, stage 0
                            // starts again with RK1 for the next flagged entry.
                            if (MainActivity.NumberOfOper != 0)
                            {
                                stage = 0;
                                WriteValue(1, RK1);
                            } else
                            {
                                // A pending bottom bar mode switch finishes once the last
                                // operation is done. For ModeSwitch 1 the SAP string "a_b_c_d" is
                                // read by position: character 6 is the fourth flag and arms
                                // lock/unlock, character 4 is the third and arms start/stop. The
                                // stored string must be at least seven characters long.
                                if (MainActivity.ModeSwitch == 1)                                                 /*For Switch Bottom Bar Mode*/
                                {
                                    mActivity.setBottomBarStatus(10);
                                    MainActivity.ModeSwitch = -1;
                                    ProxmitiesInit();
                                    String Laststates = sharedPref.readValue(MainActivity.connectedWith.getAddress() + "SAP", "0_0_0_0");
                                    if (Laststates.substring(6, 7).equals("1"))
                                    {
                                        LockUnlockProximity();
                                    }

                                    if (Laststates.substring(4, 5).equals("1"))
                                    {
                                        ProximityStartStopSet();
                                    }
                                    mActivity.setBottomBarStatus(11);
                                } else if (MainActivity.ModeSwitch == 2)
                                {
                                    mActivity.setBottomBarStatus(10);
                                    MainActivity.ModeSwitch = -1;
                                    mActivity.setBottomBarStatus(11);
                                }

                                MainActivity.Operation = false;
                                MainActivity.NumberOfOper = 0;
                                stage = 0;

                                // Any flag still set is cleared, so no leftover flag is picked up
                                // by a later sequence.
                                for (int m = 0; m < MainActivity.characteristicsModelList.size(); m++)
                                {
                                    if (MainActivity.characteristicsModelList.get(m).getOperation())
                                    {
                                        MainActivity.characteristicsModelList.get(m).setOperation(false);
                                    }
                                }
                            }
                            break;
                    }
                }

                // Key change sequence. After the first new half is written, a read of 3 sends the
                // second half, to entry 2 for the regular key or entry 5 for the master key. A
                // read of 4 then completes the change.
                if (OperationKeyChange)
                {
                    temp = TrimValue(temp);
                    switch (stage)
                    {
                        case 0:
                            if (RegularKeyChange)
                            {
                                if (temp.equals("3"))
                                {
                                    WriteValue(2, newRK2);
                                    stage++;
                                }
                            }


                            if (MasterKeyChange)
                            {
                                if (temp.equals("3"))
                                {
                                    WriteValue(5, newMK2);
                                    stage++;
                                }
                            }

                            break;
                        case 1:
                            if (RegularKeyChange)
                            {
                                if (temp.equals("4"))
                                {
                                    OperationKeyChange = false;
                                    RegularKeyChange = false;
                                    stage = 0;
                                    // RK1, RK2, the stored record and lastconnected take the new
                                    // key only at this point, after the device has confirmed it.
                                    RK1 = newRK1;
                                    RK2 = newRK2;
                                    UpdateRK(RK1 + RK2);
                                    UpdateRKinLastConnected(RK1 + RK2);
                                    Snackbar.make(activity.findViewById(android.R.id.content), "Regular Key Changed Successfully!", Snackbar.LENGTH_LONG).show();

                                }
                            }

                            if (MasterKeyChange)
                            {
                                if (temp.equals("4"))
                                {
                                    OperationKeyChange = false;
                                    MasterKeyChange = false;
                                    stage = 0;
                                    // The new master key is kept only in memory; no stored record
                                    // changes.
                                    MK1 = newMK1;
                                    MK2 = newMK2;

                                    Snackbar.make(activity.findViewById(android.R.id.content), "Master Key Changed Successfully!", Snackbar.LENGTH_LONG).show();

                                }
                            }
                            break;
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int st)
        {
            final int status = st;
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (CheckRK)
                {
                    switch (stage)
                    {
                        case 0:
                            ReadValue(3);
                            break;
                        case 1:
                            ReadValue(3);
                            break;
                    }
                }

                if (CheckMk)
                {
                    switch (stage)
                    {
                        case 0:
                            ReadValue(3);
                            break;
                        case 1:
                            ReadValue(3);
                            break;
                    }
                }

                // Stages 0 and 1 read entry 3 for the key answer with feedback off. Stage 2 moves
                // to 3, turns feedback on and reads back the written entry, and the feedback block
                // handles that result before the stage 3 step.
                if (MainActivity.Operation)
                {
                    switch (stage)
                    {

                        case 0:
                            MainActivity.OperationFeedback = false;
                            ReadValue(3);
                            break;
                        case 1:
                            MainActivity.OperationFeedback = false;
                            ReadValue(3);
                            break;
                        case 2:
                            stage++;
                            MainActivity.OperationFeedback = true;
                            if (MainActivity.characteristicsModelList.get(6).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(6);
                            } else if (MainActivity.characteristicsModelList.get(7).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(7);
                            } else if (MainActivity.characteristicsModelList.get(8).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(8);
                            } else if (MainActivity.characteristicsModelList.get(9).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(9);
                            } else if (MainActivity.characteristicsModelList.get(10).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(10);
                            } else if (MainActivity.characteristicsModelList.get(11).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(11);
                            } else if (MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(12);
                            } else if (MainActivity.characteristicsModelList.get(18).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {
                                ReadValue(18);

                            } else if (MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(22);
                            } else if (MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(23);
                            } else if (MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(24);
                            } else if (MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(25);
                            } else if (MainActivity.characteristicsModelList.get(27).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {

                                ReadValue(27);
                            } else if (MainActivity.characteristicsModelList.get(28).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {
                                ReadValue(28);

                            } else if (MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {
                                ReadValue(29);
                            } else if (MainActivity.characteristicsModelList.get(30).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {
                                ReadValue(30);
                            } else if (MainActivity.characteristicsModelList.get(31).getBluetoothGattCharacteristic().getUuid() == characteristic.getUuid())
                            {
                                ReadValue(31);
                            }
                            break;
                    }
                }

                // After each new key half is written, entry 3 is read so the read handler can
                // check for 3 or 4.
                if (OperationKeyChange)
                {
                    switch (stage)
                    {
                        case 0:
                            if (RegularKeyChange)
                            {
                                ReadValue(3);
                            }

                            if (MasterKeyChange)
                            {
                                ReadValue(3);
                            }
                            break;
                        case 1:
                            if (RegularKeyChange)
                            {
                                ReadValue(3);
                            }

                            if (MasterKeyChange)
                            {
                                ReadValue(3);
                            }
                            break;
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (ShowRssi)
                {
                    // After more than 40000 processed readings, the byte 5 write to entry 30 is
                    // sent again and the count starts over.
                    notify++;
                    if (notify > 40000)
                    {
                        notify = 0;
                        NotifyDevice();
                    }

                    // Run of identical readings: the first reading starts a run of 1, each equal
                    // reading extends it, and a different one starts a new run. When the run
                    // reaches 299 equal readings the link is dropped, and that reading goes no
                    // further.
                    if (outOfRangeCounter != 0 && outOfRange[outOfRangeCounter - 1] == rssi)
                    {
                        outOfRange[outOfRangeCounter++] = rssi;
                        if (outOfRangeCounter == 299)
                        {
                            outOfRangeCounter = 0;
                            gatt.disconnect();
                            return;
                        }

                    } else
                    {
                        outOfRangeCounter = 0;
                        outOfRange[outOfRangeCounter++] = rssi;
                    }
                    /*Rssi =============================================>*/
                    if (rssi_count < 170)
                    {
                        rssiValues[rssi_count++] = rssi;
                    } else if (rssi_count == 170)
                    {
                        // The 171st reading closes the first window. The mean of the 170 stored
                        // values uses integer division, so a sum of -11900 gives -70. The current
                        // reading becomes the first of the next window, so each later window
                        // closes 170 readings after the previous one.
                        int x = average_rssi;
                        int sum = 0;
                        for (int i = 0; i < rssi_count; i++)
                        {
                            sum = sum + rssiValues[i];
                        }
                        average_rssi = sum / 170;

                        // x is the previous average. On the first window it is 0 and takes the new
                        // mean, so no damping happens.
                        if (x == 0)
                        {
                            x = average_rssi;
                        }

                        /*Damp a sudden drop of the average*/
                        if (x > average_rssi)
                        {
                            // A drop of more than 9 is halved. Previous -60 and new -75 give a
                            // drop of 15, half of which is 7, so the stored average is -68. Rises
                            // are kept as they are.
                            int val = average_rssi - x;
                            if (val < 0)
                            {
                                val = val * -1;
                            }
                            if (val > 9)
                            {
                                int half = val / 2;
                                average_rssi = average_rssi + half;
                            }
                        }
                        /*=======================*/
                        rssi_count = 0;
                        mActivity.setRssi(average_rssi);
                        rssiValues[rssi_count++] = rssi;

                        /*Engine kill state*/
                        cond_2 = BytesToString(MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().getValue());

                        // A mean below ranges[10] reopens OneOperation and the start and lock
                        // paths. A mean at or above the unlock level enables unlock, and one at or
                        // above the start level enables stop.
                        if (average_rssi < ranges[10])
                        {
                            MainActivity.fromProximityStart = true;
                            OneOperation       = true;
                            MainActivity.fromProximityLock  = true;
                        }

                        if (average_rssi >= getRange(unlockProximity))
                        {
                            MainActivity.fromProximityUnlock = true;
                        }

                        if (average_rssi >= getRange(startProximity))
                        {
                            MainActivity.fromProximityStop = true;


                        }
                    }
                    /*<====================================================*/

                    if (isLockUnlockProximity && OneOperation)
                    {
                        // Lock fires at or below getRange(lockProximity), and unlock fires at or
                        // above getRange(unlockProximity). A level of 0 or less gives a threshold
                        // of 0. An average of 0 means no window has closed yet and blocks both
                        // moves.
                        int temp, temp1;

                        if (lockProximity > 0)
                        {
                            temp = getRange(lockProximity);
                        } else
                        {
                            temp = 0;
                        }

                        if (unlockProximity > 0)
                        {
                            temp1 = getRange(unlockProximity);
                        } else
                        {
                            temp1 = 0;
                        }

                        // Lock needs lock armed, cached unlock state "4" and fromProximityUnlock.
                        // It queues value "10" on entry 6, swaps the arm flags and clears
                        // OneOperation, so nothing else fires until feedback sets it again.
                        if (isLockProximity && average_rssi <= temp && average_rssi != 0)
                        {
                            if (BytesToString(MainActivity.characteristicsModelList.get(7).getBluetoothGattCharacteristic().getValue()).equals("4"))
                            {
                                if (MainActivity.fromProximityUnlock)
                                {
                                    OneOperation = false;
                                    isLockProximity = false;
                                    isUnlockProximity = true;
                                    MainActivity.Operation = true;
                                    MainActivity.characteristicsModelList.get(6).setOperation(true);
                                    MainActivity.characteristicsModelList.get(6).setOperationValue("10");
                                    MainActivity.fromProximityLock = true;
                                    MainActivity.NumberOfOper = 1;
                                    WriteValue(1, RK1);
                                }

                            }
                        }

                        // Unlock mirrors lock: it needs fromProximityLock and cached lock state
                        // "3", and queues value "10" on entry 7.
                        if (isUnlockProximity && average_rssi >= temp1 && average_rssi != 0)
                        {

                            if (MainActivity.fromProximityLock)
                            {
                                if (BytesToString(MainActivity.characteristicsModelList.get(6).getBluetoothGattCharacteristic().getValue()).equals("3"))
                                {
                                    OneOperation = false;
                                    MainActivity.fromProximityUnlock = true;
                                    isLockProximity = true;
                                    isUnlockProximity = false;
                                    MainActivity.Operation = true;
                                    MainActivity.NumberOfOper = 1;
                                    MainActivity.characteristicsModelList.get(7).setOperation(true);
                                    MainActivity.characteristicsModelList.get(7).setOperationValue("10");
                                    WriteValue(1, RK1);
                                }
                            }


                        }
                    }


                    if (isStartStopProximity)
                    {
                        int temp, temp1;
                        // Start/stop acts only while cached entry 12, sampled when the last window
                        // closed, reads "15" and no other proximity command is pending. cond_2 is
                        // null before the first window closes, and that fails this test.
                        if ("15".equals(cond_2) && OneOperation)
                        {
                            if (startProximity > 0)
                            {
                                temp = getRange(startProximity);
                            } else
                            {
                                temp = 0;
                            }

                            if (stopProximity > 0)
                            {
                                temp1 = getRange(stopProximity);
                            } else
                            {
                                temp1 = 0;
                            }


                            // Start fires when the average is at or above the start threshold. Car
                            // type "12" writes "10" to entry 8; any other type writes "15" to
                            // entry 27.
                            if (isStartProximity && temp <= average_rssi)
                            {
                                if (MainActivity.fromProximityStart && average_rssi != 0)
                                {
                                    String temp2temp= BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue());
                                    if (temp2temp.equals("12")) /*Push To Start*/
                                    {
                                        OneOperation       = false;
                                        isStartProximity   = false;
                                        MainActivity.fromProximityStop  = true;
                                        MainActivity.Operation          = true;
                                        MainActivity.NumberOfOper       = 1;
                                        MainActivity.characteristicsModelList.get(8).setOperation(true);
                                        MainActivity.characteristicsModelList.get(8).setOperationValue("10");

                                        WriteValue(1, RK1);

                                    } else
                                    {
                                        OneOperation      = false;
                                        MainActivity.fromProximityStop = true;
                                        MainActivity.Operation         = true;
                                        MainActivity.NumberOfOper      = 1;
                                        MainActivity.characteristicsModelList.get(27).setOperation(true);
                                        MainActivity.characteristicsModelList.get(27).setOperationValue("15");
                                        WriteValue(1, RK1);
                                    }
                                }
                            }

                            // Stop fires when the average is at or below the stop threshold. Car
                            // type "12" writes "0" to entry 8; other types write "20" to entry 27.
                            // Feedback for these entries swaps the start and stop arms.
                            if (isStopProximity && temp1 >= average_rssi)
                            {
                                if (MainActivity.fromProximityStop && average_rssi != 0)
                                {
                                  String temp2temp= BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue());
                                    if (temp2temp.equals("12")) /*Push To Start*/
                                    {
                                        OneOperation        = false;
                                        MainActivity.fromProximityStart  = true;
                                        MainActivity.Operation           = true;
                                        MainActivity.NumberOfOper        = 1;

                                        MainActivity.characteristicsModelList.get(8).setOperation(true);
                                        MainActivity.characteristicsModelList.get(8).setOperationValue("0");
                                        WriteValue(1, RK1);

                                    } else
                                    {
                                        OneOperation = false;
                                        MainActivity.fromProximityStart = true;
                                        MainActivity.Operation = true;
                                        MainActivity.NumberOfOper = 1;
                                        MainActivity.characteristicsModelList.get(27).setOperation(true);
                                        MainActivity.characteristicsModelList.get(27).setOperationValue("20");
                                        WriteValue(1, RK1);

                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Forwards to NotifyDeviceState. It is called after the initial read and again after each
     * 40000-odd processed RSSI readings.
     */
    public void NotifyDevice()
    {
        NotifyDeviceState();

    }

    /**
     * Sends one byte to entry val of the control list and caches it there. The text is parsed as a
     * decimal integer and masked to its low 8 bits, so "34" sends 34 and "300" sends 44.
     * Non-numeric text throws NumberFormatException. The result arrives in onCharacteristicWrite.
     */
    public void WriteValue(int val, String value)
    {
        if (MainActivity.characteristicsModelList != null)
        {
            int i = Integer.parseInt(value) & 0xFF;
            byte[] val1 = new byte[1];
            val1[0] = (byte) i;

            MainActivity.characteristicsModelList.get(val).getBluetoothGattCharacteristic().setValue(val1);
            mGatt.writeCharacteristic(MainActivity.characteristicsModelList.get(val).getBluetoothGattCharacteristic());

        } else
        {
            Toast.makeText(mActivity, "Wait for services", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads entry val of the control list, with the result arriving in onCharacteristicRead. Once
     * onStop has cleared mGatt, calls do nothing.
     */
    public void ReadValue(int val)
    {
        if (mGatt != null)
            mGatt.readCharacteristic(MainActivity.characteristicsModelList.get(val).getBluetoothGattCharacteristic());
    }

    /**
     * Writes the single byte 5 to entry 30 and caches it there.
     */
    public void NotifyDeviceState()
    {
        int val = 30;
        byte[] filter = {5};
        MainActivity.characteristicsModelList.get(val).getBluetoothGattCharacteristic().setValue(filter);
        mGatt.writeCharacteristic(MainActivity.characteristicsModelList.get(val).getBluetoothGattCharacteristic());
    }

    /**
     * Maps a level to a threshold. Levels 1 to 10 give ranges[0] to ranges[9], so level 5 gives
     * ranges[4]. Any other level, including 0, gives ranges[10].
     */
    private int getRange(int val)
    {
        switch (val)
        {
            case 1:
                return ranges[0];
            case 2:
                return ranges[1];
            case 3:
                return ranges[2];
            case 4:
                return ranges[3];
            case 5:
                return ranges[4];
            case 6:
                return ranges[5];
            case 7:
                return ranges[6];
            case 8:
                return ranges[7];
            case 9:
                return ranges[8];
            case 10:
                return ranges[9];
        }
        return ranges[10];
    }

    /**
     * Asks for the current master key before a key change. Before the check it writes 10 to entry
     * 4 when keyType is 5, or 20 otherwise, and waits 200 ms. It then runs the two-step master key
     * check and loops until the callback sets MKok or clears ook. On a pass it opens
     * alertDialougeNewKey.
     */
    public void alertDialougeForChangeKey(final String keyName, final int keyType)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater4 = activity.getLayoutInflater();
        View dialoglayout = inflater4.inflate(R.layout.custom_layout, null);

        TextView nT = dialoglayout.findViewById(R.id.hintText);
        nT.setText("Enter Master Key: ");

        final EditText inputkey = dialoglayout.findViewById(R.id.input_key);
        inputkey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        inputkey.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button d_done = dialoglayout.findViewById(R.id.btn_c_done);
        Button d_cancle = dialoglayout.findViewById(R.id.btn_c_cancle);
        builder.setView(dialoglayout);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        /*Done Button Functionality*/
        d_done.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String key = inputkey.getText().toString();               /*Getting Master Key*/
                // The input filter caps the entry at four digits, and only an entry of exactly
                // four is checked; anything shorter goes to the error.
                if (!key.equals(""))
                {
                    if (key.length() == 4)
                    {
                        MK1 = key.substring(0, 2);
                        MK2 = key.substring(2, 4);
                        if (keyType == 5)
                        {
                            WriteValue(4, "10");

                        } else
                        {
                            WriteValue(4, "20");
                        }

                        try
                        {
                            // Leaves 200 ms between the entry 4 write and the master key write.
                            Thread.sleep(200);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        CheckMk = true;
                        WriteValue(0, MK1);
                        ook = true;
                        MKok = false;
                        // Loops on the click thread until the read callback passes the key (MKok)
                        // or fails it (ook set to false). stage must already be 0 when the check
                        // starts, because nothing here resets it.
                        while (ook)
                        {

                            if (MKok)
                            {
                                ook = false;
                                dialog.dismiss();
                                alertDialougeNewKey(keyName, keyType, key);
                            }
                        }


                        if (!MKok)
                        {
                            dialog.dismiss();
                            Snackbar.make(activity.findViewById(android.R.id.content), "Invalid Master Key...!", Snackbar.LENGTH_LONG).show();
                        }


                    } else
                    {
                        Snackbar.make(activity.findViewById(android.R.id.content), "Error: Wrong Key Input!", Snackbar.LENGTH_LONG).show();
                    }


                } else
                {
                    Snackbar.make(activity.findViewById(android.R.id.content), "Error: Wrong Key Input!", Snackbar.LENGTH_LONG).show();
                }


            }
        });

        /*Cancel Button Functionality*/
        d_cancle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Snackbar.make(activity.findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Collects the new key twice; both entries must match and be four characters long. keyType 4
     * starts a regular key change by writing newRK1 to entry 1, and keyType 5 starts a master key
     * change by writing newMK1 to entry 0; the callbacks finish the change. The dialog closes
     * without waiting for the device.
     */
    private void alertDialougeNewKey(final String keyName, final int keyType, final String MK)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater1 = activity.getLayoutInflater();
        View dialoglayout1 = inflater1.inflate(R.layout.dialog_new_keys, null);

        /* Two Texts and two Inputs */
        TextView newKeyTv = dialoglayout1.findViewById(R.id.newKeyTv);
        newKeyTv.setText("Enter New " + keyName);
        final EditText inputkey1 = dialoglayout1.findViewById(R.id.newKeyEt);

        TextView confirmKeyTv = dialoglayout1.findViewById(R.id.confirmKeyTv);
        confirmKeyTv.setText("Confirm New " + keyName);
        final EditText inputkey2 = dialoglayout1.findViewById(R.id.confirnKeyEt);

        Button d1_done = dialoglayout1.findViewById(R.id.btn_d_done);
        Button d1_cancle = dialoglayout1.findViewById(R.id.btn_d_cancle);

        builder.setView(dialoglayout1);

        final AlertDialog dialog1 = builder.create();
        dialog1.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog1.show();

        /*Done Button Functionality*/
        d1_done.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String M_K1 = inputkey1.getText().toString();
                String M_K2 = inputkey2.getText().toString();

                // This test sends input to the error only when the first field is empty and the
                // second is not. Other empty input passes here and is rejected by the match and
                // length test below.
                if (!(M_K1.equals("") && !M_K2.equals("")))
                {
                    if (M_K1.equals(M_K2) && inputkey1.getText().toString().length() == 4 && inputkey2.getText().toString().length() == 4)
                    {
                        if (keyType == 4)
                        {
                            newRK1 = M_K2.substring(0, 2);
                            newRK2 = M_K2.substring(2, 4);
                            OperationKeyChange = true;
                            RegularKeyChange = true;
                            stage = 0;
                            WriteValue(1, newRK1);
                        } else if (keyType == 5)
                        {
                            newMK1 = M_K1.substring(0, 2);
                            newMK2 = M_K2.substring(2, 4);
                            OperationKeyChange = true;
                            MasterKeyChange = true;
                            stage = 0;
                            WriteValue(0, newMK1);
                        }


                        /*End of Action*/
                        dialog1.dismiss();
                    } else
                    {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mActivity);
                        builder.setTitle("Error");
                        builder.setMessage("Key must be at least 4 characters long");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });
                        builder.show();
                    }

                } else
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mActivity);
                    builder.setTitle("Error");
                    builder.setMessage("Key must be at least 4 characters long");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
                    builder.show();
                }
            }
        });

        /*Cancel Button Functionality*/
        d1_cancle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Snackbar.make(activity.findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialog1.dismiss();
            }
        });

    }

    /**
     * Asks for the regular key and runs the key check with it, then loops until the callback
     * passes it (RKOk) or fails it (ook set to false). RK1 and RK2 take the typed halves before
     * the check and keep them even if it fails. On a pass UpdateRK stores the key; on a failure
     * errorString is shown. Input that is empty or not four characters reopens this dialog.
     */
    public void alertDialougeRk()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.custom_layout, null);
        TextView nT = dialoglayout.findViewById(R.id.hintText);

        nT.setText("Enter Regular Key");
        builder.setView(dialoglayout);

        final EditText inputkey = dialoglayout.findViewById(R.id.input_key);
        inputkey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        inputkey.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button d_done = dialoglayout.findViewById(R.id.btn_c_done);
        Button d_cancle = dialoglayout.findViewById(R.id.btn_c_cancle);
        builder.setView(dialoglayout);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        /*Done Button Functionality*/
        d_done.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String key = inputkey.getText().toString();
                if (!key.equals(""))
                {
                    if (key.length() == 4)
                    {
                        RK1 = key.substring(0, 2);
                        RK2 = key.substring(2, 4);

                        stage = 0;
                        WriteValue(1, RK1);
                        CheckRK = true;
                        WriteValue(1, RK2);
                        ook = true;

                        while (ook)
                        {
                            if (RKOk)
                            {
                                ook = false;
                                UpdateRK(key);
                                Snackbar.make(activity.findViewById(android.R.id.content), "Key Changed Successfully!", Snackbar.LENGTH_LONG).show();
                            }
                        }


                        if (!RKOk)
                        {
                            Snackbar.make(activity.findViewById(android.R.id.content), errorString, Snackbar.LENGTH_LONG).show();

                        } else
                        {
                            // Cleared after a pass so the next check starts from a failed state.
                            RKOk = false;
                        }

                        dialog.dismiss();
                    } else
                    {
                        Snackbar.make(activity.findViewById(android.R.id.content), "Error: Wrong Key Input!", Snackbar.LENGTH_LONG).show();
                        dialog.dismiss();
                        alertDialougeRk();
                    }

                } else
                {
                    Snackbar.make(activity.findViewById(android.R.id.content), "Error: Wrong Key Input!", Snackbar.LENGTH_LONG).show();
                    dialog.dismiss();
                    alertDialougeRk();
                }
            }
        });

        /*Cancel Button Functionality*/
        d_cancle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Snackbar.make(activity.findViewById(android.R.id.content), "Error: Key not inserted", Snackbar.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for a name of up to 10 characters, in a dialog that back press and outside touches
     * cannot dismiss. A non-empty name updates DeviceName, the stored record through UpdateName
     * and the name view on activity, and then tells the main screen.
     */
    public void alertDialougeChangeName()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        LayoutInflater inflaterN = activity.getLayoutInflater();
        View dialoglayoutN = inflaterN.inflate(R.layout.custom_layout, null);

        TextView tN = dialoglayoutN.findViewById(R.id.hintText);
        tN.setText("Enter Car Name");

        builder.setView(dialoglayoutN);
        final EditText inputkeyN = dialoglayoutN.findViewById(R.id.input_key);
        inputkeyN.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        inputkeyN.setInputType(InputType.TYPE_CLASS_TEXT);

        Button d_doneN = dialoglayoutN.findViewById(R.id.btn_c_done);
        final Button d_cancleN = dialoglayoutN.findViewById(R.id.btn_c_cancle);

        builder.setView(dialoglayoutN);

        final AlertDialog dialogN = builder.create();
        dialogN.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogN.show();

        /*Done Button Functionality*/
        d_doneN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String key = inputkeyN.getText().toString();
                if (!key.equals(""))
                {

                    DeviceName = key;
                    writeBugLogs("CarName: " + DeviceName);
                    UpdateName(key);
                    TextView tN = activity.findViewById(R.id.tv_carName);
                    tN.setText(DeviceName);
                    mActivity.UpdateName();
                    dialogN.dismiss();

                } else
                {
                    Snackbar.make(activity.findViewById(android.R.id.content), "Error: Wrong Name Input!", Snackbar.LENGTH_LONG).show();
                    dialogN.dismiss();

                }
            }
        });

        /*Cancel Button Functionality*/
        d_cancleN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Snackbar.make(activity.findViewById(android.R.id.content), "Error: Name not inserted", Snackbar.LENGTH_LONG).show();
                dialogN.dismiss();
            }
        });

    }

    /**
     * Builds the info dialog on the UI thread, because it is called from the read callback. The
     * name falls back to a fixed label when DeviceName is empty. The serial field shows the app's
     * DeviceName resource, and firmware and manufacturer come from infoList entries 3 and 5 as
     * decoded by the information chain.
     */
    public void alertDialougeDeviceInfo()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflaterN = activity.getLayoutInflater();
                View dialoglayoutN = inflaterN.inflate(R.layout.dialoge_info, null);

                TextView name = dialoglayoutN.findViewById(R.id.d_name);
                TextView serial = dialoglayoutN.findViewById(R.id.d_serial);
                TextView firmware = dialoglayoutN.findViewById(R.id.d_firmware);
                TextView manufac = dialoglayoutN.findViewById(R.id.d_manu);
                Button d_done = dialoglayoutN.findViewById(R.id.infobtnok);


                String nameText;
                if (DeviceName.isEmpty())
                {
                    nameText = "Rack Pro";
                } else
                {
                    nameText = DeviceName;
                }

                name.setText(nameText);
                serial.setText(mActivity.getString(R.string.DeviceName));
                firmware.setText(BytesToString(infoList.get(3).getValue()));
                manufac.setText(BytesToString(infoList.get(5).getValue()));


                builder.setView(dialoglayoutN);

                final AlertDialog dialogN = builder.create();
                dialogN.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialogN.show();

                /*Ok Button Functionality*/
                d_done.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        dialogN.dismiss();
                    }
                });
            }

        });
    }

    /**
     * Rewrites lastconnected as "<address>_<resource name>-<key>". This writer uses the resource
     * string, not the user's name.
     */
    private void UpdateRKinLastConnected(String key)
    {
        String DeviceName = mActivity.getString(R.string.DeviceName);
        String MacAddress = trimMac();
        sharedPref.writeValue("lastconnected", MacAddress + "_" + DeviceName + "-" + key);
    }

    /**
     * Keeps the lookup key and rewrites the value with the new name and the current key. carNum
     * follows, so a later UpdateRK keeps the new name.
     */
    private void UpdateName(String key)
    {
        String DeviceName = mActivity.getString(R.string.DeviceName);
        String RegularKey = trimRK();
        String MacAddress = trimMac();
        carNum = MacAddress + "_" + key + "-" + RegularKey;
        // The storage key keeps the "-1010" suffix, so isNewDevice finds the record again whatever
        // the current key is.
        sharedPref.writeValue(MacAddress + "_" + DeviceName + "-" + "1010", carNum);
    }

    /**
     * Keeps the lookup key and the current name, and replaces only the key part. carNum follows,
     * so a later UpdateName keeps the new key.
     */
    private void UpdateRK(String key)
    {
        String DeviceName = trimName();
        String MacAddress = trimMac();
        carNum = MacAddress + "_" + DeviceName + "-" + key;
        // Written under the same fixed key as in UpdateName, so the name and key changes update
        // one record.
        sharedPref.writeValue(MacAddress + "_" + mActivity.getString(R.string.DeviceName) + "-" + "1010", carNum);
    }

    /**
     * carNum has the form "<address>_<name>-<key>", and everything after the last '-' is the key,
     * as a name may hold a '-'. "AA:BB:CC:DD:EE:FF_My-Car-1234" gives "1234", and with no '-' the
     * whole string is returned.
     */
    public String trimRK()
    {
        int pos = 0;
        String str = carNum;
        for (int i = str.length() - 1; i >= 0; i--)
        {
            if (str.charAt(i) == '-')
            {
                pos = i + 1;
                break;
            }
        }
        return str.substring(pos, str.length());
    }

    /**
     * A Bluetooth address string is 17 characters long, so the first 17 characters of carNum are
     * the address.
     */
    public String trimMac()
    {
        return carNum.substring(0, 17);
    }

    /**
     * Returns the text from index 18, just past the address and '_', up to the last '-'.
     * "<17-character address>_My-Car-1234" gives "My-Car". carNum must have a '-' at index 18 or
     * later.
     */
    public String trimName()
    {
        int endName = 0;
        String str = carNum;

        for (int i = 0; i < str.length(); i++)
        {
            if (str.charAt(i) == '-')
            {
                endName = i;
            }
        }

        return str.substring(18, endName);
    }

    /**
     * Restores button states only when a GATT object exists and an initial read has completed,
     * since only then is isAllowed set.
     */
    public void onResume()
    {
        if (!(mGatt == null))
        {
            if (MainActivity.isAllowed)
            {
                RestoreStates();

            }
        }
    }

    /**
     * Ends the session: clears state, stops RSSI polling and closes the GATT, leaving mGatt null
     * so onResume and ReadValue do nothing until connect opens a new link. scheduleTask4Rsii must
     * exist, which is true once an initial read has completed.
     */
    public void onStop()
    {
        reInit_StaticVariable();
        scheduleTask4Rsii.shutdown();
        mGatt.disconnect();
        mGatt.close();
        mGatt = null;
    }

    /**
     * Drops the link but keeps the GATT object. It zeroes average_rssi so the next window is
     * treated as the first and its mean is not damped.
     */
    private void Disconnect()
    {
        average_rssi = 0;
        scheduleTask4Rsii.shutdown();
        mGatt.disconnect();

    }

    /**
     * Re-applies button states for cached entries that hold the listed codes. Entries with other
     * values set nothing, so the matching buttons keep whatever they show.
     */
    private void RestoreStates()
    {
        if (BytesToString(MainActivity.characteristicsModelList.get(6).getBluetoothGattCharacteristic().getValue()).equals("3"))
        {
            mActivity.SetButtonsState(0);
        }

        if (BytesToString(MainActivity.characteristicsModelList.get(7).getBluetoothGattCharacteristic().getValue()).equals("4"))
        {
            mActivity.SetButtonsState(1);
        }

        if (BytesToString(MainActivity.characteristicsModelList.get(8).getBluetoothGattCharacteristic().getValue()).equals("5"))
        {
            mActivity.SetButtonsState(2);
        }

        if (BytesToString(MainActivity.characteristicsModelList.get(9).getBluetoothGattCharacteristic().getValue()).equals("7"))
        {
            mActivity.SetButtonsState(3);
        }

        if (BytesToString(MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().getValue()).equals("18"))
        {
            mActivity.SetButtonsState(6);
        }

        if (BytesToString(MainActivity.characteristicsModelList.get(12).getBluetoothGattCharacteristic().getValue()).equals("14"))
        {
            mActivity.SetButtonsState(8);
        }

        if (BytesToString(MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().getValue()).equals("14")
                && BytesToString(MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().getValue()).equals("16"))
        {
            mActivity.SetButtonsState(10);
        }

    }


    /**
     * Strips the brackets from Arrays.toString output for one byte: "[5]" gives "5" and "[14]"
     * gives "14". Any other length gives null, for example "[114]" or "[-56]" for bytes above 99
     * or below -9, and also output for several bytes.
     */
    private String TrimValue(String temp)
    {
        String changed = temp;
        if (temp.length() == 3)
        {
            changed = changed.substring(1, 2);
        } else
        {
            if (temp.length() == 4)
            {
                changed = changed.substring(1, 3);
            } else
            {
                changed = null;
            }
        }
        return changed;
    }

    /*Writes the default timer once after the car type has been set*/
    private void writeTimmer()
    {
        if (MainActivity.isFirstOnce)
        {
            MainActivity.isFirstOnce = false;
            int Timmer = 1;/*Default Timer*/
            // Entry 28 is set to "1" only in the cache, while entry 27 gets the value 1 through a
            // queued operation that starts with the regular key.
            MainActivity.characteristicsModelList.get(28).getBluetoothGattCharacteristic().setValue("" + Timmer);

            MainActivity.Operation = true;
            MainActivity.NumberOfOper = 1;
            MainActivity.characteristicsModelList.get(27).setOperation(true);
            MainActivity.characteristicsModelList.get(27).setOperationValue("" + Timmer);
            WriteValue(1, RK1);


        }
    }

    /**
     * The choice, 0 to 3 (the stored proxSS level, 1 to 4, less one), picks the start and stop
     * levels for getRange. Choice 3 gives levels 5 and 9, whose thresholds are ranges[4] and
     * ranges[8]. Other values behave like 0.
     */
    private void SetStartStopRages(int x)
    {
        switch (x)
        {
            case 0:
                startProximity = 2;
                stopProximity  = 7;
                break;
            case 1:
                startProximity = 3;
                stopProximity  = 8;
                break;
            case 2:
                startProximity = 4;
                stopProximity  = 8;
                break;
            case 3:
                startProximity = 5;
                stopProximity  = 9;
                break;
            default:
                startProximity = 2;
                stopProximity  = 7;
                break;
        }
    }

    /**
     * The choice, 0 to 3 (the stored proxLU level, 1 to 4, less one), picks the unlock and lock
     * levels. Choice 2 gives 6 and 8, whose thresholds are ranges[5] and ranges[7]. Other values
     * behave like 0.
     */
    private void SetLockUnlockRages(int i)
    {
        switch (i)
        {
            case 0:
                unlockProximity = 4;
                lockProximity   = 8;
                break;
            case 1:
                unlockProximity = 5;
                lockProximity   = 8;
                break;
            case 2:
                unlockProximity = 6;
                lockProximity   = 8;
                break;
            case 3:
                unlockProximity = 6;
                lockProximity   = 9;
                break;
            default:
                unlockProximity = 4;
                lockProximity   = 8;
                break;
        }
    }

    /**
     * Decodes cached bytes as UTF-8. An unset value gives "-", which matches none of the numeric
     * codes compared elsewhere.
     */
    private String BytesToString(byte[] value)
    {
        String finalString = "";
        if (value != null)
        {
            try
            {
                finalString = new String(value, "UTF-8");
                return finalString;
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        } else
        {
            finalString = "-";
        }

        return finalString;
    }

    /**
     * Sends a debug line to the Bugfender remote log under the tag "RP_2".
     */
    private void writeBugLogs(String value)
    {
        Bugfender.d("RP_2", value);
    }

}

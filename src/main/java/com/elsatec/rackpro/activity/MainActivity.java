/*
 * Runs the main screen of a Bluetooth LE vehicle controller. It finds and connects to a device,
 * shows the state read from the device's GATT characteristics on the buttons and status bar, and
 * turns taps into characteristic writes. Every command follows the same pattern: flag entries of
 * the shared static characteristicsModelList at fixed positions with setOperation and
 * setOperationValue, put their count in NumberOfOper, set Operation, then call
 * mBluetoothModel.WriteValue. ConnectionHelper decides how to connect and answers through
 * connectionHelperCallback. SetButtonsState and setBottomBarStatus take numeric codes and post
 * view changes to the UI thread. Mode, location and per-device records are kept in SharedPref,
 * with device-specific keys built from the device address.
 */
package com.elsatec.rackpro.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elsatec.rackpro.BatteryLevelbroadcast;
import com.elsatec.rackpro.BleScanDevices;
import com.elsatec.rackpro.BluetoothDistance;
import com.elsatec.rackpro.BluetoothModel;
import com.elsatec.rackpro.Characteristics_Model;
import com.elsatec.rackpro.ConnectionHelper;
import com.elsatec.rackpro.ConnectionHelperListener;
import com.elsatec.rackpro.NotificationModel;
import com.elsatec.rackpro.R;
import com.elsatec.rackpro.SharedPref;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered in onCreate as the drawer's item listener and in init as the ConnectionHelper
 * listener, so navigation taps and connection decisions both arrive in this class.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ConnectionHelperListener {
    /**
     * Device currently connected, or null for none. init and SetButtonsState(13) set it back to
     * null. The mode switch, RemoteMode, AppMode and RestoreMode build SharedPref keys from its
     * address, so they need a live connection.
     */
    public static BluetoothDevice connectedWith;
    /**
     * Number of characteristicsModelList entries flagged for the pending write. Each command sets
     * it just before WriteValue; for example, proximity-on starts at 2 and can rise to 4.
     */
    public static int NumberOfOper;
    /**
     * This class sets it true before every write; the only place here that sets it false is init.
     */
    public static boolean Operation;
    public static boolean OperationFeedback;
    /**
     * Nullable binding, so ButterKnife does not fail if the layout lacks this view.
     */
    @Nullable
    @BindView(R.id.btnEnginekill)
    Button btnEngineKill;
    public static boolean OffOperation;
    public static boolean OnStartOperation;
    public static boolean OffStartOperation;
    public static boolean isAllowed;
    /**
     * Characteristic models addressed by fixed index, for example 6 for lock, 7 for unlock and 29
     * for the value that picks the button style. init replaces it with an empty list, and most
     * click handlers check isEmpty before indexing into it.
     */
    public static List<Characteristics_Model> characteristicsModelList;
    /**
     * init starts it at -1; RemoteMode and AppMode set it immediately before their write.
     */
    public static int ModeSwitch;//1 app, 2 remote
    /**
     * mainProximity is set when proximity is turned on. init starts fromProximityStart as false
     * and the stop, lock and unlock flags as true; the manual commands below clear the matching
     * flag.
     */
    public static boolean mainProximity;
    public static boolean fromProximityStart;
    public static boolean fromProximityStop;
    public static boolean fromProximityLock;
    public static boolean fromProximityUnlock;
    /**
     * Gates the agreement dialog and the first automatic connection. The dialog's OK button clears
     * it.
     */
    public static boolean isFirstOnce;
    /**
     * Set true whenever the user toggles engine kill by long press.
     */
    public static boolean EngineKillManual;
    /**
     * Scan result count that ScanBleDEvices reads once its scan window ends. init and the
     * disconnect state reset it to 0.
     */
    public static int DeviceCount;
    /**
     * One-shot flag: when set, the next accessory-on or all-off icon update uses the push-style
     * drawable and clears it.
     */
    public static boolean AccBtnType;
    /**
     * init uses it to choose BluetoothDistance's min ranges for 0 and its max ranges for 1.
     */
    public static int api;//0 for SDK 22 and below, 1 for above
    /**
     * Bound by ButterKnife, then looked up again inside the toolbar in onCreate.
     */
    @BindView(R.id.carName)
    TextView CarName;
    @BindView(R.id.text_rssi)
    TextView rssiText;
    @BindView(R.id.statusBar)
    TextView status;
    @BindView(R.id.cars_detail)
    LinearLayout settings;
    @BindView(R.id.btnStart)
    Button btnStart;
    @BindView(R.id.btnSecure)
    Button btnSecurity;
    @BindView(R.id.btnProximity)
    Button btnProximity;
    @BindView(R.id.btnLock)
    Button btnLock;
    @BindView(R.id.btnUnlock)
    Button btnUnlock;
    @BindView(R.id.btnSharekey)
    Button btnShareKey;
    @BindView(R.id.btnPark)
    Button btnPark;
    @BindView(R.id.btnTrunk)
    Button btnTrunk;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * These flags mirror the device state shown on the buttons. They are written only inside
     * SetButtonsState runnables, so they change when the posted runnable runs, not when
     * SetButtonsState is called.
     */
    private boolean isAccOn;
    private boolean isPowerOn;
    private boolean isAutoLock;
    private boolean isProximity;
    private boolean isEngineKill;
    private BluetoothModel mBluetoothModel;
    /**
     * One-shot tap actions for the status bar. setBottomBarStatus sets them (2 and 4 set reScan, 6
     * sets multiCar, 5 sets turnBluetoothOn), and statusClick clears each one as it acts on it.
     */
    private boolean isStart;
    private boolean reScan;
    private boolean multiCar;
    private boolean turnBluetoothOn;
    /**
     * Prefix for the "Activating" and "Activated" texts of status codes 9 and 10, so it must be
     * set before either code is requested.
     */
    private String statusString;
    private Context context;
    /**
     * RSSI thresholds from BluetoothDistance. setRssi reads indices 0 to 10, so the array needs at
     * least eleven entries.
     */
    private int[] ranges;
    private Activity activity;
    private boolean registerRec;
    private BroadcastReceiver mReceiver;
    /**
     * True after AfterConnectionEstablish and false after the disconnect state. While false, the
     * drawer opens only the About page.
     */
    private boolean isNavListner;
    /**
     * Device passed in by ConnectionHelper, reused when the user taps to re-scan after a
     * disconnect or a failed scan.
     */
    private BluetoothDevice lastConnectedWith;
    /**
     * True from onStop until onResume. It keeps the Bluetooth-off receiver from opening the enable
     * prompt while the screen is not in front.
     */
    private boolean isInactive;
    private FusedLocationProviderClient mFusedLocationClient;
    private ConnectionHelper connectionHelper;
    private SharedPref sharedPref;
    /**
     * "App" or "Remote". RestoreMode loads it per device and the drawer radio listener writes it.
     */
    private String Mode;
    /**
     * setMode makes the drawer sync its radio buttons to Mode once per connection;
     * AfterConnectionEstablish clears it for the next one.
     */
    private boolean setMode;
    private NavigationView navigationView;
    /**
     * Stays false while the drawer sync checks a radio button, so the change listener ignores
     * checks made by code rather than by the user.
     */
    private boolean isDrawerFirst;
    /**
     * Car type picked in getCarType (1 for push start, 0 for self start) and read by
     * confirmCarType.
     */
    private int carType;
    private RadioGroup radioGroup;
    private Button btnBuy;

    /**
     * Firmware string fetched when the status becomes Connected. startClick compares it with "1.3"
     * to choose its command set, so it must be set before a long press.
     */
    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Nothing on this screen works without BLE, so the activity finishes. The return stops the
        // rest of onCreate from running on a finishing activity.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            writeBugLogs("BLE Not Supported");
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // api becomes 0 up to LOLLIPOP_MR1 and 1 above it, which later selects the RSSI range
        // table in init.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            api = 0;
        } else {
            api = 1;
        }
        writeBugLogs("API Version " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.Black));
        }

        // The toolbar hosts the car-name area; tapping it opens Profile, the car selection screen.
        Toolbar toolbar = findViewById(R.id.toolbar);
        settings = toolbar.findViewById(R.id.cars_detail);
        CarName = toolbar.findViewById(R.id.carName);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Profile opens only while Bluetooth is enabled; otherwise a snackbar asks the
                // user to turn it on first.
                if (mBluetoothAdapter.isEnabled()) {
                    writeBugLogs("Select Car");
                    startActivity(new Intent(MainActivity.this, Profile.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    Snackbar.make(activity.findViewById(android.R.id.content), "Turn Bluetooth On First", Snackbar.LENGTH_LONG).show();
                }
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // On the first drawer opening after a connection, checks the radio button that matches
            // Mode. isDrawerFirst becomes true only afterwards, so the listener calls triggered by
            // setChecked are ignored. A Mode other than "App" or "Remote" leaves both buttons as
            // they are.
            public void onDrawerOpened(View drawerView) {
                if (!setMode && connectedWith != null) {
                    setMode = true;
                    if (Mode.equals("App")) {
                        RadioButton radioButton = radioGroup.findViewById(R.id.rb_app);
                        radioButton.setChecked(true);
                    }
                    if (Mode.equals("Remote")) {
                        RadioButton radioButton = radioGroup.findViewById(R.id.rb_remote);
                        radioButton.setChecked(true);
                    }
                    isDrawerFirst = true;
                }
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        try {
            // From Marshmallow on, BLE scanning needs location turned on, so the location settings
            // screen opens when the system location mode is off. A missing setting is only
            // printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        requestPermission();
        // init must run before the receiver block and the listeners below, because it creates
        // radioGroup, btnBuy and sharedPref, which they use.
        init();
        if (!registerRec) {
            registerRec = true;
            mReceiver = new BatteryLevelbroadcast();
            // Listens for Bluetooth adapter state changes through mBluetoothReceiver and for
            // battery changes through a BatteryLevelbroadcast.
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mBluetoothReceiver, intentFilter);
            this.registerReceiver(this.mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        if (isFirstOnce) {
            Agreement();
        }

        // Acts only after the drawer sync has set isDrawerFirst, so only user taps switch the
        // mode.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (isDrawerFirst) {
                    RadioButton radioButton = findViewById(checkedId);
                    // Selecting App shows "App Mode Activating", sends the App-mode writes, then
                    // saves "App" under the device's address plus "mode".
                    if (radioButton.getText().toString().equals("App")) {
                        writeBugLogs("Switch to App Mode");
                        statusString = "App Mode";
                        setBottomBarStatus(9);
                        AppMode();
                        sharedPref.writeValue(connectedWith.getAddress() + "mode", "App");
                        Mode = "App";
                    } else if (radioButton.getText().toString().equals("Remote") || radioButton.getText().toString().equals("Key")) {
                        writeBugLogs("Switch to Remote Mode");
                        statusString = "Remote Mode";
                        setBottomBarStatus(9);
                        // Records the four settings as "1" or "0" joined by "_" before switching.
                        // For example, if only entry 25 reads "18" and entry 24 reads "16", the
                        // result is "1_0_1_0". It must be saved before RemoteMode runs, because
                        // both RemoteMode and AppMode read it back at positions 0, 2, 4 and 6.
                        String p1 = BytesToString(characteristicsModelList.get(25).getBluetoothGattCharacteristic().getValue()).equals("18") ? "1" : "0";
                        String p2 = BytesToString(characteristicsModelList.get(22).getBluetoothGattCharacteristic().getValue()).equals("12") ? "1" : "0";
                        String p3 = BytesToString(characteristicsModelList.get(24).getBluetoothGattCharacteristic().getValue()).equals("16") ? "1" : "0";
                        String p4 = BytesToString(characteristicsModelList.get(23).getBluetoothGattCharacteristic().getValue()).equals("14") ? "1" : "0";
                        sharedPref.writeValue(connectedWith.getAddress() + "SAP", p1 + "_" + p2 + "_" + p3 + "_" + p4);
                        sharedPref.writeValue(connectedWith.getAddress() + "mode", "Remote");
                        Mode = "Remote";
                        RemoteMode();
                    }
                    // The drawer closes after either switch so the status bar progress is visible.
                    drawer.closeDrawer(GravityCompat.START);
                }
            }
        });

        // The buy item opens its page in a browser and closes the drawer.
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplebrand.example/buy"));
                startActivity(intent);
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Resets every state field to its disconnected value, gets the drawer action views and
     * helpers, makes the buttons unclickable, and, if Bluetooth is already on, asks
     * ConnectionHelper how to connect.
     */
    void init() {
        subscribeToTopic();
        characteristicsModelList = new ArrayList<>();
        carType = 0;
        DeviceCount = 0;
        statusString = "";
        ModeSwitch = -1;
        reScan = false;
        multiCar = false;
        isAccOn = false;
        registerRec = false;
        mainProximity = false;
        isPowerOn = false;
        setMode = false;
        isStart = false;
        turnBluetoothOn = false;
        isAutoLock = false;
        isEngineKill = false;
        isProximity = false;
        EngineKillManual = false;
        lastConnectedWith = null;
        isInactive = false;
        isFirstOnce = false;
        connectedWith = null;
        fromProximityStart = false;
        isDrawerFirst = false;
        // The application context lives longer than this activity and is used for SharedPref.
        context = getApplicationContext();
        status.setClickable(false);
        // radioGroup and btnBuy are the action views of drawer menu items, so ButterKnife cannot
        // bind them and they are fetched from the menu.
        radioGroup = (RadioGroup) navigationView.getMenu().findItem(R.id.nav_switch).getActionView();
        btnBuy = (Button) navigationView.getMenu().findItem(R.id.nav_buy).getActionView();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        Operation = false;
        OffOperation = false;
        OnStartOperation = false;
        activity = this;
        fromProximityLock = true;
        fromProximityUnlock = true;
        fromProximityStop = true;
        isNavListner = false;
        sharedPref = new SharedPref(context);
        // Buttons stay unclickable until AfterConnectionEstablish or a Connected status turns them
        // back on.
        DisableClick();

        // api 0 takes getMinRanges and api 1 takes getMaxRanges, which sets the thresholds setRssi
        // compares against.
        BluetoothDistance bluetoothDistance = new BluetoothDistance();
        if (api == 0) {
            ranges = bluetoothDistance.getMinRanges();
        } else {
            ranges = bluetoothDistance.getMaxRanges();
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The trunk button is shown only when the stored "trunk" flag equals "1"; onResume
        // refreshes this later.
        if (sharedPref.readValue("trunk", "0").equals("1")) {
            btnTrunk.setVisibility(View.VISIBLE);
        }

        // The BluetoothModel singleton is handed this activity through intilizeConstants before
        // any connection attempt.
        mBluetoothModel = BluetoothModel.getInstance();
        connectionHelper = new ConnectionHelper(this);
        mBluetoothModel.intilizeConstants(MainActivity.this);
        writeBugLogs("Initialized");
        getLocation();
        // With Bluetooth already on, ConnectionHelper chooses between scanning and reconnecting;
        // its answer comes back in connectionHelperCallback. When Bluetooth is off, connecting
        // waits for onActivityResult or a status bar tap.
        if (mBluetoothAdapter.isEnabled()) {
            if (!isFirstOnce) {
                connectionHelper.decideForConnection(null);
            }
        }
    }

    /**
     * Scans for 1.5 seconds, then acts on DeviceCount rather than the list size. One device is
     * connected at once. Several devices show the multi-car status, and after another 300 ms only
     * a device whose address matches the stored last-connected address is connected. With no match
     * nothing connects and the status bar stays on "tap to select".
     */
    public void ScanBleDEvices() {
        setBottomBarStatus(0);
        writeBugLogs("Start Scanning");
        final List<BluetoothDevice> DevicesList = new ArrayList<>();
        final BleScanDevices bleScanDevices = new BleScanDevices(DevicesList, 0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bleScanDevices.StopScan();
                if (DeviceCount == 1) {
                    writeBugLogs("Single Device Found");
                    mBluetoothModel.SetFoundDevice(DevicesList.get(0));
                } else if (DeviceCount > 1) {
                    setBottomBarStatus(6);
                    writeBugLogs("Multi Device Found");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < DevicesList.size(); i++) {
                                // trimMac returns null when no address is stored, so the inner
                                // check skips every device in that case.
                                String mac = trimMac();
                                if (mac != null) {
                                    if (mac.equals(DevicesList.get(i).getAddress())) {
                                        writeBugLogs("Connecing with lastconnected");
                                        mBluetoothModel.SetFoundDevice(DevicesList.get(i));
                                        break;
                                    }
                                }
                            }
                        }
                    }, 300);
                } else if (DeviceCount < 1) {
                    // Zero devices shows the red status, which sets reScan so a tap retries.
                    setBottomBarStatus(4);
                }
            }
        }, 1500);
    }

    /**
     * Takes the first 17 characters, the length of a colon-separated address, from the stored
     * "lastconnected" record. It returns null when that record still holds the default
     * placeholder.
     */
    public String trimMac() {
        writeBugLogs("trim Mac");
        String mac = (sharedPref.readValue("lastconnected", "00:00:00:00:00:00_" + getString(R.string.DeviceName) + "-1010")).substring(0, 17);
        if (mac.equals("00:00:00:00:00:00")) {
            return null;
        } else {
            return mac;
        }
    }

    /**
     * Request code 1 is the enable-Bluetooth prompt started from the receiver, statusClick and
     * Agreement. On success it connects again; if a device was still marked connected, the model
     * is stopped and the disconnect state applied first, and ConnectionHelper is asked again only
     * after 2 seconds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (!isFirstOnce) {
                    writeBugLogs("Bluetooth is On");
                    if (connectedWith == null) {
                        connectionHelper.decideForConnection(null);
                    } else {
                        mBluetoothModel.onStop();
                        SetButtonsState(13);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectionHelper.decideForConnection(null);
                            }
                        }, 2000);
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // If the user declines, the status shows Bluetooth off, which makes the next tap
                // repeat the prompt.
                writeBugLogs("Bluetooth is Off");
                setBottomBarStatus(5);
            }
        }
    }

    /**
     * Reacts only to the adapter turning off, and prompts for enabling only while the activity is
     * in front. Otherwise onResume handles the off state when the screen returns.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {  //Bluetooth state Changed
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (!isInactive) {
                            setBottomBarStatus(5);
                            writeBugLogs("Turn Bluetooth on Popup");
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, 1);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Sends a single operation: entry 6 gets "10", and fromProximityLock is cleared before the
     * write.
     */
    @OnClick(R.id.btnLock)
    void lockClick() {
        if (!characteristicsModelList.isEmpty()) {
            writeBugLogs("Lock Clicked");
            Operation = true;
            fromProximityLock = false;
            characteristicsModelList.get(6).setOperation(true);
            characteristicsModelList.get(6).setOperationValue("10");
            NumberOfOper = 1;
            mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
        }
    }

    /**
     * Same pattern as lock, using entry 7 and fromProximityUnlock.
     */
    @OnClick(R.id.btnUnlock)
    void unlockClick() {
        if (!characteristicsModelList.isEmpty()) {
            writeBugLogs("Unock Clicked");
            Operation = true;
            fromProximityUnlock = false;
            characteristicsModelList.get(7).setOperation(true);
            characteristicsModelList.get(7).setOperationValue("10");
            NumberOfOper = 1;
            mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
        }
    }

    /**
     * Short press on the start button steps through accessory and power states. It runs only in
     * App mode with engine kill off, and its branches depend on isAccOn, isPowerOn and entry 29's
     * text ("11" or "12").
     */
    @OnClick(R.id.btnStart)
    void accPowerClick() {
        if (!characteristicsModelList.isEmpty() && Mode.equals("App") && !isEngineKill) {
            // With the accessory already on and entry 29 reading "11", the first press turns power
            // on through entry 9. A later press with power on but not started turns both 8 and 9
            // off with "0", which sets NumberOfOper to 2.
            if (isAccOn) {
                if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("11")) {
                    if (!isPowerOn) {
                        writeBugLogs("Power On Clicked");
                        Operation = true;
                        characteristicsModelList.get(9).setOperation(true);
                        characteristicsModelList.get(9).setOperationValue("10");
                        NumberOfOper = 1;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                    } else if (isAccOn && isPowerOn && !isStart) {
                        writeBugLogs("Acc/Power off Clicked");
                        Operation = true;
                        characteristicsModelList.get(8).setOperation(true);
                        characteristicsModelList.get(9).setOperation(true);
                        characteristicsModelList.get(8).setOperationValue("0");
                        characteristicsModelList.get(9).setOperationValue("0");
                        NumberOfOper = 2;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                    }
                } else if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12")) {
                    writeBugLogs("Acc Off Clicked");
                    Operation = true;
                    fromProximityStart = false;
                    characteristicsModelList.get(8).setOperation(true);
                    characteristicsModelList.get(8).setOperationValue("0");
                    NumberOfOper = 1;
                    mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                }
            } else {
                writeBugLogs("Acc On Clicked");
                Operation = true;
                characteristicsModelList.get(8).setOperation(true);
                characteristicsModelList.get(8).setOperationValue("10");
                NumberOfOper = 1;
                mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12")) {
                    fromProximityStop = false;
                }
            }
        }
    }

    /**
     * Long press starts or stops the engine. Returning true marks the long click as handled, so
     * the short-click handler does not also run for the same press.
     */
    @OnLongClick(R.id.btnStart)
    boolean startClick() {
        if (Mode.equals("App") && !isEngineKill) {
            writeBugLogs("Start Car Clicked");
            // For entry 29 reading "11": when already started, firmware other than "1.3" turns 8
            // and 9 off, while "1.3" sends one write of "20" to entry 27.
            if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("11")) {
                if (isAccOn && isPowerOn && isStart) {
                    if (!version.equals("1.3")) {
                        Operation = true;
                        characteristicsModelList.get(8).setOperation(true);
                        characteristicsModelList.get(9).setOperation(true);
                        characteristicsModelList.get(8).setOperationValue("0");
                        characteristicsModelList.get(9).setOperationValue("0");
                        NumberOfOper = 2;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                    } else {
                        Operation = true;
                        characteristicsModelList.get(27).setOperation(true);
                        characteristicsModelList.get(27).setOperationValue("20");
                        NumberOfOper = 1;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                    }
                    fromProximityStart = false;
                } else {
                    // This check and the firmware checks below are independent, so with both flags
                    // on and firmware other than "1.3", only this write is sent, because neither
                    // inner condition holds.
                    if (isAccOn && isPowerOn) {
                        Operation = true;
                        characteristicsModelList.get(10).setOperation(true);
                        characteristicsModelList.get(10).setOperationValue("10");
                        NumberOfOper = 1;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                    }
                    if (!version.equals("1.3")) {
                        if (isAccOn && !isPowerOn) {
                            Operation = true;
                            characteristicsModelList.get(9).setOperation(true);
                            characteristicsModelList.get(10).setOperation(true);
                            characteristicsModelList.get(9).setOperationValue("10");
                            characteristicsModelList.get(10).setOperationValue("10");
                            NumberOfOper = 2;
                            mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        }
                        if (!isAccOn && !isPowerOn) {
                            Operation = true;
                            characteristicsModelList.get(8).setOperation(true);
                            characteristicsModelList.get(9).setOperation(true);
                            characteristicsModelList.get(10).setOperation(true);
                            characteristicsModelList.get(8).setOperationValue("10");
                            characteristicsModelList.get(9).setOperationValue("10");
                            characteristicsModelList.get(10).setOperationValue("10");
                            NumberOfOper = 3;
                            mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        }
                    } else {
                        Operation = true;
                        characteristicsModelList.get(27).setOperation(true);
                        characteristicsModelList.get(27).setOperationValue("15");
                        NumberOfOper = 1;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                    }
                    fromProximityStop = false;
                }
            } else if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12")) {
                if (isAccOn) {
                    Operation = true;
                    characteristicsModelList.get(31).setOperation(true);
                    characteristicsModelList.get(31).setOperationValue("10");
                    NumberOfOper = 1;
                    mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SetButtonsState(2);
                        }
                    }, 2500);
                }
                fromProximityStop = false;
            }
        }
        return true;
    }

    /**
     * Toggles entry 25 based on isAutoLock: "20" when it is on, "10" when it is off. isAutoLock
     * itself changes only when SetButtonsState(6) or (7) runs.
     */
    @OnClick(R.id.btnSecure)
    void securityClick() {
        if (!characteristicsModelList.isEmpty())
            if (isAutoLock) {
                writeBugLogs("Security Off Clicked");
                Operation = true;
                characteristicsModelList.get(25).setOperation(true);
                characteristicsModelList.get(25).setOperationValue("20");
                NumberOfOper = 1;
                mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
            } else {
                writeBugLogs("Security On Clicked");
                Operation = true;
                characteristicsModelList.get(25).setOperation(true);
                characteristicsModelList.get(25).setOperationValue("10");
                NumberOfOper = 1;
                mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
            }
    }

    @OnLongClick(R.id.btnEnginekill)
    boolean engineKillClick() {
        if (!characteristicsModelList.isEmpty()) {
            writeBugLogs("Engine Kill Clicked");
            if (isEngineKill) {
                btnStart.setEnabled(true);
                if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("11")) {
                    SetButtonsState(5);
                } else {
                    SetButtonsState(14);
                }
                Operation = true;
                characteristicsModelList.get(12).setOperation(true);
                characteristicsModelList.get(12).setOperationValue("20");
                NumberOfOper = 1;
                EngineKillManual = true;
                mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
            } else {
                btnStart.setEnabled(false);
                if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("11")) {
                    SetButtonsState(5);
                } else {
                    SetButtonsState(14);
                }
                Operation = true;
                characteristicsModelList.get(12).setOperation(true);
                characteristicsModelList.get(12).setOperationValue("10");
                NumberOfOper = 1;
                EngineKillManual = true;
                mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
            }
        }
        return true;
    }

    @OnClick(R.id.btnProximity)
    void proximityClick(View view) {
        if (!characteristicsModelList.isEmpty()) {
            if (isProximity) {
                writeBugLogs("Proximity Off Clicked");
                Operation = true;
                characteristicsModelList.get(23).setOperation(true);
                characteristicsModelList.get(24).setOperation(true);
                characteristicsModelList.get(23).setOperationValue("20");
                characteristicsModelList.get(24).setOperationValue("20");
                NumberOfOper = 2;
                mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
            } else {
                writeBugLogs("Proximity On Clicked");
                mainProximity = true;
                Operation = true;
                characteristicsModelList.get(23).setOperation(true);
                characteristicsModelList.get(24).setOperation(true);
                characteristicsModelList.get(23).setOperationValue("10");
                characteristicsModelList.get(24).setOperationValue("10");
                NumberOfOper = 2;
                if (BytesToString(characteristicsModelList.get(22).getBluetoothGattCharacteristic().getValue()).equals("13")) {
                    characteristicsModelList.get(22).setOperation(true);
                    characteristicsModelList.get(22).setOperationValue("10");
                    ++NumberOfOper;
                }
                if (BytesToString(characteristicsModelList.get(25).getBluetoothGattCharacteristic().getValue()).equals("19")) {
                    characteristicsModelList.get(25).setOperation(true);
                    characteristicsModelList.get(25).setOperationValue("10");
                    ++NumberOfOper;
                }
                mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
            }
        }
    }

    @OnClick(R.id.btnSharekey)
    void shareClick() {
        if (!characteristicsModelList.isEmpty()) {
            writeBugLogs("ShareKey Clicked");
            EnableClick();
            RestoreMode();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ExampleCompany");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Regular Key: " + trimRK() + " Parked Location: https://maps.google.com/maps?q=" + sharedPref.readValue("latitude", "0.00") + "," + sharedPref.readValue("longitude", "0.00"));
            startActivity(Intent.createChooser(sendIntent, "ExampleBrand Key Share"));
        }
    }

    /**
     * Single write of "10" to entry 30. The button is visible only when the stored "trunk" flag is
     * "1".
     */
    @OnClick(R.id.btnTrunk)
    void trunkClick() {
        if (!characteristicsModelList.isEmpty()) {
            writeBugLogs("Trunk Clicked");
            Operation = true;
            characteristicsModelList.get(30).setOperation(true);
            characteristicsModelList.get(30).setOperationValue("10");
            NumberOfOper = 1;
            mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
        }
    }

    /**
     * Same EnableClick and RestoreMode steps as sharing, then opens the parked-location screen.
     */
    @OnClick(R.id.btnPark)
    void parkClick() {
        if (!characteristicsModelList.isEmpty()) {
            writeBugLogs("ParkLocaction Clicked");
            EnableClick();
            RestoreMode();
            startActivity(new Intent(this, ParkLocation.class));
        }
    }

    /**
     * The status bar is clickable only in the states that set one of these flags, and each flag is
     * cleared as it is handled. A re-scan reconnects lastConnectedWith, or shows "no device" again
     * if ConnectionHelper never supplied one.
     */
    @OnClick(R.id.statusBar)
    void statusClick() {
        if (reScan) {
            writeBugLogs("Re-scanning");
            reScan = false;
            if (mBluetoothAdapter.isEnabled()) {
                if (lastConnectedWith != null) {
                    mBluetoothModel.SetFoundDevice(lastConnectedWith);
                } else {
                    setBottomBarStatus(4);
                }
            }
        }
        if (multiCar) {
            writeBugLogs("MultiCars");
            multiCar = false;
            startActivity(new Intent(this, Profile.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        if (turnBluetoothOn) {
            writeBugLogs("Tap for Bluetooth On");
            turnBluetoothOn = false;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1);
        }
    }

    /**
     * Moving the task to the back keeps this activity, and the connection it drives, alive instead
     * of finishing it.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Gets the adapter again on every return. If Bluetooth went off while away, the model is
     * stopped only when a device was connected, and the disconnect state is applied.
     */
    @Override
    protected void onResume() {
        isInactive = false;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            setBottomBarStatus(5);
            if (connectedWith != null) {
                mBluetoothModel.onStop();
            }
            SetButtonsState(13);
        }
        // The trunk button is refreshed from SharedPref only when isAllowed is set, so the setting
        // can change while another screen is in front.
        if (isAllowed) {
            writeBugLogs("onResume Show trunk btn");
            if (sharedPref.readValue("trunk", "0").equals("1")) {
                btnTrunk.setVisibility(View.VISIBLE);
            } else {
                btnTrunk.setVisibility(View.GONE);
            }
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Marks the screen as inactive for the Bluetooth receiver and refreshes the stored location on
     * the way out.
     */
    @Override
    protected void onStop() {
        writeBugLogs("Activity Stoped");
        isInactive = true;
        getLocation();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (registerRec) {
            unregisterReceiver(mBluetoothReceiver);
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * Before a connection only About responds. The security and proximity settings pages open only
     * in App mode. Setting menu_none clears the highlighted item, and the drawer is closed in
     * every case.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        writeBugLogs("Nav item Selected");
        if (isNavListner) {
            if (id == R.id.nav_keys) {
                startActivity(new Intent(this, KeysActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else if (id == R.id.nav_scurity) {
                if (Mode.equals("App")) {
                    startActivity(new Intent(this, Security.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    Snackbar.make(activity.findViewById(android.R.id.content), "Can't view these settings in Remote Mode.", Snackbar.LENGTH_LONG).show();
                }
            } else if (id == R.id.nav_proximity) {
                if (Mode.equals("App")) {
                    startActivity(new Intent(this, ProximityLockUnlock.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    Snackbar.make(activity.findViewById(android.R.id.content), "Can't view these settings in Remote Mode.", Snackbar.LENGTH_LONG).show();
                }
            } else if (id == R.id.nav_device_settings) {
                startActivity(new Intent(this, Device_Settings.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else if (id == R.id.nav_about) {
                startActivity(new Intent(this, AboutUs.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        } else {
            if (id == R.id.nav_about) {
                startActivity(new Intent(this, AboutUs.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
        navigationView.setCheckedItem(R.id.menu_none);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends the Remote-mode writes in one batch. Entry 7 gets "10" and entry 12 gets "20", so
     * NumberOfOper is always at least 2 and the write below always happens. Other entries are
     * added according to the saved SAP flags and to entry 29.
     */
    private void RemoteMode() {
        String sap = sharedPref.readValue(connectedWith.getAddress() + "SAP", "0_0_0_0");
        NumberOfOper = 0;
        characteristicsModelList.get(7).setOperationValue("10");
        characteristicsModelList.get(7).setOperation(true);
        characteristicsModelList.get(12).setOperationValue("20");
        characteristicsModelList.get(12).setOperation(true);
        NumberOfOper = 2;
        btnProximity.setBackgroundResource(R.drawable.ic_proximity_unpress);
        // SAP positions 4 and 6 come from entries 24 and 23 and trigger the model's proximity
        // reset calls; positions 0 and 2, from entries 25 and 22, add writes of "20".
        if (sap.substring(4, 5).equals("1")) {
            mBluetoothModel.RestProximityStartStop();
        }
        if (sap.substring(6, 7).equals("1")) {
            mBluetoothModel.RestProximityLockUnlock();
        }
        if (sap.substring(0, 1).equals("1")) {
            characteristicsModelList.get(25).setOperationValue("20");
            characteristicsModelList.get(25).setOperation(true);
            ++NumberOfOper;
        }

        if (sap.substring(2, 3).equals("1")) {
            characteristicsModelList.get(22).setOperationValue("20");
            characteristicsModelList.get(22).setOperation(true);
            ++NumberOfOper;
        }

        // When entry 29 reads "12", entry 11 gets "10", and entry 8 also gets "10" if the
        // accessory is off. Otherwise, with the accessory on, entry 27 gets "20". For example, SAP
        // "1_1_0_0" with entry 29 reading "12" and the accessory off gives a count of 6.
        if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12")) {
            if (!isAccOn) {
                characteristicsModelList.get(8).setOperationValue("10");
                characteristicsModelList.get(8).setOperation(true);
                ++NumberOfOper;
            }
            characteristicsModelList.get(11).setOperationValue("10");
            characteristicsModelList.get(11).setOperation(true);
            ++NumberOfOper;
        } else if (isAccOn) {
            characteristicsModelList.get(27).setOperationValue("20");
            characteristicsModelList.get(27).setOperation(true);
            ++NumberOfOper;
        }
        if (NumberOfOper > 0) {
            ModeSwitch = 2;
            Operation = true;
            mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
        }
    }

    /**
     * Reverses the remote writes: SAP positions 0 and 2 give "10" to entries 25 and 22, and entry
     * 11 gets "20" when entry 29 reads "12". If none apply, nothing is written and ModeSwitch
     * stays unchanged. A missing SAP record defaults to "0_0_0_0".
     */
    private void AppMode() {
        String sap = sharedPref.readValue(connectedWith.getAddress() + "SAP", "0_0_0_0");
        NumberOfOper = 0;
        if (sap.substring(0, 1).equals("1")) {
            characteristicsModelList.get(25).setOperationValue("10");
            characteristicsModelList.get(25).setOperation(true);
            ++NumberOfOper;
        }
        if (sap.substring(2, 3).equals("1")) {
            characteristicsModelList.get(22).setOperationValue("10");
            characteristicsModelList.get(22).setOperation(true);
            ++NumberOfOper;
        }
        if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12")) {
            characteristicsModelList.get(11).setOperationValue("20");
            characteristicsModelList.get(11).setOperation(true);
            ++NumberOfOper;
        }
        if (NumberOfOper > 0) {
            ModeSwitch = 1;
            Operation = true;
            mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
        }
    }

    /**
     * Loads Mode from the device's record, defaulting to "App". Any stored value other than
     * "Remote" becomes "App". Remote mode disables engine kill and makes security and proximity
     * unclickable. With no connection, the current Mode is kept.
     */
    private void RestoreMode() {
        writeBugLogs("ReadMode");
        if (connectedWith != null) {
            Mode = sharedPref.readValue(connectedWith.getAddress() + "mode", "App");
        }
        if (Mode.equals("Remote")) {
            btnEngineKill.setEnabled(false);
            btnSecurity.setClickable(false);
            btnProximity.setClickable(false);
        } else {
            Mode = "App";
        }
        writeBugLogs("Mode: " + Mode);
    }

    /**
     * Maps a numeric code to button visuals and state flags, with every code posted through
     * runOnUiThread so it can be called from Bluetooth callbacks. Codes 0 to 12 follow single
     * device states, 13 is a full disconnect, 14 and 15 set the car type, and 16 resets the
     * visuals while a switch is in progress. Unknown codes do nothing.
     */
    public void SetButtonsState(int code) {
        switch (code) {
            case 0: //lock
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Lock state");
                        btnUnlock.setBackgroundResource(R.drawable.ic_unlock_unpress);
                        btnLock.setBackgroundResource(R.drawable.ic_lock_press);
                    }
                });
                break;
            case 1: //unlock
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Unlock state");
                        btnLock.setBackgroundResource(R.drawable.ic_lock_unpress);
                        btnUnlock.setBackgroundResource(R.drawable.ic_unlock_press);
                    }
                });
                break;
            case 2: //AccOn
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Acc On state");
                        // Uses the push-style icon when AccBtnType is set or entry 29 reads "12",
                        // consuming AccBtnType; otherwise it uses the self-start icon. The list
                        // checks allow this to run before characteristics are loaded.
                        if (AccBtnType || (characteristicsModelList != null && !characteristicsModelList.isEmpty() && BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))) {
                            AccBtnType = false;
                            btnStart.setBackgroundResource(R.drawable.ic_p_acc_on);
                        } else {
                            btnStart.setBackgroundResource(R.drawable.ic_s_acc_on);
                        }
                        isAccOn = true;
                    }
                });
                break;
            case 3: //PowerOn
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Power On state");
                        btnStart.setBackgroundResource(R.drawable.ic_s_power_on);
                        isPowerOn = true;
                    }
                });
                break;
            case 4: //StartOn - Self
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Start state");
                        btnStart.setBackgroundResource(R.drawable.ic_s_start);
                        isAccOn = true;
                        isPowerOn = true;
                        isStart = true;
                    }
                });
                break;
            case 5: //acc,power,start off st
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Off state");
                        if (AccBtnType || (characteristicsModelList != null && !characteristicsModelList.isEmpty() && BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))) {
                            AccBtnType = false;
                            btnStart.setBackgroundResource(R.drawable.ic_p_all_off);
                        } else {
                            btnStart.setBackgroundResource(R.drawable.ic_s_all_off);
                        }
                        isAccOn = false;
                        isPowerOn = false;
                        isStart = false;
                    }
                });
                break;
            case 6: //securityOn
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Security On state");
                        btnSecurity.setBackgroundResource(R.drawable.ic_security_press);
                        isAutoLock = true;
                    }
                });
                break;
            case 7: //security off
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Security Off state");
                        btnSecurity.setBackgroundResource(R.drawable.ic_security_unpress);
                        isAutoLock = false;
                    }
                });

                break;
            case 8: //enginekillon
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set EngineKill On state");
                        btnEngineKill.setBackgroundResource(R.drawable.ic_enginekill_press);
                        isEngineKill = true;
                    }
                });
                break;
            case 9: //enginekill off
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set EngineKill Off state");
                        btnEngineKill.setBackgroundResource(R.drawable.ic_enginekill_unpress);
                        isEngineKill = false;
                    }
                });
                break;
            case 10: //proximity on
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Proximity On state");
                        btnProximity.setBackgroundResource(R.drawable.ic_proximity_press);
                        isProximity = true;
                    }
                });
                break;
            case 11: //proximity off
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Proximity Off state");
                        btnProximity.setBackgroundResource(R.drawable.ic_proximity_unpress);
                        isProximity = false;
                    }
                });
                break;
            case 12:  //startOn - push
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set PushStart On state");
                        btnStart.setBackgroundResource(R.drawable.ic_p_start);
                        isAccOn = true;
                        isPowerOn = true;
                        isStart = true;
                    }
                });
                break;
            // Full disconnect: clears connectedWith and DeviceCount, resets every flag and icon,
            // and blocks both the drawer items and the control buttons until the next connection.
            case 13://Disconnect buttons state
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Disconnect state");
                        DeviceCount = 0;
                        connectedWith = null;
                        isAccOn = false;
                        isPowerOn = false;
                        isStart = false;
                        isEngineKill = false;
                        isProximity = false;
                        isAutoLock = false;
                        rssiText.setBackgroundResource(R.drawable.btn_indicators_disconnect);
                        btnUnlock.setBackgroundResource(R.drawable.ic_unlock_unpress);
                        btnLock.setBackgroundResource(R.drawable.ic_lock_unpress);
                        btnStart.setBackgroundResource(R.drawable.ic_s_disconnect);
                        rssiText.setBackgroundResource(R.drawable.btn_indicators_disconnect);
                        btnProximity.setBackgroundResource(R.drawable.ic_proximity_unpress);
                        btnEngineKill.setBackgroundResource(R.drawable.ic_enginekill_unpress);
                        btnSecurity.setBackgroundResource(R.drawable.ic_security_unpress);
                        isNavListner = false;
                        DisableClick();
                    }
                });
                break;
            // Stores the car type as "push" or "self" and relabels the remote radio button to
            // "Remote" or "Key". The mode switch listener accepts both labels.
            case 14://Push start
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set PushStart btns");
                        btnStart.setBackgroundResource(R.drawable.ic_p_all_off);
                        isAccOn = false;
                        isPowerOn = false;
                        isStart = false;
                        sharedPref.writeValue("cartype", "push");
                        RadioButton radioButton = radioGroup.findViewById(R.id.rb_remote);
                        radioButton.setText("Remote");
                    }
                });
                break;
            case 15://Self Start
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set SelfStart btns");
                        btnStart.setBackgroundResource(R.drawable.ic_s_all_off);
                        isAccOn = false;
                        isPowerOn = false;
                        isStart = false;
                        sharedPref.writeValue("cartype", "self");
                        RadioButton radioButton = radioGroup.findViewById(R.id.rb_remote);
                        radioButton.setText("Key");
                    }
                });
                break;
            // Resets the visuals and flags like a disconnect but keeps connectedWith and click
            // state, and shows "Switching...".
            case 16:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Set Disconnect statee");
                        btnUnlock.setBackgroundResource(R.drawable.ic_unlock_unpress);
                        btnLock.setBackgroundResource(R.drawable.ic_lock_unpress);
                        btnStart.setBackgroundResource(R.drawable.ic_s_all_off);
                        btnProximity.setBackgroundResource(R.drawable.ic_proximity_unpress);
                        btnEngineKill.setBackgroundResource(R.drawable.ic_enginekill_unpress);
                        btnSecurity.setBackgroundResource(R.drawable.ic_security_unpress);
                        rssiText.setBackgroundResource(R.drawable.btn_indicators_disconnect);
                        setBottomBarStatus(8);
                        isAccOn = false;
                        isPowerOn = false;
                        isStart = false;
                        isEngineKill = false;
                        isProximity = false;
                        isAutoLock = false;
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * btnPark is not touched here or in EnableClick; only AfterConnectionEstablish makes it
     * clickable.
     */
    public void DisableClick() {
        btnLock.setClickable(false);
        btnUnlock.setClickable(false);
        btnStart.setClickable(false);
        btnTrunk.setClickable(false);
        btnProximity.setClickable(false);
        btnSecurity.setClickable(false);
        btnEngineKill.setClickable(false);
    }

    /**
     * Also re-enables engine kill, which undoes RestoreMode's Remote restriction. Callers that
     * need the restriction call RestoreMode after this, as shareClick and the Connected status do.
     */
    public void EnableClick() {
        btnLock.setClickable(true);
        btnUnlock.setClickable(true);
        btnStart.setClickable(true);
        btnTrunk.setClickable(true);
        btnProximity.setClickable(true);
        btnSecurity.setClickable(true);
        btnEngineKill.setClickable(true);
        btnEngineKill.setEnabled(true);
    }

    /**
     * Called once the link is usable. It clears the drawer sync flags so the next drawer opening
     * matches the radio buttons to this device's mode. The remote button is labelled "Key" when
     * entry 29 reads "11". It also enables navigation and every control, including park, and
     * refreshes the location.
     */
    public void AfterConnectionEstablish() {
        writeBugLogs("Connection Established");
        setMode = false;
        isDrawerFirst = false;
        if (BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("11")) {
            RadioButton radioButton = radioGroup.findViewById(R.id.rb_remote);
            radioButton.setText("Key");
        }
        isNavListner = true;
        btnLock.setClickable(true);
        btnUnlock.setClickable(true);
        btnStart.setClickable(true);
        btnSecurity.setClickable(true);
        btnEngineKill.setClickable(true);
        btnProximity.setClickable(true);
        btnPark.setClickable(true);
        btnTrunk.setClickable(true);
        getLocation();
    }

    /**
     * Maps a numeric code to the status bar text, color and clickability. Codes 2, 4, 5 and 6 arm
     * the tap actions read by statusClick. Code 12 changes the view directly rather than posting,
     * so it must be called on the UI thread.
     */
    public void setBottomBarStatus(final int code) {
        switch (code) {
            case 0: //searching
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnStart.setEnabled(false);
                        status.setClickable(false);
                        status.setBackgroundColor(getResources().getColor(R.color.grey_400));
                        status.setText("Searching...");
                    }
                });
                break;
            // Connected: enables the controls, shows the car name, fetches the firmware version
            // that startClick needs, then applies RestoreMode so Remote-mode limits override
            // EnableClick.
            case 1://connected
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Connected");
                        btnEngineKill.setEnabled(true);
                        btnStart.setEnabled(true);
                        status.setClickable(false);
                        EnableClick();
                        CarName.setText(trimName());
                        version = mBluetoothModel.GetFirmWare();
                        status.setBackgroundColor(getResources().getColor(R.color.connected_color));
                        status.setText("Connected");

                        RestoreMode();
                    }
                });
                break;
            case 2://disconnect
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Disconnected");
                        reScan = true;
                        btnStart.setEnabled(false);
                        status.setClickable(true);
                        status.setBackgroundColor(getResources().getColor(R.color.searching_disconnected));
                        status.setText("Disconnected. Tap to Scan again.");
                        rssiText.setBackgroundResource(R.drawable.btn_indicators_disconnect);
                    }
                });
                break;
            case 3://connecting
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("Connecting");
                        status.setClickable(false);
                        status.setBackgroundColor(getResources().getColor(R.color.Gray));
                        status.setText("Connecting...");
                    }
                });
                break;
            case 4://no devices found
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs("No Device Found");
                        reScan = true;
                        btnStart.setEnabled(false);
                        status.setClickable(true);
                        status.setBackgroundColor(getResources().getColor(R.color.FireBrick));
                        status.setText("No Device Found! Tap to scan again.");
                    }
                });
                break;
            case 5://Bluetooth off
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        turnBluetoothOn = true;
                        reScan = false;
                        multiCar = false;
                        writeBugLogs("Tap Bluetooth On");
                        btnStart.setEnabled(false);
                        status.setClickable(true);
                        status.setBackgroundColor(getResources().getColor(R.color.FireBrick));
                        status.setText("Bluetooth is Off. Tap to turn it On");
                    }
                });
                break;
            case 6://multi cars found
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnStart.setEnabled(false);
                        status.setClickable(true);
                        multiCar = true;
                        status.setBackgroundColor(getResources().getColor(R.color.loginBtn));
                        status.setText("Multiple Cars Found! Tap to Select");
                    }
                });
                break;
            case 7://verifying
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                        status.setText("Verifying Connection...");
                    }
                });
                break;
            case 8://switching
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                        status.setText("Switching...");
                    }
                });
                break;
            // Blocks the buttons while a mode switch is being written, showing statusString
            // followed by "Activating".
            case 9://activating
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DisableClick();
                        status.setBackgroundColor(getResources().getColor(R.color.White));
                        status.setTextColor(getResources().getColor(R.color.Black));
                        status.setText(statusString + " Activating");
                    }
                });
                break;
            case 10://activated
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        writeBugLogs(statusString + " Activated");
                        status.setBackgroundColor(getResources().getColor(R.color.DodgerBlue));
                        status.setTextColor(getResources().getColor(R.color.White));
                        status.setText(statusString + " Activated");
                    }
                });
                break;
            // Returns to Connected after 1 second. Controls are re-enabled, and the Remote-mode
            // limits are applied again when Mode is "Remote".
            case 11:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EnableClick();
                                if (Mode.equals("Remote")) {
                                    btnEngineKill.setEnabled(false);
                                    btnSecurity.setClickable(false);
                                    btnProximity.setClickable(false);
                                }
                                status.setBackgroundColor(getResources().getColor(R.color.connected_color));
                                status.setText("Connected");
                            }
                        }, 1000);
                    }
                });
                break;
            case 12:
                status.setBackgroundColor(getResources().getColor(R.color.FireBrick));
                status.setText("Please allow location permission to make scanning work.");
                break;
            default:
                break;
        }
    }

    /**
     * With fine location granted, stores the last known position as string latitude and longitude
     * for sharing and parking. A null location leaves the previous values. Without the permission
     * it asks for it with request code 99.
     */
    public void getLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                // Logic to handle location object
                                sharedPref.writeValue("latitude", String.valueOf(location.getLatitude()));
                                sharedPref.writeValue("longitude", String.valueOf(location.getLongitude()));
                                writeBugLogs("Lat/Lon: " + location.getLatitude() + "," + location.getLongitude());
                            }
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    99);
        }

    }

    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                //For Mashmallow and above...
            }
        }
    }

    /**
     * Returns the text after the last '-' of the stored record, as a name may hold a '-'. Example:
     * "AA:BB:CC:DD:EE:FF_My-Car-1234" gives "1234". With no '-', start stays 0 and the whole
     * string is returned.
     */
    public String trimRK() {
        String scanRecord;
        // With a connection, the record stored under the device address plus "_" and the
        // device-name suffix is read; otherwise the "lastconnected" record. The "0" default has no
        // '-', so it is returned unchanged.
        if (connectedWith != null) {
            scanRecord = sharedPref.readValue(connectedWith.getAddress() + "_" + getString(R.string.DeviceName) + "-1010", "0");
        } else {
            scanRecord = sharedPref.readValue("lastconnected", "0");
        }
        int start = 0;
        for (int i = scanRecord.length() - 1; i >= 0; i--) {
            if (scanRecord.charAt(i) == '-') {
                start = i + 1;
                break;
            }
        }
        String rk = scanRecord.substring(start, scanRecord.length());
        return rk;
    }

    /**
     * Returns the text between index 18 and the last '-' of the device's stored record; index 18
     * is just past a 17-character address and its '_'. For example,
     * "AA:BB:CC:DD:EE:FF_My-Car-1234" gives "My-Car". It returns null when no device is connected.
     */
    public String trimName() {
        if (connectedWith != null) {
            String scanRecord = sharedPref.readValue(connectedWith.getAddress() + "_" + getString(R.string.DeviceName) + "-1010", "0");
            int end = 0;
            for (int i = 0; i < scanRecord.length(); i++) {
                if (scanRecord.charAt(i) == '-') {
                    end = i;
                }
            }
            String sName = scanRecord.substring(18, end);
            writeBugLogs("CarName: " + sName);
            return sName;
        } else {
            return null;
        }
    }

    /**
     * Lets other screens refresh the toolbar name after the stored record changes.
     */
    public void UpdateName() {
        CarName.setText(trimName());
    }

    /**
     * First of two non-cancelable dialogs: the choice sets carType (1 for Push Start, 0 for Self
     * Start) and then asks for confirmation in confirmCarType.
     */
    public void getCarType() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder.setCancelable(false);
                View view = getLayoutInflater().inflate(R.layout.car_type_dialoge, null);
                TextView tv = view.findViewById(R.id.tv_d_CT);
                tv.setText("Choose your car type");
                final Button btnLeft = view.findViewById(R.id.btn_d_CTL);
                Button btnRight = view.findViewById(R.id.btn_d_CTR);

                btnLeft.setText("Push Start");
                btnRight.setText("Self Start");

                alertDialogBuilder.setView(view);
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                alertDialog.setCancelable(false);
                alertDialog.show();

                btnLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        carType = 1;
                        alertDialog.dismiss();
                        confirmCarType();
                    }
                });

                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        carType = 0;
                        alertDialog.dismiss();
                        confirmCarType();
                    }
                });
            }
        });
    }

    /**
     * On "Sure", writes entry 29: "20" for push start or "10" for self start, as a single
     * operation. "Not Sure" only closes the dialog, so no write happens and carType keeps the
     * value just chosen.
     */
    private void confirmCarType() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder.setCancelable(false);
                View view = getLayoutInflater().inflate(R.layout.car_type_dialoge, null);
                TextView tv = view.findViewById(R.id.tv_d_CT);
                tv.setText("Are you sure, you want to change Car Type?");
                final Button btnLeft = view.findViewById(R.id.btn_d_CTL);
                Button btnRight = view.findViewById(R.id.btn_d_CTR);

                btnLeft.setText("Sure");
                btnRight.setText("Not Sure");

                alertDialogBuilder.setView(view);
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                alertDialog.setCancelable(false);
                alertDialog.show();

                btnLeft.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (carType == 1) {
                            writeBugLogs("CarType Push");
                            Operation = true;
                            characteristicsModelList.get(29).setOperation(true);
                            characteristicsModelList.get(29).setOperationValue("20");
                            NumberOfOper = 1;
                            mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        } else if (carType == 0) {
                            writeBugLogs("CarType Self");
                            Operation = true;
                            characteristicsModelList.get(29).setOperation(true);
                            characteristicsModelList.get(29).setOperationValue("10");
                            NumberOfOper = 1;
                            mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        }
                        alertDialog.dismiss();
                    }
                });

                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

    }

    /**
     * Shows the first-run notice. Its OK button clears isFirstOnce and then scans at once if
     * Bluetooth is on, or prompts to enable it, with the result handled in onActivityResult.
     */
    public void Agreement() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View view = inflater.inflate(R.layout.alert_dialog_ble, null);
                TextView rcMsg = view.findViewById(R.id.tv_alert);
                Button infodialog = view.findViewById(R.id.ok_btn);
                alertDialogBuilder.setView(view);
                final AlertDialog dialog = alertDialogBuilder.create();
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
                infodialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isFirstOnce = false;
                        dialog.dismiss();
                        if (mBluetoothAdapter.isEnabled()) {
                            ScanBleDEvices();
                        } else {
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, 1);
                        }

                    }
                });
            }
        });

    }

    /**
     * Posts a notification only when the engine is marked started and entry 25 reads "19".
     */
    public void EngineOnNotification() {
        writeBugLogs("Engine On Notification");
        if (isStart) {
            if (BytesToString(characteristicsModelList.get(25).getBluetoothGattCharacteristic().getValue()).equals("19")) {
                NotificationModel notificationModel = new NotificationModel(this);
                notificationModel.createNotification("Your Engine is on");
            }
        }
    }

    /**
     * Maps an RSSI reading to one of five indicator levels, each level covering two adjacent
     * bands. Most band edges sit 2 above the stored thresholds (ranges[9] uses 1), so, for
     * example, if ranges[1] were -70, readings down to -68 would still show five bars.
     */
    public void setRssi(final int rssi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rssi > ranges[0]) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_five);
                } else if ((rssi < ranges[0]) && (rssi >= ranges[1] + 2)) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_five);
                } else if ((rssi < ranges[1] + 2) && (rssi >= ranges[2] + 2)) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_four);
                } else if ((rssi < ranges[2] + 2) && (rssi >= ranges[3] + 2)) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_four);
                } else if ((rssi < ranges[3] + 2) && (rssi >= ranges[4] + 2)) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_three);
                } else if ((rssi < ranges[4] + 2) && (rssi >= ranges[5] + 2)) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_three);
                } else if ((rssi < ranges[5] + 2) && (rssi >= ranges[6] + 2)) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_two);
                } else if ((rssi < ranges[6] + 2) && (rssi >= ranges[7] + 2)) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_two);
                } else if ((rssi < ranges[7] + 2) && (rssi >= ranges[8] + 2)) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_one);
                } else if ((rssi < ranges[8] + 2) && (rssi >= ranges[9] + 1)) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_one);
                } else if (rssi < ranges[10] + 2) {
                    rssiText.setBackgroundResource(R.drawable.btn_indicators_disconnect);
                }
            }
        });
    }

    /**
     * Decodes a characteristic value as UTF-8 so it can be compared with text such as "11". An
     * empty array gives "", which matches none of those comparisons.
     */
    private String BytesToString(byte[] bytes) {
        String result = "";
        if (bytes.length != 0) {
            try {
                result = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends every trace message to Bugfender under one fixed tag.
     */
    private void writeBugLogs(String msg) {
        Bugfender.d("RP_1", msg);
    }

    /**
     * Code 0 means scan for devices. Any other code connects straight to the given device and
     * stores it in lastConnectedWith so a later re-scan tap can retry it.
     */
    @Override
    public void connectionHelperCallback(int callBackCode, BluetoothDevice lastConnectedDevice, boolean firstTime) {
        if (callBackCode == 0) {
            ScanBleDEvices();
        } else {
            lastConnectedWith = lastConnectedDevice;
            setBottomBarStatus(0);
            mBluetoothModel.SetFoundDevice(lastConnectedWith);
        }
    }

    /**
     * Subscribes to the app's Firebase Cloud Messaging topic each time init runs.
     */
    public void subscribeToTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic("RackProUpdates");
    }

}

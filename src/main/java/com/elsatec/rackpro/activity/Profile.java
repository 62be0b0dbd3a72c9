/*
 * Lists nearby devices so the user can pick one to connect to. Each scan puts the currently
 * connected device, if any, into DeviceList and hands that list to BleScanDevices. After 1200 ms
 * the scan is stopped, and whatever DeviceList then holds becomes display labels in Device_name,
 * which backs the list view's adapter. Labels come from names stored in SharedPref under each
 * device's MAC. Tapping a row gives the matching device to the shared BluetoothModel and closes
 * the screen.
 */
package com.elsatec.rackpro.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bugfender.sdk.Bugfender;
import com.elsatec.rackpro.BleScanDevices;
import com.elsatec.rackpro.BluetoothModel;
import com.elsatec.rackpro.R;
import com.elsatec.rackpro.SharedPref;

import java.util.ArrayList;
import java.util.List;

public class Profile extends AppCompatActivity {


    ListView listView;
    ArrayAdapter<String> arrayAdapter;

    /**
     * Display labels, one per DeviceList entry in the same order; also the adapter's backing list,
     * so a row position is a DeviceList index.
     */
    List<String> Device_name;
    List<BluetoothDevice> DeviceList;

    SharedPref sharedPref;
    Button RefreshList;
    BluetoothModel bluetoothModel;
    BleScanDevices bleScanDevices;

    TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        init();
        // Refresh empties the old results first. The adapter wraps Device_name, so clearing either
        // one empties both, and the next scan then starts DeviceList from scratch.
        RefreshList.setOnClickListener(view -> {
            DeviceList.clear();
            Device_name.clear();
            arrayAdapter.clear();
            ScanResult();
        });
        // Setting the listener made the button clickable again; it stays off until the first
        // scan's delayed block runs.
        RefreshList.setClickable(false);
    }

    private void init() {
        listView = findViewById(R.id.devicesList);
        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Select Car");
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.Black));
        }
        sharedPref = new SharedPref(this);
        RefreshList = findViewById(R.id.refresh_list);
        bluetoothModel = BluetoothModel.getInstance();
        Device_name = new ArrayList<>();
        DeviceList = new ArrayList<>();
        DeviceList.clear();
        arrayAdapter = new ArrayAdapter<>(this, R.layout.simple_list_item, Device_name);
        writeBugLogs("Scan Start");
        ScanResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    private void ScanResult() {
        // The connected device goes in first, so when present it sits at index 0, which is the
        // entry ConnectedNoOtherDevice reads.
        if (MainActivity.connectedWith != null)
            DeviceList.add(MainActivity.connectedWith);
        bleScanDevices = new BleScanDevices(DeviceList, 0);
        RefreshList.setText("Scanning...");
        RefreshList.setClickable(false);
        // This block runs on the main thread after 1200 ms, and the button stays unclickable until
        // then, so it cannot start a second scan in the meantime.
        new Handler().postDelayed(() -> {
            RefreshList.setText("Refresh");
            writeBugLogs("Scan Finish");
            RefreshList.setClickable(true);
            bleScanDevices.StopScan();
            // Labels are built only when something was found; with nothing found and no
            // connection, a Snackbar reports it instead.
            if (DeviceList.size() > 0) {
                UpadteList();
                arrayAdapter.notifyDataSetChanged();
            } else if (DeviceList.size() == 0 && MainActivity.connectedWith == null) {
                Snackbar.make(findViewById(android.R.id.content), "No Device Found...!", Snackbar.LENGTH_LONG).show();
            } else if (DeviceList.size() == 0 && MainActivity.connectedWith != null) {
                ConnectedNoOtherDevice();
            }
            listView.setAdapter(arrayAdapter);
            // Rows were added in DeviceList order, so the clicked position picks the matching
            // device.
            listView.setOnItemClickListener((arg0, arg1, position, arg3) -> {
                writeBugLogs("Req to Connect");
                bluetoothModel.SetFoundDevice(DeviceList.get(position));
                finish();
            });
        }, 1200);
    }

    private void ConnectedNoOtherDevice() {
        String MacOfDevice, Name;
        MacOfDevice = DeviceList.get(0).getAddress();
        // The key is the MAC, then "_", the DeviceName string and "-1010". The fallback "0" is
        // what UpadteList treats as no stored name.
        Name = sharedPref.readValue(MacOfDevice + "_" + getString(R.string.DeviceName) + "-1010", "0");
        if (MacOfDevice.equals(MainActivity.connectedWith.getAddress()))
            Device_name.add(trimName(Name) + "  (" + MacOfDevice + ")  (Connected)");
    }

    private void UpadteList() {
        String MacOfDevice, Name;
        for (int i = 0; i < DeviceList.size(); i++) {
            MacOfDevice = DeviceList.get(i).getAddress();
            Name = sharedPref.readValue(MacOfDevice + "_" + getString(R.string.DeviceName) + "-1010", "0");
            // There are three label forms. The connected device gets its stored name plus
            // "(Connected)", another device with a stored name gets name and MAC, and one without
            // gets the generic DeviceName string and MAC.
            if (MainActivity.connectedWith != null && MacOfDevice.equals(MainActivity.connectedWith.getAddress()))
                Device_name.add(trimName(Name) + "  (" + MacOfDevice + ")  (Connected)");
            else if (!Name.equals("0"))
                Device_name.add(trimName(Name) + " (" + MacOfDevice + ") ");
            else
                Device_name.add(getString(R.string.DeviceName) + " (" + MacOfDevice + ") ");
        }
    }

    /**
     * Takes the first 17 characters of a stored value, the length of a colon-separated MAC, or
     * returns null when the value is "0".
     */
    public String trimMac(String Name) {
        String MacOfDevice = null;
        if (!Name.equals("0"))
            MacOfDevice = Name.substring(0, 17);
        return MacOfDevice;
    }

    // Returns the part between the stored MAC prefix and the last '-'
    public String trimName(String Name) {
        // Lost ends at the index of the last '-', or 0 if there is none. For a 25-character value
        // whose last '-' is at index 23, the result is characters 18 to 22.
        int Lost = 0;
        for (int i = 0; i < Name.length(); i++) {
            if (Name.charAt(i) == '-')
                Lost = i;
        }
        return Name.substring(18, Lost);
    }

    private void writeBugLogs(String Message) {
        // Sends a debug log line to Bugfender under the fixed tag "RP_4".
        Bugfender.d("RP_4", Message);
    }

}

package com.elsatec.rackpro;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.elsatec.rackpro.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/*
This class is Responsible for scanning, Single Device and Multi Devices.
 */
public class BleScanDevices{
    int index;
    BluetoothLeScannerCompat scanner;
    List<BluetoothDevice> DeviceList;
    BluetoothModel mbluetooth;

    //Constructor to get called from other class. And decide which scanning to start.
    public BleScanDevices(List<BluetoothDevice> DeviceList, int index) {
        this.DeviceList = DeviceList;
        this.index = index;
        mbluetooth = BluetoothModel.getInstance();
        switch (index) {
            case 0:
                scanMultiDevices();
                break;
            case 1:
                scanSingleDevices();
                break;
        }
    }

    private void scanSingleDevices(){
        //Get the instance and start scan with the  scan call back.
        scanner = BluetoothLeScannerCompat.getScanner();
        scanner.startScan(mScanCallback);
    }

    //Scan function to scan multiple devices at the same time.
    ///Also use name filter to find devices with specific name.
    public void scanMultiDevices(){
        //Get the instance and start scan with scan settings, filters and scan call back.
        scanner = BluetoothLeScannerCompat.getScanner();
        // A 500 ms report delay delivers results only through onBatchScanResults, about twice a
        // second. Hardware batching is off, so the delay comes from the library.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(500)
                .setUseHardwareBatchingIfSupported(false).build();
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // Only devices advertising exactly the name "RACK Pro" pass the filter.
        filters.add(new ScanFilter.Builder().setDeviceName("RACK Pro").build());

        scanner.startScan(filters, settings, mScanCallback);
    }

    //Initialize the scan call back and check for matching criteria and add
    ///device in to the list.
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Devices are de-duplicated by MAC address. A device is added, and DeviceCount raised,
            // only when no entry in DeviceList has its address. DeviceList is the caller's list
            // and is changed here.
            if (results.size() > 0){
                for (int j = 0; j < results.size(); j++ ) {
                    BluetoothDevice device = results.get(j).getDevice();
                    int flag1 = 0,l = 0;
                    for (l = 0;l< DeviceList.size();l++) {
                        if (DeviceList.get(l).getAddress().equals(device.getAddress())) {
                            flag1 = 1;
                        }
                    }
                    if (flag1 == 0 && l == DeviceList.size()) {
                        MainActivity.DeviceCount++;
                        DeviceList.add(device);
                        Log.e("Device Found: ", device.getAddress());
                    }

                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("@RP_1", "Scan Failed");
        }
    };

    public void StopScan(){
        // Stopping is keyed by mScanCallback, so it ends this object's scan in either mode.
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        writeBugLogs("Scanning Stop");
        scanner.stopScan(mScanCallback);
    }

    private void writeBugLogs(String msg){
        Bugfender.d("RP_3", msg);
    }
}

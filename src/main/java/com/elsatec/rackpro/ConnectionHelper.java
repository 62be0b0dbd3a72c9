/*
 * Picks the Bluetooth device to reconnect to. It lists bonded devices whose name equals the
 * DeviceName string and reads the last connected address from SharedPref. It then reports the
 * match, or its absence, through the ConnectionHelperListener callback. The constructor already
 * scans bonded devices, and dataCollector rescans on demand.
 */
package com.elsatec.rackpro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConnectionHelper {
    private Context context;
    private ConnectionHelperListener connectionHelperListener;
    private BluetoothDevice device;
    private List<BluetoothDevice> pairedRack;
    private SharedPref sharedPref;
    private boolean isCarOwner, isNewDevice;
    private String makingConnectionWith;

    public ConnectionHelper(Context context){
        this.context = context;
        sharedPref = new SharedPref(context);
        isCarOwner = false;
        isNewDevice = false;
        makingConnectionWith = null;
        device = null;
        pairedRack = new ArrayList<>();
        // The context must implement ConnectionHelperListener, or this cast throws
        // ClassCastException.
        connectionHelperListener = (ConnectionHelperListener) context;
        getPairedRack();
    }

    public void dataCollector() {
      getPairedRack();
    }

    /**
     * Acts only for a null argument: callback value 1 with the stored paired device, else value 0
     * with null. A non-null argument triggers nothing.
     */
    public void decideForConnection(BluetoothDevice device){
        if(device == null){
            this.device = findLastConnectedPairedMK();
            if (this.device != null) {
                connectionHelperListener.connectionHelperCallback(1, this.device, false);
            } else {
                connectionHelperListener.connectionHelperCallback(0, null, false);
            }
        }
    }

    public BluetoothDevice getDevice(){
        return device;
    }
    private void getPairedRack() {
        // Rebuilt from scratch so that devices unpaired since the last call drop out.
        pairedRack = new ArrayList<>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices) {
            if (bt.getName() != null && !bt.getName().isEmpty() && bt.getName().equals(context.getString(R.string.DeviceName))) {
                pairedRack.add(bt);
            }
        }
    }

    /**
     * Returns null when nothing is stored or when no paired device has the stored address.
     */
    private BluetoothDevice findLastConnectedPairedMK() {
        BluetoothDevice btDev = null;
        String mc = trimMac();
        if(mc!= null){
            getPairedRack();
            if (!pairedRack.isEmpty()) {
                for (BluetoothDevice dv : pairedRack) {
                    if (dv.getAddress().equals(mc)) {
                        btDev = dv;
                    }
                }
            }
        }
        return btDev;
    }

    public String trimMac(){
        String value = sharedPref.readValue("lastconnected","0");
        if(value.equals("0"))
            return null;
        // Expects at least 17 characters, the length of a colon-separated MAC such as
        // 00:11:22:33:44:55; anything after that is dropped before the comparison with getAddress.
        return value.substring(0,17);
    }
}

/*
 * Lets ConnectionHelper report its reconnect decision back to the host context.
 */
package com.elsatec.rackpro;

import android.bluetooth.BluetoothDevice;

public interface ConnectionHelperListener {
    void connectionHelperCallback(int value, BluetoothDevice device, boolean flag);
}

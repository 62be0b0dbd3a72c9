/*
 * Pairs a GATT characteristic with a pending-operation flag and the string value to apply; plain
 * getters and setters, with no validation or copying.
 */
package com.elsatec.rackpro;

import android.bluetooth.BluetoothGattCharacteristic;

public class Characteristics_Model {
    /**
     * Callers such as the battery receiver set this to true together with OperationValue to mark a
     * pending write.
     */
    boolean operation;
    BluetoothGattCharacteristic bluetoothGattCharacteristic;
    /**
     * Held as text, because callers compare characteristic bytes as UTF-8 strings.
     */
    String OperationValue;

    public Characteristics_Model(boolean operation, BluetoothGattCharacteristic bluetoothGattCharacteristic, String OperationValue){
        this.operation = operation;
        this.OperationValue = OperationValue;
        this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
    }

    public boolean getOperation(){
        return operation;
    }
    public void setOperation(boolean operation){
        this.operation = operation;
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic(){
        return bluetoothGattCharacteristic;
    }

    public void setBluetoothGattCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic){
        this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
    }

    public String getOperationValue() {
        return OperationValue;
    }

    public void setOperationValue(String OperationValue) {
        this.OperationValue = OperationValue;
    }
}

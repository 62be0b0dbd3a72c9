/*
 * Watches battery-level broadcasts and acts only when entry 25 of MainActivity's static
 * characteristic list reads "18" as UTF-8 text. Below 20 percent it posts a warning; below 10
 * percent it marks entry 25 for an operation with value "20" and asks the BluetoothModel singleton
 * to write. The connection code must have filled that list first.
 */
package com.elsatec.rackpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.bugfender.sdk.Bugfender;
import com.elsatec.rackpro.activity.MainActivity;

import java.io.UnsupportedEncodingException;

public class BatteryLevelbroadcast extends BroadcastReceiver {
    NotificationModel notificationModel;
    /**
     * Each flag latches after its alert so the alert fires once per receiver instance; nothing
     * here resets them.
     */
    private boolean under10, under5;
    private BluetoothModel model;


    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which falls into the below-10 branch.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        model = BluetoothModel.getInstance();
        notificationModel = new NotificationModel(context);

        // A level of 15 enters here; exactly 10 matches neither branch. The isEmpty check runs
        // first, so get(25) is skipped on an empty list.
        if (level < 20 && level > 10 && !under10 && !MainActivity.characteristicsModelList.isEmpty()
        && (BytesToString(MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().getValue()).equals("18"))){
            notificationModel.createNotification("Battery level is less then 20%. And auto Engine Deactive on Disconnect is on.");
            writeBugLogs("Battery Level Alert: " + level);
            under10 = true;
        }
        if (level < 10 && !under5 && !MainActivity.characteristicsModelList.isEmpty()
        && (BytesToString(MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().getValue()).equals("18"))){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The static state is set before WriteValue, recording one pending operation for entry
            // 25.
            MainActivity.Operation = true;
            MainActivity.characteristicsModelList.get(25).setOperation(true);
            MainActivity.characteristicsModelList.get(25).setOperationValue("20");
            MainActivity.NumberOfOper = 1;
            model.WriteValue(1,BluetoothModel.RK1);
            notificationModel.createNotification("Turning Engine Deactive on Disconnect OFF, to avoid trouble.");
            writeBugLogs("Battery Level Ope: " + level);
            under5 = true;
        }
    }

    /**
     * Null data yields an empty string, which never equals "18".
     */
    private String BytesToString(byte[] data) {
        String sb = "";
        if (data != null) {
            try {
                sb = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb;
    }

    private void writeBugLogs(String msg){
        Bugfender.d("RP_9", msg);
    }
}

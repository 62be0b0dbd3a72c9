/*
 * Settings screen for two proximity features of the connected device, lock/unlock and start/stop.
 * Each StickySwitch writes "10" (right) or "20" (left) as the pending operation value of entry 23
 * or 24 in MainActivity.characteristicsModelList, raises MainActivity.Operation with NumberOfOper
 * set to 1, then calls BluetoothModel.WriteValue. Each BubbleSeekBar, when released, saves its
 * level under the connected MAC, maps it to a threshold pair and calls BluetoothModel to send and
 * re-initialise proximity settings. RestoreState sets switches, seek bars and section visibility
 * from current characteristic values and saved levels when the screen opens.
 */
package com.elsatec.rackpro.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsatec.rackpro.BluetoothModel;
import com.elsatec.rackpro.R;
import com.elsatec.rackpro.SharedPref;
import com.xw.repo.BubbleSeekBar;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;

public class ProximityLockUnlock extends AppCompatActivity {


    private Context context;
    private StickySwitch mSwitchLockUnlock, mSwitchStartStop;
    BubbleSeekBar seekBarLockUnlock, seekBarStartStop;
    TextView tv_switchText;

    LinearLayout prox_1;
    RelativeLayout prox_2, prox_3;
    TextView toolbarTitle;
    /**
     * Threshold pairs filled by SetLockUnlockRages and SetStartStopRages from the seek bar level.
     */
    int Unlock, Lock;
    int Stop, Start;

    /**
     * Last seek bar levels as the bar reports them. The saved and restored value is this raw
     * level, not the index shifted down by one for the threshold tables.
     */
    int seekbarValue1, seekbarValue2;
    SharedPref sharedPref;

    BluetoothModel mbluetoothModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proximity_settings);
        intit();

        // Listeners are attached after intit, whose RestoreState has already set switch directions
        // and bar progress, so restoring state never reaches these handlers.
        mSwitchLockUnlock.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(@NotNull StickySwitch.Direction direction, @NotNull String s) {
                String keyState = direction.name();

                // Nothing is queued until the characteristic list has been filled; before that the
                // switch moves but no operation is set or written.
                if (!MainActivity.characteristicsModelList.isEmpty()) {


                    if (keyState.equals("RIGHT")) {
                        mSwitchLockUnlock.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
                        MainActivity.Operation = true;
                        // Entry 23 holds the lock/unlock setting. Its operation flag and value are
                        // set before WriteValue is called, so they are in place when the write
                        // starts.
                        MainActivity.characteristicsModelList.get(23).setOperation(true);
                        MainActivity.characteristicsModelList.get(23).setOperationValue("10");
                        // NumberOfOper is 1 because each switch flip changes a single entry.
                        MainActivity.NumberOfOper = 1;
                        mbluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        // The range section is shown only while the feature is switched on.
                        prox_3.setVisibility(View.VISIBLE);
                    } else if (keyState.equals("LEFT")) {
                        mSwitchLockUnlock.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));
                        MainActivity.Operation = true;
                        MainActivity.characteristicsModelList.get(23).setOperation(true);
                        MainActivity.characteristicsModelList.get(23).setOperationValue("20");
                        MainActivity.NumberOfOper = 1;
                        mbluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        prox_3.setVisibility(View.GONE);

                    }
                }
            }
        });

        mSwitchStartStop.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(@NotNull StickySwitch.Direction direction, @NotNull String s) {
                String keyStateStartStop = direction.name();
                if (!MainActivity.characteristicsModelList.isEmpty()) {

                    if (keyStateStartStop.equals("RIGHT")) {
                        mSwitchStartStop.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
                        tv_switchText.setText("Start/Stop");
                        // Entry 29's value decides the label: "12" shows "Smart Key", anything
                        // else shows "Start/Stop".
                        if (BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))
                            tv_switchText.setText("Smart Key");
                        else
                            tv_switchText.setText("Start/Stop");
                        MainActivity.Operation = true;
                        // Same sequence as the lock/unlock switch, aimed at entry 24.
                        MainActivity.characteristicsModelList.get(24).setOperation(true);
                        MainActivity.characteristicsModelList.get(24).setOperationValue("10");
                        MainActivity.NumberOfOper = 1;
                        mbluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        prox_2.setVisibility(View.VISIBLE);
                    } else if (keyStateStartStop.equals("LEFT")) {
                        mSwitchStartStop.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));
                        if (BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))
                            tv_switchText.setText("Smart Key");
                        else
                            tv_switchText.setText("Start/Stop");
                        MainActivity.Operation = true;
                        MainActivity.characteristicsModelList.get(24).setOperation(true);
                        MainActivity.characteristicsModelList.get(24).setOperationValue("20");
                        MainActivity.NumberOfOper = 1;
                        mbluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        prox_2.setVisibility(View.GONE);
                    }
                }
            }
        });


        seekBarLockUnlock.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v) {

            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
                // Release only records the level; saving and sending happen in
                // getProgressOnFinally.
                seekbarValue1 = i;

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v) {
                seekbarValue1 = i;
                // The bar's level is shifted down by one to index the threshold table. For level
                // 2, index 1 gives Unlock 5 and Lock 8.
                SetLockUnlockRages(seekbarValue1 - 1);
                // Saves the raw level under the MAC plus "proxLU", the key RestoreState reads.
                // This dereferences connectedWith, so a connected device is required here.
                sharedPref.writeValue(MainActivity.connectedWith.getAddress()+"proxLU", seekbarValue1 + "");
                // Thresholds are set first, then these BluetoothModel calls send the setting and
                // re-initialise proximity handling.
                mbluetoothModel.LockUnlockProximity();
                Snackbar.make(findViewById(android.R.id.content), "Proximity Lock UnLock Set!", Snackbar.LENGTH_LONG).show();
                mbluetoothModel.ProxmitiesInit();
            }
        });

        seekBarStartStop.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v) {

            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
                seekbarValue2 = i;
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v) {
                seekbarValue2 = i;
                // Level 4 becomes index 3, giving Start 5 and Stop 9.
                SetStartStopRages(seekbarValue2 - 1);
                // Same pattern as the lock/unlock bar, with the key suffix "proxSS".
                sharedPref.writeValue(MainActivity.connectedWith.getAddress()+"proxSS", seekbarValue2 + "");
                mbluetoothModel.ProximityStartStopSet();
                Snackbar.make(findViewById(android.R.id.content), "Proximity Start Stop Set!", Snackbar.LENGTH_LONG).show();
                mbluetoothModel.ProxmitiesInit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the screen never resumes, so reopening it runs onCreate and
        // RestoreState again against fresh device values.
        finish();
    }

    private void intit() {
        mSwitchLockUnlock = findViewById(R.id.switch_auto_lock_unlock);
        mSwitchStartStop = findViewById(R.id.sw_StartStop);
        seekBarLockUnlock = findViewById(R.id.seekbar_lock_unlock);
        seekBarStartStop = findViewById(R.id.seekbar_start_stop);
        prox_1 = findViewById(R.id.prox_1);
        prox_2 = findViewById(R.id.prox_2);
        prox_3 = findViewById(R.id.LockUnlockRange);
        tv_switchText = findViewById(R.id.tv_sw_StartStop);
        context = getApplicationContext();
        mbluetoothModel = BluetoothModel.getInstance();
        mbluetoothModel.intilizeConstants(this, "");


        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Proximity");
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Must exist before RestoreState, which reads the saved levels through it.
        sharedPref = new SharedPref(context);
        RestoreState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps indices 0 to 3 onto Start/Stop pairs. Any other index, including -1 from level 0, falls
     * back to the index 0 pair, Start 2 and Stop 7.
     */
    private void SetStartStopRages(int value) {
        switch (value) {
            case 0:
                Start = 2;
                Stop = 7;
                break;
            case 1:
                Start = 3;
                Stop = 8;
                break;
            case 2:
                Start = 4;
                Stop = 8;
                break;
            case 3:
                Start = 5;
                Stop = 9;
                break;
            default:
                Start = 2;
                Stop = 7;
                break;
        }
    }

    /**
     * Same shape for lock/unlock: across indices 0 to 3, Unlock rises from 4 to 6 and Lock from 8
     * to 9. Any other index uses 4 and 8.
     */
    private void SetLockUnlockRages(int value) {
        switch (value) {
            case 0:
                Unlock = 4;
                Lock = 8;
                break;
            case 1:
                Unlock = 5;
                Lock = 8;
                break;
            case 2:
                Unlock = 6;
                Lock = 8;
                break;
            case 3:
                Unlock = 6;
                Lock = 9;
                break;
            default:
                Unlock = 4;
                Lock = 8;
                break;
        }
    }

    private void RestoreState() {
        mSwitchLockUnlock.setEnabled(true);
        mSwitchStartStop.setEnabled(true);
        if (!MainActivity.characteristicsModelList.isEmpty() && MainActivity.characteristicsModelList != null) {
            // A lock/unlock value of "14" counts as on; anything else, including an empty value,
            // shows the feature off.
            String onOFF = BytesToString(MainActivity.characteristicsModelList.get(23).getBluetoothGattCharacteristic().getValue());
            // Saved level for this MAC, defaulting to 2. The bar is set to it in both branches, so
            // the level survives while the feature is off.
            int lockUnlockProgress = Integer.parseInt(sharedPref.readValue(MainActivity.connectedWith.getAddress()+"proxLU", "2"));
            if (onOFF.equals("14")) {
                prox_3.setVisibility(View.VISIBLE);
                mSwitchLockUnlock.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
                mSwitchLockUnlock.setDirection(StickySwitch.Direction.RIGHT);
                seekBarLockUnlock.setProgress(lockUnlockProgress);
            } else {
                prox_3.setVisibility(View.GONE);
                mSwitchLockUnlock.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));
                mSwitchLockUnlock.setDirection(StickySwitch.Direction.LEFT);
                seekBarLockUnlock.setProgress(lockUnlockProgress);

            }
            // Firmware "1.1" and "1.2" hide the whole start/stop section, so entry 24 is read only
            // on other firmware.
            String firmware = mbluetoothModel.GetFirmWare();
            if (firmware.equals("1.2") || firmware.equals("1.1")) {
                prox_1.setVisibility(View.GONE);
                prox_2.setVisibility(View.GONE);
            } else {
                prox_1.setVisibility(View.VISIBLE);
                String onOFFStartStop = BytesToString(MainActivity.characteristicsModelList.get(24).getBluetoothGattCharacteristic().getValue());
                // The start/stop level defaults to 3 when none is saved for this MAC.
                int startStopProgress = Integer.parseInt(sharedPref.readValue(MainActivity.connectedWith.getAddress()+"proxSS", "3"));
                // Start/stop counts as on when entry 24 reads "16".
                if (onOFFStartStop.equals("16")) {
                    prox_2.setVisibility(View.VISIBLE);
                    mSwitchStartStop.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
                    mSwitchStartStop.setDirection(StickySwitch.Direction.RIGHT);
                    seekBarStartStop.setProgress(startStopProgress);
                    if (BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))
                        tv_switchText.setText("Smart Key");
                    else
                        tv_switchText.setText("Start/Stop");

                } else {
                    prox_2.setVisibility(View.GONE);
                    mSwitchStartStop.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));
                    mSwitchStartStop.setDirection(StickySwitch.Direction.LEFT);
                    seekBarStartStop.setProgress(startStopProgress);
                    if (BytesToString(MainActivity.characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue()).equals("12"))
                        tv_switchText.setText("Smart Key");
                    else
                        tv_switchText.setText("Start/Stop");


                }
            }
        }
    }

    /**
     * Decodes a characteristic value as UTF-8. An empty array, or an encoding failure, yields an
     * empty string, which matches none of the compared values.
     */
    private String BytesToString(byte[] raw) {
        String result = "";
        if (raw.length != 0) {
            try {
                result = new String(raw, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}

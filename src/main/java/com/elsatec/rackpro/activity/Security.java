/*
 * Security settings screen for two switches, auto lock and engine kill, plus an engine-kill timer
 * seek bar. Every user change is staged in static state on MainActivity: the global Operation
 * flag, NumberOfOper, and one entry of characteristicsModelList marked with an operation value. It
 * is then sent through mBluetoothModel.WriteValue. On creation, intilizeWidgtes binds the views
 * and the BluetoothModel singleton and calls restoreState. restoreState sets each control from the
 * current characteristic values before any listener exists. Because onStop finishes the activity,
 * this restore runs again on every visit.
 */
package com.elsatec.rackpro.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsatec.rackpro.BluetoothModel;
import com.elsatec.rackpro.R;
import com.elsatec.rackpro.SharedPref;
import com.xw.repo.BubbleSeekBar;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;

public class Security extends AppCompatActivity {
    StickySwitch switchAutoLock;
    StickySwitch switchEngineKill;
    TextView toolbarTitle;
    SharedPref sharedPref;
    BubbleSeekBar seekBarEngineKillTimer;
    /**
     * Holds the seek bar progress divided by ten. It starts at 0 in intilizeWidgtes and is
     * overwritten on each release of the seek bar.
     */
    private int EngineKillTimer;
    private Context context;
    private LinearLayout SecurityTimmer;
    private BluetoothModel mBluetoothModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scurity);

        // The views and mBluetoothModel must be bound before the listeners below are attached,
        // because every listener dereferences these fields.
        intilizeWidgtes();

        switchEngineKill.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(@NotNull StickySwitch.Direction direction, @NotNull String text) {
                String s = direction.name();
                // Toggles are ignored while the shared list is empty, so moving the switch before
                // characteristics are loaded sends nothing.
                if (!MainActivity.characteristicsModelList.isEmpty()) {
                    if (s.equals("RIGHT")) {
                        switchEngineKill.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
                        // Steps run in a fixed order: raise Operation, mark entry 25 with its
                        // value, set NumberOfOper to 1, then call WriteValue. WriteValue takes no
                        // value argument, so the value reaches it only through the entry marked
                        // here.
                        MainActivity.Operation = true;
                        MainActivity.characteristicsModelList.get(25).setOperation(true);
                        MainActivity.characteristicsModelList.get(25).setOperationValue("10");
                        MainActivity.NumberOfOper = 1;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        // The timer row is visible only while engine kill sits on the right, which
                        // matches how restoreState sets it.
                        SecurityTimmer.setVisibility(View.VISIBLE);

                    } else if (s.equals("LEFT")) {
                        switchEngineKill.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));
                        MainActivity.Operation = true;
                        MainActivity.characteristicsModelList.get(25).setOperation(true);
                        MainActivity.characteristicsModelList.get(25).setOperationValue("20");
                        MainActivity.NumberOfOper = 1;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
                        SecurityTimmer.setVisibility(View.GONE);

                    }
                }

            }
        });

        seekBarEngineKillTimer.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // Integer division truncates, so a progress of 57 stores 5.
                EngineKillTimer = progress / 10;
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // The final progress is what gets sent: a progress of 50 stages "5" on entry 28,
                // using the same flag, count and write sequence as the switches.
                EngineKillTimer = progress / 10;
                MainActivity.Operation = true;
                MainActivity.characteristicsModelList.get(28).setOperation(true);
                MainActivity.characteristicsModelList.get(28).setOperationValue(EngineKillTimer + "");
                MainActivity.NumberOfOper = 1;
                mBluetoothModel.WriteValue(1, BluetoothModel.RK1);
            }
        });

        switchAutoLock.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(@NotNull StickySwitch.Direction direction, @NotNull String text) {
                String s = direction.name();
                // Same empty-list guard as the engine kill switch, so nothing is staged before
                // characteristics exist.
                if (!MainActivity.characteristicsModelList.isEmpty()) {
                    if (s.equals("RIGHT")) {
                        switchAutoLock.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
                        // Same write sequence as engine kill, but on entry 22 with "10" for right
                        // and "20" for left.
                        MainActivity.Operation = true;
                        MainActivity.characteristicsModelList.get(22).setOperation(true);
                        MainActivity.characteristicsModelList.get(22).setOperationValue("10");
                        MainActivity.NumberOfOper = 1;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);

                    } else if (s.equals("LEFT")) {
                        switchAutoLock.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));

                        MainActivity.Operation = true;
                        MainActivity.characteristicsModelList.get(22).setOperation(true);
                        MainActivity.characteristicsModelList.get(22).setOperationValue("20");
                        MainActivity.NumberOfOper = 1;
                        mBluetoothModel.WriteValue(1, BluetoothModel.RK1);

                    }
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Closing here swaps the default transition for the fade pair. The event still
                // falls through to the superclass afterwards.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
        } return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade is set after super.onBackPressed so it applies to the closing transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing whenever the screen stops means reopening it always builds a fresh activity
        // and reruns restoreState.
        finish();
    }

    private void intilizeWidgtes() {
        mBluetoothModel = BluetoothModel.getInstance();
        // The singleton is prepared with this activity before any listener can call WriteValue on
        // it.
        mBluetoothModel.intilizeConstants(this, "");
        switchAutoLock = findViewById(R.id.switchLockOnDiscount);
        toolbarTitle = findViewById(R.id.toolbar_title);
        switchEngineKill = findViewById(R.id.switchEngineKill);
        seekBarEngineKillTimer = findViewById(R.id.seekbar_EngineKillTimer);
        EngineKillTimer = 0;
        SecurityTimmer = findViewById(R.id.SecurityTimmer);
        context = getApplicationContext();
        sharedPref = new SharedPref(context);

        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Security");
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // This runs before onCreate attaches the listeners, so the setDirection calls in
        // restoreState cannot trigger a Bluetooth write.
        restoreState();
    }

    private void restoreState() {
        switchAutoLock.setEnabled(true);
        switchEngineKill.setEnabled(true);
        // The characteristic bytes are read as UTF-8 text. Auto lock shows as on when the text is
        // exactly "12" or "0", and off for anything else, including an empty string.
        String re = BytesToString(MainActivity.characteristicsModelList.get(22).getBluetoothGattCharacteristic().getValue());
        if (re.equals("12") || re.equals("0")) {
            switchAutoLock.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
            switchAutoLock.setDirection(StickySwitch.Direction.RIGHT);

        } else {
            switchAutoLock.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));
            switchAutoLock.setDirection(StickySwitch.Direction.LEFT);

        }

        String EngineKillSt = BytesToString(MainActivity.characteristicsModelList.get(25).getBluetoothGattCharacteristic().getValue());
        // Only the exact text "18" counts as on, and that case also reveals the timer row.
        if (EngineKillSt.equals("18")) {
            SecurityTimmer.setVisibility(View.VISIBLE);
            switchEngineKill.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
            switchEngineKill.setDirection(StickySwitch.Direction.RIGHT);

        } else {
            SecurityTimmer.setVisibility(View.GONE);
            switchEngineKill.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));
            switchEngineKill.setDirection(StickySwitch.Direction.LEFT);
        }


        String EngineKillTimer = BytesToString(MainActivity.characteristicsModelList.get(28).getBluetoothGattCharacteristic().getValue());
        // Progress is derived as the stored number minus 10, times 10: "15" gives 50 and "10"
        // gives 0. Integer.parseInt throws NumberFormatException if the text is empty or not a
        // whole number.
        seekBarEngineKillTimer.setProgress((Integer.parseInt(EngineKillTimer) - 10) * 10);

    }

    /**
     * Decodes raw characteristic bytes as UTF-8. If the charset name is rejected, the stack trace
     * is printed and an empty string is returned instead of throwing.
     */
    private String BytesToString(byte[] value) {
        String re = "";
        try {
            re = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return re;
    }
}

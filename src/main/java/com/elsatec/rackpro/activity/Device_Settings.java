/*
 * Settings screen for the connected car. It shows the stored car name, the car type and the
 * self-start timer read from the shared characteristic list owned by MainActivity, and the trunk
 * switch state kept in SharedPref. onCreate runs intit, which gets the BluetoothModel instance,
 * binds the views and calls RestoreState to fill them, and only then attaches the listeners. Timer
 * and car type changes are written back the same way: the new value is staged on a characteristic
 * entry, the shared Operation and NumberOfOper flags are set, and WriteValue(1, RK1) is called.
 * The trunk switch only updates SharedPref, and the device info and rename buttons hand off to
 * BluetoothModel.
 */
package com.elsatec.rackpro.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsatec.rackpro.BluetoothModel;
import com.elsatec.rackpro.R;
import com.elsatec.rackpro.SharedPref;
import com.xw.repo.BubbleSeekBar;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;

import static com.elsatec.rackpro.BluetoothModel.RK1;
import static com.elsatec.rackpro.activity.MainActivity.NumberOfOper;
import static com.elsatec.rackpro.activity.MainActivity.Operation;
import static com.elsatec.rackpro.activity.MainActivity.characteristicsModelList;
import static com.elsatec.rackpro.activity.MainActivity.connectedWith;

public class Device_Settings extends AppCompatActivity {


    StickySwitch switchTrunkBtn;
    Button btn_carType, changeName, DeviceInfo;
    TextView tv_CarType, tv_carName, toolbarTitle;
    LinearLayout SelfStartLayout;
    BubbleSeekBar seekbarSelfTImer;
    /**
     * Last timer step chosen on the seek bar, as returned by progressConverter: 1 to 10, or 3 for
     * an unmatched value. The delayed write reads it 300 ms after the bar settles.
     */
    private int seekBarProgress;
    SharedPref sharedPref;

    BluetoothModel mBluetoothModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device__settings);

        intit();



        btn_carType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCarType();
            }
        });


        switchTrunkBtn.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(@NotNull StickySwitch.Direction direction, @NotNull String s) {

                // The direction name is compared as a string: RIGHT stores trunk "1" and uses the
                // on colour, LEFT stores "0" and the off colour. Nothing is saved or recoloured
                // while characteristicsModelList is empty, so the switch can move without its
                // state being kept.
                String state = direction.name();
                if (!characteristicsModelList.isEmpty()) {
                    if (state.equals("RIGHT")) {
                        switchTrunkBtn.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
                        sharedPref.writeValue("trunk", "1");

                    } else if (state.equals("LEFT")) {
                        switchTrunkBtn.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));
                        sharedPref.writeValue("trunk", "0");
                    }
                }
            }
        });

        seekbarSelfTImer.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v) {
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
                // The float is turned into text for the lookup, so 0.7f becomes "0.7" and maps to
                // step 3.
                seekBarProgress = progressConverter(v + "");
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v) {
                seekBarProgress = progressConverter(v + "");
                // The write waits 300 ms and then reads seekBarProgress, so it sends whatever
                // value either callback stored last. Entry 18 gets the step as text, and the
                // operation is flagged on both the entry and the shared Operation flag. One
                // operation is counted before WriteValue is called.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        characteristicsModelList.get(18).setOperationValue(seekBarProgress+"");
                        Operation = true;
                        characteristicsModelList.get(18).setOperation(true);
                        NumberOfOper =1;
                        mBluetoothModel.WriteValue(1, RK1);
                    }
                },300);

            }
        });

        DeviceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBluetoothModel.ReadDeviceInfo();
            }
        });

        changeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBluetoothModel.alertDialougeChangeName();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // The screen is finished whenever it stops, so sending it to the background ends it, and
        // the next visit starts again from intit.
        finish();
    }
    private void intit() {


        // Resets the car type choice to 0, the Self Start value, each time the screen is built.
        carType = 0;
        mBluetoothModel = BluetoothModel.getInstance();
        // The shared BluetoothModel is handed this activity here, before onCreate attaches any
        // listener that calls into it.
        mBluetoothModel.intilizeConstants(this,"");
        switchTrunkBtn = findViewById(R.id.switchTrunk);
        btn_carType = findViewById(R.id.btn_carType);
        changeName = findViewById(R.id.btn_changeName);
        tv_CarType = findViewById(R.id.CarType);
        DeviceInfo = findViewById(R.id.btn_DeviceInfo);
        sharedPref = new SharedPref(this);
        tv_carName = findViewById(R.id.tv_carName);
        DeviceInfo.setClickable(true);
        SelfStartLayout = findViewById(R.id.SelfStartLayout);
        seekbarSelfTImer = findViewById(R.id.seekbar_self_stater_timer);

        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Car Settings");
        getWindow().setNavigationBarColor(ContextCompat.getColor(this,R.color.Black));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Must stay last, because RestoreState uses sharedPref and the views found above.
        RestoreState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Fills the views from current state: the car name from trimName, the car type from the bytes
     * of characteristic entry 29, and the trunk switch from the SharedPref key trunk. A decoded
     * value of exactly "12" hides the timer row and shows Push Start. Any other value shows Self
     * Start and sets the seek bar from entry 18.
     */
    private void RestoreState() {

        tv_carName.setText(trimName());
        String status = BytesToString(characteristicsModelList.get(29).getBluetoothGattCharacteristic().getValue());

        if (status.equals("12")) {

            SelfStartLayout.setVisibility(View.GONE);
            tv_CarType.setText("Push Start");

        } else {

            SelfStartLayout.setVisibility(View.VISIBLE);
            tv_CarType.setText("Self Start");

            // The timer entry is only read in the Self Start case; for example, text "13" sets the
            // bar to 0.7.
            String progress = BytesToString(characteristicsModelList.get(18).getBluetoothGattCharacteristic().getValue());
            SelfStartLayout.setVisibility(View.VISIBLE);
            seekbarSelfTImer.setProgress(progressConvertertoFloat(progress));
        }

        // The stored trunk value must parse as an integer. Only 1 means on, and the default "0"
        // gives the LEFT, off state.
        if (Integer.parseInt(sharedPref.readValue("trunk", "0")) == 1) {
            switchTrunkBtn.setSwitchColor(getResources().getColor(R.color.SwitchOnColor));
            switchTrunkBtn.setDirection(StickySwitch.Direction.RIGHT);
        } else {
            switchTrunkBtn.setSwitchColor(getResources().getColor(R.color.SwitchOffColor));
            switchTrunkBtn.setDirection(StickySwitch.Direction.LEFT);
        }


    }

    /**
     * Car type picked in the first dialog: 1 for Push Start, 0 for Self Start. confirmCarType
     * reads it after that dialog is dismissed.
     */
    int carType;

    public void getCarType() {

        AlertDialog.Builder builder = new AlertDialog.Builder(Device_Settings.this);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.car_type_dialoge, null);
        TextView tv = view.findViewById(R.id.tv_d_CT);
        tv.setText("Choose your car type");
        Button btnLeft = view.findViewById(R.id.btn_d_CTL);
        Button btnRight = view.findViewById(R.id.btn_d_CTR);
        btnLeft.setText("Push Start");
        btnRight.setText("Self Start");
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // This setCancelable(true) on the dialog replaces the builder's false, so the first dialog
        // can be closed with back without choosing.
        dialog.setCancelable(true);
        dialog.show();
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carType = 1;
                dialog.dismiss();
                confirmCarType();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carType = 0;
                dialog.dismiss();
                confirmCarType();
            }
        });
    }

    /**
     * Second step of the car type change. Sure writes the choice to characteristic entry 29, "20"
     * for carType 1 and "10" for carType 0, through the same staged write the timer uses, then
     * dismisses the dialog and finishes the activity. Not Sure only closes the dialog and leaves
     * carType as chosen.
     */
    private void confirmCarType() {

        AlertDialog.Builder builder = new AlertDialog.Builder(Device_Settings.this);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.car_type_dialoge, null);
        TextView tv = view.findViewById(R.id.tv_d_CT);
        tv.setText("Are you sure, you want to change Car Type?");
        Button btnLeft = view.findViewById(R.id.btn_d_CTL);
        Button btnRight = view.findViewById(R.id.btn_d_CTR);
        btnLeft.setText("Sure");
        btnRight.setText("Not Sure");
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Not cancelable, so one of the two buttons has to be pressed.
        dialog.setCancelable(false);
        dialog.show();
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (carType == 1) {

                    Operation = true;
                    characteristicsModelList.get(29).setOperation(true);
                    characteristicsModelList.get(29).setOperationValue("20");
                    NumberOfOper =1;
                    mBluetoothModel.WriteValue(1, RK1);

                } else {
                    if (carType == 0) {

                        Operation = true;
                        characteristicsModelList.get(29).setOperation(true);
                        characteristicsModelList.get(29).setOperationValue("10");
                        NumberOfOper =1;
                        mBluetoothModel.WriteValue(1, RK1);
                    }
                }


                dialog.dismiss();
                // The screen closes after any confirmation, so it is rebuilt and reread the next
                // time it opens.
                finish();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Maps the seek bar's value text to a step from 1 to 10; for example, "1.5" gives 6. Any text
     * not in the table returns 3.
     */
    private int progressConverter(String str) {
        switch (str) {
            case "0.2":
                return 1;
            case "0.5":
                return 2;
            case "0.7":
                return 3;
            case "1.0":
                return 4;
            case "1.2":
                return 5;
            case "1.5":
                return 6;
            case "1.7":
                return 7;
            case "2.0":
                return 8;
            case "2.2":
                return 9;
            case "2.5":
                return 10;

        }
        return 3;
    }

    /**
     * Maps the text stored in entry 18 to a seek bar position, from "11" as 0.2 up to "20" as 2.5.
     * Any other text gives 0.7.
     */
    private float progressConvertertoFloat(String str) {
        switch (str) {
            case "11":
                return 0.2f;
            case "12":
                return 0.5f;
            case "13":
                return 0.7f;
            case "14":
                return 1.0f;
            case "15":
                return 1.2f;
            case "16":
                return 1.5f;
            case "17":
                return 1.7f;
            case "18":
                return 2.0f;
            case "19":
                return 2.2f;
            case "20":
                return 2.5f;

        }
        return 0.7f;
    }

     /**
      * Builds the key from the connected device's address, the DeviceName string resource and the
      * suffix -1010. It returns the stored text from index 18 up to, but not including, the last
      * '-', so it expects that '-' at index 18 or later. With no connected device it returns null.
      */
     public String trimName(){
        if(connectedWith !=null) {
            String str = sharedPref.readValue(connectedWith.getAddress() + "_" + getString(R.string.DeviceName) + "-1010", "0");
        // p ends as the index of the last '-' found, or stays 0 if there is none.
        int p=0;
        for(int i=0;i<str.length();i++){
            if (str.charAt(i)=='-'){
                p=i;
            }
        }
        str = str.substring(18,p);
        return  str;
    }else {return null;}
    }
    /**
     * Decodes the bytes as UTF-8. If the charset lookup fails, the trace is printed and the
     * initial text is returned unchanged.
     */
    private String BytesToString(byte[] array) {
        String str = "";
        try {
            str = new String(array, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
}

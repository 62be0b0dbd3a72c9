/*
 * Shows the keys screen, with three buttons that each hand their work to the shared BluetoothModel
 * instance. onCreate first calls intilizeWidgtes. That method fetches the model, passes it this
 * activity, finds the buttons and sets up a toolbar titled "Keys" with an up arrow. Only after
 * that are the click listeners attached. Two buttons open the model's change-key dialog, each with
 * its own label and number, and the third opens the model's enter-key dialog. Leaving by up arrow
 * or back key closes the screen with a fade.
 */
package com.elsatec.rackpro.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elsatec.rackpro.BluetoothModel;
import com.elsatec.rackpro.R;

/**
 * Keys screen: changes the regular or the master key, or enters the regular key, through the key
 * dialogs of BluetoothModel, which is bound to this activity first.
 */
public class KeysActivity extends AppCompatActivity {
    Button changeRegularKey, changeMasterKey, enterRegularKey;
    TextView toolbarTitle;
    /**
     * This is the singleton from BluetoothModel.getInstance(). It stays null until intilizeWidgtes
     * runs, so every click handler depends on that call having happened.
     */
    private BluetoothModel mBluetoothModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keys);
        // This must come before the listeners are set, because the buttons and the model are null
        // until it has run.
        intilizeWidgtes();

        changeRegularKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and the number are passed unchanged. "Regular Key" goes with 4 and
                // "Master Key" with 5, and the model decides what they select.
                mBluetoothModel.alertDialougeForChangeKey("Regular Key", 4);
            }
        });

        changeMasterKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBluetoothModel.alertDialougeForChangeKey("Master Key", 5);
            }
        });

        enterRegularKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This takes no arguments, so which key is entered is left entirely to the model.
                mBluetoothModel.alertDialougeRk();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void intilizeWidgtes() {
        mBluetoothModel = BluetoothModel.getInstance();
        // The model gets this activity and an empty string before any button can reach it.
        mBluetoothModel.intilizeConstants(this, "");
        changeRegularKey = findViewById(R.id.btn_changeRegularKey);
        changeMasterKey = findViewById(R.id.btn_changeMasterKey);
        enterRegularKey = findViewById(R.id.btn_enterRegularKey);

        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Keys");
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));
        setSupportActionBar(toolbar);
        // This guards against a null action bar, as on the about screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
}

/*
 * Shows the about screen. It titles the custom toolbar view "About", hides the action bar's own
 * title and shows an up arrow. It fills a text view with "Version " plus the installed package's
 * version name. Both the up arrow and the back key close the screen with a fade.
 */
package com.elsatec.rackpro.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.elsatec.rackpro.R;

/**
 * About screen: the app's name and version.
 */
public class AboutUs extends AppCompatActivity {
    TextView toolbarTitle, version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("About");
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));
        setSupportActionBar(toolbar);
        // The support action bar can be null, for example under a theme without one, so the
        // up-arrow setup is skipped then.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        version = findViewById(R.id.tv_version);
        // If the package manager can't find this package, the exception is only printed and the
        // text view keeps its layout text.
        try {
            version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The fade is set right after finish() so that it replaces the default closing
            // animation.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is overridden after super.onBackPressed(), which finishes the activity,
        // for the same fade as the up arrow.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}

/*
 * Shows the saved parking spot on a styled map. onCreate requests the map asynchronously. If
 * neither a Wi-Fi nor a mobile network is connected, it opens a dialog whose OK button closes the
 * screen. onMapReady later reads the latitude and longitude stored as text in SharedPref, centres
 * the camera there and adds a marker.
 */
package com.elsatec.rackpro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elsatec.rackpro.R;
import com.elsatec.rackpro.SharedPref;

public class ParkLocation extends FragmentActivity implements OnMapReadyCallback{

    /**
     * Holds the map once onMapReady has run; it is null before that.
     */
    private GoogleMap mMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_location);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this,R.color.Black));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        if(!isConnected(this)){
            alertDialougeNoInternet();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;


        final String latitude="latitude";
        final String longitude="longitude";
        SharedPref sharedPref =new SharedPref(getApplicationContext());


        // Coordinates are kept as text. With nothing stored, both default to 0.00, so the marker
        // sits at 0,0. Stored text that is not a number makes parseDouble throw.
        String lat =sharedPref.readValue(latitude,"0.00");
        String lng =sharedPref.readValue(longitude,"0.00");

        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                this, R.raw.map_style));

        LatLng parkLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        // The first move sets zoom 15 on the spot; the second only recentres on the same point and
        // keeps that zoom.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(parkLocation,15));
        mMap.addMarker(new MarkerOptions().position(parkLocation).title("Your Park Location"));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(parkLocation));


    }

    /**
     * Needs an active network that is connected or connecting, and then either the Wi-Fi or the
     * mobile network in that state. An active network of any other type on its own counts as no
     * connection.
     */
    public boolean isConnected(Context context){
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnectedOrConnecting()) {
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((mobile != null && mobile.isConnectedOrConnecting()) || (wifi != null && wifi.isConnectedOrConnecting())) return true;
            else return false;
        } else
            return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    public void alertDialougeNoInternet() {

            // When called from onCreate this is already the UI thread, so the dialog is built at
            // once. Only OK finishes the activity. The dialog stays cancelable, so back closes it
            // and leaves the map open.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParkLocation.this);
                    View view = getLayoutInflater().inflate(R.layout.dialoge_nowifi, null);
                    TextView textView = view.findViewById(R.id.title_alert);
                    textView.setText("Internet Error");
                    TextView textViewP = view.findViewById(R.id.discription);
                    textViewP.setText("No Internet Available!");
                    Button btn = view.findViewById(R.id.btn_oki);

                    btn.setText("OK");

                    builder.setView(view);
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.show();
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });

                }
            });


        }

}

/*
 * Wraps a private preferences file named after the DeviceName string and stores strings with
 * synchronous commits. Construction also detects the first app launch and sets
 * MainActivity.isFirstOnce.
 */
package com.elsatec.rackpro;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsatec.rackpro.activity.MainActivity;

public class SharedPref {
    private String MyPrefName;
    private Context prefContext;
    private SharedPreferences sharedPrefObj;
    private SharedPreferences.Editor editor;
    private boolean isFirst;
    private int preMode = Context.MODE_PRIVATE;

    public SharedPref(Context pref_context){
        prefContext = pref_context;
        MyPrefName = pref_context.getString(R.string.DeviceName);
        sharedPrefObj = prefContext.getSharedPreferences(MyPrefName, preMode);
        editor = sharedPrefObj.edit();
        isFirstTime();
        // Commits an editor that holds no changes.
        editor.commit();
    }

    /*
    For first time launch of the app.
     */
    private void isFirstTime() {
        // isFirst starts false in each instance, so every new SharedPref checks the stored flag.
        // Only the first run ever finds the default true and writes false back.
        if(!isFirst) {
            isFirst = sharedPrefObj.getBoolean("firsttime", true);

            if (isFirst) {
                SharedPreferences.Editor editor = sharedPrefObj.edit();
                editor.putBoolean("firsttime", false);
                editor.commit();
                MainActivity.isFirstOnce = true;
            }
        }
    }

    public void writeValue(String key, String value){
        editor = sharedPrefObj.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * ConnectionHelper passes "0" here as its marker for nothing stored.
     */
    public String readValue(String key, String defaultValue){
        return sharedPrefObj.getString(key,defaultValue);
    }
}

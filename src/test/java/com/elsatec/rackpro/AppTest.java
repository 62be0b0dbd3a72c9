/*
 * Provides the base for the app's Robolectric tests. Each test runs between Phone.start() and
 * Phone.stop(), so it starts on a fresh simulated phone. The helpers launch MainActivity the way
 * the launcher does. connected() seeds the preferences and bonds a simulated car so that a launch
 * reconnects to it. waitFor polls for an app state for up to 15 seconds. The remaining helpers
 * read what a user would see: status text, the drawable behind a view, the latest dialog and any
 * snackbar.
 */
package com.elsatec.rackpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsatec.rackpro.activity.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sim.Phone;
import sim.RackProDevice;

/** The simulated phone around each test, and what a user sees and taps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * There are two addresses so that tests can simulate one car or choose between two.
     */
    protected static final String MAC = "C0:FF:EE:00:00:01", OTHER_MAC = "C0:FF:EE:00:00:02";

    @Before
    public void phoneOn() {
        Phone.start();
    }

    @After
    public void phoneOff() {
        Phone.stop();
    }

    /** The launcher starts the app. */
    protected static MainActivity launch() {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // returned screen is live.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The app's preferences file, named after the device's advertised name. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RACK Pro", 0);
    }

    /** A later run: the car is bonded and saved as the last connected one; the app connects to it. */
    protected static MainActivity connected(RackProDevice car) {
        // "firsttime" false sends the launch down the later-run path without the first-run dialog.
        // "lastconnected" holds the car's address followed by an underscore and a name.
        prefs().edit()
                .putBoolean("firsttime", false)
                .putString("lastconnected", car.device.getAddress() + "_RACK Pro-1010").commit();
        // Bonding before launch lets the app find the car among the bonded devices, so it connects
        // without scanning.
        car.paired();
        MainActivity app = launch();
        waitFor("the connection", () -> "Connected".equals(status(app)) && MainActivity.isAllowed && settled());
        // The key check is awaited only when the car's regular key is "1010". A car given another
        // key never has entry 3 reach 2, so waiting for it would time out.
        if ("1010".equals(car.regularKey())) {
            waitFor("the key check", () -> car.get(3) == 2);
        }
        // A short idle lets any follow-up callbacks run before the test starts asserting.
        Phone.idle(100);
        return app;
    }

    /** No operation or key check of the app's is under way. */
    protected static boolean settled() {
        // The idle runs queued work before the two static flags are read. waitFor repeats the
        // whole check until both are false.
        Phone.idle(50);
        return !MainActivity.Operation && !MainActivity.OperationFeedback;
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Every wait shares the same 15000 ms limit and is labelled with the given description.
        Phone.waitFor(what, 15000, condition);
    }

    protected static String status(Activity app) {
        return text(app, R.id.statusBar);
    }

    protected static String text(Activity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static int look(View view) {
        // This returns the resource id the view's background was created from, so the tests can
        // compare drawables by id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    protected static void assertLook(int drawable, View view) {
        // Entry names are compared rather than raw ids, so a failed assertion names both
        // drawables.
        assertEquals(view.getResources().getResourceEntryName(drawable),
                view.getResources().getResourceEntryName(look(view)));
    }

    protected static Dialog dialog() {
        // This is the most recently created dialog, whichever screen opened it.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a view of the latest dialog. */
    protected static void tapInDialog(int id) {
        dialog().findViewById(id).performClick();
        // The idle lets the click's effects, such as a new dialog, happen before the next step.
        Phone.idle(50);
    }

    /** The text of the snackbar on screen, or null. */
    protected static String snackbar(Activity app) {
        // Idling first lets a snackbar posted just before the call appear.
        Phone.idle(20);
        TextView text = find(app.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Searches depth-first in child order and returns the first view with the id, or null if there
     * is none. The match is cast, so that id must belong to a TextView.
     */
    private static TextView find(View view, int id) {
        if (view.getId() == id) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

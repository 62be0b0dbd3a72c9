/*
 * The start command (see README): runs the app as a tap on its launcher icon would, on the
 * simulated phone with one RACK Pro device stand-in in range, on a first run. It taps OK on the
 * agreement, waits until the car is paired and "Connected", prints the status bar and the car's
 * name and saves a screenshot of the main screen.
 */
package sim;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.elsatec.rackpro.R;
import com.elsatec.rackpro.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.start();
        new RackProDevice("C0:FF:EE:00:00:01");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TextView status = app.findViewById(R.id.statusBar);

        Phone.waitFor("the agreement", 5000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.ok_btn).performClick();
        Phone.waitFor("pairing", 30000, () -> "Verifying Connection...".contentEquals(status.getText()));
        Phone.waitFor("Connected", 30000, () -> "Connected".contentEquals(status.getText()));
        Thread.sleep(2500); // the signal bars show once the first RSSI readings are averaged
        Phone.idle(100);

        System.out.println("Status bar: " + status.getText());
        System.out.println("Car: " + ((TextView) app.findViewById(R.id.carName)).getText());
        View screen = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/main.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        Phone.stop();
    }
}

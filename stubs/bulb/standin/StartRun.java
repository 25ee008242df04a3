/*
 * The start command (README): runs the app from StartActivity under Robolectric with two stand-in
 * bulbs in reach, start-up's permissions granted and location and Bluetooth switched on; it lets the
 * splash pass, prints the visible text of each screen it reaches and saves a PNG of the device list
 * that the scan filled (target/device-list.png). Tests use its steps too.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.Welrerio.LEDBluetoothV2.DeviceListActivity;
import com.Welrerio.LEDBluetoothV2.StartActivity;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    /** Grants start-up's permissions, switches location, BLE and Bluetooth on; returns the adapter. */
    public static BluetoothAdapter prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Runs the main looper until the condition holds or the time (ms) runs out. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts StartActivity with the intent, lets the splash pass and opens the screen it started. */
    public static DeviceListActivity startToDeviceList(Intent intent) {
        Activity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        System.out.println("== StartActivity\n" + visibleText(start.getWindow().getDecorView()));
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(start).getNextStartedActivity();
        if (next == null) return null;
        return Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
    }

    /** The text of every shown TextView (buttons included) below the view, a line each. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        StandInBulb.reset();
    }

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = prepareDevice();
        StandInBulb.install(adapter, "11:22:33:44:55:01", "LEDBLE-Kitchen", 68, 3);
        StandInBulb.install(adapter, "11:22:33:44:55:02", "LEDBLE-Hall", 68, 3);
        final DeviceListActivity list = startToDeviceList(new Intent(Intent.ACTION_MAIN));
        if (list == null) {
            System.out.println("The start did not reach the device list.");
            return;
        }
        waitFor(() -> visibleText(list.getWindow().getDecorView()).contains("LEDBLE-Hall"), 10000);
        System.out.println("== DeviceListActivity\n" + visibleText(list.getWindow().getDecorView()));
        savePng(list, "target/device-list.png");
        System.out.println("Saved target/device-list.png");
    }
}

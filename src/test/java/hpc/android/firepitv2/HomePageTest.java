/*
 * Checks the home screen that follows a successful login. home() fakes Bluetooth LE support and a
 * Bluetooth adapter that is on or off, creates a key on the login screen, and opens the started
 * HomePageActivity through Flow.follow. tap() clicks a view and checks the body text of the dialog
 * it opens. With Bluetooth on, the home screen starts the device list and finishes itself. With it
 * off, it starts nothing, and the test answers the Bluetooth prompt and the logout question
 * through their Yes and No buttons.
 */
package hpc.android.firepitv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import hpc.android.firepitv2.activities.DeviceActivity;
import hpc.android.firepitv2.activities.HomePageActivity;
import hpc.android.firepitv2.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    /**
     * The BLE feature and the adapter state are set before MainActivity is built, so the home
     * screen sees them from its first start.
     */
    private static HomePageActivity home(boolean btOn) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(btOn);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((EditText) main.get().findViewById(R.id.edtEnterKey)).setText("secret1");
        ((EditText) main.get().findViewById(R.id.edtConfirmKey)).setText("secret1");
        // Two matching seven-character keys pass the login checks, so Continue starts the home
        // screen, which Flow.follow then requires.
        main.get().findViewById(R.id.btnContinue).performClick();
        HomePageActivity home = Flow.follow(main, HomePageActivity.class).get();
        // Runs work the home screen posted while starting, before the tests look at started
        // activities or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static Dialog tap(HomePageActivity home, int id, String expected) {
        // Clearing the dialog record makes getLatestDialog return the dialog this click opened,
        // not an earlier one; the two logout taps rely on this.
        ShadowDialog.reset();
        home.findViewById(id).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(expected, ((TextView) d.findViewById(R.id.txtBody)).getText().toString());
        return d;
    }

    @Test
    public void bluetoothOnOpensDeviceList() {
        HomePageActivity home = home(true);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void bluetoothOffPromptsAndLogoutAsks() {
        HomePageActivity home = home(false);
        // With Bluetooth off, nothing is started until the user answers the prompt.
        assertNull(shadowOf(home).getNextStartedActivity());
        Dialog prompt = tap(home, R.id.imgBtOn, home.getString(R.string.bt_on_msg));
        prompt.findViewById(R.id.txtYes).performClick();
        // Yes on the prompt sends the user to the system Bluetooth settings and closes the prompt.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertFalse(prompt.isShowing());

        String ask = home.getString(R.string.logout_msg);
        // No leaves the home screen open; the Yes below finishes it.
        tap(home, R.id.imgLogout, ask).findViewById(R.id.txtNo).performClick();
        assertFalse(home.isFinishing());
        tap(home, R.id.imgLogout, ask).findViewById(R.id.txtYes).performClick();
        assertTrue(home.isFinishing());
    }
}

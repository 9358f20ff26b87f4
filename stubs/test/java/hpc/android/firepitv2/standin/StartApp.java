/*
 * Starts two FirePitStandIn instances, launches MainActivity, drains the main looper, then prints
 * visible text depth-first, bracketing empty EditText hints; hidden views skip their whole
 * subtrees.
 */
package hpc.android.firepitv2.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hpc.android.firepitv2.activities.MainActivity;

/**
 * The app's start in its host, Robolectric (see README): launches MainActivity, the launcher, with
 * Bluetooth on, BluetoothLeService bound and two stand-in fire pits advertising (one in pairing
 * mode), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        FirePitStandIn.start(
                new FirePitStandIn("00:11:22:33:44:01", "FirePit-01", "FP0001234", "Patio", true),
                new FirePitStandIn("00:11:22:33:44:02", "FirePit-02", "FP0005678", "Garden", false));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) text = "[" + ((EditText) view).getHint() + "]";
            if (text != null && text.length() > 0) System.out.println(view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

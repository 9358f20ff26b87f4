package hpc.android.firepitv2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hpc.android.firepitv2.activities.BackyardActivity;
import hpc.android.firepitv2.activities.DeviceActivity;
import hpc.android.firepitv2.ble.PairManager;
import hpc.android.firepitv2.standin.FirePitStandIn;

/**
 * Shared steps of the screen tests: the main looper run while real time passes (the screens poll
 * the fire pit from java.util.Timer threads), and the way a user goes from the device list to the
 * Backyard screen of a stand-in fire pit.
 */
public final class Flow {

    private Flow() {
    }

    /** Moves Robolectric's clock by ms while at least as much real time passes, running the main looper. */
    public static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until ok holds, failing once ms of real time have passed. */
    public static void until(BooleanSupplier ok, long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000L;
        while (!ok.getAsBoolean()) {
            if (System.nanoTime() >= end) throw new AssertionError("timed out");
            pump(100);
        }
    }

    public static String text(Activity in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** Starts the stand-ins, grants location access and opens the device list. */
    public static ActivityController<DeviceActivity> deviceList(FirePitStandIn... pits) throws InterruptedException {
        FirePitStandIn.start(pits);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<DeviceActivity> list = Robolectric.buildActivity(DeviceActivity.class).setup();
        pump(1200);
        return list;
    }

    /** Opens the screen that from last started, as Android would, leaving from paused behind it. */
    public static <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> type) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        from.pause();
        return Robolectric.buildActivity(type, next).setup();
    }

    /** A paired fire pit tapped on the device list: the Backyard screen once its first reading is in. */
    public static ActivityController<BackyardActivity> backyard(ActivityController<DeviceActivity> list, FirePitStandIn pit)
            throws InterruptedException {
        list.get().onDeviceInteractionListener(pit.address);
        pump(300);
        ActivityController<BackyardActivity> backyard = follow(list, BackyardActivity.class);
        list.stop();
        pump(3000);
        return backyard;
    }

    public static FirePitStandIn pairedPit() {
        FirePitStandIn pit = new FirePitStandIn("00:11:22:33:44:02", "FirePit-02", "FP0005678", "Garden", false);
        PairManager.addPairing(RuntimeEnvironment.getApplication(), pit.address);
        return pit;
    }

    public static FirePitStandIn newPit() {
        return new FirePitStandIn("00:11:22:33:44:01", "FirePit-01", "FP0001234", "Patio", true);
    }
}

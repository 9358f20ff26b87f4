/*
 * Robolectric tests that open the setup screen from the backyard screen and drive it against a
 * simulated paired fire pit. They cover the edit dialog, the timed shut-off and temperature unit,
 * reset, unpair and a lost link. Each test opens the screen through the Flow helpers, which run
 * the main looper for a given time or until a condition holds. The test then checks both the views
 * and the pit's fields. The top field records which screen is in front, so that the teardown
 * pauses it and its polling stops before the next test.
 */
package hpc.android.firepitv2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hpc.android.firepitv2.activities.BackyardActivity;
import hpc.android.firepitv2.activities.DeviceActivity;
import hpc.android.firepitv2.activities.SetupActivity;
import hpc.android.firepitv2.helpers.SharedPref;
import hpc.android.firepitv2.standin.FirePitStandIn;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * JUnit builds a new instance for each test method, so every test starts with a fresh pit in
     * its default state.
     */
    private final FirePitStandIn pit = Flow.pairedPit();
    private ActivityController<BackyardActivity> backyard;
    private ActivityController<SetupActivity> controller;
    private SetupActivity setup;

    /**
     * Tests set this to null once they have paused the screen themselves or the screen has
     * finished, so that stopPolling does not pause it a second time.
     */
    private ActivityController<?> top;

    @Before
    public void clearSticky() {
        // The default EventBus is shared by the whole process, so a sticky event left by an
        // earlier test could otherwise reach a screen opened in this one.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void stopPolling() {
        // Reads go unanswered from here on, so no read left in flight can feed a screen after the
        // test.
        pit.ignoreReads = true;
        if (top != null) top.pause();
    }

    private void open() throws InterruptedException {
        // 2500 ms outlasts the first second in which the screen still polls, so most tests run
        // with polling already stopped.
        open(2500);
    }

    /**
     * Opens Setup from Backyard and runs it for ms. In its first second the screen still polls:
     * after its first read cycle, Robolectric's spinners report the screen's own selections as a
     * user's, which stops polling.
     */
    private void open(long ms) throws InterruptedException {
        // The device list is built on the pit first, and the backyard screen opens on top of it,
        // which is the path a user takes to reach Setup.
        backyard = Flow.backyard(Flow.deviceList(pit), pit);
        backyard.get().findViewById(R.id.llySetup).performClick();
        // The same controller goes into top, so stopPolling pauses Setup unless a test replaces or
        // clears it.
        top = controller = Flow.follow(backyard, SetupActivity.class);
        setup = controller.get();
        Flow.pump(ms);
    }

    private int timedIcon() {
        // Returns the resource id the icon's drawable was created from, so the test can compare it
        // with R.drawable.timed_on and R.drawable.timed_off.
        return shadowOf(((ImageView) setup.findViewById(R.id.imgTimed)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The item at position n + 1 reads as n, so time(1, 30) selects positions 2 and 31; the apply
     * test then expects 90 minutes on the pit.
     */
    private void time(int hour, int min) throws InterruptedException {
        ((Spinner) setup.findViewById(R.id.spinnerHH)).setSelection(hour + 1);
        ((Spinner) setup.findViewById(R.id.spinnerMM)).setSelection(min + 1);
        // Runs the looper for 300 ms so that the spinners' selection listeners run before the next
        // click.
        Flow.pump(300);
    }

    private static String shownBody() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null once the latest dialog has been dismissed, so a wait on this value ends only
        // while the dialog is showing.
        return d.isShowing() ? ((TextView) d.findViewById(R.id.txtBody)).getText().toString() : null;
    }

    private Dialog edit() {
        setup.findViewById(R.id.imgEdit).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();
    }

    /** The timer the screen polls the pit with now. */
    private Timer polling() throws Exception {
        // Reads the private field by name, so renaming it in SetupActivity breaks every test that
        // calls this.
        Field timer = SetupActivity.class.getDeclaredField("mUpdateDeviceStatusTimer");
        timer.setAccessible(true);
        return (Timer) timer.get(setup);
    }

    /**
     * Timer.schedule throws IllegalStateException once the timer has been cancelled. A live timer
     * takes the probe, which is due in 60 s and is cancelled at once, so it never runs.
     */
    private static boolean cancelled(Timer timer) {
        try {
            TimerTask probe = new TimerTask() {
                @Override
                public void run() {
                }
            };
            timer.schedule(probe, 60000);
            probe.cancel();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private static void crossOn(EditText field) {
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP one pixel inside the right edge, at y = 5, lands on the field's clear
        // cross. Its down time equals its event time.
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, field.getRight() - 1, 5, 0));
    }

    @Test
    public void editsIdentifierAndSerialNumber() throws Exception {
        // 300 ms keeps the screen inside its polling first second, so polling() below returns the
        // timer that is still running.
        open(300);
        assertEquals("Garden", Flow.text(setup, R.id.txtIdentifierName));
        Dialog d = edit();
        EditText id = d.findViewById(R.id.edtDeviceIdentifier), sn = d.findViewById(R.id.edtSerialNo);
        assertEquals("Garden", id.getText().toString());
        assertEquals("FP0005678", sn.getText().toString());
        crossOn(id);
        assertEquals("", id.getText().toString());
        id.setText("Terrace");
        sn.setText("FP0009999");
        // The timer is captured before saving, because the test later checks that this very timer
        // ends cancelled.
        Timer polling = polling();
        d.findViewById(R.id.txtYes).performClick();
        String saved = setup.getString(R.string.device_information_saved);
        // Waits up to 15 s for the write to the pit to finish and the saved notice to show.
        Flow.until(() -> saved.equals(shownBody()), 15000);
        assertEquals("Terrace", pit.identifier);
        assertEquals("FP0009999", pit.serialNumber);
        assertEquals("Terrace", Flow.text(setup, R.id.txtIdentifierName));
        assertEquals(saved, shownBody());

        setup.onBackPressed();
        controller.pause().stop().destroy();
        // Leaving with back and destroying the screen must have cancelled the polling timer
        // captured earlier.
        assertTrue(cancelled(polling));
        // The backyard screen becomes the front screen and must show the identifier read back from
        // the pit.
        top = backyard.resume();
        Flow.pump(500);
        assertEquals("Terrace", Flow.text(backyard.get(), R.id.txtDeviceName));
    }

    @Test
    public void incompleteIdentifierOrSerialNumberWritesNothing() throws Exception {
        open();
        Dialog d = edit();
        EditText id = d.findViewById(R.id.edtDeviceIdentifier), sn = d.findViewById(R.id.edtSerialNo);
        // Each row holds an identifier, a serial number and the toast expected. An empty
        // identifier, a blank serial number and the too-short "FP1" each give a different message.
        String[][] cases = {{"", "FP0009999", setup.getString(R.string.please_enter_device_identifier)},
                {"Terrace", " ", setup.getString(R.string.enter_serial_no)},
                {"Terrace", "FP1", setup.getString(R.string.please_enter_serial_no)}};
        for (String[] c : cases) {
            id.setText(c[0]);
            sn.setText(c[1]);
            d.findViewById(R.id.txtYes).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // A rejected entry keeps the dialog open, so the next case reuses the same fields.
            assertTrue(d.isShowing());
        }
        d.findViewById(R.id.txtNo).performClick();
        assertFalse(d.isShowing());
        // Two seconds give any write that was wrongly sent time to reach the pit before its fields
        // are checked.
        Flow.pump(2000);
        assertEquals("Garden", pit.identifier);
        assertEquals("FP0005678", pit.serialNumber);
    }

    @Test
    public void appliesTimedShutOffAndUnit() throws Exception {
        // A zero delay makes the screen open with timed shut-off off.
        pit.timeOffDelay = 0;
        open();
        assertEquals(R.drawable.timed_off, timedIcon());
        setup.findViewById(R.id.rlyTimed).performClick();
        assertEquals(R.drawable.timed_on, timedIcon());
        time(1, 30);
        setup.findViewById(R.id.llyCelsius).performClick();
        setup.findViewById(R.id.llyApply).performClick();
        Flow.until(setup::isFinishing, 15000);
        // One hour and 30 minutes arrive at the pit as a 90-minute delay.
        assertEquals(90, pit.timeOffDelay);
        assertEquals(SharedPref.CELSIUS, SharedPref.getTempUnit(setup));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void applyLeavesNoPollingBehind() throws Exception {
        open(300);
        Timer polling = polling();
        setup.findViewById(R.id.llyApply).performClick();
        Flow.until(setup::isFinishing, 15000);
        controller.pause();
        top = null;
        // Applying finishes the screen. The timer captured while it was polling must be cancelled
        // once the screen is paused.
        assertTrue(cancelled(polling));
    }

    @Test
    public void zeroTimeIsRejectedAndUnconfirmedDelayFails() throws Exception {
        open();
        assertEquals(R.drawable.timed_on, timedIcon());
        // The pit's 120-minute default reads as "02" hours and "00" minutes.
        assertEquals("02", ((Spinner) setup.findViewById(R.id.spinnerHH)).getSelectedItem());
        assertEquals("00", ((Spinner) setup.findViewById(R.id.spinnerMM)).getSelectedItem());
        setup.findViewById(R.id.rlyTimed).performClick();
        assertEquals(R.drawable.timed_off, timedIcon());
        setup.findViewById(R.id.rlyTimed).performClick();
        // Timed shut-off is on again here, so a zero time is rejected by validation and nothing is
        // written; the pit keeps 120.
        time(0, 0);
        setup.findViewById(R.id.llyApply).performClick();
        assertEquals(setup.getString(R.string.time_validation), ShadowToast.getTextOfLatestToast());
        Flow.pump(2000);
        assertEquals(120, pit.timeOffDelay);

        // From here on the pit acknowledges writes but keeps its state, so the screen cannot
        // confirm 45 minutes; it must report a failure and stay open.
        pit.ignoreCommands = true;
        time(0, 45);
        setup.findViewById(R.id.llyApply).performClick();
        Flow.until(() -> ShadowToast.showedToast(setup.getString(R.string.command_failed)), 15000);
        assertEquals(setup.getString(R.string.command_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void resetsAndDisconnects() throws Exception {
        // 30 differs from the 120-minute default, so the reset's effect on the pit shows.
        pit.timeOffDelay = 30;
        open(300);
        // Celsius is stored before the reset, so the later check proves that the reset restored
        // Fahrenheit.
        SharedPref.setTempUnit(setup, SharedPref.CELSIUS);
        Timer polling = polling();
        setup.findViewById(R.id.llyReset).performClick();
        yes();
        Flow.until(setup::isFinishing, 15000);
        assertEquals(120, pit.timeOffDelay);
        assertEquals(SharedPref.FAHRENHEIT, SharedPref.getTempUnit(setup));
        controller.pause();
        top = null;
        assertTrue(cancelled(polling));

        // Unpairing opens the device list as a new task that clears the old one, and Setup
        // finishes.
        setup.findViewById(R.id.imgUnpair).performClick();
        yes();
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void lostLinkOpensDeviceListWithNotice() throws Exception {
        open();
        // The pit reports a disconnection to the app's GATT callback.
        pit.dropLink();
        Flow.until(setup::isFinishing, 15000);
        assertTrue(setup.isFinishing());
        DeviceActivity list = Flow.follow(controller, DeviceActivity.class).get();
        // The device list was started by the finishing Setup and is not resumed here, so nothing
        // is left for stopPolling to pause.
        top = null;
        assertEquals(list.getString(R.string.connection_lost), shownBody());
    }
}

/*
 * Tests the backyard screen, with its status and dashboard tabs, against a paired pit reached
 * through the device list. It covers the power and burner commands with their confirmation
 * dialogs, the readings in each temperature unit, the hand-off to other screens, a lost link,
 * repeated reconnection and the inactivity timeout. Each test starts with a new pit object and no
 * sticky EventBus events. The tests mostly wait on a condition with Flow.until and a millisecond
 * bound, and @After pauses whichever screen is in front.
 */
package hpc.android.firepitv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hpc.android.firepitv2.activities.BackyardActivity;
import hpc.android.firepitv2.activities.DeviceActivity;
import hpc.android.firepitv2.activities.SetupActivity;
import hpc.android.firepitv2.activities.TroubleshootActivity;
import hpc.android.firepitv2.ble.BluetoothLeService;
import hpc.android.firepitv2.helpers.SharedPref;
import hpc.android.firepitv2.standin.FirePitStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackyardTest {

    private FirePitStandIn pit;
    private ActivityController<DeviceActivity> list;
    private ActivityController<BackyardActivity> c;
    private ActivityController<?> top;
    private BackyardActivity a;

    @Before
    public void clearSticky() {
        // The default EventBus is process-wide and keeps sticky events between tests, so they are
        // cleared to stop one test's state from reaching the next.
        EventBus.getDefault().removeAllStickyEvents();
        pit = Flow.pairedPit();
    }

    @After
    public void stopPolling() {
        // Null when open() never ran.
        if (top != null) top.pause();
    }

    private void open() throws Exception {
        list = Flow.deviceList(pit);
        top = c = Flow.backyard(list, pit);
        a = c.get();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Body of the latest dialog while it shows, else null. */
    private static String dialog() {
        // A dismissed dialog counts as none, so waiting for null means every dialog has closed.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.txtBody)).getText().toString() : null;
    }

    private static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private boolean locked() {
        View burner = a.findViewById(R.id.rlyBurnerToggle), time = a.findViewById(R.id.llyTimeOffDelay);
        // Locked means the burner and time-off rows are at half alpha, the burner cannot be
        // clicked and the time left reads 00:00.
        return burner.getAlpha() == 0.5f && !burner.isClickable() && time.getAlpha() == 0.5f
                && (Flow.text(a, R.id.txtTimeRemainingHH) + ":" + Flow.text(a, R.id.txtTimeRemainingMM)).equals("00:00");
    }

    private boolean icon(int drawable) {
        // Compares the resource id the status drawable was created from.
        return shadowOf(((ImageView) a.findViewById(R.id.imgDeviceStatus)).getDrawable()).getCreatedFromResId() == drawable;
    }

    private boolean burnerShows(int id) {
        // Which child id the burner toggle contains shows whether the low or the high burner
        // layout is in place.
        return a.findViewById(R.id.rlyBurnerToggle).findViewById(id) != null;
    }

    /**
     * Power-on asks twice. A No at the first question ends the exchange, and second is then never
     * used.
     */
    private void powerOnAnswering(int first, int second) {
        a.findViewById(R.id.rlyDeviceToggle).performClick();
        assertEquals(s(R.string.connect_firepit_msg1), dialog());
        answer(first);
        if (first == R.id.txtNo) return;
        assertEquals(s(R.string.connect_firepit_msg2), dialog());
        answer(second);
    }

    @Test
    public void statusTabShowsAndCommandsThePit() throws Exception {
        // A nonzero fault code must show the error icon and keep the controls locked.
        pit.faultCode = 4;
        open();
        Flow.until(() -> dialog() == null && icon(R.drawable.dashboard_error), 10000);
        assertTrue(locked());

        pit.faultCode = 0;
        powerOnAnswering(R.id.txtYes, R.id.txtYes);
        // The applying dialog stays up until the pit reports output state 1.
        assertEquals(s(R.string.applying_changes), dialog());
        Flow.until(() -> pit.outputState == 1 && dialog() == null, 10000);
        // After power-on the screen must show the low burner, 02:00 left and the no-error icon.
        Flow.until(() -> burnerShows(R.id.txtBurnerLow) && Flow.text(a, R.id.txtTimeRemainingHH).equals("02")
                && Flow.text(a, R.id.txtTimeRemainingMM).equals("00") && icon(R.drawable.dashboard_no_error), 10000);
        assertTrue(a.findViewById(R.id.rlyBurnerToggle).isClickable());

        // The burner toggle moves the pit from state 1 (low) to 2 (high).
        a.findViewById(R.id.rlyBurnerToggle).performClick();
        assertEquals(s(R.string.applying_changes), dialog());
        Flow.until(() -> pit.outputState == 2 && dialog() == null && burnerShows(R.id.txtBurnerHigh), 10000);

        a.findViewById(R.id.rlyDeviceToggle).performClick();
        assertEquals(s(R.string.disconnect_firepit_msg), dialog());
        answer(R.id.txtYes);
        Flow.until(() -> pit.outputState == 0 && dialog() == null && locked(), 10000);

        // Turned on at the pit, whose off-delay then runs out while the power-off question is open.
        pit.outputState = 1;
        Flow.until(() -> !locked(), 10000);
        a.findViewById(R.id.rlyDeviceToggle).performClick();
        assertEquals(s(R.string.disconnect_firepit_msg), dialog());
        pit.outputState = 0;
        // The screen locks while the question is still open. After 2.5 s the pit must still read
        // 0, so answering Yes to the stale question did not turn it back on.
        Flow.until(this::locked, 10000);
        answer(R.id.txtYes);
        Flow.pump(2500);
        assertEquals(0, pit.outputState);
    }

    @Test
    public void declinedOrUnconfirmedPowerOnChangesNothing() throws Exception {
        open();
        Flow.until(() -> dialog() == null, 10000);
        powerOnAnswering(R.id.txtNo, 0);
        assertNull(dialog());
        powerOnAnswering(R.id.txtYes, R.id.txtNo);
        assertNull(dialog());
        Flow.pump(1500);
        assertEquals(0, pit.outputState);
        assertTrue(locked());

        pit.ignoreCommands = true;
        powerOnAnswering(R.id.txtYes, R.id.txtYes);
        Flow.pump(6000);
        assertEquals(s(R.string.applying_changes), dialog());
        Flow.until(() -> s(R.string.command_failed).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(dialog());
        Flow.until(this::locked, 10000);
    }

    @Test
    public void dashboardShowsReadingsAndKeepsTheTab() throws Exception {
        pit.outputState = 1;
        pit.temperature = 212;
        pit.secondsRun = 5400;
        open();
        // The unit is set after the screen opens, and the readings must follow it. 212 °F shows as
        // 100.0°C, and 5400 s shows as 1.5 (5400 / 3600).
        SharedPref.setTempUnit(a, SharedPref.CELSIUS);
        a.findViewById(R.id.llyTabRight).performClick();
        assertEquals(s(R.string.dashboard), Flow.text(a, R.id.txtTitle));
        Flow.until(() -> "1.5".equals(Flow.text(a, R.id.txtOperSecs)), 10000);
        assertEquals(s(R.string.on), Flow.text(a, R.id.txtDeviceStatus));
        assertEquals(s(R.string.low), Flow.text(a, R.id.txtBurnerStatus));
        assertEquals("100.0°C", Flow.text(a, R.id.txtTemperature));
        assertEquals("Garden", Flow.text(a, R.id.txtDeviceName));
        assertEquals("FP0005678", Flow.text(a, R.id.txtDeviceAddress));

        SharedPref.setTempUnit(a, SharedPref.FAHRENHEIT);
        pit.outputState = 0;
        // In Fahrenheit the same reading shows without a decimal, as 212°F.
        Flow.until(() -> Flow.text(a, R.id.txtTemperature).equals("212°F") && Flow.text(a, R.id.txtDeviceStatus).equals(s(R.string.off)), 10000);

        a.findViewById(R.id.rlyConnectToUrl).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(s(R.string.url_link), web.getDataString());

        // A pause and resume, and then a full recreate, must both keep the dashboard tab. After
        // the recreate the status tab's toggle does not exist.
        c.pause().resume();
        assertEquals(s(R.string.dashboard), Flow.text(a, R.id.txtTitle));
        assertNotNull(a.findViewById(R.id.txtTemperature));
        // recreate returns a new controller and activity, so both top and a must move to them.
        top = c = c.recreate();
        a = c.get();
        assertEquals(s(R.string.dashboard), Flow.text(a, R.id.txtTitle));
        assertNotNull(a.findViewById(R.id.txtTemperature));
        assertNull(a.findViewById(R.id.rlyDeviceToggle));
    }

    @Test
    public void otherScreensUseTheLinkAndBackDisconnects() throws Exception {
        open();
        // The setup and troubleshoot screens read through the same link. Values changed on the pit
        // appear on them, and pausing each one before resuming the backyard screen is how the test
        // returns.
        a.findViewById(R.id.llySetup).performClick();
        ActivityController<SetupActivity> setup = Flow.follow(c, SetupActivity.class);
        top = setup;
        pit.identifier = "Deck";
        Flow.until(() -> Flow.text(setup.get(), R.id.txtIdentifierName).equals("Deck"), 10000);
        setup.pause();
        top = c.resume();

        a.findViewById(R.id.llyTrobleshoot).performClick();
        ActivityController<TroubleshootActivity> trouble = Flow.follow(c, TroubleshootActivity.class);
        top = trouble;
        pit.temperature = 90;
        Flow.until(() -> Flow.text(trouble.get(), R.id.txtTemperature).equals("90"), 10000);
        trouble.pause();
        top = c.resume();

        a.onBackPressed();
        // Confirming the back question must finish the screen with RESULT_OK and close the link.
        assertEquals(s(R.string.device_disconnect), dialog());
        answer(R.id.txtYes);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(BluetoothLeService.isConnected());
    }

    @Test
    public void lostLinkReturnsToTheListWithNotice() throws Exception {
        open();
        // Declining the back question keeps the screen. Only the dropped link then finishes it,
        // with RESULT_CANCELED.
        a.onBackPressed();
        answer(R.id.txtNo);
        assertFalse(a.isFinishing());
        pit.dropLink();
        Flow.until(a::isFinishing, 10000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Robolectric does not pass the result from one controller to another on its own, so the
        // test hands it to the list, which then shows connection_lost.
        shadowOf(list.get()).receiveResult(c.getIntent(), shadowOf(a).getResultCode(), null);
        assertEquals(s(R.string.connection_lost), dialog());
    }

    @Test
    public void silentPitIsReconnectedThenGivenUp() throws Exception {
        open();
        Flow.until(() -> dialog() == null, 10000);
        // With reads unanswered, the negotiation dialog must appear at least twice (repeated
        // reconnects) before the screen gives up within 30 s.
        pit.ignoreReads = true;
        Flow.until(() -> ShadowDialog.getShownDialogs().stream().filter(d -> s(R.string.completing_negotiation)
                .equals(((TextView) d.findViewById(R.id.txtBody)).getText().toString())).count() >= 2, 10000);
        assertFalse(a.isFinishing());
        Flow.until(a::isFinishing, 30000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    @Config(instrumentedPackages = "hpc.android.firepitv2.activities")
    public void inactivityEndsTheLink() throws Exception {
        open();
        // Idles to 5 s before the deadline (295000 ms), then taps a tab as interaction. Ten more
        // seconds takes the clock 5 s past the first deadline while the screen stays open. A
        // further full timeout then ends the link with RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackyardActivity.INACTIVITY_TIMEOUT - 5000));
        a.findViewById(R.id.llyTabRight).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackyardActivity.INACTIVITY_TIMEOUT));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(BluetoothLeService.isConnected());
    }
}

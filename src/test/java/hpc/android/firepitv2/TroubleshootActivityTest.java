/*
 * Robolectric tests that open the troubleshooting screen from the backyard screen against a
 * simulated paired fire pit that holds four log records. They check the readings shown, the error
 * record picked from the code list, what an unknown code or an unconfirmed index does, the help
 * link and leaving on a lost link. top points at the screen in front, so the teardown can stop the
 * pit's reads and pause that screen.
 */
package hpc.android.firepitv2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hpc.android.firepitv2.activities.BackyardActivity;
import hpc.android.firepitv2.activities.DeviceActivity;
import hpc.android.firepitv2.activities.TroubleshootActivity;
import hpc.android.firepitv2.helpers.SharedPref;
import hpc.android.firepitv2.standin.FirePitStandIn;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootActivityTest {

    private final FirePitStandIn pit = Flow.pairedPit();
    private ActivityController<TroubleshootActivity> controller;
    private TroubleshootActivity screen;

    private ActivityController<?> top;

    @Before
    public void clearSticky() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void stopPolling() {
        pit.ignoreReads = true;
        if (top != null) top.pause();
    }

    private void open() throws InterruptedException {
        // 5400 s of run time is shown as "1.5", that is 5400 / 3600 hours.
        pit.secondsRun = 5400;
        // Records at indices 10 to 13 give a last index of 13 and a count of 4, and the screen
        // lists them as items "1" to "4".
        pit.logRecords.put(10, "01 00 00 0000");
        pit.logRecords.put(11, "05 12 34 0E10");
        pit.logRecords.put(12, "12 00 00 0E10");
        pit.logRecords.put(13, "03 00 00 1C20");
        ActivityController<BackyardActivity> backyard = Flow.backyard(Flow.deviceList(pit), pit);
        backyard.get().findViewById(R.id.llyTrobleshoot).performClick();
        top = controller = Flow.follow(backyard, TroubleshootActivity.class);
        screen = controller.get();
        // 3.5 s give the screen time to finish its first reads before any check.
        Flow.pump(3500);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        Flow.until(done, 15000);
    }

    private void choose(int item) {
        screen.findViewById(R.id.rlyErrorCodeList).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The list must have one item per record, which is four here.
        assertArrayEquals(new String[]{"1", "2", "3", "4"}, shadowOf(list).getItems());
        shadowOf(list).clickOnItem(item);
    }

    @Test
    public void showsReadingsAndChosenErrorRecord() throws Exception {
        open();
        assertEquals("Garden", text(R.id.txtIdentifierName));
        assertEquals("1.5", text(R.id.txtOperSecs));
        assertEquals("75", text(R.id.txtTemperature));
        assertEquals(screen.getString(R.string.degree_f), text(R.id.txtTemperatureUnit));

        choose(1);
        until(() -> !text(R.id.txtFaultCode).isEmpty());
        // Item 1 requests index 11. The record's last field, hexadecimal 0E10, is 3600 s and shows
        // as "1.0 Hrs".
        assertEquals("05 12 34 1.0 Hrs", text(R.id.txtFaultCode));
        assertEquals("Flame at startup", text(R.id.txtErrorMsg));
        assertEquals(11, pit.currentIndex);

        SharedPref.setTempUnit(screen, SharedPref.CELSIUS);
        // The 75 °F valve box temperature becomes (75 − 32) × 5 / 9 = 23.89, shown as "23.9" once
        // the stored unit changes.
        until(() -> text(R.id.txtTemperature).equals("23.9"));
        assertEquals(screen.getString(R.string.degree_c), text(R.id.txtTemperatureUnit));
    }

    @Test
    public void unknownCodeShowsCycledPowerAndUnsyncedIndexFails() throws Exception {
        open();
        choose(2);
        until(() -> !text(R.id.txtFaultCode).isEmpty());
        // Item 2 requests index 12, whose code the screen does not know, so it shows the
        // cycled-power text with no message.
        assertEquals(screen.getString(R.string.cycled_power), text(R.id.txtFaultCode));
        assertEquals("", text(R.id.txtErrorMsg));

        // Writes are acknowledged but not applied from here on, so the index stays 12 after item 3
        // is chosen and the screen reports a failure.
        pit.ignoreCommands = true;
        choose(3);
        until(() -> ShadowToast.showedToast(screen.getString(R.string.command_failed)));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.command_failed)));
        assertEquals(12, pit.currentIndex);
    }

    @Test
    public void opensLinkAndLeavesOnLostLink() throws Exception {
        open();
        screen.findViewById(R.id.rlyConnectToUrl).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(screen.getString(R.string.url_link), browser.getDataString());
        // Pausing and resuming imitate a return from the browser before the link is dropped.
        controller.pause();
        controller.resume();

        pit.dropLink();
        until(screen::isFinishing);
        DeviceActivity list = Flow.follow(controller, DeviceActivity.class).get();
        // The device list is not resumed here, so the teardown must not pause anything.
        top = null;
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(list.getString(R.string.connection_lost),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtBody)).getText().toString());
    }
}

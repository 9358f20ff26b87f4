/*
 * Tests the device list screen: the sectioned list of scanned pits, turning the scan on and off,
 * the location permission prompt, pairing by security code, connection errors, and connecting to a
 * paired pit before logging out on back. Two clocks are involved. Robolectric's main-looper clock,
 * moved by idle, drives timeouts and advertising. The tap dwell follows the wall clock, so the
 * test sleeps 1.1 s of real time before a tap. The helpers lay out the list at a fixed size so
 * rows exist, and read Robolectric shadows for scan callbacks and GATT connections.
 */
package hpc.android.firepitv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hpc.android.firepitv2.activities.BackyardActivity;
import hpc.android.firepitv2.activities.DeviceActivity;
import hpc.android.firepitv2.adapters.DeviceRecyclerViewAdapter;
import hpc.android.firepitv2.ble.FirePitDevice;
import hpc.android.firepitv2.ble.PairManager;
import hpc.android.firepitv2.dialogs.BTSettingsDialog;
import hpc.android.firepitv2.dialogs.ConnectDeviceDialog;
import hpc.android.firepitv2.standin.FirePitStandIn;

/** Device list: scan, pairing a new fire pit, connecting to a paired one. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /** Moves Robolectric's clock: the connection timeout and the pits' advertising follow it (the tap dwell does not). */
    private static void idle(long ms) {
        // idleFor runs every main-looper task that falls due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Flow.deviceList, plus one advertising round on Robolectric's clock, however slow the host. */
    private static ActivityController<DeviceActivity> list(FirePitStandIn... pits) throws InterruptedException {
        ActivityController<DeviceActivity> list = Flow.deviceList(pits);
        idle(1000);
        return list;
    }

    private static View row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.list_devices);
        // RecyclerView creates child views only after measure and layout, so without them
        // findViewByPosition returns null. A negative position returns the RecyclerView itself,
        // which count uses.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return position < 0 ? rv : rv.getLayoutManager().findViewByPosition(position);
    }

    private static int count(Activity a) {
        return ((RecyclerView) row(a, -1)).getAdapter().getItemCount();
    }

    private static TextView view(View v, int id) {
        // An id of 0 means the view is itself the TextView, as with a section header row.
        return (TextView) (id == 0 ? v : v.findViewById(id));
    }

    private static String text(View v, int id) {
        return view(v, id).getText().toString();
    }

    private static String text(Dialog d, int id) {
        // Dialog views are looked up through the window's decor view.
        return text(d.getWindow().getDecorView(), id);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int scans() {
        // Counts the callbacks registered with the shadow scanner: 1 while a scan runs and 0 once
        // it is stopped.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    private static List<BluetoothGatt> gatts(FirePitStandIn pit) {
        // Every GATT opened to the pit's address, in the order they were opened.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pit.address)).getBluetoothGatts();
    }

    private static boolean linked(FirePitStandIn pit) {
        List<BluetoothGatt> g = gatts(pit);
        // Only the most recent GATT decides whether the pit counts as linked.
        return !g.isEmpty() && shadowOf(g.get(g.size() - 1)).isConnected();
    }

    /** Taps a fire pit once the list's 1 s dwell (wall clock) has passed; the latest dialog after. */
    private static Dialog tap(DeviceActivity a, FirePitStandIn pit) throws InterruptedException {
        Thread.sleep(1100);
        // Calls the listener with the address directly rather than clicking a laid-out row.
        a.onDeviceInteractionListener(pit.address);
        idle(600);
        return ShadowDialog.getLatestDialog();
    }

    private static String enter(Dialog d, String code) {
        ((EditText) d.findViewById(R.id.edtSecurityCode)).setText(code);
        d.findViewById(R.id.txtConnect).performClick();
        // Runs the tasks that are due now, so the validation toast has been shown before it is
        // read.
        idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void scanListsPitsUnderSections() throws Exception {
        FirePitStandIn paired = Flow.pairedPit(), fresh = Flow.newPit();
        // The two RSSIs differ by 1 dB, and the asserts below expect the paired row dimmed (text
        // alpha 45) and the new pit's row fully opaque (255).
        paired.rssi = -85;
        fresh.rssi = -84;
        fresh.outputState = 2;
        fresh.timeRemaining = 135;
        DeviceActivity a = list(paired, fresh).get();
        // Two headers plus two pits: header 0, paired pit 1, header 2, new pit 3.
        assertEquals(4, count(a));
        assertEquals("Paired devices", text(row(a, 0), 0));
        assertEquals("FirePit-02", text(row(a, 1), R.id.txtDeviceRowName));
        assertEquals("Available devices", text(row(a, 2), 0));
        View row = row(a, 3);
        assertEquals("FirePit-01", text(row, R.id.txtDeviceRowName));
        assertEquals("Pairing enabled", text(row, R.id.txtDeviceRowPairingStatus));
        assertEquals("Status: On", text(row, R.id.txtDeviceRowOnStatus));
        assertEquals("Burner: High", text(row, R.id.txtDeviceRowBurnerStatus));
        // 135 minutes left shows as 2 hr 15 min.
        assertEquals("Time left: 2 hr 15 min", text(row, R.id.txtDeviceRowTimeRemaining));
        assertEquals(255, Color.alpha(view(row, R.id.txtDeviceRowTimeRemaining).getCurrentTextColor()));
        assertEquals(45, Color.alpha(view(row(a, 1), R.id.txtDeviceRowName).getCurrentTextColor()));

        View search = a.findViewById(R.id.llySearchDevices);
        TextView label = a.findViewById(R.id.textView2);
        assertEquals(1, scans());
        assertEquals("Stop searching", label.getText().toString());
        // A scan is running as soon as the list opens, so the first click stops it.
        search.performClick();
        assertEquals(0, scans());
        assertEquals("Search for devices", label.getText().toString());
        Thread.sleep(1100);
        search.performClick();
        assertEquals("Stop searching", label.getText().toString());
        // Restarting the scan empties the list down to its two headers.
        assertEquals(2, count(a));
        // This click comes within the wall-clock dwell of the previous one and is ignored, so the
        // scan keeps running.
        search.performClick();
        assertEquals("Stop searching", label.getText().toString());
        Flow.pump(1100);
        idle(1000);
        // Once the pits advertise again, both rows come back.
        assertEquals(4, count(a));
        search.performClick();
        assertEquals("Search for devices", label.getText().toString());
        assertEquals(0, scans());
    }

    @Test
    public void reusedRowShowsOnlyItsOwnDevice() {
        FirePitStandIn paired = Flow.pairedPit(), fresh = Flow.newPit();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        DeviceRecyclerViewAdapter adapter = new DeviceRecyclerViewAdapter(RuntimeEnvironment.getApplication(), null, Arrays.asList(
                new FirePitDevice(bt.getRemoteDevice(paired.address), paired.name, -60, paired.manufacturingData()),
                new FirePitDevice(bt.getRemoteDevice(fresh.address), fresh.name, -60, fresh.manufacturingData()),
                new FirePitDevice(bt.getRemoteDevice("00:11:22:33:44:09"), "FirePit-09", -60, null)));
        // Calls the device adapter directly with view type 0, without the section wrapper.
        DeviceRecyclerViewAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.mDevicePairingStatus.getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.mDevicePairingStatus.getVisibility());
        assertEquals("Pairing enabled", text(row.mDevicePairingStatus, 0));
        adapter.onBindViewHolder(row, 2);
        assertEquals("FirePit-09", text(row.mDeviceName, 0));
        assertEquals("", text(row.mDevicePairingStatus, 0) + text(row.mDeviceOnStatus, 0)
                + text(row.mDeviceBurnerStatus, 0) + text(row.mDeviceTimeRemaining, 0));
    }

    @Test
    public void asksForLocationAndExplainsRefusal() {
        FirePitStandIn.start(Flow.newPit());
        // Refusing every requested permission must lead to the limited_function dialog, with no
        // scan started.
        DeviceActivity a = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.need_location_access), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        int denied = PackageManager.PERMISSION_DENIED;
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{denied, denied, denied});
        assertEquals(string(R.string.limited_function), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, scans());
    }

    @Test
    public void pairsNewPitWithSerialCode() throws Exception {
        FirePitStandIn fresh = Flow.newPit(), other = new FirePitStandIn("00:11:22:33:44:03", "FirePit-03", "FP0009999", "Deck", true);
        ActivityController<DeviceActivity> list = list(Flow.pairedPit(), fresh, other);
        String wrong = string(R.string.please_enter_correct_security_code);
        // Row 3 is the new pit, below the paired pit's header and row.
        row(list.get(), 3).performClick();
        idle(600);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("FirePit-01", text(d, R.id.edtName));
        assertEquals(wrong, enter(d, "0000"));
        d.findViewById(R.id.imgClose).performClick();
        idle(0);

        d = tap(list.get(), other);
        assertEquals("FirePit-03", text(d, R.id.edtName));
        // The serial field of the other pit's dialog shows its address.
        assertEquals(other.address, text(d, R.id.edtSerialNo));
        d.findViewById(R.id.imgClose).performClick();
        idle(0);

        d = tap(list.get(), fresh);
        // Two wrong codes leave the dialog open, and the third code, the right one, pairs the pit.
        assertEquals(wrong, enter(d, "0000"));
        assertEquals(wrong, enter(d, "1235"));
        enter((ConnectDeviceDialog) d, "1234");
        assertTrue(PairManager.isDevicePaired(list.get(), fresh.address));
        assertArrayEquals(PairManager.getAuthorizationArray(list.get(), fresh.address), fresh.authorization);
        // ByteBuffer is big-endian by default, so bytes 2 to 7 of the stored long are its low 48
        // bits, and they must equal the pit's six authorization bytes.
        byte[] stored = ByteBuffer.allocate(8).putLong(PairManager.getAuthorization(list.get(), fresh.address)).array();
        assertArrayEquals(Arrays.copyOfRange(stored, 2, 8), fresh.authorization);
        // A successful pairing opens the backyard screen.
        assertEquals(BackyardActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongCodesForgotSerialAndClose() throws Exception {
        FirePitStandIn fresh = Flow.newPit();
        DeviceActivity a = list(fresh).get();
        Dialog d = tap(a, fresh);
        assertTrue(d instanceof ConnectDeviceDialog && d.isShowing() && linked(fresh));
        // A blank entry and a two-character entry get their own messages before any code is
        // checked.
        assertEquals(string(R.string.please_enter_security_code), enter(d, "  "));
        assertEquals(string(R.string.please_enter_four_characters), enter(d, "12"));
        d.findViewById(R.id.txtForgotSerialNo).performClick();
        assertEquals("FP000****", text(ShadowDialog.getLatestDialog(), R.id.txtBody));
        assertEquals(string(R.string.please_enter_correct_security_code), enter(d, "0000"));
        assertEquals(string(R.string.please_enter_correct_security_code), enter(d, "1235"));
        assertTrue(d.isShowing() && linked(fresh));
        // After two wrong codes the dialog is still open. The next wrong one ends the attempt: the
        // dialog closes, the link drops, nothing is paired, and the scan keeps running.
        assertEquals(string(R.string.attempted_max_chances), enter(d, "4321"));
        assertFalse(d.isShowing() || linked(fresh) || PairManager.isDevicePaired(a, fresh.address));
        assertEquals(1, scans());

        d = tap(a, fresh);
        assertTrue(d.isShowing() && linked(fresh));
        // The new tap opens a second GATT, and the first attempt's GATT is closed by now.
        assertTrue(shadowOf(gatts(fresh).get(0)).isClosed());
        d.findViewById(R.id.imgClose).performClick();
        idle(0);
        // Closing the dialog drops the link but leaves the scan running.
        assertFalse(d.isShowing() || linked(fresh));
        assertEquals(1, scans());
    }

    @Test
    public void pairingOffOrNoAnswerShowsConnectionError() throws Exception {
        FirePitStandIn off = Flow.newPit(), mute = new FirePitStandIn("00:11:22:33:44:03", "FirePit-03", "FP0009999", "Deck", true);
        off.pairingMode = false;
        DeviceActivity a = list(off, mute).get();
        // Installs a no-op connection interceptor for the mute pit, so the tap below produces no
        // dialog until the connection timeout.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mute.address)).setGattConnectionInterceptor(g -> { });

        assertNull(tap(a, mute));
        // Stops 1 s short of the timeout and then crosses it, which brackets the moment the error
        // dialog appears.
        idle(DeviceActivity.CONNECTION_ATTEMPT_TIMEOUT - 1000);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1000);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof BTSettingsDialog && first.isShowing());
        first.findViewById(R.id.txtNo).performClick();

        Dialog second = tap(a, off);
        assertTrue(second != first && second instanceof BTSettingsDialog && second.isShowing());
        // A pit that advertises pairing off gets the error at once, without any GATT being opened.
        assertTrue(gatts(off).isEmpty());
        second.findViewById(R.id.txtNo).performClick();

        // Advertised in pairing mode, but the pit answers the read with pairing mode off.
        off.pairingMode = true;
        // One advertising round with pairing on lets the list take the pit as pairable before its
        // characteristic reads off again.
        idle(1100);
        off.pairingMode = false;
        Dialog third = tap(a, off);
        assertTrue(third != second && third instanceof BTSettingsDialog && third.isShowing());
        assertFalse(gatts(off).isEmpty() || linked(off));
        assertEquals(View.GONE, a.findViewById(R.id.pbDeviceConnecting).getVisibility());
        third.findViewById(R.id.txtNo).performClick();
        // Idling a full timeout after the attempt must not bring up another dialog.
        idle(DeviceActivity.CONNECTION_ATTEMPT_TIMEOUT);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void connectsPairedPitAndLogsOutOnBack() throws Exception {
        FirePitStandIn paired = Flow.pairedPit();
        paired.outputState = 2;
        paired.timeRemaining = 135;
        paired.temperature = -40;
        // 0x01020304 is 16909060 s, which is about 4696.96 h, shown as 4697.0. -40 shows as -40°F.
        paired.secondsRun = 0x01020304;
        ActivityController<DeviceActivity> list = list(paired, Flow.newPit());
        ActivityController<BackyardActivity> backyard = Flow.backyard(list, paired);
        assertArrayEquals(PairManager.getAuthorizationArray(list.get(), paired.address), paired.authorization);
        View b = backyard.get().getWindow().getDecorView();
        // Pumps at most 50 × 200 ms while waiting for the reading, so a slow update does not end
        // the test early.
        for (int i = 0; i < 50 && !text(b, R.id.txtTimeRemainingMM).equals("15"); i++) Flow.pump(200);
        assertEquals("02:15", text(b, R.id.txtTimeRemainingHH) + ":" + text(b, R.id.txtTimeRemainingMM));
        b.findViewById(R.id.llyTabRight).performClick();
        for (int i = 0; i < 50 && !text(b, R.id.txtOperSecs).equals("4697.0"); i++) Flow.pump(200);
        assertEquals("-40°F", text(b, R.id.txtTemperature));
        assertEquals("4697.0", text(b, R.id.txtOperSecs));
        backyard.pause().stop().destroy();

        // Returning to the list and pressing back asks to log out, and Yes finishes the list.
        list.restart().resume();
        list.get().onBackPressed();
        Dialog logout = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.logout), text(logout, R.id.txtHeader));
        logout.findViewById(R.id.txtYes).performClick();
        assertTrue(list.get().isFinishing());
    }
}

/*
 * Lists nearby fire pit devices found by BLE scanning in two sections, paired and available, and
 * runs the connection and pairing handshake for the one the user taps. A tap arms a timeout and
 * connects. When GATT services arrive, receiveGattServices starts a chain of characteristic reads
 * that receiveData continues: firmware revision, then the pairing-mode flag (unpaired devices
 * only), then the serial number. A paired device then gets its authorization written and
 * BackyardActivity opens. An unpaired one first has to pass a security-code check in
 * ConnectDeviceDialog. A long press connects with removingPairing set, which clears the
 * device-side pairing and lets disconnected() drop the local record; isFromPaired,
 * mAttemptingToConnect and removingPairing carry the state across these asynchronous callbacks.
 */
package hpc.android.firepitv2.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.adapters.DeviceRecyclerViewAdapter;
import hpc.android.firepitv2.adapters.SectionedRecyclerViewAdapter;
import hpc.android.firepitv2.ble.FirePitDevice;
import hpc.android.firepitv2.ble.PairManager;
import hpc.android.firepitv2.btutils.BtUtils;
import hpc.android.firepitv2.dialogs.BTSettingsDialog;
import hpc.android.firepitv2.dialogs.ConnectDeviceDialog;
import hpc.android.firepitv2.dialogs.InfoDialog;
import hpc.android.firepitv2.helpers.ManufacturingData;
import hpc.android.firepitv2.helpers.SharedPref;
import hpc.android.firepitv2.helpers.Utils;
import hpc.android.firepitv2.interfaces.BTSettingsDialogCallBack;
import hpc.android.firepitv2.interfaces.ConnectDialogCallBack;
import hpc.android.firepitv2.interfaces.DialogCallBack;
import hpc.android.firepitv2.log.Logger;
import hpc.android.firepitv2.models.DeviceInformation;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the callback target for the connect dialog, the logout and settings dialogs, and the
 * device list adapter, so dialog buttons and row taps all land in this activity.
 */
public class DeviceActivity extends BLEActivity
        implements ConnectDialogCallBack, DialogCallBack, BTSettingsDialogCallBack, DeviceRecyclerViewAdapter.OnDeviceInteractionListener {

    private static final String TAG = "DeviceActivity";

    /**
     * The permission request also asks for the storage permissions, but onRequestPermissionsResult
     * only inspects the first result, coarse location.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private static final int REQUEST_FOR_LOCATION = 2;
    public static final int REQUEST_BACKYARD = 3;

    /**
     * Activity.RESULT_CANCELED is also 0, so a BackyardActivity that finishes without setting a
     * result is handled as a lost connection.
     */
    public static final int RESULT_BACKYARD_DISCONNECTED = 0;
    public static final int RESULT_BACKYARD_NORMAL = RESULT_OK;

    /**
     * Compared with >=, so the third wrong code ends the attempt.
     */
    private static final int MAX_WRONG_ATTEMPT = 3;

    /**
     * In milliseconds: a tap is accepted only when more than 1000 ms have passed since the last
     * accepted one.
     */
    public static final int USER_INPUT_DWELL_LIMIT = 1000;

    /**
     * Milliseconds mConnectRunnable waits before treating a connection attempt as failed.
     */
    public static final int CONNECTION_ATTEMPT_TIMEOUT = 10000;

    private BluetoothDevice device;

    private TextView txtNoAvailDevices;
    private ProgressBar pbDeviceConnecting;

    private String securityCode;
    /**
     * Read from the serial-number characteristic; its last four characters are the security code
     * the user must type.
     */
    private String mSerialNumber;

    /**
     * A device sits in at most one of these two lists, chosen by PairManager.isDevicePaired;
     * bindDeviceData shows the paired list first.
     */
    private List<FirePitDevice> availableDevices;
    private List<FirePitDevice> pairedDevices;
    private RecyclerView rvDevices;

    /**
     * Set by connectDevice; it decides whether receiveData reads the pairing flag and whether the
     * serial opens the code dialog or goes straight on.
     */
    private boolean isFromPaired;

    private int mCounterForWrongSerialNo;
    private LinearLayout llySearchDevices;

    private ConnectDeviceDialog deviceDialog;

    private BtUtils btUtils;

    private String radioModuleFirmwareRevision;

    private FirePitDevice mThisDevice;

    /**
     * True from a row tap until the serial arrives or pairing is found disabled; while it is true,
     * disconnected() leaves UI cleanup to the timeout runnable.
     */
    private boolean mAttemptingToConnect = false;

    /**
     * Marks a connection made only to clear the device's pairing; receiveGattServices and
     * disconnected() branch on it, and disconnected() resets it.
     */
    private boolean removingPairing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Must be requested before any content view is set, which happens later in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Runs on every onResume, so both lists start empty after each resume and are refilled from
     * scan results.
     */
    private void initVariable() {

        // Uses pbDeviceConnecting, so initComponents must run before this method.
        disableDeviceConnectingBar();

        mEnableTimeout = false;
        isFromPaired = false;

        btUtils = new BtUtils(this);
        btUtils.initBluetooth();
        pairedDevices = new ArrayList<>();
        availableDevices = new ArrayList<>();

        removingPairing = false;
    }

    /**
     * The grey label and visible bar mark a connection in progress; every tap handler checks the
     * bar's visibility and ignores taps while it shows.
     */
    private void enableDeviceConnectingBar() {

        ((TextView) findViewById(R.id.textView2)).setTextColor(Color.GRAY);
        pbDeviceConnecting.setVisibility(View.VISIBLE);
    }

    private void disableDeviceConnectingBar() {

        ((TextView) findViewById(R.id.textView2)).setTextColor(Color.WHITE);
        pbDeviceConnecting.setVisibility(View.GONE);
    }

    private void initComponents() {

        txtNoAvailDevices = (TextView) findViewById(R.id.txtNoAvailDevices);
        pbDeviceConnecting = (ProgressBar) findViewById(R.id.pbDeviceConnecting);
        rvDevices = (RecyclerView) findViewById(R.id.list_devices);

        llySearchDevices = (LinearLayout) findViewById(R.id.llySearchDevices);
        // Toggles scanning. It is guarded by the same dwell and progress-bar checks as the row
        // taps.
        llySearchDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prevent user from triggering actions too quickly
                if ((System.currentTimeMillis() > mUserInputDwell + USER_INPUT_DWELL_LIMIT)
                        && (pbDeviceConnecting.getVisibility() != View.VISIBLE)) {

                    mLastInteraction = System.currentTimeMillis();

                    TextView txtSearchDevice = (TextView) findViewById(R.id.textView2);
                    if (mScanning) {

                        stopScan();
                        txtSearchDevice.setText(R.string.search_for_devices);
                    } else {

                        // Clears every cache before a new scan so the list shows only devices seen
                        // in this scan; bindDeviceData then shows just the two headers.
                        mLeDevicesByAddress.clear();
                        mLeDevicesByName.clear();
                        pairedDevices.clear();
                        availableDevices.clear();

                        bindDeviceData();
                        startScan();
                        txtSearchDevice.setText(R.string.stop_searching);
                    }

                    mUserInputDwell = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * Builds a new adapter on each call. Paired devices come first, then available ones, with
     * section headers at positions 0 and pairedDevices.size(). Example: 2 paired and 3 available
     * give a list of 5, with the "available" header before list item 2.
     */
    private void bindDeviceData() {

        if (rvDevices != null) {
            if (rvDevices instanceof RecyclerView) {

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                rvDevices.setLayoutManager(layoutManager);

                List<FirePitDevice> list = new ArrayList<FirePitDevice>();
                List<SectionedRecyclerViewAdapter.Section> sections = new ArrayList<SectionedRecyclerViewAdapter.Section>();

                sections.add(new SectionedRecyclerViewAdapter.Section(0, getString(R.string.paired_devices)));
                sections.add(new SectionedRecyclerViewAdapter.Section(pairedDevices.size(), getString(R.string.available_device)));

                list.addAll(pairedDevices);
                list.addAll(availableDevices);

                // Sized array for toArray, so the sections are copied into an array of exactly
                // that length.
                SectionedRecyclerViewAdapter.Section[] dummy = new SectionedRecyclerViewAdapter.Section[sections.size()];

                DeviceRecyclerViewAdapter devicesAvailableAdapter = new DeviceRecyclerViewAdapter(this, this, list);
                SectionedRecyclerViewAdapter mSectionedAdapter = new SectionedRecyclerViewAdapter(this, R.layout.section, R.id.section_text, devicesAvailableAdapter);
                mSectionedAdapter.setSections(sections.toArray(dummy));

                rvDevices.setAdapter(null);
                rvDevices.setAdapter(mSectionedAdapter);
            }
        }
    }

    /**
     * Connection timeout posted by onDeviceInteractionListener. If the attempt is still open after
     * CONNECTION_ATTEMPT_TIMEOUT, it disconnects, hides the bar and shows the error, which also
     * removes the device from the lists. It does nothing once the serial has arrived or pairing
     * was found disabled.
     */
    private Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAttemptingToConnect) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                        disableDeviceConnectingBar();
                        showConnectionErrorDialog();
                    }
                });
            }
        }
    };

    /**
     * Shared by the search row, tap and long press, so one accepted gesture blocks all three.
     * Example: accepted at t=5000 ms, the next is accepted only when the clock passes 6000 ms.
     */
    private long mUserInputDwell = 0l;

    @Override
    public void onDeviceInteractionListener(final String deviceAddress) {

        // prevent user from triggering actions too quickly
        if ((System.currentTimeMillis() > mUserInputDwell + USER_INPUT_DWELL_LIMIT)
                && (pbDeviceConnecting.getVisibility() != View.VISIBLE)) {
            mLastInteraction = System.currentTimeMillis();

            // Posted before connectDevice, so a connection that never reports back still ends in
            // the error dialog.
            mHandler.postDelayed(mConnectRunnable, CONNECTION_ATTEMPT_TIMEOUT);
            mAttemptingToConnect = true;
            connectDevice(deviceAddress);

            mUserInputDwell = System.currentTimeMillis();
        }
    }

    @Override
    public void onDeviceLongInteractionListener(final String deviceAddress) {

        // prevent user from triggering actions too quickly
        if ((System.currentTimeMillis() > mUserInputDwell + USER_INPUT_DWELL_LIMIT)
                && (pbDeviceConnecting.getVisibility() != View.VISIBLE)) {
            mLastInteraction = System.currentTimeMillis();

            // On confirmation it reconnects with removingPairing set; this path posts no timeout
            // and leaves mAttemptingToConnect unchanged.
            InfoDialog unpair = new InfoDialog(this,
                    getResources().getString(R.string.unpair_title),
                    getResources().getString(R.string.unpair_message),
                    false, true, false,
                    new DialogCallBack() {
                        @Override
                        public void actionOnYes(Dialog dialog) {
                            removingPairing = true;
                            connectDevice(deviceAddress);
                        }

                        @Override
                        public void actionOnNo(Dialog dialog) {

                        }
                    });
            unpair.show();

            mUserInputDwell = System.currentTimeMillis();
        }
    }

    /**
     * Looks the address up in the paired list, then in the available list. With no match it clears
     * removingPairing and returns without connecting.
     */
    private void connectDevice(String deviceAddress) {

        device = null;
        mThisDevice = null;

        String deviceName = "";

        for (FirePitDevice firePitDevice : pairedDevices) {
            BluetoothDevice bluetoothDevice = firePitDevice.getDevice();

            if (bluetoothDevice.getAddress().equals(deviceAddress)) {
                mThisDevice = firePitDevice;
                device = bluetoothDevice;
                deviceName = firePitDevice.getName();
                break;
            }
        }

        if (device == null) {
            for (FirePitDevice firePitDevice : availableDevices) {
                BluetoothDevice bluetoothDevice = firePitDevice.getDevice();

                if (bluetoothDevice.getAddress().equals(deviceAddress)) {
                    mThisDevice = firePitDevice;
                    device = bluetoothDevice;
                    deviceName = firePitDevice.getName();
                    break;
                }
            }
        }

        if (device == null || mThisDevice == null) {
            removingPairing = false;
            return;
        }

        // A locally paired device skips the advertisement check. For others, a pairing flag of 0
        // in the parsed manufacturing data stops here before any connection. If parsing gives
        // null, the flag is read over GATT later.
        if (device.getAddress() != null && PairManager.isDevicePaired(this, device.getAddress())) {
            isFromPaired = true;
        } else {
            ManufacturingData manufacturingData = ManufacturingData.build(mThisDevice.getManufacturingData());
            if (manufacturingData != null && manufacturingData.getPairingModeEnabled() == 0) {
                showPairingNotEnabled();
                return;
            }
            isFromPaired = false;
        }

        enableDeviceConnectingBar();

        // Set before connect() because receiveGattServices, checkForSecurityCode and
        // onPairedDeviceConnect read these fields later.
        mDeviceName = deviceName;
        mDeviceAddress = device.getAddress();

        String message = "";
        if (isFromPaired) message += "Requesting connection to paired ";
        else message += "Requesting connection to ";

        message += "device " + mDeviceName + " at address " + mDeviceAddress;

        Logger.debug(TAG, message);

        connect();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The launching intent can flag a lost connection, and the user is told about it on start.
        if (getIntent().getBooleanExtra("disconnected", false)) {
            new InfoDialog(this,
                    getResources().getString(R.string.connection_lost_title),
                    getResources().getString(R.string.connection_lost),
                    true, true, false, null).show();
        }
    }

    /**
     * Rebuilds the layout, views and state on every resume, including returns from settings and
     * BackyardActivity. The order matters: views first, then variables, then the empty list.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        setContentView(R.layout.activity_devices);

        initComponents();
        initVariable();

        bindDeviceData();

        // Without Bluetooth on, the activity closes instead of scanning.
        if (btUtils != null && !btUtils.checkBtOn()) {
            finish();
            return;
        }

        // From Android M, scanning needs the coarse location permission. An explanation dialog is
        // shown first and the request is made when it is dismissed. Scanning then waits for
        // onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.need_location_access));
                builder.setMessage(getString(R.string.grant_location_access));
                builder.setPositiveButton(getString(R.string.ok), null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            } else {
                startScan();
            }
        } else {
            startScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears every pending handler callback, the connection timeout included, and stops any
        // scan.
        mHandler.removeCallbacksAndMessages(null);
        stopScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:

                // With the permission granted but location services off, the system settings open.
                // onActivityResult then starts the scan whatever the user chose there.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!Utils.isLocationEnabled(this)) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_FOR_LOCATION);
                    } else {
                        startScan();
                    }

                } else {
                    // On denial the user is only informed and no scan is started.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.limited_function));
                    builder.setMessage(getString(R.string.location_access));
                    builder.setPositiveButton(getString(R.string.ok), null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FOR_LOCATION) {
            startScan();
        } else if (requestCode == REQUEST_BACKYARD) {
            mActiveInteraction = true;

            // Only RESULT_BACKYARD_DISCONNECTED shows the lost-connection dialog; other results
            // just return to the list.
            if (resultCode == RESULT_BACKYARD_DISCONNECTED) {
                new InfoDialog(this,
                        getResources().getString(R.string.connection_lost_title),
                        getResources().getString(R.string.connection_lost),
                        true, true, false, null).show();
            }
        }
    }

    @Override
    void onBLEServiceConnected(ComponentName componentName, IBinder service) {
        Logger.debug(TAG, "onBLEServiceConnected");
    }

    @Override
    void onBLEServiceDisconnected(ComponentName componentName) {
        Logger.debug(TAG, "onBLEServiceDisconnected");
    }

    @Override
    void connecting() {
        Logger.debug(TAG, "connecting");
    }

    @Override
    void disconnecting() {
        Logger.debug(TAG, "disconnecting");
    }

    @Override
    void connected() {
        Logger.debug(TAG, "connected");
    }

    /**
     * In the unpair flow it also drops the local pairing record and the list entry. UI cleanup
     * happens only when no attempt is open. The error dialog shows only for a paired device
     * outside the unpair flow, for example after returning from BackyardActivity.
     */
    @Override
    void disconnected() {
        Logger.debug(TAG, "disconnected");

        if (removingPairing) {
            PairManager.removePairing(this, mThisDevice.getAddress());

            if (pairedDevices.contains(mThisDevice)) pairedDevices.remove(mThisDevice);
            if (availableDevices.contains(mThisDevice)) availableDevices.remove(mThisDevice);

            bindDeviceData();
        }

        if (!mAttemptingToConnect) {
            disableDeviceConnectingBar();

            if (isFromPaired && !removingPairing) {
                showConnectionErrorDialog();
            }

            if (deviceDialog != null) {
                deviceDialog.dismiss();
            }
        }

        // Reset here, so the next disconnect is not taken for an unpair.
        removingPairing = false;
    }

    /**
     * Starts the handshake once services are known. In the unpair flow it writes the authorization
     * array, then "00" to a second characteristic, then disconnects, and disconnected() finishes
     * the local cleanup. Otherwise it requests the revision, and receiveData takes over.
     */
    @Override
    void receiveGattServices() {
        Logger.debug(TAG, "receiveGattServices");

        // With no characteristics, nothing is read and an open attempt ends through the timeout
        // runnable.
        if (mCharacteristics != null) {

            if (removingPairing) {
                Logger.info(TAG, "removing paired state");

                writeCharacteristic(mCharacteristics.get("10b82263-a6a0-491e-b17d-4e3f3a558b71"),
                        PairManager.getAuthorizationArray(DeviceActivity.this, mDeviceAddress));
                writeCharacteristic(mCharacteristics.get("d12b4058-746f-4607-adf6-4dd95b3b1324"),
                        "00");

                disconnect();
            } else {
                Logger.info(TAG, "requesting Radio Module Firmware Revision");
                readCharacteristic(mCharacteristics.get("6f388334-75b5-4ba4-9dd1-7e29478dd67a"));
            }
        }
    }

    /**
     * Each response triggers the next read. Unpaired devices go revision, pairing flag, serial,
     * code dialog. Paired devices go revision, serial, onPairedDeviceConnect. A null revision logs
     * an error and stops the chain.
     */
    @Override
    void receiveData(String uuid, byte[] data) {
        if (uuid == null || data == null) {
            Logger.error(TAG, "invalid data upon receive");
            return;
        }

        Logger.debug(TAG, "receiveData - uuid: " + uuid + ", data: " + Utils.bytesToHex(data));

        if ("6f388334-75b5-4ba4-9dd1-7e29478dd67a".equals(uuid)) {

            radioModuleFirmwareRevision = getStringValue(data);

            Logger.info(TAG, "response for radio module firmware revision: " + radioModuleFirmwareRevision);

            if (radioModuleFirmwareRevision != null) {

                if (!isFromPaired) {
                    Logger.info(TAG, "requesting pairing mode enabled");
                    readCharacteristic(mCharacteristics.get("308e6b81-3bd3-4b98-9ee0-2cda16a04f93"));

                } else {
                    Logger.info(TAG, "requesting device serial number");
                    readCharacteristic(mCharacteristics.get("2673efd0-2e1c-4db2-9aed-1592fc1b384c"));
                }

            } else {

                Logger.error(TAG, "revision verification failed");
            }

        } else if ("308e6b81-3bd3-4b98-9ee0-2cda16a04f93".equals(uuid)) {

            // Reads the value as an unsigned byte; any nonzero value means pairing mode is on.
            boolean pairingModeEnabled = getIntValue(data, BluetoothGattCharacteristic.FORMAT_UINT8) > 0;

            if (pairingModeEnabled) {
                Logger.info(TAG, "requesting device serial number");
                readCharacteristic(mCharacteristics.get("2673efd0-2e1c-4db2-9aed-1592fc1b384c"));
            } else {
                showPairingNotEnabled();
                disconnect();
            }

        } else if ("2673efd0-2e1c-4db2-9aed-1592fc1b384c".equals(uuid)) {
            // The serial ends the attempt: every pending handler message is removed, including the
            // timeout, and later disconnects are handled by disconnected().
            disableDeviceConnectingBar();

            mSerialNumber = getStringValue(data);

            mHandler.removeCallbacksAndMessages(null);
            mAttemptingToConnect = false;

            if (!isFromPaired) {

                Logger.info(TAG, "received serial number " + mSerialNumber + ", show connect device dialog");

                // Avoids stacking a second dialog; the wrong-code counter resets only when a new
                // dialog opens.
                if (deviceDialog == null || !deviceDialog.isShowing()) {
                    mCounterForWrongSerialNo = 0;
                    deviceDialog = new ConnectDeviceDialog(this, mDeviceName, mDeviceAddress, this);
                    deviceDialog.show();
                }

            } else {

                Logger.info(TAG, "received serial number " + mSerialNumber + ", pair with device and proceed with paired device");

                onPairedDeviceConnect();
            }

        } else {
            // Any other characteristic only hides the progress bar.
            disableDeviceConnectingBar();
        }
    }

    @Override
    protected void writeComplete(String uuid, byte[] data) {
        Logger.debug(TAG, "writeComplete - uuid: " + uuid + ", data: " + Utils.bytesToHex(data));
    }

    /**
     * Ignores results missing a device, address or name, then merges by address. A known device is
     * replaced at the same position if its paired state has not changed. If it has changed, it is
     * removed and not re-added. Example: a paired entry that is no longer paired disappears, and a
     * later scan result adds it to the available list.
     */
    @Override
    protected void scanResult(FirePitDevice firePitDevice) {
        if (firePitDevice == null || firePitDevice.getDevice() == null || firePitDevice.getAddress() == null || firePitDevice.getName() == null)
            return;

        BluetoothDevice bluetoothDevice = firePitDevice.getDevice();

        Logger.debug(TAG, "scanResult - name: " + firePitDevice.getName() + ", address: " + bluetoothDevice.getAddress());

        if (btUtils != null) {

            // check if already in the list
            boolean matchInList = false;

            for (int i = 0; i < pairedDevices.size(); i++) {

                if (pairedDevices.get(i).getDevice().getAddress().equals(bluetoothDevice.getAddress())) {
                    matchInList = true;
                    pairedDevices.remove(i);
                    if (PairManager.isDevicePaired(this, firePitDevice.getAddress()))
                        pairedDevices.add(i, firePitDevice);
                    break;
                }
            }

            for (int i = 0; i < availableDevices.size(); i++) {

                if (availableDevices.get(i).getDevice().getAddress().equals(bluetoothDevice.getAddress())) {
                    matchInList = true;
                    availableDevices.remove(i);
                    if (!PairManager.isDevicePaired(this, firePitDevice.getAddress()))
                        availableDevices.add(i, firePitDevice);
                    break;
                }
            }

            if (!matchInList) {
                if (PairManager.isDevicePaired(this, firePitDevice.getAddress())) {
                    pairedDevices.add(firePitDevice);
                } else {
                    availableDevices.add(firePitDevice);
                }
            }

            // refresh device list
            bindDeviceData();
        }
    }

    /**
     * A sticky event lets BackyardActivity pick up the device details after it starts. Any sticky
     * ActiveTab event left from an earlier visit is removed.
     */
    private void navigateToBackyard() {
        EventBus.getDefault().postSticky(new DeviceInformation(mDeviceName, mDeviceName, mSerialNumber));
        EventBus.getDefault().removeStickyEvent(BackyardActivity.ActiveTab.class);
        Intent intent = new Intent(this, BackyardActivity.class);
        startActivityForResult(intent, REQUEST_BACKYARD);
        mActiveInteraction = false;
    }

    /**
     * Cancels only the timeout runnable and closes the attempt, so the timeout's error dialog
     * never shows on top of this one.
     */
    private void showPairingNotEnabled() {
        Logger.error(TAG, "pairing not enabled");
        mHandler.removeCallbacks(mConnectRunnable);
        mAttemptingToConnect = false;
        removingPairing = false;
        showBTSettingsDialog();
    }

    /**
     * Removes the failed device from both lists, so it reappears only when the next scan reports
     * it.
     */
    private void showConnectionErrorDialog() {
        showBTSettingsDialog();

        if (pairedDevices.contains(mThisDevice)) pairedDevices.remove(mThisDevice);
        if (availableDevices.contains(mThisDevice)) availableDevices.remove(mThisDevice);

        bindDeviceData();
    }

    private void showBTSettingsDialog() {
        new BTSettingsDialog(this,
                getResources().getString(R.string.error),
                getResources().getString(R.string.connection_error),
                this)
                .show();
    }

    /**
     * Back asks for confirmation; actionOnYes then finishes the activity.
     */
    @Override
    public void onBackPressed() {
        mLastInteraction = System.currentTimeMillis();
        InfoDialog infoDialog = new InfoDialog(this,
                getResources().getString(R.string.logout),
                getResources().getString(R.string.logout_msg),
                false, true, false, this);

        infoDialog.show();
    }

    @Override
    public void actionOnYes(Dialog dialog) {
        finish();
    }

    @Override
    public void actionOnNo(Dialog dialog) {
    }

    /**
     * Reached from the BTSettingsDialog and opens the system Bluetooth settings screen.
     */
    @Override
    public void actionOnSettings(Dialog dialog) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void actionOnCancel(Dialog dialog) {
    }

    /**
     * Compares the typed code with the serial's last four characters, or the whole serial if it is
     * shorter. Example: serial "AB123456" expects "3456". The third wrong entry removes the
     * pairing, disconnects, closes the dialog and rescans; earlier misses only show a toast.
     */
    private void checkForSecurityCode(String code, Dialog dialog) {
        if (mSerialNumber != null) {

            String resSerialNo = "";

            if (mSerialNumber.length() >= 4) {
                resSerialNo = mSerialNumber.substring(mSerialNumber.length() - 4);
            } else {
                resSerialNo = mSerialNumber;
            }

            if (code.equals(resSerialNo)) {

                // dismiss pop up
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                Logger.info(TAG, "security code verified, pair with device and proceed with device");
                pairDevice();
                onPairedDeviceConnect();
            } else {

                Logger.debug(TAG, "security code " + code + " does not match res " + resSerialNo);

                mCounterForWrongSerialNo++;

                if (mCounterForWrongSerialNo >= MAX_WRONG_ATTEMPT) {
                    mCounterForWrongSerialNo = 0;
                    Toast.makeText(DeviceActivity.this, getString(R.string.attempted_max_chances), Toast.LENGTH_SHORT).show();
                    removePairedDevice();
                    disconnect();

                    // dismiss pop up
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    startScan();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.please_enter_correct_security_code), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Logger.error(TAG, "serial number null");
            Toast.makeText(DeviceActivity.this, getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void pairDevice() {
        PairManager.addPairing(this, mDeviceAddress);
    }

    private void removePairedDevice() {
        PairManager.removePairing(this, mDeviceAddress);
    }

    /**
     * Writes the authorization array, stores the device name under the address with colons removed
     * (for example "AA:BB" becomes "AABB"), and opens BackyardActivity. It does not wait for the
     * write; writeComplete only logs.
     */
    public void onPairedDeviceConnect() {

        writeCharacteristic(mCharacteristics.get("10b82263-a6a0-491e-b17d-4e3f3a558b71"),
                PairManager.getAuthorizationArray(DeviceActivity.this, mDeviceAddress));

        SharedPref.setBLEDeviceName(DeviceActivity.this, mDeviceAddress.replace(":", ""), mDeviceName);

        navigateToBackyard();
    }

    @Override
    public void onConnected(String resultSerialNo, Dialog dialog) {
        securityCode = resultSerialNo;
        // Checks against deviceDialog rather than the dialog passed in.
        checkForSecurityCode(resultSerialNo, deviceDialog);
    }

    @Override
    public void onDisconnected() {
        // Drops the connection, replaces btUtils without calling initBluetooth, and scans again.
        disconnect();
        btUtils = new BtUtils(DeviceActivity.this);
        startScan();
    }

    @Override
    public void onForgotSerialNo() {

        // A null or empty serial shows nothing. Example: "AB123456" shows "AB12****", and a serial
        // of four or fewer characters shows only "****".
        if (mSerialNumber != null && mSerialNumber.length() > 0) {
            // The last four characters are the security code, so they stay hidden.
            new InfoDialog(this,
                    getResources().getString(R.string.serial_no),
                    mSerialNumber.substring(0, Math.max(0, mSerialNumber.length() - 4)) + "****",
                    true, true, true, null).show();
        }
    }
}

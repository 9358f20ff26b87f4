/*
 * Gives the fire pit screens their shared Bluetooth LE plumbing. onCreate binds the service and
 * onDestroy unbinds it. The ServiceConnection stores the service in mBluetoothLeService and then
 * calls the subclass hook. Between onResume and onPause, a receiver turns each service broadcast
 * into one of the abstract callbacks, and rebuilds a characteristic map keyed by UUID string when
 * services are discovered. A main-looper Handler checks for inactivity once a second and calls
 * disconnect once the timeout has passed. Scan results go to scanResult and into two maps, and the
 * helpers guard against a missing service and decode hex strings and little-endian integers.
 */
package hpc.android.firepitv2.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import hpc.android.firepitv2.ble.BluetoothLeService;
import hpc.android.firepitv2.ble.FirePitDevice;
import hpc.android.firepitv2.log.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the screens that talk to a fire pit. It binds the one BluetoothLeService that all
 * screens share, dispatches the service's broadcasts to the subclass while the screen is in
 * front, runs the Bluetooth LE scan, and ends the link after a period without interaction.
 */
public abstract class BLEActivity extends Activity {

    private static final String TAG = BLEActivity.class.getSimpleName();

    /**
     * Inactivity timeout: while mEnableTimeout is set and this screen holds the interaction
     * (mActiveInteraction, set again whenever the screen comes to the front and cleared by a
     * screen that hands over to another screen or the browser), the link is ended once
     * INACTIVITY_TIMEOUT ms have passed since the last interaction stamped in mLastInteraction.
     */
    public static final long INACTIVITY_TIMEOUT = 5 * 60 * 1000;
    /**
     * The check runs once per second, so the link ends at most about one second after the 300000
     * ms (5 × 60 × 1000) timeout has passed.
     */
    private static final long INACTIVITY_CHECK_INTERVAL = 1000;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. connect, reconnect,
     * disconnect and the read/write helpers each check it, so before binding they do nothing.
     */
    protected BluetoothLeService mBluetoothLeService;
    /**
     * Null before the first services-discovered broadcast. Each such broadcast with a service list
     * replaces the whole map instead of merging into it.
     */
    protected HashMap<String, BluetoothGattCharacteristic> mCharacteristics;
    protected String mDeviceName;
    /**
     * connect() passes this value to the service unchanged.
     */
    protected String mDeviceAddress;

    /**
     * Bound to the main looper, so mInactivityCheck runs on the UI thread, as do the lifecycle
     * callbacks and the receiver (registered without a handler). The fields it reads are therefore
     * not shared across threads.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock milliseconds compared with System.currentTimeMillis(), so a change to the system
     * clock moves the deadline.
     */
    protected long mLastInteraction = System.currentTimeMillis();
    /**
     * Set back to true on every onResume.
     */
    protected boolean mActiveInteraction = true;
    /**
     * When false, the check keeps rescheduling itself but never disconnects.
     */
    protected boolean mEnableTimeout = true;

    /**
     * Keeps startScan from registering the callback twice, and keeps stopScan from stopping a scan
     * that was never started.
     */
    protected boolean mScanning = false;
    /**
     * Entries are never removed here. A later result for the same address replaces the earlier
     * one, which keeps the latest RSSI and advertisement.
     */
    protected final HashMap<String, FirePitDevice> mLeDevicesByAddress = new HashMap<>();
    /**
     * Results without a name are skipped. When two devices advertise the same name, the one
     * reported last wins.
     */
    protected final HashMap<String, FirePitDevice> mLeDevicesByName = new HashMap<>();

    /**
     * Called after every bind, including one where initialize() returned false.
     */
    abstract void onBLEServiceConnected(ComponentName componentName, IBinder service);

    abstract void onBLEServiceDisconnected(ComponentName componentName);

    abstract void connecting();

    abstract void disconnecting();

    abstract void connected();

    abstract void disconnected();

    /**
     * Also called when the service list was null. In that case mCharacteristics keeps its previous
     * contents and may still be null.
     */
    abstract void receiveGattServices();

    /**
     * uuid and data come straight from the intent extras, so either is null when the broadcast
     * lacks that extra.
     */
    abstract void receiveData(String uuid, byte[] data);

    protected abstract void writeComplete(String uuid, byte[] data);

    /**
     * Called before the device is put into the two maps, so a lookup made inside this hook still
     * sees the previous entry for the address.
     */
    protected abstract void scanResult(FirePitDevice firePitDevice);

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only succeeds when the binder is the service's LocalBinder, which means a
            // local bind in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged. The field stays set and the hook still runs, so
            // the helpers will still forward calls to the service.
            if (!mBluetoothLeService.initialize()) {
                Logger.error(TAG, "Unable to initialize Bluetooth");
            }
            onBLEServiceConnected(componentName, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After an unexpected disconnect from the service, the helpers become no-ops until the
            // service connects again.
            mBluetoothLeService = null;
            onBLEServiceDisconnected(componentName);
        }
    };

    /**
     * Registered only while the screen is resumed, so broadcasts sent while it is paused never
     * reach this screen's callbacks.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTING.equals(action)) {
                connecting();
            } else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                connected();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTING.equals(action)) {
                disconnecting();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                disconnected();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // The service can still be null if discovery is reported before the bind
                // completes. The map is then left as it was, and receiveGattServices still runs.
                List<BluetoothGattService> services = mBluetoothLeService == null ? null
                        : mBluetoothLeService.getSupportedGattServices();
                if (services != null) {
                    mCharacteristics = new HashMap<>();
                    for (BluetoothGattService service : services) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            // Characteristics with the same UUID in different services overwrite
                            // each other, and the one from the later service in the list is kept.
                            mCharacteristics.put(characteristic.getUuid().toString().toLowerCase(), characteristic);
                        }
                    }
                }
                receiveGattServices();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                receiveData(intent.getStringExtra(BluetoothLeService.EXTRA_UUID),
                        intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            } else if (BluetoothLeService.ACTION_WRITE.equals(action)) {
                writeComplete(intent.getStringExtra(BluetoothLeService.EXTRA_UUID),
                        intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // BluetoothDevice.getName() can return null. The name then comes from the local name
            // carried in the scan record, and stays null if there is none.
            String name = result.getDevice().getName();
            if (name == null && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            // The raw advertisement bytes are passed in, and FirePitDevice pulls the
            // manufacturer-specific structure out of them.
            FirePitDevice firePitDevice = new FirePitDevice(result.getDevice(), name, result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            scanResult(firePitDevice);
            mLeDevicesByAddress.put(firePitDevice.getAddress(), firePitDevice);
            if (name != null) {
                mLeDevicesByName.put(name, firePitDevice);
            }
        }
    };

    /**
     * Reschedules itself on mHandler, so one posting keeps the check running.
     */
    private final Runnable mInactivityCheck = new Runnable() {
        @Override
        public void run() {
            if (mEnableTimeout && mActiveInteraction
                    && System.currentTimeMillis() - mLastInteraction >= INACTIVITY_TIMEOUT) {
                Logger.info(TAG, "no interaction for " + INACTIVITY_TIMEOUT + " ms, disconnecting");
                // Restamping stops the following checks from calling disconnect every second. The
                // next disconnect needs another full timeout.
                mLastInteraction = System.currentTimeMillis();
                disconnect();
            }
            // Rescheduled every time, so the loop keeps running after onPause and ends only when
            // onDestroy removes it.
            mHandler.postDelayed(this, INACTIVITY_CHECK_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding in onCreate keeps the service for the whole life of the screen, and
        // unbindService in onDestroy matches it. BIND_AUTO_CREATE starts the service if it is not
        // running.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTING);
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTING);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        filter.addAction(BluetoothLeService.ACTION_WRITE);
        // From API 33 the flags overload is available. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, filter);
        }

        // A return to the front counts as interaction and hands the interaction back to this
        // screen.
        mActiveInteraction = true;
        mLastInteraction = System.currentTimeMillis();
        // The loop survives onPause, so without the removal each resume would post another copy
        // and checks would multiply.
        mHandler.removeCallbacks(mInactivityCheck);
        mHandler.postDelayed(mInactivityCheck, INACTIVITY_CHECK_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registerReceiver in onResume. Android throws if a receiver that is not
        // registered is unregistered, so the two calls must stay paired.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loop before unbinding, so no later tick calls disconnect on this finished
        // screen.
        mHandler.removeCallbacks(mInactivityCheck);
        unbindService(mServiceConnection);
    }

    protected void connect() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(mDeviceAddress);
        }
    }

    /**
     * Uses the address the service remembers rather than mDeviceAddress.
     */
    protected void reconnect() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(mBluetoothLeService.getLastAddress());
        }
    }

    protected void disconnect() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
    }

    /**
     * A null characteristic, such as a UUID missing from mCharacteristics, is ignored.
     */
    protected void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothLeService != null && characteristic != null) {
            mBluetoothLeService.readCharacteristic(characteristic);
        }
    }

    protected void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothLeService != null && characteristic != null) {
            mBluetoothLeService.writeCharacteristic(characteristic, data);
        }
    }

    /**
     * hex holds two hex digits per byte, e.g. "01" writes the single byte 0x01.
     */
    protected void writeCharacteristic(BluetoothGattCharacteristic characteristic, String hex) {
        // With an odd length the last digit is dropped, so "abc" writes only 0xab. A non-hex pair
        // throws NumberFormatException. For "0aff", "ff" parses to 255 and becomes (byte) -1.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        writeCharacteristic(characteristic, data);
    }

    protected String getStringValue(byte[] data) {
        // Decodes with the platform default charset.
        return data == null ? null : new String(data);
    }

    /**
     * Little-endian integer in one of BluetoothGattCharacteristic's FORMAT codes: the low nibble
     * is the size in bytes (FORMAT_UINT8 17, FORMAT_UINT16 18, FORMAT_UINT32 20) and the signed
     * formats (FORMAT_SINT8 33, FORMAT_SINT16 34, FORMAT_SINT32 36) are sign-extended.
     */
    protected int getIntValue(byte[] data, int format) {
        // The size is capped at data.length, so a short array yields fewer bytes. Example:
        // FORMAT_UINT16 is 18, 18 & 0x0F gives 2, and {0x34, 0x12} gives 0x1234 = 4660. An empty
        // array gives 0, and a null one throws.
        int size = Math.min(format & 0x0F, data.length);
        int value = 0;
        for (int i = 0; i < size; i++) {
            value |= (data[i] & 0xFF) << (8 * i);
        }
        // Sign-extends when bit 0x20 is set. Example: FORMAT_SINT16 (34) with {0xFE, 0xFF} gives
        // 0xFFFE = 65534, its top bit is set, and subtracting 65536 yields -2. With four bytes the
        // shift already places the sign bit.
        if ((format & 0x20) != 0 && size < 4 && (value & (1 << (8 * size - 1))) != 0) {
            value -= 1 << (8 * size);
        }
        return value;
    }

    /**
     * Does nothing when Bluetooth is off or a scan is already running. It scans with no filters,
     * so every nearby advertiser is reported.
     */
    protected void startScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null && !mScanning) {
            mScanning = true;
            scanner.startScan(mScanCallback);
        }
    }

    /**
     * mScanning is cleared even when the scanner is gone (Bluetooth turned off), so a later
     * startScan can start again.
     */
    protected void stopScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null && mScanning) {
            scanner.stopScan(mScanCallback);
        }
        mScanning = false;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is null on devices without Bluetooth, and a disabled adapter is treated the
        // same way.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }
}

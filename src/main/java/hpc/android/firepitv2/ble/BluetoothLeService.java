/*
 * Runs a bound Android service that owns a single BluetoothGatt client and turns its asynchronous
 * callbacks into broadcasts limited to this app's package. Callers bind through LocalBinder, call
 * initialize() and then connect(address), and afterwards read, write or subscribe to
 * characteristics. Results come back later as ACTION_DATA_AVAILABLE or ACTION_WRITE intents
 * carrying EXTRA_DATA and EXTRA_UUID. Connection state lives in a static field, so isConnected()
 * can be asked without a service reference. Successful RSSI reads refresh a timestamp and a
 * low-signal counter that can force a disconnect, and RSSITimerTask checks that timestamp for
 * staleness.
 */
package hpc.android.firepitv2.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import hpc.android.firepitv2.helpers.Utils;
import hpc.android.firepitv2.log.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {

    public final static boolean RSSI_CHECK_ENABLED = false;

    /**
     * Signal thresholds in dBm; in onReadRemoteRssi a reading of -90 or lower counts as low.
     */
    public final static int RSSI_LOW_LIMIT = -90;
    public final static int RSSI_LOW_PAIRING_LIMIT = -85;
    public final static long RSSI_READ_INTERVAL = 1000;
    /**
     * RSSITimerTask treats the link as stale once 6000 ms pass without a successful RSSI read, and
     * it disconnects on the third stale check in a row.
     */
    private final static int RSSI_TIMER_INTERVAL = 6000;
    private final static int RSSI_TIMEOUT = 6000;
    private final static int RSSI_LOW_FAILURES = 3;
    private final static int RSSI_TIMEOUT_FAILURES = 3;

    /**
     * Each action is sent only to this app's package, because both broadcastUpdate overloads call
     * setPackage.
     */
    public final static String ACTION_GATT_CONNECTING = "hpc.android.firepitv2.ble.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_DISCONNECTING = "hpc.android.firepitv2.ble.ACTION_GATT_DISCONNECTING";
    public final static String ACTION_GATT_CONNECTED = "hpc.android.firepitv2.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "hpc.android.firepitv2.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "hpc.android.firepitv2.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "hpc.android.firepitv2.ble.ACTION_DATA_AVAILABLE";
    public final static String ACTION_WRITE = "hpc.android.firepitv2.ble.ACTION_WRITE";
    public final static String EXTRA_DATA = "hpc.android.firepitv2.ble.EXTRA_DATA";
    public final static String EXTRA_UUID = "hpc.android.firepitv2.ble.EXTRA_UUID";

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private Timer mRSSITimer = new Timer();

    /**
     * STATE_DISCONNECTING and STATE_DISCONNECTED share the value 0, so isConnected() treats both
     * the same way: not connected.
     */
    private static final int STATE_DISCONNECTING = 0;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Static, so every instance shares it; this lets the static isConnected() read it.
     */
    private static int mConnectionState = STATE_DISCONNECTED;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Wall-clock milliseconds of the last successful RSSI read. initialize() and a new connection
     * also reset it, so staleness is measured from those points.
     */
    private long mLastRSSIUpdate;
    private int mRSSILowCount;
    private int mRSSIFailureCount;

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // The status argument is not checked, so newState alone decides the state and which
        // broadcast is sent.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTING) {
                mConnectionState = STATE_CONNECTING;
                broadcastUpdate(ACTION_GATT_CONNECTING);
                Logger.info(TAG, "Connecting to GATT server.");
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                // Restarting the clock here stops an RSSI reading from before the connection from
                // counting as a timeout.
                mLastRSSIUpdate = System.currentTimeMillis();

                broadcastUpdate(ACTION_GATT_CONNECTED);
                // discoverServices() only reports whether the request was queued; the outcome
                // arrives in onServicesDiscovered.
                Logger.info(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Logger.info(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                mConnectionState = STATE_DISCONNECTED;
                broadcastUpdate(ACTION_GATT_DISCONNECTING);
                Logger.info(TAG, "Disconnecting from GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;

                Logger.info(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // A failed discovery is only logged, so listeners never receive
            // ACTION_GATT_SERVICES_DISCOVERED for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.info(TAG, "Broadcasting services discovered from GATT server.");
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Logger.warning(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reads and notifications (see onCharacteristicChanged) share
                // ACTION_DATA_AVAILABLE, so receivers can tell them apart only by EXTRA_UUID.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // ACTION_WRITE is broadcast only on success. It carries the value held by the
            // characteristic object, which writeCharacteristic set beforehand.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.error(TAG, "onCharacteristicWrite FAIL: " + characteristic.getUuid().toString() + ", data: " + Utils.bytesToHex(characteristic.getValue()));
            } else {
                Logger.debug(TAG, "onCharacteristicWrite: " + characteristic.getUuid().toString() + ", data: " + Utils.bytesToHex(characteristic.getValue()));
                broadcastUpdate(ACTION_WRITE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            // Failed reads leave mLastRSSIUpdate untouched, so they count toward the timeout in
            // RSSITimerTask.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mLastRSSIUpdate = System.currentTimeMillis();
                Logger.debug(TAG, String.format("Remote RSSI level: %d", rssi));

                // For example, readings of -92, -95 and -91 raise the count to 1, 2 and 3, and the
                // third one disconnects. A -80 in between resets the count to 0.
                if (rssi <= RSSI_LOW_LIMIT) {
                    Logger.warning(TAG, "RSSI level low");
                    if (++mRSSILowCount >= RSSI_LOW_FAILURES) {
                        Logger.error(TAG, "RSSI level too low, disconnecting from device");
                        disconnect();
                    }

                } else {
                    mRSSILowCount = 0;
                }
            }
        }
    };

    private final IBinder mBinder = new LocalBinder();

    /**
     * Sends the action alone, with no extras.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(action);

        // Builds a HEX string of the data (not used); the raw bytes are sent as the extra.
        final byte[] data = characteristic.getValue();
        // A null or empty value sends the intent with neither EXTRA_DATA nor EXTRA_UUID, so
        // receivers must allow both to be missing.
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X", byteChar));
            intent.putExtra(EXTRA_DATA, data);
            intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        }
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Hands out the service instance itself, which works only when the caller binds from the same
     * process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "onUnbind");
        // Unbinding tears everything down: close() cancels the timer, releases the GATT client and
        // stops the service.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when no BluetoothManager or adapter is available. The other methods check
     * mBluetoothAdapter, so they do nothing until this has succeeded. The manager is reused across
     * calls, but the adapter is fetched again each time.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.error(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        mBluetoothAdapter.isEnabled();

        mLastRSSIUpdate = System.currentTimeMillis();
        mRSSILowCount = 0;
        mRSSIFailureCount = 0;

        return true;
    }

    /**
     * True means only that a connection attempt was issued; the connected state arrives later
     * through onConnectionStateChange.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Logger.verbose(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.warning(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // A client from an earlier connection is released before a new one replaces it.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, TRANSPORT_LE forces the LE transport for devices that also support
            // classic Bluetooth.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }

        Logger.debug(TAG, "Trying to create a new connection.");
        // Recorded before the connection succeeds, so getLastAddress() returns the last address
        // attempted.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        broadcastUpdate(ACTION_GATT_CONNECTING);

        return true;
    }


    /**
     * Does nothing but log if initialize() or connect() has not yet produced a GATT client.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warning(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mConnectionState = STATE_DISCONNECTING;
        broadcastUpdate(ACTION_GATT_DISCONNECTING);
        // The request is asynchronous and the GATT object is kept. The final state arrives through
        // onConnectionStateChange, and only close() or the next connect() releases the object.
        mBluetoothGatt.disconnect();
    }

    /**
     * After this call mRSSITimer is null and mBluetoothGatt is null. A later connect() builds a
     * new client, and the null check on the timer skips cancelling it a second time.
     */
    public void close() {
        mConnectionState = STATE_DISCONNECTED;
        broadcastUpdate(ACTION_GATT_DISCONNECTING);

        if (mRSSITimer != null) {
            mRSSITimer.cancel();
            mRSSITimer = null;
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        stopSelf();
    }

    /**
     * The value arrives asynchronously as ACTION_DATA_AVAILABLE. The boolean from the platform
     * call is ignored, so a request the stack refuses produces no broadcast at all.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warning(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warning(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // The value is stored on the characteristic object before the write, so
        // onCharacteristicWrite can log and broadcast it.
        characteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warning(TAG, "BluetoothAdapter not initialized");
            return;
        }


        // Only turns on local delivery to onCharacteristicChanged; this method writes no
        // descriptor.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

    }


    /**
     * Needs mBluetoothGatt to be set, meaning connect() has run and close() has not run since. The
     * result arrives in onReadRemoteRssi.
     */
    public void readRemoteRssi() {
        mBluetoothGatt.readRemoteRssi();
    }

    /**
     * Callers compare this with the current time to judge whether RSSI readings are still
     * arriving.
     */
    public long lastRemoteRssiReadTime() {
        return mLastRSSIUpdate;
    }

    /**
     * Null before the first connect() and after close().
     */
    public BluetoothDevice getDevice() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getDevice();
    }

    public String getLastAddress() {
        return mBluetoothDeviceAddress;
    }

    /**
     * Null without a client. The list is filled only after onServicesDiscovered succeeds.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * For example, if three consecutive runs find the last RSSI update at least 6000 ms old, the
     * third run disconnects and resets the count. Any fresh reading, or a run while not connected,
     * resets the count to 0.
     */
    private class RSSITimerTask extends TimerTask {
        @Override
        public void run() {
            if (BluetoothLeService.isConnected()) {
                if (System.currentTimeMillis() - mLastRSSIUpdate >= RSSI_TIMEOUT) {
                    if (++mRSSIFailureCount >= RSSI_TIMEOUT_FAILURES) {
                        Logger.error(TAG, "Too many consecutive RSSI request failures, disconnecting from device");
                        disconnect();
                        mRSSIFailureCount = 0;
                    } else {
                        Logger.debug(TAG, "RSSI request timeout");
                    }

                } else {
                    mRSSIFailureCount = 0;
                }
            } else {
                mRSSIFailureCount = 0;
            }
        }
    }

    public static boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

}

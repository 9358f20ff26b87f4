/*
 * Simulated fire pit for Robolectric tests: start() turns on the shadow Bluetooth adapter, binds
 * the app's BluetoothLeService and, every second on the main looper, sends each pit's scan result
 * to every registered scan callback. A connection to a pit's address goes to accept(). accept()
 * then lays a wrapper around the app's GATT callback, which fills reads from the public fields and
 * applies writes to them. The fields change only through those writes and through the tests, so
 * there is no timer and no firmware logic beyond apply().
 */
package hpc.android.firepitv2.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import hpc.android.firepitv2.ble.BluetoothLeService;

/**
 * STAND-IN FIRE PIT, not the real device. A fire pit is a gas appliance with a Bluetooth LE radio;
 * this plain stand-in lets the app's code run under Robolectric. Each instance advertises its
 * state once a second in the 8-byte manufacturer specific structure (length, type, output state,
 * time remaining, temperature, pairing mode), serves one GATT service holding every
 * characteristic the screens use, answers reads from its state and applies the writes the app
 * makes. start() is also the host's part: Bluetooth present and on, the LE feature set, and
 * BluetoothLeService bound as Android would bind it.
 */
public class FirePitStandIn {

    public static final UUID SERVICE = UUID.fromString("5d1f0001-6f1b-4d6b-9c41-0f0e5a1e2b00");

    private static final long ADVERTISING_INTERVAL = 1000;

    public final String address;
    public String name;
    public String serialNumber;
    public String identifier;
    public String firmwareRevision = "2.1";
    public boolean pairingMode;
    public int rssi = -60;

    /** 0 off, 1 on low, 2 on high. */
    public int outputState = 0;
    public int timeOffDelay = 120;
    public int timeRemaining = 0;
    /** Valve box temperature in °F. */
    public int temperature = 75;
    public int secondsRun = 0;
    public int faultCode = 0;
    /** Log record text by index, such as "05 12 34 0E10". */
    public final TreeMap<Integer, String> logRecords = new TreeMap<>();
    public int currentIndex = 0;
    public byte[] authorization;
    public boolean paired;
    /** While set, writes are acknowledged but not applied, as by a fire pit that ignores them. */
    public boolean ignoreCommands;
    /** While set, reads go unanswered, as by a fire pit that has stopped responding. */
    public boolean ignoreReads;

    private BluetoothGatt mGatt;

    public FirePitStandIn(String address, String name, String serialNumber, String identifier,
                          boolean pairingMode) {
        this.address = address;
        this.name = name;
        this.serialNumber = serialNumber;
        this.identifier = identifier;
        this.pairingMode = pairingMode;
    }

    /** Brings up Bluetooth, binds BluetoothLeService and starts the fire pits advertising. */
    public static BluetoothLeService start(final FirePitStandIn... pits) {
        Context context = RuntimeEnvironment.getApplication();
        final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BluetoothLeService.class), service.onBind(null));

        for (final FirePitStandIn pit : pits) {
            ShadowBluetoothDevice device = shadowOf(adapter.getRemoteDevice(pit.address));
            device.setName(pit.name);
            device.setGattConnectionInterceptor(pit::accept);
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter.getBluetoothLeScanner() != null) {
                    for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                        for (FirePitStandIn pit : pits) {
                            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, pit.scanResult(adapter));
                        }
                    }
                }
                handler.postDelayed(this, ADVERTISING_INTERVAL);
            }
        });
        return service;
    }

    /** The 8-byte manufacturer specific structure of the advertisement. */
    public byte[] manufacturingData() {
        return new byte[]{7, (byte) 0xFF, (byte) outputState,
                (byte) timeRemaining, (byte) (timeRemaining >> 8),
                (byte) temperature, (byte) (temperature >> 8), (byte) (pairingMode ? 1 : 0)};
    }

    private ScanResult scanResult(BluetoothAdapter adapter) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes();
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        byte[] data = manufacturingData();
        record.write(data, 0, data.length);
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.toByteArray()),
                rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Ends the link from the fire pit's side, as when it goes out of range. */
    public void dropLink() {
        if (mGatt != null) shadowOf(mGatt).notifyDisconnection(address);
    }

    private void accept(final BluetoothGatt gatt) {
        mGatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{"645e49a6-a4ea-47cc-9013-be024a741f83", "2673efd0-2e1c-4db2-9aed-1592fc1b384c",
                "6f388334-75b5-4ba4-9dd1-7e29478dd67a", "308e6b81-3bd3-4b98-9ee0-2cda16a04f93",
                "10b82263-a6a0-491e-b17d-4e3f3a558b71", "d12b4058-746f-4607-adf6-4dd95b3b1324",
                "ea33afb5-9543-460d-8800-ed4e16e1c0c2", "513b89f9-bf45-4c03-a747-76cd59417ff2",
                "66c14260-de98-4b43-955b-2027ecda9b08", "04506476-eceb-4ecc-86fa-e5361c2340ef",
                "9c04f7a8-be23-498f-ab2b-bba373b4de9e", "63e0c71d-f4f1-4390-82ca-3e2e0a42fb45",
                "8bf31381-b7a8-4d48-a9a9-6eb929e854c0", "3d3abbe5-d118-4de3-bcca-320dadea50e4",
                "ca42e93c-fd48-4fd7-b2e0-c6d6282e01d7", "70125c03-305b-4837-b5d2-0f9cf9b53b2b",
                "16e2fb3f-d86e-4e52-856f-63b4e0495ecb", "7dcc212c-34d5-4804-b9e8-0bb36fcfb172",
                "e8d14f68-91b1-450d-a1b1-e3dcdea8e0b0", "f97fcb68-b2d2-422e-ac16-46a43e3fe470"}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(value(uuid));
            service.addCharacteristic(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);

        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
                onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (ignoreReads) return;
                c.setValue(value(c.getUuid().toString()));
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (!ignoreCommands) apply(c.getUuid().toString(), c.getValue());
                app.onCharacteristicWrite(g, c, status);
                c.setValue(value(c.getUuid().toString()));
            }
        });
        // "Connected" is reported after connectGatt has returned, as a radio would.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    private void apply(String uuid, byte[] data) {
        switch (uuid) {
            case "ea33afb5-9543-460d-8800-ed4e16e1c0c2": // igniter: "01" on, "00" off
                outputState = data[0] == 0 ? 0 : (outputState == 0 ? 1 : outputState);
                timeRemaining = outputState == 0 ? 0 : timeOffDelay;
                break;
            case "513b89f9-bf45-4c03-a747-76cd59417ff2": // burner: "00" low, "01" high
                if (outputState != 0) outputState = data[0] == 0 ? 1 : 2;
                break;
            case "04506476-eceb-4ecc-86fa-e5361c2340ef": // time-off delay in minutes, uint16
                timeOffDelay = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
                if (outputState != 0) timeRemaining = timeOffDelay;
                break;
            case "645e49a6-a4ea-47cc-9013-be024a741f83":
                identifier = new String(data);
                break;
            case "2673efd0-2e1c-4db2-9aed-1592fc1b384c":
                serialNumber = new String(data);
                break;
            case "10b82263-a6a0-491e-b17d-4e3f3a558b71":
                authorization = data;
                paired = true;
                break;
            case "d12b4058-746f-4607-adf6-4dd95b3b1324":
                paired = data[0] != 0;
                break;
            case "7dcc212c-34d5-4804-b9e8-0bb36fcfb172": // requested log index, uint16
                currentIndex = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
                break;
            default:
                break;
        }
    }

    private byte[] value(String uuid) {
        switch (uuid) {
            case "645e49a6-a4ea-47cc-9013-be024a741f83": return identifier.getBytes();
            case "2673efd0-2e1c-4db2-9aed-1592fc1b384c": return serialNumber.getBytes();
            case "6f388334-75b5-4ba4-9dd1-7e29478dd67a": return firmwareRevision.getBytes();
            case "308e6b81-3bd3-4b98-9ee0-2cda16a04f93": return new byte[]{(byte) (pairingMode ? 1 : 0)};
            case "66c14260-de98-4b43-955b-2027ecda9b08": return new byte[]{(byte) outputState};
            case "9c04f7a8-be23-498f-ab2b-bba373b4de9e": return little(timeOffDelay, 2);
            case "63e0c71d-f4f1-4390-82ca-3e2e0a42fb45": return little(timeRemaining, 2);
            case "8bf31381-b7a8-4d48-a9a9-6eb929e854c0": return little(temperature, 2);
            case "3d3abbe5-d118-4de3-bcca-320dadea50e4": return little(secondsRun, 4);
            case "ca42e93c-fd48-4fd7-b2e0-c6d6282e01d7": return new byte[]{(byte) faultCode};
            case "70125c03-305b-4837-b5d2-0f9cf9b53b2b": return little(logRecords.isEmpty() ? 0 : logRecords.lastKey(), 2);
            case "16e2fb3f-d86e-4e52-856f-63b4e0495ecb": return little(logRecords.size(), 2);
            case "e8d14f68-91b1-450d-a1b1-e3dcdea8e0b0": return little(currentIndex, 2);
            case "f97fcb68-b2d2-422e-ac16-46a43e3fe470":
                return logRecords.containsKey(currentIndex) ? logRecords.get(currentIndex).getBytes() : new byte[]{0};
            default: return new byte[]{0};
        }
    }

    private static byte[] little(int value, int size) {
        return Arrays.copyOf(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), size);
    }
}

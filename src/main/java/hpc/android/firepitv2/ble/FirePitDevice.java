package hpc.android.firepitv2.ble;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * A fire pit found by a Bluetooth LE scan: its device, signal strength and the manufacturer
 * specific structure of its advertisement. Two instances are equal when they have the same address.
 */
public class FirePitDevice {

    /**
     * Advertising data type of the manufacturer specific structure.
     */
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private static final Map<String, String> CHARACTERISTIC_NAMES = new HashMap<>();

    static {
        CHARACTERISTIC_NAMES.put("645e49a6-a4ea-47cc-9013-be024a741f83", "Device Identifier");
        CHARACTERISTIC_NAMES.put("2673efd0-2e1c-4db2-9aed-1592fc1b384c", "Serial Number");
        CHARACTERISTIC_NAMES.put("6f388334-75b5-4ba4-9dd1-7e29478dd67a", "Radio Module Firmware Revision");
        CHARACTERISTIC_NAMES.put("308e6b81-3bd3-4b98-9ee0-2cda16a04f93", "Pairing Mode Enabled");
        CHARACTERISTIC_NAMES.put("10b82263-a6a0-491e-b17d-4e3f3a558b71", "Authorization");
        CHARACTERISTIC_NAMES.put("d12b4058-746f-4607-adf6-4dd95b3b1324", "Paired State");
        CHARACTERISTIC_NAMES.put("ea33afb5-9543-460d-8800-ed4e16e1c0c2", "Igniter Command");
        CHARACTERISTIC_NAMES.put("513b89f9-bf45-4c03-a747-76cd59417ff2", "Burner Command");
        CHARACTERISTIC_NAMES.put("66c14260-de98-4b43-955b-2027ecda9b08", "Current Output State");
        CHARACTERISTIC_NAMES.put("04506476-eceb-4ecc-86fa-e5361c2340ef", "Time Off Delay");
        CHARACTERISTIC_NAMES.put("9c04f7a8-be23-498f-ab2b-bba373b4de9e", "Time Off Delay Setting");
        CHARACTERISTIC_NAMES.put("63e0c71d-f4f1-4390-82ca-3e2e0a42fb45", "Time Off Delay Remaining");
        CHARACTERISTIC_NAMES.put("8bf31381-b7a8-4d48-a9a9-6eb929e854c0", "Current Valve Box Temperature");
        CHARACTERISTIC_NAMES.put("3d3abbe5-d118-4de3-bcca-320dadea50e4", "Cumulative Operational Seconds");
        CHARACTERISTIC_NAMES.put("ca42e93c-fd48-4fd7-b2e0-c6d6282e01d7", "Current Fault Code");
        CHARACTERISTIC_NAMES.put("70125c03-305b-4837-b5d2-0f9cf9b53b2b", "Index Of Latest Log Record");
        CHARACTERISTIC_NAMES.put("16e2fb3f-d86e-4e52-856f-63b4e0495ecb", "Available Log Records");
        CHARACTERISTIC_NAMES.put("7dcc212c-34d5-4804-b9e8-0bb36fcfb172", "Requested Log Record Index");
        CHARACTERISTIC_NAMES.put("e8d14f68-91b1-450d-a1b1-e3dcdea8e0b0", "Current Log Record Index");
        CHARACTERISTIC_NAMES.put("f97fcb68-b2d2-422e-ac16-46a43e3fe470", "Log Record Data");
    }

    private final BluetoothDevice mDevice;
    private final String mName;
    private final int mRssi;
    private final byte[] mManufacturingData;

    public FirePitDevice(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {
        mDevice = device;
        mName = name;
        mRssi = rssi;
        mManufacturingData = findManufacturingData(scanRecord);
    }

    /**
     * The manufacturer specific structure as it stands in the advertisement (its length byte, its
     * type byte and its data), or null when there is none.
     */
    private static byte[] findManufacturingData(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            if (i + length >= scanRecord.length) break;
            if ((scanRecord[i + 1] & 0xFF) == TYPE_MANUFACTURER_SPECIFIC_DATA) {
                byte[] data = new byte[length + 1];
                System.arraycopy(scanRecord, i, data, 0, length + 1);
                return data;
            }
            i += length + 1;
        }
        return null;
    }

    /**
     * The name logged for a characteristic UUID, or fallback when it is not one of the fire pit's.
     */
    public static String lookup(String uuid, String fallback) {
        String name = uuid == null ? null : CHARACTERISTIC_NAMES.get(uuid.toLowerCase());
        return name == null ? fallback : name;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mDevice == null ? null : mDevice.getAddress();
    }

    public byte[] getManufacturingData() {
        return mManufacturingData;
    }

    /**
     * A fire pit is in range while its signal is above the level at which pairing is refused.
     */
    public boolean isInRange() {
        return mRssi > BluetoothLeService.RSSI_LOW_PAIRING_LIMIT;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FirePitDevice && getAddress() != null
                && getAddress().equals(((FirePitDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress() == null ? 0 : getAddress().hashCode();
    }
}

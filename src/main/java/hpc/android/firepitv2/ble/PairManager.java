/*
 * Keeps a per-device authorization value in private SharedPreferences, keyed by "pair_" plus the
 * Bluetooth address. addPairing creates a random 48-bit value once per address. getAuthorization
 * returns it as a long, and getAuthorizationArray returns it as six bytes. Every public method
 * reloads the preferences from the given Context into a static field before using them.
 */
package hpc.android.firepitv2.ble;

import android.content.Context;
import android.content.SharedPreferences;

import hpc.android.firepitv2.log.Logger;

import java.nio.ByteBuffer;
import java.util.UUID;

public class PairManager {
    private static final String TAG = PairManager.class.getSimpleName();

    private static final String SHARED_PREF_NAME = "paired_devices";
    private static final String DEVICE_PREFIX = "pair_";

    private static SharedPreferences mPreferences;
    /**
     * Keeps the low 48 bits; for example, 0x123456789ABCDEF0 & MASK gives 0x56789ABCDEF0.
     */
    private static final long MASK = 0x00000000FFFFFFFFFFFFL;

    private static void initialize(Context context) {
        mPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isDevicePaired(Context context, String bluetoothAddress) {
        initialize(context);

        return mPreferences.contains(DEVICE_PREFIX + bluetoothAddress);
    }

    public static void addPairing(Context context, String bluetoothAddress) {
        initialize(context);
        long authorization;

        // An existing value is never replaced; to get a new one, call removePairing first.
        if (!mPreferences.contains(DEVICE_PREFIX + bluetoothAddress)) {
            // generate the new authorization with the UUID generator
            UUID newUuid = UUID.randomUUID();
            // we only want the lower 6 bytes of the authorization
            authorization = newUuid.getLeastSignificantBits() & MASK;

            mPreferences.edit().putLong(DEVICE_PREFIX + bluetoothAddress, authorization).apply();
        } else {
            Logger.debug(TAG, "authorization already exists for " + bluetoothAddress);
        }
    }

    public static void removePairing(Context context, String bluetoothAddress) {
        initialize(context);

        if (mPreferences.contains(DEVICE_PREFIX + bluetoothAddress)) {
            mPreferences.edit().remove(DEVICE_PREFIX + bluetoothAddress).apply();
        }
    }

    public static long getAuthorization(Context context, String bluetoothAddress) {
        initialize(context);

        // Masked values are never negative, so the default of -1 can only mean that no pairing is
        // stored.
        return mPreferences.getLong(DEVICE_PREFIX + bluetoothAddress, -1);
    }

    public static byte[] getAuthorizationArray(Context context, String bluetoothAddress) {
        byte[] auth6bytes = null;

        initialize(context);

        // Returns null when no pairing is stored. Otherwise it returns the stored 48-bit value as
        // six big-endian bytes, the last six of its 8-byte encoding.
        if (mPreferences.contains(DEVICE_PREFIX + bluetoothAddress)) {
            long auth = getAuthorization(context, bluetoothAddress);
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.putLong(auth);
            byte[] auth8bytes = bb.array();
            auth6bytes = new byte[6];

            // For example, an auth of 0x0000AABBCCDDEEFF encodes as 00 00 AA BB CC DD EE FF, and
            // the copy returns AA BB CC DD EE FF.
            for (int i = 0; i < auth6bytes.length; i++) {
                auth6bytes[i] = auth8bytes[i + 2];
            }
        }

        return auth6bytes;
    }

}

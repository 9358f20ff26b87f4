/*
 * A single hook, onSetupIconClick, that hands the implementer a BluetoothDevice.
 */
package hpc.android.firepitv2.interfaces;

import android.bluetooth.BluetoothDevice;

public interface PairedSetupCallBack {

    void onSetupIconClick(BluetoothDevice bluetoothDevice);
}

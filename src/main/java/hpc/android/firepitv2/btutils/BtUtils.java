/*
 * Checks that the device offers Bluetooth Low Energy and has a Bluetooth adapter, and closes the
 * host activity with a short toast when either is missing. It also reports whether that adapter is
 * switched on. initBluetooth has to run before checkBtOn, because checkBtOn reads the adapter that
 * initBluetooth stores and answers false while that field is still null.
 */
package hpc.android.firepitv2.btutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import hpc.android.firepitv2.R;

public class BtUtils {
	public BluetoothAdapter mBluetoothAdapter;
	private Activity activity;

	public BtUtils(Activity activity) {
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	public void initBluetooth() {
		if (!activity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(activity, R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
			activity.finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) activity
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {
			Toast.makeText(activity, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			activity.finish();
			return;
		}
	}

	public boolean checkBtOn() {
		boolean isOn = false;
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				isOn = true;
			}
		}
		return isOn;

	}
}

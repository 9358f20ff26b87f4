package hpc.android.firepitv2.interfaces;

import android.app.Dialog;

/**
 * Success carries name, serial number and dialog; failure carries only the dialog.
 */
public interface DeviceIdentifierCallBack {

    void onSuccess(String bluetoothDeviceName, String deviceSerialNumber, Dialog alretDialog);

    void onFailure(Dialog alertDialog);
}

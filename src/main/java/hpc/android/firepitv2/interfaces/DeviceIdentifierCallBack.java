package hpc.android.firepitv2.interfaces;

import android.app.Dialog;

/**
 * Success carries identifier, serial number and dialog; failure carries only the dialog.
 */
public interface DeviceIdentifierCallBack {

    void onSuccess(String deviceIdentifier, String deviceSerialNumber, Dialog alertDialog);

    void onFailure(Dialog alertDialog);
}

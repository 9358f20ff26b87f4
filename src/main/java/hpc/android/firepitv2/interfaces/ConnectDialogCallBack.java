package hpc.android.firepitv2.interfaces;

import android.app.Dialog;

/**
 * Only onConnected carries data: the device name and a Dialog.
 */
public interface ConnectDialogCallBack {
    void onConnected(String bluetoothDeviceName, Dialog alertDialog);

    void onDisconnected();

    void onForgotSerialNo();
}

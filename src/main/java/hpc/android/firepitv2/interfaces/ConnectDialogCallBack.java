package hpc.android.firepitv2.interfaces;

import android.app.Dialog;

/**
 * Only onConnected carries data: the entered security code and the Dialog.
 */
public interface ConnectDialogCallBack {
    void onConnected(String securityCode, Dialog alertDialog);

    void onDisconnected();

    void onForgotSerialNo();
}

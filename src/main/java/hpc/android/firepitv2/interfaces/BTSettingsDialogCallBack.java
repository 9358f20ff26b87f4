/*
 * Two dialog actions, settings and cancel, each passed a Dialog by its caller.
 */
package hpc.android.firepitv2.interfaces;

import android.app.Dialog;

public interface BTSettingsDialogCallBack {

    void actionOnSettings(Dialog dialog);

    void actionOnCancel(Dialog dialog);
}

/*
 * Yes and no choices, each passed the Dialog involved, for the implementer to handle.
 */
package hpc.android.firepitv2.interfaces;

import android.app.Dialog;

public interface DialogCallBack {

    void actionOnYes(Dialog dialog);

    void actionOnNo(Dialog dialog);
}

/*
 * A single OK action that receives a Dialog from its caller.
 */
package hpc.android.firepitv2.interfaces;

import android.app.Dialog;

public interface DialogOKCallBack {

    void actionOnOK(Dialog dialog);
}

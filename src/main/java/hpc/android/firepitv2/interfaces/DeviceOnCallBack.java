/*
 * A single hook, callOnDevice, that takes no arguments and returns nothing.
 */
package hpc.android.firepitv2.interfaces;

public interface DeviceOnCallBack {

    void callOnDevice();
}

/*
 * Three notifications with no arguments: pair, unpair, and an update to a service call.
 */
package hpc.android.firepitv2.interfaces;

public interface PairUnpairDeviceCallBack {

    void onPairDevice();

    void onUnPairDevice();

    void onServiceCallUpdated();
}

/*
 * A single hook, onUpdateTimer, that takes no arguments and returns nothing.
 */
package hpc.android.firepitv2.interfaces;

public interface UpdateTimerCallback {

    void onUpdateTimer();
}

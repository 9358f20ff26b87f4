/*
 * Two timer notifications with no arguments, one for completion and one while the timer is
 * running.
 */
package hpc.android.firepitv2.interfaces;

public interface TimerCallBack {

    void onTimerCompleted();

    void onTimerRunning();
}

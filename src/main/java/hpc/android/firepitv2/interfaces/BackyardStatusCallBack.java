package hpc.android.firepitv2.interfaces;

/**
 * Reports one of BackyardStatusTab's command codes as a plain int.
 */
public interface BackyardStatusCallBack {

    void onStatusInteraction(int index);
}

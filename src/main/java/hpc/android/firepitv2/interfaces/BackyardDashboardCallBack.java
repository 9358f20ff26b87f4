package hpc.android.firepitv2.interfaces;

/**
 * Reports one of BackyardDashboardTab's read codes as a plain int.
 */
public interface BackyardDashboardCallBack {

    void onDashboardInteraction(int index);
}

package hpc.android.firepitv2.interfaces;

/**
 * Reports visibility as a plain int; the implementer decides how to apply it.
 */
public interface BackyardDashboardCallBack {

    void onDashboardInteraction(int visibility);
}

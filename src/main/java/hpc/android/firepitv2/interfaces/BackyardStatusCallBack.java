package hpc.android.firepitv2.interfaces;

/**
 * Reports visibility as a plain int; the implementer decides how to apply it.
 */
public interface BackyardStatusCallBack {

    void onStatusInteraction(int visibility);
}

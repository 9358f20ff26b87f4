/*
 * Passes the implementer one boolean saying whether an error was generated.
 */
package hpc.android.firepitv2.interfaces;

public interface ErrorStatusCallBack {

    void onErrorGenerated(boolean errorGenerated);
}

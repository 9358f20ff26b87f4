/*
 * Splits work into a background step that yields a String and a follow-up that receives that
 * String.
 */
package hpc.android.firepitv2.interfaces;

public interface AsyncTaskHandler {

    String doInBackground();

    void onPostExecute(String result);
}

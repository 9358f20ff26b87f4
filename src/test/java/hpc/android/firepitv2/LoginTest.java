/*
 * Drives the login screen, MainActivity. launch() builds a fresh screen. login() types both keys
 * and presses Continue, then returns the body of any InfoDialog, dismissing it, or null when none
 * opened. openedHome() checks whether HomePageActivity was started. Tests cover creating the key
 * on first launch and entering it later, each validation message, a language choice that redraws
 * the screen and holds into the next launch, the logging checkbox, and help dialogs, the privacy
 * link and the clear icons. Within a test, SharedPref values saved by one launch are read by the
 * next.
 */
package hpc.android.firepitv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import hpc.android.firepitv2.activities.HomePageActivity;
import hpc.android.firepitv2.activities.MainActivity;
import hpc.android.firepitv2.dialogs.CustomInfoDialog;
import hpc.android.firepitv2.dialogs.InfoDialog;
import hpc.android.firepitv2.helpers.SharedPref;
import hpc.android.firepitv2.helpers.Utils;
import hpc.android.firepitv2.log.Logger;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * setup drives the screen to resumed; idling then runs work it posted, so views are final
     * before the test reads them.
     */
    private static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String body() {
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(R.id.txtBody)).getText().toString();
        // Dismissing keeps a shown dialog from lingering into the next step.
        d.dismiss();
        return text;
    }

    /** Types the keys, presses Continue; returns the dialog's text, or null when none appeared. */
    private static String login(MainActivity a, String key, String confirm) {
        // After this reset, a null latest dialog means this press opened none.
        ShadowDialog.reset();
        ((EditText) a.findViewById(R.id.edtEnterKey)).setText(key);
        ((EditText) a.findViewById(R.id.edtConfirmKey)).setText(confirm);
        a.findViewById(R.id.btnContinue).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) return null;
        assertTrue(d instanceof InfoDialog);
        return body();
    }

    private static boolean openedHome(MainActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(HomePageActivity.class.getName());
    }

    @Test
    public void firstLaunchCreatesKey() {
        MainActivity a = launch();
        // Each bad input gives its own message: both blank, key blank, confirm blank, a
        // five-character key, then two keys that differ.
        assertEquals(a.getString(R.string.blank_fields), login(a, "", ""));
        assertEquals(a.getString(R.string.enter_key_msg), login(a, "", "secret1"));
        assertEquals(a.getString(R.string.confirm_key), login(a, "secret1", ""));
        assertEquals(a.getString(R.string.enter_six_digit_passcode), login(a, "abc12", "abc12"));
        assertEquals(a.getString(R.string.key_confirm_key_same), login(a, "secret1", "secret2"));
        assertFalse(openedHome(a));
        // Until a key is saved, the stored passcode reads as "0".
        assertEquals("0", SharedPref.getPasscode(a));

        assertNull(login(a, "secret1", "secret1"));
        assertTrue(openedHome(a));
        assertEquals("secret1", SharedPref.getPasscode(a));
        // A successful first login also stores a non-empty device identifier.
        assertFalse(SharedPref.getDeviceIdentifier(a).isEmpty());
    }

    @Test
    public void laterLaunchAsksForKey() {
        // Once a key is saved, the next launch hides the confirm field and info icon and asks for
        // the existing key.
        SharedPref.setPasscode(launch(), "secret1");
        MainActivity a = launch();
        assertEquals(View.GONE, a.findViewById(R.id.edtConfirmKey).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imgInfo).getVisibility());
        assertEquals(a.getString(R.string.enter_sec_key), ((TextView) a.findViewById(R.id.txtHeading)).getText().toString());
        assertEquals(a.getString(R.string.enter_key_msg), login(a, "", ""));
        // A five-character entry fails on length before being compared; secret2 has the right
        // length but does not match.
        assertEquals(a.getString(R.string.enter_six_digit_passcode), login(a, "secre", ""));
        assertEquals(a.getString(R.string.enter_correct_passcode), login(a, "secret2", ""));
        assertFalse(openedHome(a));
        // On later launches the confirm field is ignored, so an empty one still logs in.
        assertNull(login(a, "secret1", ""));
        assertTrue(openedHome(a));
    }

    @Test
    public void languageChoiceRedrawsAndHolds() {
        MainActivity a = launch();
        ((EditText) a.findViewById(R.id.edtEnterKey)).setText("abc");
        ((EditText) a.findViewById(R.id.edtConfirmKey)).setText("abc");
        a.findViewById(R.id.rlyLanguage).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(list).getItems();
        assertEquals("English,Spanish,French", String.join(",", items));
        // Item 1 is Spanish; idling lets the screen redraw its texts in that language.
        shadowOf(list).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Continuar", ((Button) a.findViewById(R.id.btnContinue)).getText().toString());
        assertEquals("Español", ((TextView) a.findViewById(R.id.txtLanguage)).getText().toString());
        for (int id : new int[]{R.id.edtEnterKey, R.id.edtConfirmKey}) {
            // A touch release near the left edge of each field after the redraw; the test only
            // needs it not to fail.
            a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 5, 0));
        }

        // A fresh launch must read the saved language and show its heading in Spanish.
        MainActivity next = launch();
        assertEquals("Cree una clave de seguridad", ((TextView) next.findViewById(R.id.txtHeading)).getText().toString());
        assertEquals("Español", ((TextView) next.findViewById(R.id.txtLanguage)).getText().toString());
    }

    /**
     * Clears Logger's two static flags through reflection and removes all Timber trees, so the
     * next launch sets logging up again and nothing carries into other tests.
     */
    private static void resetLogger() throws Exception {
        for (String name : new String[]{"CRASHLYTICS_INITIALIZED", "LOGGLY_INITIALIZED"}) {
            Field f = Logger.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        Timber.uprootAll();
    }

    /**
     * True when any logcat entry under the tag contains the message.
     */
    private static boolean reported(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(msg)) return true;
        }
        return false;
    }

    @Test
    public void loggingOptIn() throws Exception {
        resetLogger();
        MainActivity a = launch();
        CheckBox box = a.findViewById(R.id.cbLoggingEnabled);
        // The box starts checked; one click turns both Crashlytics and Loggly settings off.
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(SharedPref.getCrashlyticsEnabled(a));
        assertFalse(SharedPref.getLogglyEnabled(a));
        assertNull(login(a, "secret1", "secret1"));
        Logger.info("Test", "quiet");
        // With logging off, the message reaches only its own tag.
        assertTrue(reported("Test", "quiet"));
        assertFalse(reported("Crashlytics", "quiet"));
        assertFalse(reported("Loggly", "quiet"));

        MainActivity b = launch();
        box = b.findViewById(R.id.cbLoggingEnabled);
        // The next launch shows the saved off state; clicking turns both settings back on, and
        // only the key is needed since one is stored.
        assertFalse(box.isChecked());
        box.performClick();
        assertTrue(SharedPref.getCrashlyticsEnabled(b));
        assertTrue(SharedPref.getLogglyEnabled(b));
        assertNull(login(b, "secret1", ""));
        Logger.info("Test", "loud");
        // Now the same message is also logged under the Crashlytics and Loggly tags.
        assertTrue(reported("Crashlytics", "loud"));
        assertTrue(reported("Loggly", "loud"));
        resetLogger();
    }

    @Test
    public void loginHelp() {
        MainActivity a = launch();
        ShadowDialog.reset();
        a.findViewById(R.id.imgInfo).performClick();
        // The info icon opens a CustomInfoDialog with the alphanumeric hint.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomInfoDialog);
        assertEquals(a.getString(R.string.alpha_numeric_msg), body());
        a.findViewById(R.id.txtForgotSecurityKey).performClick();
        assertEquals(a.getString(R.string.forgot_sec_key_message), body());
        a.findViewById(R.id.txtPrivacyPolicy).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The privacy link opens a VIEW intent on the privacy policy address.
        assertEquals(Utils.PRIVACY_POLICY_URL, browser.getDataString());

        for (int id : new int[]{R.id.edtEnterKey, R.id.edtConfirmKey}) {
            EditText field = a.findViewById(id);
            // Index 2 is the end drawable: absent while empty, a cross icon once text is typed.
            assertNull(field.getCompoundDrawables()[2]);
            field.setText("abc");
            assertNotNull(field.getCompoundDrawables()[2]);
            assertEquals(R.drawable.icon_cross, shadowOf(field.getCompoundDrawables()[2]).getCreatedFromResId());
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 5, 0));
            assertEquals("abc", field.getText().toString());
            // A release near the left edge keeps the text; one 2 px inside the right edge, on the
            // cross, clears it and removes the icon.
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 2, 5, 0));
            assertEquals("", field.getText().toString());
            assertNull(field.getCompoundDrawables()[2]);
        }
    }
}

/*
 * Exercises the log store and small helpers. logStoreRoundTrips saves LogPojo entries to internal
 * storage and to a path on external storage, reads them back as lists, checks that every opened
 * input stream is closed, deletes the file, appends raw lines and round-trips the date format. The
 * other tests use a plain Activity as host. They check that CustomAsyncTask works off the main
 * thread behind a progress dialog. They check that CustomTimerTask calls its running callback on
 * the timer thread and its completed callback on the main thread. They also check that
 * DeviceDisconnectDialog shows or hides its parts and reports clicks.
 */
package hpc.android.firepitv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hpc.android.firepitv2.dialogs.DeviceDisconnectDialog;
import hpc.android.firepitv2.helpers.CustomAsyncTask;
import hpc.android.firepitv2.helpers.CustomTimerTask;
import hpc.android.firepitv2.interfaces.AsyncTaskHandler;
import hpc.android.firepitv2.interfaces.DialogCallBack;
import hpc.android.firepitv2.interfaces.TimerCallBack;
import hpc.android.firepitv2.log.DateFormatUtils;
import hpc.android.firepitv2.log.FileOperation;
import hpc.android.firepitv2.log.LogPojo;

@RunWith(RobolectricTestRunner.class)
public class LogHelpersTest {

    /**
     * Sets only the two fields that text() reads back.
     */
    private static LogPojo entry(String launch, String temp) {
        LogPojo p = new LogPojo();
        p.setAppLaunch(launch);
        p.setCurrentTemp(temp);
        return p;
    }

    /**
     * Flattens a list to "launch/temp;" pairs so order and count are compared at once; entries
     * a/70 and b/71 give "a/70;b/71;", and an empty list gives "".
     */
    private static String text(List<LogPojo> list) {
        StringBuilder s = new StringBuilder();
        for (LogPojo p : list) s.append(p.getAppLaunch()).append('/').append(p.getCurrentTemp()).append(';');
        return s.toString();
    }

    @Test
    public void logStoreRoundTrips() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Before any save, the internal read returns null rather than an empty list.
        assertNull(FileOperation.getLogInternal(c, "firepit.log"));
        FileOperation.saveLogInternal(c, "firepit.log", entry("a", "70"));
        FileOperation.saveLogInternal(c, "firepit.log", entry("b", "71"));
        assertEquals("a/70;b/71;", text(FileOperation.getLogInternal(c, "firepit.log")));
        final List<FileInputStream> opened = new ArrayList<>();
        // Records every stream openFileInput hands out, so the test can count reads and check
        // afterwards that each one was closed.
        Context counting = new ContextWrapper(c) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                FileInputStream in = super.openFileInput(name);
                opened.add(in);
                return in;
            }
        };
        FileOperation.saveLogInternal(counting, "firepit.log", entry("e", "74"));
        assertEquals("a/70;b/71;e/74;", text(FileOperation.getLogInternal(counting, "firepit.log")));
        // The save and the read together open the file twice, and both streams must be closed by
        // the time the calls return.
        assertEquals(2, opened.size());
        for (FileInputStream in : opened) assertFalse(in.getChannel().isOpen());

        // The path is joined by plain string concatenation; no separator is added here.
        String path = Environment.getExternalStorageDirectory() + FileOperation.DIR_NAME + FileOperation.FILE_NAME;
        // Unlike the internal read, the external read of a missing file yields an empty list;
        // text(null) would fail.
        assertEquals("", text(FileOperation.getLogSD(c, path)));
        FileOperation.saveLogSD(c, path, entry("c", "72"));
        FileOperation.saveLogSD(c, path, entry("d", "73"));
        assertEquals("c/72;d/73;", text(FileOperation.getLogSD(c, path)));
        // deleteLog returns true only when it removed a file, so the second call on the same path
        // returns false.
        assertTrue(FileOperation.deleteLog(c, path));
        assertFalse(new File(path).exists());
        assertFalse(FileOperation.deleteLog(c, path));

        // Each call appends one line; readLogFile takes no path yet must return both lines written
        // here, each ending in a newline.
        FileOperation.writeLogFile(path, "first");
        FileOperation.writeLogFile(path, "second");
        assertEquals("first\nsecond\n", FileOperation.readLogFile());

        long before = new Date().getTime();
        String now = DateFormatUtils.getCurrentDateTime();
        // Expected shape: two-digit date fields with a four-digit year,
        // hours:minutes:seconds:milliseconds, then one token without spaces; parsing it back must
        // land within 5 seconds of the time taken just before.
        assertTrue(now, now.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d:\\d{3} \\S+"));
        Date parsed = DateFormatUtils.dateTimeFormat.parse(now);
        assertTrue(now, Math.abs(parsed.getTime() - before) < 5000);
    }

    @Test
    public void asyncTaskWorksOffUiThread() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] seen = new String[2];
        new CustomAsyncTask(new AsyncTaskHandler() {
            public String doInBackground() {
                seen[0] = Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "worker";
                return "done";
            }

            public void onPostExecute(String result) {
                seen[1] = result;
            }
        }, a, "Working").execute();
        // execute shows a ProgressDialog at once, before the background work is done.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Up to 250 pumps of 20 ms (about 5 s) give the worker time to finish and the main looper
        // time to run onPostExecute.
        for (int i = 0; i < 250 && seen[1] == null; i++) Flow.pump(20);
        assertEquals("worker", seen[0]);
        assertEquals("done", seen[1]);
        assertFalse(progress.isShowing());
    }

    @Test
    public void timerTaskTicksThenReachesUiThread() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final Thread[] seen = new Thread[2];
        Timer timer = new Timer();
        timer.schedule(new CustomTimerTask(new TimerCallBack() {
            public void onTimerRunning() {
                seen[0] = Thread.currentThread();
            }

            public void onTimerCompleted() {
                seen[1] = Thread.currentThread();
            }
        }, a), 10);
        for (int i = 0; i < 250 && seen[1] == null; i++) Flow.pump(20);
        // Cancelling ends the timer's thread so it does not outlive the test.
        timer.cancel();
        assertNotEquals(Looper.getMainLooper().getThread(), seen[0]);
        // The running callback must stay off the main thread; the completed callback must be
        // handed to the main thread.
        assertEquals(Looper.getMainLooper().getThread(), seen[1]);
    }

    @Test
    public void disconnectDialogButtons() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder calls = new StringBuilder();
        DialogCallBack cb = new DialogCallBack() {
            public void actionOnYes(Dialog d) {
                calls.append("yes;");
            }

            public void actionOnNo(Dialog d) {
                calls.append("no;");
            }
        };
        // These flags leave the No button visible.
        DeviceDisconnectDialog two = new DeviceDisconnectDialog(a, "Lost", "Reconnect?", false, true, false, cb);
        two.show();
        assertEquals(View.VISIBLE, two.findViewById(R.id.txtNo).getVisibility());
        two.findViewById(R.id.txtNo).performClick();
        assertFalse(two.isShowing());

        // This flag combination hides both the No button and the header.
        DeviceDisconnectDialog one = new DeviceDisconnectDialog(a, "", "Disconnected", true, false, false, cb);
        one.show();
        assertEquals(View.GONE, one.findViewById(R.id.txtNo).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.rlyHeader).getVisibility());
        one.findViewById(R.id.txtYes).performClick();
        assertFalse(one.isShowing());
        // Each button closes its dialog and calls its callback once, in click order: No from the
        // first dialog, then Yes from the second.
        assertEquals("no;yes;", calls.toString());
    }
}

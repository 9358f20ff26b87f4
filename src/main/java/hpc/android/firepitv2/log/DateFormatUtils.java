package hpc.android.firepitv2.log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateFormatUtils {

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must not format from several
     * threads at once. "hh" with "a" gives 12-hour time with AM/PM.
     */
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss:SSS a");

    private DateFormatUtils() {
    }

    /**
     * This method returns current system time in "MM/dd/yyyy hh:mm:ss:SSS a" format
     *
     * @return current system time in "MM/dd/yyyy hh:mm:ss:SSS a" format
     */
    public static String getCurrentDateTime() {

        // Uses the default time zone and locale.
        final Calendar calendar = Calendar.getInstance();

        return dateTimeFormat.format(calendar.getTime());
    }
}

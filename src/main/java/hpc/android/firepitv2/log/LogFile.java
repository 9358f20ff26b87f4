/*
 * Holds only string constants that serve as fixed labels for log text; the class has no state and
 * no methods. From APP_LAUNCH through BURNER_HIGH_OUTPUT every label ends in a colon, so a value
 * can follow it. The group from CALLED_DEVICE_NAME onward has no colon and reads as a message on
 * its own. The values are compile-time constants, so the compiler inlines them into any class that
 * uses them, and a change here takes effect only once those classes are rebuilt.
 */
package hpc.android.firepitv2.log;

public class LogFile {

    /**
     * Each label in this run ends with a colon and no space, so a value appended straight after it
     * is joined with nothing in between unless the caller adds a space.
     */
    public static final String APP_LAUNCH = "AppLaunch:";
    public static final String BLUETOOTH_ON = "Bluetooth on:";
    public static final String BLUETOOTH_OFF = "Bluetooth off:";
    /**
     * The INPUT and OUTPUT labels come in pairs, one pair per step, and differ only in their last
     * word, so searching the log for the shared stem, such as "burner low", finds both.
     */
    public static final String SEARCH_DEVICES_COMMAND_SENT_INPUT = "Search devices command sent input:";
    public static final String SEARCH_DEVICES_COMMAND_SENT_OUTPUT = "Search devices command sent output:";
    public static final String SEARCH_DEVICES_COUNT = "Search devices count:";
    public static final String PAIR_COMMAND_SENT_INPUT = "pair command sent input:";
    public static final String PAIR_COMMAND_SENT_OUTPUT = "pair command sent output:";
    public static final String PAIRED_DEVICE_NAME_INPUT = "paired device name input:";
    public static final String PAIRED_DEVICE_NAME_OUTPUT = "paired device name output:";
    public static final String CURRENT_TEMP_INPUT = "current temp input:";
    public static final String CURRENT_TEMP_OUTPUT = "current temp output:";
    public static final String CURR_OUTPUT_STATE_INPUT = "current output state input:";
    public static final String CURR_OUTPUT_STATE_OUTPUT = "current output state output:";
    public static final String DEVICE_SERIAL_NUMBER_INPUT = "device serial number input:";
    public static final String DEVICE_SERIAL_NUMBER_OUTPUT = "device serial number output:";
    public static final String DEVICE_IDENTIFIER_INPUT = "device identifier input:";
    public static final String DEVICE_IDENTIFIER_OUTPUT = "device identifier output:";
    public static final String IGNITOR_CONTROL_ON_INPUT = "ignitor control on input:";
    public static final String IGNITOR_CONTROL_ON_OUTPUT = "ignitor control on output:";
    public static final String IGNITOR_CONTROL_OFF_INPUT = "ignitor control off input:";
    public static final String IGNITOR_CONTROL_OFF_OUTPUT = "ignitor control off output:";
    public static final String OPERATIONAL_SECONDS_INPUT = "operational seconds input:";
    public static final String OPERATIONAL_SECONDS_OUTPUT = "operational seconds output:";
    public static final String TIME_OFF_DELAY_TIMER_INPUT = "time off delay timer input:";
    public static final String TIME_OFF_DELAY_TIMER_OUTPUT = "time off delay timer output:";
    public static final String TIME_OFF_DELAY_SETTING_INPUT = "time off delay setting input:";
    public static final String TIME_OFF_DELAY_SETTING_OUTPUT = "time off delay setting output:";
    public static final String TIME_OFF_DELAY_REMAINING_INPUT = "time off delay remaining input:";
    public static final String TIME_OFF_DELAY_REMAINING_OUTPUT = "time off delay remaining output:";
    public static final String BURNER_LOW_INPUT = "burner low input:";
    public static final String BURNER_LOW_OUTPUT = "burner low output:";
    public static final String BURNER_HIGH_INPUT = "burner high input:";
    public static final String BURNER_HIGH_OUTPUT = "burner high output:";
    /**
     * From here on the labels have no trailing colon, so anything a caller appends runs on
     * directly after the last word.
     */
    public static final String CALLED_DEVICE_NAME = "Called Device Name";
    public static final String CALLED_DEVICE_ON = "Called Device On";
    public static final String CALLED_DEVICE_OFF = "Called Device Off";
    public static final String CALLED_BURNER_LOW = "Called Burner Low";
    public static final String CALLED_BURNER_HIGH = "Called Burner High";
    public static final String CALLED_DEVICE_TEMPRATURE = "Called Device Temprature";
    /**
     * This value and the next do not begin with "Called", unlike the rest of this group, so search
     * for them by their value and not by the pattern of their constant names.
     */
    public static final String CALLED_DEVICE_SERIAL_NUMBER = "Device Serial Number";
    public static final String CALLED_DEVICE_IDENTIFIER = "Device Identifier";
    public static final String CALLED_OPERATIONAL_SECONDS = "Called Operational Seconds";
    public static final String SEND_LOG = "Send Log";
}

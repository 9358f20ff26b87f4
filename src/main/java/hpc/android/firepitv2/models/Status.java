/*
 * Holds six integer readings of a device's state, each written by its own setter and read by its
 * matching getter, with no link between the fields. Nothing checks ranges or signs, and no method
 * derives one value from another, so callers must keep the values consistent themselves.
 */
package hpc.android.firepitv2.models;

public class Status {

    /**
     * Every field starts at 0, so a getter called before its setter returns 0, which looks the
     * same as a reported 0.
     */
    private int mCurrentOutputState = 0;
    private int mTimeOffDelaySetting = 0;
    private int mTimeOffDelayRemaining = 0;
    private int mCurrentValveBoxTemperature = 0;
    private int mCumulativeOperationalSeconds = 0;
    private int mCurrentFaultCode = 0;

    /**
     * Each setter overwrites the stored value without validation, so negative numbers are kept as
     * given.
     */
    public void setCurrentOutputState(int currentOutputState) {
        mCurrentOutputState = currentOutputState;
    }

    public int getCurrentOutputState() {
        return mCurrentOutputState;
    }

    public void setTimeOffDelaySetting(int timeOffDelaySetting) {
        mTimeOffDelaySetting = timeOffDelaySetting;
    }

    public int getTimeOffDelaySetting() {
        return mTimeOffDelaySetting;
    }

    public void setTimeOffDelayRemaining(int timeOffDelayRemaining) {
        mTimeOffDelayRemaining = timeOffDelayRemaining;
    }

    public int getTimeOffDelayRemaining() {
        return mTimeOffDelayRemaining;
    }

    public void setCurrentValveBoxTemperature(int currentValveBoxTemperature) {
        mCurrentValveBoxTemperature = currentValveBoxTemperature;
    }

    public int getCurrentValveBoxTemperature() {
        return mCurrentValveBoxTemperature;
    }

    /**
     * The stored value is an int, so it can hold at most 2147483647.
     */
    public void setCumulativeOperationalSeconds(int cumulativeOperationalSeconds) {
        mCumulativeOperationalSeconds = cumulativeOperationalSeconds;
    }

    public int getCumulativeOperationalSeconds() {
        return mCumulativeOperationalSeconds;
    }

    /**
     * Replaces the previous code outright rather than combining it with the earlier value.
     */
    public void setCurrentFaultCode(int currentFaultCode) {
        mCurrentFaultCode = currentFaultCode;
    }

    public int getCurrentFaultCode() {
        return mCurrentFaultCode;
    }
}

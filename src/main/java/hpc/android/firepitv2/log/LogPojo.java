/*
 * A Serializable holder for eight String fields, each read and written only through its plain
 * getter and setter. Every field starts as the empty string, so a getter returns "" rather than
 * null until its setter runs. The setters store whatever they are given, including null, with no
 * checks.
 */
package hpc.android.firepitv2.log;

import java.io.Serializable;

public class LogPojo implements Serializable {

    /**
     * A fixed serialization id lets instances stored earlier be read back after the class is
     * recompiled, as long as later field changes stay compatible. Changing the number makes
     * earlier stored instances fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 12345L;

    private String appLaunch = "";
    /**
     * One field holds both the on and the off state, so each call to setBluetoothOnOff replaces
     * the last value whichever state it records.
     */
    private String bluetoothOnOff = "";
    private String searchDevicesCommandSent = "";
    private String searchCount = "";
    private String pairCommandSent = "";
    private String pairedDevice = "";
    private String currentTemp = "";
    private String ignitorOnOff = "";

    public String getAppLaunch() {
        return appLaunch;
    }

    public void setAppLaunch(String appLaunch) {
        this.appLaunch = appLaunch;
    }

    public String getBluetoothOnOff() {
        return bluetoothOnOff;
    }

    public void setBluetoothOnOff(String bluetoothOnOff) {
        this.bluetoothOnOff = bluetoothOnOff;
    }

    public String getSearchDevicesCommandSent() {
        return searchDevicesCommandSent;
    }

    public void setSearchDevicesCommandSent(String searchDevicesCommandSent) {
        this.searchDevicesCommandSent = searchDevicesCommandSent;
    }

    public String getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(String searchCount) {
        this.searchCount = searchCount;
    }

    public String getPairCommandSent() {
        return pairCommandSent;
    }

    public void setPairCommandSent(String pairCommandSent) {
        this.pairCommandSent = pairCommandSent;
    }

    public String getPairedDevice() {
        return pairedDevice;
    }

    public void setPairedDevice(String pairedDevice) {
        this.pairedDevice = pairedDevice;
    }

    public String getCurrentTemp() {
        return currentTemp;
    }

    public void setCurrentTemp(String currentTemp) {
        this.currentTemp = currentTemp;
    }

    public String getIgnitorOnOff() {
        return ignitorOnOff;
    }

    public void setIgnitorOnOff(String ignitorOnOff) {
        this.ignitorOnOff = ignitorOnOff;
    }
}

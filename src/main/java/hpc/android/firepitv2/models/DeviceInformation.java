/*
 * Holds three strings that describe a device (a name, an identifier and a serial number), set only
 * through a constructor and read back through getters, with no setters to change them later.
 */
package hpc.android.firepitv2.models;

public class DeviceInformation {

    String mName;
    String mIdentifier;
    String mSerialNumber;

    /**
     * Starts every field as an empty string, so the getters never return null for an object built
     * this way.
     */
    public DeviceInformation() {
        mName = "";
        mIdentifier = "";
        mSerialNumber = "";
    }

    /**
     * Stores the arguments as given, with no checks, so null or empty values pass straight through
     * to the getters.
     */
    public DeviceInformation(String name, String identifier, String serialNum) {
        mName = name;
        mIdentifier = identifier;
        mSerialNumber = serialNum;
    }


    public String getName() {
        return mName;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

}

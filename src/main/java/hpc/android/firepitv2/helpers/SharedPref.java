/*
 * Keeps app settings in one private preferences file through static getters and setters. Every
 * method first calls initPref, which reloads the shared static preferences field from the given
 * Activity, so no call depends on an earlier one. Each setter writes one key with commit, which
 * saves synchronously before returning. Getters fall back to defaults when a key is absent:
 * passcode PASSCODE_DISABLE, language English, temperature Fahrenheit, identifier empty, and both
 * remaining flags true.
 */
package hpc.android.firepitv2.helpers;

import android.app.Activity;
import android.content.SharedPreferences;

public class SharedPref
{
	private static final String SHARED_PREF_NAME = "firepit";
	private static final String TAG_PASSCODE = "passcode";
	private static final String TAG_LANGUAGE = "language";
	private static final String TAG_TEMP_UNIT = "tempunit";
	private static final String TAG_BLE_NAME = "blename";
	private static final String TAG_IDENTIFIER = "identifier";
	private static final String TAG_CRASHLYTICS = "crashlytics";
	private static final String TAG_LOGGY = "loggly";
	
	/**
	 * Also serves as the getter default, so a passcode that was never set reads as this value.
	 */
	public static final String PASSCODE_DISABLE = "0";
	
	/**
	 * Unit codes stored by setTempUnit and tested by Utils.convertTemp to pick the conversion
	 * direction.
	 */
	public static final int FAHRENHEIT = 0;
	public static final int CELSIUS = 1;

	/**
	 * Every method overwrites this through initPref before reading it.
	 */
	private static SharedPreferences preferences;

	private static void initPref(Activity activity)
	{
		preferences = activity.getSharedPreferences(SHARED_PREF_NAME, Activity.MODE_PRIVATE);
	}

	public static String getPasscode(Activity activity)
	{
		initPref(activity);
		return preferences.getString(TAG_PASSCODE, PASSCODE_DISABLE);
	}

	public static void setPasscode(Activity activity, String passcode)
	{
		initPref(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(TAG_PASSCODE, passcode);
		editor.commit();
	}

	public static int getLanguage(Activity activity)
	{
		initPref(activity);
		return preferences.getInt(TAG_LANGUAGE, LocaleHandler.ENGLISH_CODE);
	}

	public static void setLanguage(Activity activity, int language)
	{
		initPref(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(TAG_LANGUAGE, language);
		editor.commit();
	}

	public static int getTempUnit(Activity activity)
	{
		initPref(activity);
		return preferences.getInt(TAG_TEMP_UNIT, FAHRENHEIT);
	}

	public static void setTempUnit(Activity activity, int unit)
	{
		initPref(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(TAG_TEMP_UNIT, unit);
		editor.commit();
	}

	public static void setBLEDeviceName(Activity activity, String macId, String deviceName)
	{
		initPref(activity);
		SharedPreferences.Editor editor = preferences.edit();
		// Names are stored per device under a key joined from the tag and the MAC, so macId "A1"
		// is stored under "blename-A1".
		editor.putString(TAG_BLE_NAME + "-" + macId, deviceName);
		editor.commit();
	}

	public static String getBLEDeviceName(Activity activity, String macId)
	{
		// A null macId returns null without touching preferences, and a MAC with no saved name
		// returns "<Undefined>".
		if (macId != null)
		{
			initPref(activity);
			return preferences.getString(TAG_BLE_NAME + "-" + macId, "<Undefined>");
		} else
		{
			return null;
		}
	}

	public static String getDeviceIdentifier(Activity activity)
	{
		initPref(activity);
		return preferences.getString(TAG_IDENTIFIER, "");
	}

	public static void setDeviceIdentifier(Activity activity, String identifier)
	{
		initPref(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(TAG_IDENTIFIER, identifier);
		editor.commit();
	}
	
	public static boolean getCrashlyticsEnabled(Activity activity)
	{
		initPref(activity);
		return preferences.getBoolean(TAG_CRASHLYTICS, true);
	}

	public static void setCrashlyticsEnabled(Activity activity, boolean enable)
	{
		initPref(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(TAG_CRASHLYTICS, enable);
		editor.commit();
	}
	
	public static boolean getLogglyEnabled(Activity activity)
	{
		initPref(activity);
		return preferences.getBoolean(TAG_LOGGY, true);
	}

	public static void setLogglyEnabled(Activity activity, boolean enable)
	{
		initPref(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(TAG_LOGGY, enable);
		editor.commit();
	}

}

/*
 * Static helpers that check whether location services are on, open the privacy policy page in a
 * browser, format bytes as uppercase hex, and convert temperatures between Fahrenheit and Celsius.
 */
package hpc.android.firepitv2.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class Utils
{
	public static final String PRIVACY_POLICY_URL = "http://vendor.example/privacy.html";

	@SuppressLint("NewApi")
	public static boolean isLocationEnabled(Context context)
	{
		boolean result = false;

		// From API 19 the single LOCATION_MODE setting is read. A missing setting leaves
		// locationMode at 0, which equals LOCATION_MODE_OFF and gives false. Older versions count
		// any non-empty allowed-providers string as enabled.
		if (Build.VERSION.SDK_INT >= 19)
		{
			int locationMode = 0;

			try
			{
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e)
			{
				e.printStackTrace();
			}

			result = locationMode != Settings.Secure.LOCATION_MODE_OFF;
		} else
		{
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			result = !TextUtils.isEmpty(locationProviders);
		}

		return result;
	}

	public static void launchPrivacyPolicy(Context context)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
		context.startActivity(browserIntent);
	}
	
	final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes)
	{
	    // Two characters per byte, high nibble first, so {0x1F, 0xA0} becomes "1FA0".
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ )
	    {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static String bytesToHexReverse(byte[] bytes)
	{
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ )
	    {
	    	// Reads from the last byte backwards, so {0x1F, 0xA0} becomes "A01F".
	    	int v = bytes[bytes.length - 1 - j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static float convertTemp(int unit, float temp)
	{
		float tempCF = 0.0f;
		// unit names the scale of the input. Fahrenheit 212 gives 100. Any other unit treats temp
		// as Celsius, so 100 gives 212.
		if(unit == SharedPref.FAHRENHEIT) // from F to C
		{
			tempCF = (5 * (temp - 32))/9;		
		}
		else
		{
			tempCF = ((9 * temp)/5 ) + 32; 
		}
		
		return tempCF;
	}
}

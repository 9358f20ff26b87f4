/*
 * Maps the three integer language codes to the en, es and fr locales. setLocal applies the chosen
 * locale as both the JVM default and the app resources configuration, and getLanguageByCode looks
 * up a display name by code. The two query methods read the JVM default locale, so after setLocal
 * they reflect the language it applied.
 */
package hpc.android.firepitv2.helpers;

import android.content.Context;
import android.content.res.Configuration;

import hpc.android.firepitv2.R;

import java.util.Locale;

public class LocaleHandler
{
	public static int ENGLISH_CODE = 0;
	public static int SPANISH_CODE = 1;
	public static int FRENCH_CODE = 2;
	
	public static void setLocal(Context context, int languageCode)
	{
		Locale locale = null;
		
		if(languageCode == ENGLISH_CODE)
		{
			locale = new Locale("en");
		}
		else if(languageCode == SPANISH_CODE)
		{
			locale = new Locale("es");
		}
		else if(languageCode == FRENCH_CODE)
		{
			locale = new Locale("fr");
		}
		
		// languageCode has to be one of the three codes, because only they assign a locale above.
		Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    context.getResources().updateConfiguration(
	        config, context.getResources().getDisplayMetrics());
	}
	
	public static String getLanguageByCode(Context context, int languageCode)
	{
		String languageName = "";
		// The array order has to match the codes: index 0 English, 1 Spanish, 2 French. Any other
		// code returns the empty string.
		String[] languages = context.getResources().getStringArray(R.array.languages);
		
		if(languageCode == ENGLISH_CODE)
		{
			languageName = languages[0];
		}
		else if(languageCode == SPANISH_CODE)
		{
			languageName = languages[1];
		}
		else if(languageCode == FRENCH_CODE)
		{
			languageName = languages[2];
		}
		return languageName;
	}
	
	public static boolean isLanguageCodeSpanish()
	{
		boolean isSpanish = false;
		String language = Locale.getDefault().getLanguage();
		
		if("es".equals(language))
		{
			isSpanish = true;
		}
		
		return isSpanish;
	}
	
	public static boolean isLanguageCodeFrench()
	{
		boolean isFrench = false;
		String language = Locale.getDefault().getLanguage();
		
		if("fr".equals(language))
		{
			isFrench = true;
		}
		
		return isFrench;
	}
}

/*
 * Sets a TextView's size to 14 only under a Spanish default locale and otherwise leaves it
 * unchanged.
 */
package hpc.android.firepitv2.helpers;

import android.widget.TextView;

public class TextSizeHandler
{
	public static void changeTextSize(TextView textView)
	{
		if(LocaleHandler.isLanguageCodeSpanish())
		{
			textView.setTextSize(14);
		}
	}
}

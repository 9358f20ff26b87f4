/*
 * On each timer tick, calls onTimerRunning on the timer's own thread, then posts onTimerCompleted
 * to the activity's UI thread so that completion handlers can touch views.
 */
package hpc.android.firepitv2.helpers;

import android.app.Activity;

import hpc.android.firepitv2.interfaces.TimerCallBack;

import java.util.TimerTask;

public class CustomTimerTask extends TimerTask
{
	private Activity activity;
	private TimerCallBack callBack;

	public CustomTimerTask(TimerCallBack callBack, Activity activity)
	{
		this.callBack = callBack;
		this.activity = activity;
	}

	@Override
	public void run()
	{
		callBack.onTimerRunning();
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				callBack.onTimerCompleted();
			}
		});
	}
}

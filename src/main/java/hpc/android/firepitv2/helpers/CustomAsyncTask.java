/*
 * Wraps an AsyncTaskHandler in an AsyncTask. An indeterminate progress dialog with the given
 * message shows while the handler's doInBackground runs off the UI thread. Its string result then
 * goes to the handler's onPostExecute on the UI thread, and the dialog closes.
 */
package hpc.android.firepitv2.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import hpc.android.firepitv2.interfaces.AsyncTaskHandler;

public class CustomAsyncTask extends AsyncTask<String, String, String>
{
	private ProgressDialog progressDialog;
	private AsyncTaskHandler asyncTaskHandler;
	private Context context;
	private String msg;

	public CustomAsyncTask(AsyncTaskHandler asyncTaskHandler, Context context, String msg)
	{
		this.asyncTaskHandler = asyncTaskHandler;
		this.context = context;
		this.msg = msg;
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = ProgressDialog.show(context, "", msg, true);
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params)
	{
		// The execute arguments are ignored, since the handler supplies all the work.
		return asyncTaskHandler.doInBackground();
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result)
	{
		// The handler runs before the dismiss. An IllegalArgumentException from dismiss is
		// swallowed, and the reference is cleared either way.
		asyncTaskHandler.onPostExecute(result);

		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			} catch (IllegalArgumentException e)
			{
			}
			progressDialog = null;
		}
		
		super.onPostExecute(result);
	}

}

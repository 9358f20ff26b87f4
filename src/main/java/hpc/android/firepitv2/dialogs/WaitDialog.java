/*
 * Shows a titleless, non-cancelable message dialog with an optional header and no buttons, so it
 * stays up until the code that showed it calls dismiss. The constructor stores the texts and
 * onCreate applies them.
 */
package hpc.android.firepitv2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hpc.android.firepitv2.R;

public class WaitDialog extends Dialog
{
	private Context activity;
	private RelativeLayout rlyHeader;
	private TextView txtHeader;
	private TextView txtBody;
	private String headerMsg;
	private String bodyMsg;
	private boolean isShowHeader;

	public WaitDialog(Context context, String headerMsg, String bodyMsg, boolean isShowHeader)
	{
		super(context);
		this.activity = context;
		this.headerMsg = headerMsg;
		this.bodyMsg = bodyMsg;
		this.isShowHeader = isShowHeader;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wait_dialog);
		// Fixed to false whatever the caller wants, unlike InfoDialog, which takes its
		// cancelability from the constructor.
		setCancelable(false);
		
		rlyHeader = (RelativeLayout) findViewById(R.id.rlyHeader);
		txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtBody = (TextView) findViewById(R.id.txtBody);
		
		txtBody.setText(bodyMsg);
		
		// When isShowHeader is false the header row is GONE and headerMsg is never used.
		if(isShowHeader)
		{
			rlyHeader.setVisibility(View.VISIBLE);
			txtHeader.setText(headerMsg);
		}
		else
		{
			rlyHeader.setVisibility(View.GONE);
		}
	}
}

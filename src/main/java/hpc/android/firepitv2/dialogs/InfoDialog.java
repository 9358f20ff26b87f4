/*
 * Shows a titleless message dialog whose header, body and buttons are fixed at construction and
 * applied in onCreate. The first constructor takes a yes/no DialogCallBack and lets the caller
 * choose one or two buttons. The second always uses a single button and a DialogOKCallBack. A
 * click on a button that has a listener is reported to whichever callback was set, and the dialog
 * is then dismissed.
 */
package hpc.android.firepitv2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.interfaces.DialogCallBack;
import hpc.android.firepitv2.interfaces.DialogOKCallBack;

public class InfoDialog extends Dialog implements View.OnClickListener
{
	private Context activity;
	private DialogCallBack callBack;
	private RelativeLayout rlyHeader;
	private TextView txtHeader;
	private TextView txtBody;
	private ImageView imgBtnSeparator;
	private TextView txtYes;
	private TextView txtNo;
	private String bodyMsg;
	private String headerMsg;
	private boolean isBtnSingle = false;
	private boolean isShowHeader;
	private boolean isCancelable;
	/**
	 * Each constructor sets exactly one of callBack and callBackOK and leaves the other null.
	 * onClick checks callBack first.
	 */
	private DialogOKCallBack callBackOK;

	public InfoDialog(Context context, String headerMsg, String message, boolean isBtnSingle, boolean isShowHeader, boolean isCancelable, DialogCallBack callBack)
	{
		super(context);
		this.activity = context;
		this.headerMsg = headerMsg;
		this.bodyMsg = message;
		this.isBtnSingle = isBtnSingle;
		this.isShowHeader = isShowHeader;
		this.isCancelable = isCancelable;
		this.callBack = callBack;
		this.callBackOK = null;
	}
	
	public InfoDialog(Context context, String headerMsg, String message, boolean isShowHeader, boolean isCancelable, DialogOKCallBack callBackOK)
	{
		super(context);
		this.activity = context;
		this.headerMsg = headerMsg;
		this.bodyMsg = message;
		this.isBtnSingle = true;
		this.isShowHeader = isShowHeader;
		this.isCancelable = isCancelable;
		this.callBack = null;
		this.callBackOK = callBackOK;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_dialog);
		setCancelable(isCancelable);
		
		rlyHeader = (RelativeLayout) findViewById(R.id.rlyHeader);
		txtYes = (TextView) findViewById(R.id.txtYes);
		txtYes.setOnClickListener(this);
		txtNo = (TextView) findViewById(R.id.txtNo);
		imgBtnSeparator = (ImageView) findViewById(R.id.imgBtnSeparator);
		
		// There are three button layouts. Single and non-cancelable shows only the Yes view,
		// relabelled as OK. Single and cancelable shows no buttons, so only the back key can close
		// it. Anything else shows Yes and No with the separator between them.
		if(isBtnSingle && isCancelable == false)
		{
			txtNo.setVisibility(View.GONE);
			imgBtnSeparator.setVisibility(View.GONE);
			txtYes.setText(activity.getResources().getString(R.string.ok));
			// Weight 1.0 with a wrap-content width lets the lone OK view take up the row width
			// freed by hiding No and the separator.
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
			txtYes.setLayoutParams(params);
		}
		else if(isBtnSingle && isCancelable == true)
		{
			txtYes.setVisibility(View.GONE);
			txtNo.setVisibility(View.GONE);
			imgBtnSeparator.setVisibility(View.GONE);
		}
		else
		{
			imgBtnSeparator.setVisibility(View.VISIBLE);
			txtNo.setVisibility(View.VISIBLE);
			// No gets a click listener only in the two-button layout, so in either single-button
			// layout onClick can only be reached from Yes.
			txtNo.setOnClickListener(this);
		}
		
		txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtBody = (TextView) findViewById(R.id.txtBody);
		
		txtBody.setText(bodyMsg);
		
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

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.txtYes:
			{
				// callBack wins when both are set. With the OK constructor callBack is null, so
				// actionOnOK runs instead.
				if(callBack != null)
				{
					callBack.actionOnYes(this);
				}
				else if(callBackOK != null)
				{
					callBackOK.actionOnOK(this);
				}
			}
				break;
			case R.id.txtNo:
				if(callBack != null)
				{
					callBack.actionOnNo(this);
				}
				break;
			default:
				break;
		}
		
		// Runs after the callback on every click, so callbacks see the dialog still showing and
		// need not dismiss it themselves.
		dismiss();
	}
	
	
}

/*
 * Shows a two-button dialog with a header and body supplied by the caller, and labels its buttons
 * from the settings and try-again string resources. A click on either button hands the dialog to
 * the matching callback method, actionOnSettings for the first and actionOnCancel for the second,
 * and then dismisses it.
 */
package hpc.android.firepitv2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.interfaces.BTSettingsDialogCallBack;

public class BTSettingsDialog extends Dialog implements OnClickListener {

	private TextView txtYes, txtNo, txtHeader, txtBody;
	private ImageView imgBtnSeparator;
	private RelativeLayout rlyHeader;
	private Context activity;
	private String headerMsg, bodyMsg;
	private BTSettingsDialogCallBack callBack;

	public BTSettingsDialog(Context activity, String headerMsg,
			String bodyMsg, BTSettingsDialogCallBack callBack) {
		super(activity);
		this.activity = activity;
		this.headerMsg = headerMsg;
		this.bodyMsg = bodyMsg;
		this.callBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_dialog);
		// Back and outside taps cannot close this dialog, so the user has to end it with one of
		// the two buttons.
		setCancelable(false);
		rlyHeader = (RelativeLayout) findViewById(R.id.rlyHeader);
		txtYes = (TextView) findViewById(R.id.txtYes);
		txtYes.setOnClickListener(this);
		txtNo = (TextView) findViewById(R.id.txtNo);
		imgBtnSeparator = (ImageView) findViewById(R.id.imgBtnSeparator);
		txtYes.setText(activity.getResources().getString(R.string.settings));
		txtNo.setText(activity.getResources().getString(R.string.try_again));
		imgBtnSeparator.setVisibility(View.VISIBLE);
		txtNo.setVisibility(View.VISIBLE);
		txtNo.setOnClickListener(this);
		txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtBody = (TextView) findViewById(R.id.txtBody);
		// Left alignment is set here, so it replaces whatever gravity the layout gives the body
		// text.
		txtBody.setGravity(Gravity.LEFT);
		txtBody.setText(bodyMsg);
		rlyHeader.setVisibility(View.VISIBLE);
		txtHeader.setText(headerMsg);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txtYes:
			// A null callback is allowed; the click then only dismisses the dialog.
			if (callBack != null) {
				callBack.actionOnSettings(this);
			}
			break;
		case R.id.txtNo:
			if (callBack != null) {
				callBack.actionOnCancel(this);
			}
			break;
		}
		// Dismissal comes after the callback, so the callback still receives the dialog while it
		// is open.
		dismiss();
	}
}

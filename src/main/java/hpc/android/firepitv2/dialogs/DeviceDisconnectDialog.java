/*
 * Shows a message dialog from the info layout, with an optional header and either one button or a
 * pair of buttons, as chosen by the constructor flags. In single-button mode the second button and
 * its separator are hidden and the first button keeps its layout label but gets a weight of 1.0. A
 * false header flag removes the header area. A click on either button calls actionOnYes or
 * actionOnNo on the callback, if one was given, and then dismisses the dialog.
 */
package hpc.android.firepitv2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.interfaces.DialogCallBack;

public class DeviceDisconnectDialog extends Dialog implements OnClickListener {
	private TextView txtYes, txtNo, txtHeader, txtBody;
	private ImageView imgBtnSeparator;
	private RelativeLayout rlyHeader;
	private Activity activity;
	private String headerMsg, bodyMsg;
	private boolean isBtnSingle, isShowHeader, isCancelable;
	private DialogCallBack callBack;

	public DeviceDisconnectDialog(Activity activity, String headerMsg,
			String bodyMsg, boolean isBtnSingle, boolean isShowHeader,
			boolean isCancelable, DialogCallBack callBack) {
		super(activity);
		this.activity = activity;
		this.headerMsg = headerMsg;
		this.isBtnSingle = isBtnSingle;
		this.isShowHeader = isShowHeader;
		this.isCancelable = isCancelable;
		this.bodyMsg = bodyMsg;
		this.callBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_dialog);
		// Whether back and outside taps close the dialog follows the caller's flag.
		setCancelable(isCancelable);
		rlyHeader = (RelativeLayout) findViewById(R.id.rlyHeader);
		txtYes = (TextView) findViewById(R.id.txtYes);
		txtYes.setOnClickListener(this);
		txtNo = (TextView) findViewById(R.id.txtNo);
		imgBtnSeparator = (ImageView) findViewById(R.id.imgBtnSeparator);
		if (isBtnSingle) {
			txtNo.setVisibility(View.GONE);
			imgBtnSeparator.setVisibility(View.GONE);
			txtYes.setLayoutParams(new TableLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
		} else {
			imgBtnSeparator.setVisibility(View.VISIBLE);
			txtNo.setVisibility(View.VISIBLE);
			// The second button gets a listener only when it is visible.
			txtNo.setOnClickListener(this);
		}
		txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtBody = (TextView) findViewById(R.id.txtBody);
		txtBody.setText(bodyMsg);
		if (isShowHeader) {
			rlyHeader.setVisibility(View.VISIBLE);
			txtHeader.setText(headerMsg);
		} else {
			rlyHeader.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txtYes:
			if (callBack != null) {
				callBack.actionOnYes(this);
			}
			break;
		case R.id.txtNo:
			if (callBack != null) {
				callBack.actionOnNo(this);
			}
			break;
		}
		// Dismissal runs after the callback, so the callback gets the dialog while it is still
		// showing.
		dismiss();
	}
}

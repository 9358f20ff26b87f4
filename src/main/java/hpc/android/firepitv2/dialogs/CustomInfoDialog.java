/*
 * Shows a configurable message dialog on a transparent window background, with an optional header
 * and either one OK button or a pair of buttons. onCreate applies the flags given to the
 * constructor. The single-button flag hides the second button and its separator, relabels the
 * first as OK and gives it a weight of 1.0; a false header flag removes the header area. A click
 * on either button calls the matching callback method, if a callback was given, and then dismisses
 * the dialog.
 */
package hpc.android.firepitv2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

public class CustomInfoDialog extends Dialog implements OnClickListener {
	private TextView yes, no, txtHeader, txtBody;
	private ImageView imgBtnSeparator;
	private RelativeLayout rlyHeader;
	private Activity activity;
	private String headerMsg, bodyMsg;
	private boolean isBtnSingle, isShowHeader, isCancelable;
	private DialogCallBack callBack;

	public CustomInfoDialog(Activity activity, String headerMsg,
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
		setContentView(R.layout.custom_info_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Whether back and outside taps close the dialog follows the caller's flag.
		setCancelable(isCancelable);
		rlyHeader = (RelativeLayout) findViewById(R.id.rlyHeader);
		yes = (TextView) findViewById(R.id.txtYes);
		yes.setOnClickListener(this);
		no = (TextView) findViewById(R.id.txtNo);
		imgBtnSeparator = (ImageView) findViewById(R.id.imgBtnSeparator);
		if (isBtnSingle) {
			no.setVisibility(View.GONE);
			imgBtnSeparator.setVisibility(View.GONE);
			// Only single-button mode replaces the first label; in two-button mode it keeps the
			// text from the layout.
			yes.setText(activity.getResources().getString(R.string.ok));
			// The weight of 1.0 gives the lone button the spare width left by the hidden button
			// and separator.
			yes.setLayoutParams(new TableLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
		} else {
			imgBtnSeparator.setVisibility(View.VISIBLE);
			no.setVisibility(View.VISIBLE);
			// The second button gets a listener only when it is shown.
			no.setOnClickListener(this);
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
		// Dismissal follows the callback whichever button was pressed.
		dismiss();
	}
}

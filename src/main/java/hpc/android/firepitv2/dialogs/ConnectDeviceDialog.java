/*
 * Collects a security code for a device whose name and serial number are prefilled, and hands the
 * code to a callback. onCreate finds the views, hides the soft keyboard when the code reaches four
 * characters, and sizes the label and input columns by the current language. The connect button
 * checks the trimmed code: an empty or short code shows a toast, and a code of four or more
 * characters clears the field and goes to onConnected together with the dialog, which stays open.
 * The close icon reports a disconnect and dismisses; the forgot link only notifies the callback.
 * toggleConnectBtn lets the caller disable or enable the connect button.
 */
package hpc.android.firepitv2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.helpers.LocaleHandler;
import hpc.android.firepitv2.interfaces.ConnectDialogCallBack;

public class ConnectDeviceDialog extends Dialog implements OnClickListener {
	private TextView txtName, txtSerialNo, txtSecurityCode, txtConnect,
			txtForgotSerialNo;
	private EditText edtName, edtSerialNo, edtSecurityCode;
	private ImageView imgClose;

	private String deviceName, deviceSerialNo;
	private Activity activity;
	private ConnectDialogCallBack callBack;
	/**
	 * Label and input weights come in pairs that sum to 1.0 (58/42, 45/55, 63/37), so within each
	 * row the two views split the space in that ratio.
	 */
	private LinearLayout.LayoutParams weight58;
	private LinearLayout.LayoutParams weight42;
	private LinearLayout.LayoutParams weight45;
	private LinearLayout.LayoutParams weight55;
	private LinearLayout.LayoutParams weight63;
	private LinearLayout.LayoutParams weight37;

	/**
	 * This is the minimum code length the connect button accepts, and also the exact length at
	 * which the keyboard is hidden.
	 */
	public static final int SECURITY_CODE_LENGTH = 4;

	public ConnectDeviceDialog(Activity activity, String deviceName,
			String deviceSerialNo, ConnectDialogCallBack callBack) {
		super(activity);
		this.activity = activity;
		this.deviceName = deviceName;
		this.deviceSerialNo = deviceSerialNo;
		this.callBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.connect_device_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back and outside taps are ignored, so the close icon is the only way out that notifies
		// the callback.
		setCancelable(false);
		txtName = (TextView) findViewById(R.id.txtName);
		txtSerialNo = (TextView) findViewById(R.id.txtSerialNo);
		txtSecurityCode = (TextView) findViewById(R.id.txtSecurityCode);
		txtConnect = (TextView) findViewById(R.id.txtConnect);
		txtConnect.setOnClickListener(this);
		txtForgotSerialNo = (TextView) findViewById(R.id.txtForgotSerialNo);
		txtForgotSerialNo.setOnClickListener(this);
		imgClose = (ImageView) findViewById(R.id.imgClose);
		imgClose.setOnClickListener(this);
		edtName = (EditText) findViewById(R.id.edtName);
		edtName.setText(deviceName);
		edtSerialNo = (EditText) findViewById(R.id.edtSerialNo);
		edtSerialNo.setText(deviceSerialNo);
		edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);

		edtSecurityCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The test is equality, so the keyboard hides when the fourth character is typed
				// and not on later edits that make the code longer.
				if (s.length() == SECURITY_CODE_LENGTH) {

					InputMethodManager inputManager = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					// hide the keyboard once the full code is entered
					inputManager.hideSoftInputFromWindow(edtSecurityCode.getWindowToken(), 0);
				}
			}
		});

		// This has to run after the views are found, because it replaces their layout params.
		manageDialogWeight();
	}

	private void manageDialogWeight() {
		weight45 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 0.45f);
		weight55 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 0.55f);
		weight58 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 0.58f);
		weight42 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 0.42f);
		weight63 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 0.63f);
		weight37 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 0.37f);
		// French labels get 45% of each row and Spanish labels 37%, against 58% for any other
		// language; each input takes the rest, for example 0.55 beside 0.45.
		if (LocaleHandler.isLanguageCodeFrench()) {
			txtName.setLayoutParams(weight45);
			edtName.setLayoutParams(weight55);
			txtSerialNo.setLayoutParams(weight45);
			edtSerialNo.setLayoutParams(weight55);
			txtSecurityCode.setLayoutParams(weight45);
			edtSecurityCode.setLayoutParams(weight55);
		} else if (LocaleHandler.isLanguageCodeSpanish()) {
			txtName.setLayoutParams(weight37);
			edtName.setLayoutParams(weight63);
			txtSerialNo.setLayoutParams(weight37);
			edtSerialNo.setLayoutParams(weight63);
			txtSecurityCode.setLayoutParams(weight37);
			edtSecurityCode.setLayoutParams(weight63);
		} else {
			txtName.setLayoutParams(weight58);
			edtName.setLayoutParams(weight42);
			txtSerialNo.setLayoutParams(weight58);
			edtSerialNo.setLayoutParams(weight42);
			txtSecurityCode.setLayoutParams(weight58);
			edtSecurityCode.setLayoutParams(weight42);
		}
	}

	@Override
	public void onClick(View view) {

		if (view == imgClose) {
			// The callback is called with no null check in every branch, so the constructor needs
			// a non-null one.
			callBack.onDisconnected();
			dismiss();
		} else if (view == txtConnect) {
			// The code is trimmed, so surrounding spaces do not count; for example " 12 " has
			// length 2 and gets the four-characters toast.
			String securityCode = edtSecurityCode.getText().toString().trim();
			if (securityCode.length() == 0) {
				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.please_enter_security_code),
						Toast.LENGTH_SHORT).show();
			} else if (securityCode.length() < SECURITY_CODE_LENGTH) {
				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.please_enter_four_characters),
						Toast.LENGTH_SHORT).show();
			} else {
				// The field is cleared before the callback and the dialog is not dismissed here,
				// so closing it is left to the callback.
				edtSecurityCode.setText("");
				callBack.onConnected(securityCode, this);
			}
		}
		else if (view == txtForgotSerialNo) {
			callBack.onForgotSerialNo();
		}
	}

	/**
	 * Disabling also drops alpha to 0.3 to grey the button; enabling restores full opacity,
	 * clickability and focus.
	 */
	public void toggleConnectBtn(boolean enable) {
		if (!enable) {
			txtConnect.setEnabled(false);
			txtConnect.setClickable(false);
			txtConnect.setFocusable(false);
			txtConnect.setAlpha(0.3f);
		} else {
			txtConnect.setEnabled(true);
			txtConnect.setClickable(true);
			txtConnect.setFocusable(true);
			txtConnect.setAlpha(1.0f);
		}
	}
}

/*
 * Lets the user edit a device identifier and a serial number, both prefilled, and returns them
 * through a callback. Each field has a watcher that turns a lone space into empty text, shows a
 * cross icon on the right while the field holds text, and records that state in a status flag.
 * onTouch reads that flag and clears the field when a tap is released over the cross. The yes
 * button checks the trimmed values in order: identifier present, serial present, serial at least
 * four characters. It shows a toast for the first check that fails, or hides the keyboard and
 * calls onSuccess. The no button calls onFailure, and neither button dismisses the dialog here.
 */
package hpc.android.firepitv2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.interfaces.DeviceIdentifierCallBack;

public class DeviceIdentifierDialog extends Dialog implements
		OnClickListener, OnTouchListener {
	private TextView txtYes, txtNo;
	private EditText edtDeviceIdentifier, edtSerialNo;
	/**
	 * Each flag is 1 while its field shows the cross and 0 while the field is empty; only the
	 * watchers set them.
	 */
	private int deviceIdentifierStatus = 0, deviceSerialNoStatus = 0;
	private Activity activity;
	private String deviceIdentifierName, deviceSerialNo;
	private DeviceIdentifierCallBack callBack;

	public DeviceIdentifierDialog(Activity activity,
			String deviceIdentifierName, String deviceSerialNo,
			DeviceIdentifierCallBack callBack) {
		super(activity);
		this.activity = activity;
		this.deviceIdentifierName = deviceIdentifierName;
		this.deviceSerialNo = deviceSerialNo;
		this.callBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_identifier_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		txtYes = (TextView) findViewById(R.id.txtYes);
		txtYes.setOnClickListener(this);
		txtNo = (TextView) findViewById(R.id.txtNo);
		txtNo.setOnClickListener(this);
		edtDeviceIdentifier = (EditText) findViewById(R.id.edtDeviceIdentifier);
		edtDeviceIdentifier.setOnTouchListener(this);

		edtDeviceIdentifier
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {

						// A single typed space is erased, so the field cannot start with a blank;
						// setText runs this watcher again, this time with empty text.
						if (edtDeviceIdentifier.getText().toString()
								.equals(" ")) {
							edtDeviceIdentifier.setText("");
						}
						
						// The cross is shown only while the field is non-empty. The field is read
						// again, as the setText above replaces the text that s holds.
						if (edtDeviceIdentifier.getText().length() == 0) {
							edtDeviceIdentifier
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, 0, 0);
							deviceIdentifierStatus = 0;
						} else {
							edtDeviceIdentifier
									.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											R.drawable.icon_cross,
											0);
							deviceIdentifierStatus = 1;
						}
					}
				});
		// The text is set after the watcher is added, so a prefilled identifier shows the cross
		// and sets its flag at once.
		edtDeviceIdentifier.setText(deviceIdentifierName);

		edtSerialNo = (EditText) findViewById(R.id.edtSerialNo);
		edtSerialNo.setOnTouchListener(this);
		edtSerialNo.addTextChangedListener(new TextWatcher() {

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

				// The serial field uses the same lone-space rule and the same cross handling as
				// the identifier field.
				if (edtSerialNo.getText().toString().equals(" ")) {
					edtSerialNo.setText("");
				}

				if (edtSerialNo.getText().length() == 0) {
					edtSerialNo.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							0, 0);
					deviceSerialNoStatus = 0;
				} else {
					edtSerialNo.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_cross, 0);
					deviceSerialNoStatus = 1;
				}
			}
		});
		// As with the identifier, a prefilled serial shows its cross as soon as it is set.
		edtSerialNo.setText(deviceSerialNo);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// a tap on the right-hand cross drawable (index 2) clears the field
		if (v == edtDeviceIdentifier && deviceIdentifierStatus == 1) {
			// Only the release is checked, so each tap clears the field at most once.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// The tap zone is twice the drawable width in from the right edge, both in the
				// field's own coordinates. For example, with a 600px-wide field and a 40px icon,
				// any x of 520 or more counts.
				if (event.getX() >= (edtDeviceIdentifier.getWidth() - 2 * edtDeviceIdentifier
						.getCompoundDrawables()[2]
						.getBounds().width())) {
					edtDeviceIdentifier.setText("");
				}
			}
		} else if (v == edtSerialNo && deviceSerialNoStatus == 1) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (event.getX() >= (edtSerialNo.getWidth() - 2 * edtSerialNo
						.getCompoundDrawables()[2]
						.getBounds().width())) {
					edtSerialNo.setText("");
				}
			}
		}
		// Returning false leaves the event to the EditText, so cursor placement and focus still
		// work as normal.
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view == txtNo) {
			// The callback is called with no null check, and the dialog is left open for it to
			// handle.
			callBack.onFailure(this);
		} else if (view == txtYes) {
			String deviceIdentifier = edtDeviceIdentifier.getText().toString()
					.trim();
			String deviceSerialNo = edtSerialNo.getText().toString().trim();
			if (deviceIdentifier.length() == 0) {
				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.please_enter_device_identifier),
						Toast.LENGTH_SHORT).show();
			} else {
				if (deviceSerialNo.length() == 0) {
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.enter_serial_no),
							Toast.LENGTH_SHORT).show();
				} else {
					// A serial shorter than four characters is rejected; for example "123" gets
					// the please-enter-serial toast.
					if (deviceSerialNo.length() < 4) {
						Toast.makeText(
								activity,
								activity.getResources().getString(
										R.string.please_enter_serial_no),
								Toast.LENGTH_SHORT).show();
					} else {
						// The identifier field's window token belongs to the dialog's window, so
						// the keyboard is hidden whichever field had focus.
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Activity.INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(
								edtDeviceIdentifier.getWindowToken(), 0);
						// Trimmed values are passed on, so surrounding spaces typed by the user
						// never reach the callback.
						callBack.onSuccess(deviceIdentifier, deviceSerialNo,
								this);
					}
				}
			}
		}
	}
}

/*
 * Drives the fire pit's controls: a power toggle, a burner-level toggle and the remaining
 * off-delay readout, all rendered from the sticky Status event on EventBus. Taps become integer
 * command codes passed to BackyardStatusCallBack.onStatusInteraction. This class never changes
 * Status itself, so a toggle reflects a command only after the host posts a new sticky Status and
 * calls update(), or calls the public toggle methods. Powering on needs Yes on two confirmation
 * dialogs in turn, while powering off needs one. The class is the DialogCallBack for each dialog
 * and tracks progress in isSecondDialog and isPowerOnDialog.
 */
package hpc.android.firepitv2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.dialogs.CustomInfoDialog;
import hpc.android.firepitv2.helpers.TextSizeHandler;
import hpc.android.firepitv2.interfaces.BackyardStatusCallBack;
import hpc.android.firepitv2.interfaces.DialogCallBack;
import hpc.android.firepitv2.models.DeviceInformation;
import hpc.android.firepitv2.models.Status;

import org.greenrobot.eventbus.EventBus;

public class BackyardStatusTab implements DialogCallBack {
    private static final String TAG = "BackyardStatusTab";
    private Activity activity;
    private BackyardStatusCallBack statusCallBack;

    //sticky object instance
    private DeviceInformation mDeviceInformation;
    private Status mStatusValues;

    /**
     * Command codes handed to onStatusInteraction; this class itself sends only the first four.
     */
    public static final int BLE_BURNER_LOW = 0;
    public static final int BLE_BURNER_HIGH = 1;
    public static final int BLE_DEVICE_ON = 2;
    public static final int BLE_DEVICE_OFF = 3;
    public static final int BLE_TIME_OFF_DELAY_REMAINING = 4;
    public static final int BLE_CURRENT_OUTPUT_STATE = 5;

    //[Variables]
    private TextView txtTimeRemainingHH, txtTimeRemainingMM;
    private RelativeLayout rlyDeviceToggle, rlyBurnerToggle;
    private LinearLayout llyTimeOffDelay;
    /**
     * True from the first power-on tap until the second dialog opens or a No answer arrives, which
     * keeps repeated taps from stacking copies of the first dialog.
     */
    private boolean isSecondDialog;
    /**
     * True when the open confirmation dialogs were opened to turn the device on, false when to
     * turn it off, as the state was when the toggle was tapped.
     */
    private boolean isPowerOnDialog;

    //[toggle components]
    private View deviceOn, deviceOff, burnerHigh, burnerLow;
    /**
     * Labels inside the toggle faces, resized once by TextSizeHandler when the faces are built.
     */
    private TextView txtPowerOn, txtPowerOff, txtBurnerLow, txtBurnerHigh;

    public BackyardStatusTab(Activity activity, BackyardStatusCallBack statusCallBack) {
        this.activity = activity;
        this.statusCallBack = statusCallBack;
    }

    public View inflate() {
        View view = LayoutInflater.from(activity).inflate(R.layout.backyard_status_ui, null, false);
        initVariable();
        initComponents(view);
        return view;
    }

    private void initVariable() {
        mDeviceInformation = EventBus.getDefault().getStickyEvent(DeviceInformation.class);
        mStatusValues = EventBus.getDefault().getStickyEvent(Status.class);
        // Reset on every inflate, so a rebuilt view starts with no dialog sequence in progress.
        isSecondDialog = false;
        if (mDeviceInformation == null) {
            mDeviceInformation = new DeviceInformation();
        }
        if (mStatusValues == null) {
            mStatusValues = new Status();
        }
    }

    private void initComponents(View view) {
        txtTimeRemainingHH = (TextView) view.findViewById(R.id.txtTimeRemainingHH);
        txtTimeRemainingMM = (TextView) view.findViewById(R.id.txtTimeRemainingMM);
        rlyDeviceToggle = (RelativeLayout) view.findViewById(R.id.rlyDeviceToggle);
        rlyDeviceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 0 (off) starts the two-step power-on sequence, and any other state opens
                // the single power-off dialog. The choice uses the Status read by the last
                // update() or inflate(), not a fresh read.
                if (mStatusValues.getCurrentOutputState() == 0) {
                    // While the first power-on dialog is pending, further taps do nothing.
                    if (!isSecondDialog) {
                        isSecondDialog = true;
                        isPowerOnDialog = true;
                        CustomInfoDialog dialog = new CustomInfoDialog(activity, activity.getResources().getString(R.string.connect_device),
                                activity.getResources().getString(R.string.connect_firepit_msg1),
                                false, true, false, BackyardStatusTab.this);
                        dialog.show();
                    }
                } else {
                    isPowerOnDialog = false;
                    CustomInfoDialog dialog = new CustomInfoDialog(activity, activity.getResources().getString(R.string.device_off),
                            activity.getResources().getString(R.string.disconnect_firepit_msg),
                            false, true, false, BackyardStatusTab.this);
                    dialog.show();
                }
            }
        });
        rlyBurnerToggle = (RelativeLayout) view.findViewById(R.id.rlyBurnerToggle);
        rlyBurnerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 2 is high, so a tap asks for low; state 1 or any other value asks for
                // high. The face shown is not swapped here but on the next update().
                if (mStatusValues.getCurrentOutputState() == 2) {
                    statusCallBack.onStatusInteraction(BLE_BURNER_LOW);
                } else {
                    statusCallBack.onStatusInteraction(BLE_BURNER_HIGH);
                }
            }
        });

        llyTimeOffDelay = (LinearLayout) view.findViewById(R.id.llyTimeOffDelay);

        //Status Components...
        LayoutInflater mInflater = LayoutInflater.from(activity);

        //initiate all views
        deviceOn = mInflater.inflate(R.layout.toggle_power_on, null, false);
        // Each toggle face is inflated once and reused; update() swaps these into the two
        // containers instead of inflating them again.
        deviceOff = mInflater.inflate(R.layout.toggle_power_off, null, false);
        burnerHigh = mInflater.inflate(R.layout.toggle_burner_high, null, false);
        burnerLow = mInflater.inflate(R.layout.toggle_burner_low, null, false);

        //create handlers for the view
        txtPowerOn = (TextView) deviceOn.findViewById(R.id.txtPowerOn);
        txtPowerOff = (TextView) deviceOff.findViewById(R.id.txtPowerOff);
        txtBurnerLow = (TextView) burnerLow.findViewById(R.id.txtBurnerLow);
        txtBurnerHigh = (TextView) burnerHigh.findViewById(R.id.txtBurnerHigh);

        //modify text size
        TextSizeHandler.changeTextSize(txtPowerOn);
        TextSizeHandler.changeTextSize(txtPowerOff);
        TextSizeHandler.changeTextSize(txtBurnerHigh);
        TextSizeHandler.changeTextSize(txtBurnerLow);

        //initiate renderers
        update();
    }

    private void grabSticky() {
        mDeviceInformation = EventBus.getDefault().getStickyEvent(DeviceInformation.class);
        mStatusValues = EventBus.getDefault().getStickyEvent(Status.class);
        if (mDeviceInformation == null) {
            mDeviceInformation = new DeviceInformation();
        }
        if (mStatusValues == null) {
            mStatusValues = new Status();
        }
    }

    public void update() {

        grabSticky();

        // State 0 shows the power-off face, leaves the burner toggle disabled and dimmed on its
        // high face, and blanks the off-delay to 00:00.
        if (mStatusValues.getCurrentOutputState() == 0) {
            //lock all
            igniterOff();
            burnerOff();
            llyTimeOffDelay.setEnabled(false);
            llyTimeOffDelay.setClickable(false);
            llyTimeOffDelay.setFocusable(false);
            llyTimeOffDelay.setAlpha(0.5f);
            txtTimeRemainingHH.setText("00");
            txtTimeRemainingMM.setText("00");
        } else {
            //un-lock all
            igniterOn();
            burnerOn();
            //update burner toggle
            if (mStatusValues.getCurrentOutputState() == 1) {
                burnerLow();
            } else if (mStatusValues.getCurrentOutputState() == 2) {
                burnerHigh();
            }
            //un-lock time renderer
            llyTimeOffDelay.setEnabled(true);
            llyTimeOffDelay.setClickable(true);
            llyTimeOffDelay.setFocusable(true);
            llyTimeOffDelay.setAlpha(1.0f);

            // Split by 60 into two-digit hours and minutes: 7 shows 00:07, 135 shows 02:15, and 0
            // or -1 shows 00:00.
            int time_renderer = mStatusValues.getTimeOffDelayRemaining();

            if (time_renderer <= 59) {
                txtTimeRemainingHH.setText("00");
                if (time_renderer != 0 && time_renderer != -1) {
                    if (time_renderer < 10) {
                        txtTimeRemainingMM.setText("0" + String.valueOf(time_renderer));
                    } else {
                        txtTimeRemainingMM.setText(String.valueOf(time_renderer));
                    }
                } else {
                    txtTimeRemainingMM.setText("00");
                }
            } else {
                int valHH = time_renderer / 60;
                int valMM = time_renderer % 60;

                if (valHH < 10) {
                    txtTimeRemainingHH.setText("0" + valHH);
                } else {
                    txtTimeRemainingHH.setText("" + valHH);
                }

                if (valMM != 0 && valMM != -1) {
                    if (valMM < 10) {
                        txtTimeRemainingMM.setText("0" + String.valueOf(valMM));
                    } else {
                        txtTimeRemainingMM.setText(String.valueOf(valMM));
                    }
                } else {
                    txtTimeRemainingMM.setText("00");
                }
            }
        }
    }

    //Igniter
    public void igniterOn() {
        // A view can have only one parent, so the container is emptied before the shared face is
        // added again; adding deviceOn while it is still attached would throw
        // IllegalStateException.
        rlyDeviceToggle.removeAllViews();
        rlyDeviceToggle.addView(deviceOn);
    }

    public void igniterOff() {
        rlyDeviceToggle.removeAllViews();
        rlyDeviceToggle.addView(deviceOff);
    }

    //Burner
    public void burnerHigh() {
        rlyBurnerToggle.removeAllViews();
        rlyBurnerToggle.addView(burnerHigh);
    }

    public void burnerLow() {
        rlyBurnerToggle.removeAllViews();
        rlyBurnerToggle.addView(burnerLow);
    }

    /**
     * Changes only enablement and alpha; which face is shown is set separately by burnerHigh() or
     * burnerLow().
     */
    public void burnerOn() {
        rlyBurnerToggle.setClickable(true);
        rlyBurnerToggle.setEnabled(true);
        rlyBurnerToggle.setFocusable(true);
        rlyBurnerToggle.setAlpha(1.0f);
    }

    /**
     * Also resets the face to high, so the dimmed toggle always shows the same face while the
     * device is off.
     */
    public void burnerOff() {
        rlyBurnerToggle.setClickable(false);
        rlyBurnerToggle.setEnabled(false);
        rlyBurnerToggle.setFocusable(false);
        rlyBurnerToggle.setAlpha(0.5f);
        rlyBurnerToggle.removeAllViews();
        rlyBurnerToggle.addView(burnerHigh);
    }

    @Override
    public void actionOnYes(Dialog dialog) {
        // The branch follows the state when the dialog opened, not a later update(). Yes on the
        // first dialog opens the second one; Yes on the second sends DEVICE_ON.
        if (isPowerOnDialog) {
            if (isSecondDialog) {
                isSecondDialog = false;
                CustomInfoDialog dialog2 = new CustomInfoDialog(activity, activity.getResources().getString(R.string.connect_device),
                        activity.getResources().getString(R.string.connect_firepit_msg2),
                        false, true, false, BackyardStatusTab.this);
                dialog2.show();
            } else {
                statusCallBack.onStatusInteraction(BLE_DEVICE_ON);
            }
        } else {
            statusCallBack.onStatusInteraction(BLE_DEVICE_OFF);
        }
        // The answered dialog is dismissed last, after any second dialog has already been shown.
        dialog.dismiss();
    }

    @Override
    public void actionOnNo(Dialog dialog) {
        // No on either power-on dialog ends the sequence, so the next tap starts again from the
        // first dialog; No on the power-off dialog just closes it.
        if (isSecondDialog) {
            isSecondDialog = false;
        }
        dialog.dismiss();
    }
}

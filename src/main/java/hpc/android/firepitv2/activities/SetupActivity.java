/*
 * Shows and edits a connected fire pit's settings over BLE: its identifier and serial number, the
 * time-off delay in minutes, and a temperature unit that is stored only on the phone. Once the BLE
 * service connects, the GATT characteristics are indexed by lowercase UUID and a 500 ms timer task
 * starts reading the identifier, the serial number and the time-off delay in turn. Each value
 * arrives in receiveData, which refreshes the screen through update(). After Apply, Reset or an
 * identifier edit, the activity writes the new bytes and keeps polling until the readback matches
 * or a 5-second dwell runs out, with a wait dialog showing meanwhile. A set of shared flags and
 * timestamps coordinates the timer thread, delayed Handler writes, UI listeners and receiveData.
 */
package hpc.android.firepitv2.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.adapters.SpinnerAdapter;
import hpc.android.firepitv2.ble.FirePitDevice;
import hpc.android.firepitv2.dialogs.DeviceIdentifierDialog;
import hpc.android.firepitv2.dialogs.InfoDialog;
import hpc.android.firepitv2.dialogs.WaitDialog;
import hpc.android.firepitv2.helpers.SharedPref;
import hpc.android.firepitv2.helpers.Utils;
import hpc.android.firepitv2.interfaces.DeviceIdentifierCallBack;
import hpc.android.firepitv2.interfaces.DialogCallBack;
import hpc.android.firepitv2.interfaces.DialogOKCallBack;
import hpc.android.firepitv2.log.Logger;
import hpc.android.firepitv2.models.DeviceInformation;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the callback for three dialog types. InfoDialog yes/no/OK lands in actionOnYes,
 * actionOnNo and actionOnOK, and DeviceIdentifierDialog lands in onSuccess and onFailure.
 */
public class SetupActivity extends BLEActivity implements DialogCallBack, DialogOKCallBack, DeviceIdentifierCallBack {
    private static final String TAG = "SetupActivity";

    private ImageView imgEdit;
    private ImageView imgUnpair;
    private ImageView imgTimed;
    private LinearLayout llyTimer;
    private RelativeLayout rlyTimed;
    private ImageView imgCelsius;
    private ImageView imgFahrenheit;
    private LinearLayout llyCelsius;
    private LinearLayout llyApply;
    private LinearLayout llyFahrenheit;
    private LinearLayout llyReset;
    /**
     * True when the timed switch is on and the hour and minute spinners are editable. It gates the
     * zero-time check in Apply.
     */
    private boolean isTimed;
    private boolean isCelsius;
    /**
     * Tells actionOnYes which InfoDialog was confirmed: true for the unpair dialog, false for the
     * reset dialog.
     */
    private boolean isDeviceDisconnected;
    private Spinner spinHour;
    private Spinner spinMin;
    private SpinnerAdapter spinnerAdapterHour;
    private SpinnerAdapter spinnerAdapterMin;
    /**
     * Last time-off delay read from the device, in minutes. update() treats 0 as "timed off".
     */
    private int mTimeOffDelaySetting = 0;
    /**
     * Target minutes of the pending write, compared against each time-off readback to detect
     * success.
     */
    private int mUpdatedTimeOffDelaySetting = 0;
    /**
     * Identifier and serial number being written. They are kept so that readbacks can be compared
     * with them, and so that the serial can be written again once the identifier is confirmed.
     */
    private String mUpdatedDeviceIdentifier = "";
    private String mUpdatedDeviceSerialNumber = "";
    private TextView txtDeviceName;
    private TextView txtIdentifierName;
    private DeviceInformation mDeviceInformation;
    private Dialog dialog;
    private Dialog mApplyDialog;

    /**
     * Holds both a flag and a timestamp. 0 means no identifier or serial write is awaiting
     * confirmation. Otherwise it holds the time of the last such write, which starts the 5 s
     * dwell.
     */
    private long mDeviceInformationUpdatedDelay = 0;
    /**
     * Same scheme for the time-off delay: 0 means no write is pending, otherwise it holds the
     * write time that starts the dwell.
     */
    private long mTimeOffDelayUpdatedDelay = 0;
    /**
     * While true, the timer task still advances its state but skips its reads. This keeps reads
     * off the link during the 1 s delay before a queued write.
     */
    private boolean mBlockBeforeUpdateWrite = false;

    // States of the periodic read cycle: identifier -> serial number -> time off delay
    private static final int UPDATE_DEVICE_STATUS_IDLE = 0;
    private static final int UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER = 1;
    private static final int UPDATE_DEVICE_INFORMATION_SERIAL_NUMBER = 2;
    private static final int UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_SETTING = 3;

    /**
     * Replaced by a new Timer each time polling restarts, because a cancelled java.util.Timer
     * rejects further schedule calls.
     */
    private Timer mUpdateDeviceStatusTimer = new Timer();
    /**
     * Milliseconds after the last write before a non-matching readback is reported as a failure.
     */
    private static final int UPDATED_VALUE_DWELL = 5000;
    private static final int UPDATE_DEVICE_STATUS_TIMER_INTERVAL = 500;
    /**
     * Set once the characteristic map exists, so onResume only restarts polling after the BLE
     * service has connected.
     */
    private boolean mUpdateDeviceStatusTimerAllowed = false;
    /**
     * Tracks whether mUpdateDeviceStatusTimer currently has a scheduled task, so that onPause and
     * onResume do not cancel or start one twice.
     */
    private boolean mUpdateDeviceStatusTimerRunning = false;
    private int mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_IDLE;
    /**
     * Consumed by the IDLE state to begin a new pass of identifier, serial and time-off reads.
     */
    private boolean mUpdateDeviceStatusStart = false;
    /**
     * When true, each finished pass starts the next one. When false, polling stops at IDLE after
     * the current pass.
     */
    private boolean mUpdateDeviceStatusContinuous = false;
    /**
     * Set after the first full read pass. User edits to the timer cancel polling only after this,
     * so the screen has been filled at least once.
     */
    private boolean mUpdateDeviceStatusCompletedOnce = false;

    /**
     * Set by the timed switch so that later time-off readbacks no longer overwrite the user's
     * on-screen edits. Nothing in this class clears it.
     */
    private boolean mBlockTimeUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initVariable();
        initComponents();
    }

    private void initVariable() {
        // Takes the last DeviceInformation posted as a sticky event. receiveData re-posts it after
        // every identifier or serial readback. A blank object is used when none exists.
        mDeviceInformation = EventBus.getDefault().getStickyEvent(DeviceInformation.class);
        if (null == mDeviceInformation) {
            mDeviceInformation = new DeviceInformation();
        }
    }

    private void initComponents() {
        txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
        txtIdentifierName = (TextView) findViewById(R.id.txtIdentifierName);
        // Both labels show the identifier. The device name label is not filled from getName().
        txtDeviceName.setText(mDeviceInformation.getIdentifier());
        txtIdentifierName.setText(mDeviceInformation.getIdentifier());

        imgEdit = (ImageView) findViewById(R.id.imgEdit);
        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLastInteraction = System.currentTimeMillis();
                // The dialog reports back through onSuccess, which starts the identifier write, or
                // through onFailure.
                new DeviceIdentifierDialog(SetupActivity.this, mDeviceInformation.getIdentifier(),
                        mDeviceInformation.getSerialNumber(), SetupActivity.this).show();
            }
        });

        imgUnpair = (ImageView) findViewById(R.id.imgUnpair);
        imgUnpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLastInteraction = System.currentTimeMillis();
                // Marks the coming InfoDialog confirmation as an unpair rather than a reset.
                isDeviceDisconnected = true;
                new InfoDialog(SetupActivity.this, getResources().getString(R.string.disconnect_device_title),
                        getResources().getString(R.string.device_disconnect), false, true, true,
                        SetupActivity.this).show();
            }
        });

        // Starts in the "timed off" look with spinners disabled and dimmed. The first time-off
        // readback then sets the real state via update().
        isTimed = false;

        imgTimed = (ImageView) findViewById(R.id.imgTimed);
        llyTimer = (LinearLayout) findViewById(R.id.llyTimer);
        rlyTimed = (RelativeLayout) findViewById(R.id.rlyTimed);

        imgTimed.setImageResource(R.drawable.timed_off);
        llyTimer.setEnabled(false);
        llyTimer.setFocusable(false);
        llyTimer.setClickable(false);
        llyTimer.setAlpha(0.5f);

        rlyTimed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLastInteraction = System.currentTimeMillis();
                // Stops time-off readbacks from calling update() and reverting the switch the user
                // just flipped.
                mBlockTimeUpdate = true;
                // Stops polling only after one full pass, so the initial load of device values
                // still completes.
                if (mUpdateDeviceStatusCompletedOnce) {
                    mUpdateDeviceStatusTimer.cancel();
                    mUpdateDeviceStatusTimer.purge();
                    mUpdateDeviceStatusTimerRunning = false;
                }

                if (isTimed) {
                    imgTimed.setImageResource(R.drawable.timed_off);
                    isTimed = false;
                    llyTimer.setEnabled(false);
                    llyTimer.setFocusable(false);
                    llyTimer.setClickable(false);
                    spinHour.setEnabled(false);
                    spinHour.setFocusable(false);
                    spinHour.setClickable(false);
                    spinMin.setEnabled(false);
                    spinMin.setFocusable(false);
                    spinMin.setClickable(false);
                    llyTimer.setAlpha(0.5f);
                    // Switching off resets both spinners to index 1. With timed off, Apply writes
                    // whatever value those index-1 items parse to.
                    spinHour.setSelection(1);
                    spinMin.setSelection(1);
                } else {
                    imgTimed.setImageResource(R.drawable.timed_on);
                    isTimed = true;
                    llyTimer.setEnabled(true);
                    llyTimer.setFocusable(true);
                    llyTimer.setClickable(true);
                    spinHour.setEnabled(true);
                    spinHour.setFocusable(true);
                    spinHour.setClickable(true);
                    spinMin.setEnabled(true);
                    spinMin.setFocusable(true);
                    spinMin.setClickable(true);
                    llyTimer.setAlpha(1.0f);

                    // Spinner index is the value plus one. For example, a 45-minute delay selects
                    // hour index 1 and minute index 46. A 135-minute delay gives hour 2 and minute
                    // 15, which select indices 3 and 16.
                    if (mTimeOffDelaySetting < 0) {
                    } else if (mTimeOffDelaySetting <= 59) {
                        spinHour.setSelection(1);
                        spinMin.setSelection(mTimeOffDelaySetting + 1);
                    } else {
                        int hour = mTimeOffDelaySetting / 60;
                        int min = mTimeOffDelaySetting % 60;
                        spinHour.setSelection(hour + 1);
                        spinMin.setSelection(min + 1);
                    }
                }
            }
        });

        // The spinners are assigned before any click can reach the rlyTimed listener above, which
        // only dereferences them when clicked.
        spinHour = (Spinner) findViewById(R.id.spinnerHH);
        spinnerAdapterHour = new SpinnerAdapter(this, R.layout.spinner_text, getResources()
                .getStringArray(R.array.hours), 0);
        spinnerAdapterHour.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinHour.setAdapter(spinnerAdapterHour);

        spinMin = (Spinner) findViewById(R.id.spinnerMM);
        spinnerAdapterMin = new SpinnerAdapter(this, R.layout.spinner_text, getResources()
                .getStringArray(R.array.minutes), 0);
        spinnerAdapterMin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMin.setAdapter(spinnerAdapterMin);

        spinHour.setEnabled(false);
        spinHour.setFocusable(false);
        spinHour.setClickable(false);
        spinMin.setEnabled(false);
        spinMin.setFocusable(false);
        spinMin.setClickable(false);
        // Index 1 matches the "timed off" look set for the switch above.
        spinHour.setSelection(1);
        spinMin.setSelection(1);

        spinHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mLastInteraction = System.currentTimeMillis();
                // Any spinner change stops background polling, so a readback cannot reset the
                // choice before Apply.
                if (mUpdateDeviceStatusCompletedOnce) {
                    mUpdateDeviceStatusTimer.cancel();
                    mUpdateDeviceStatusTimer.purge();
                    mUpdateDeviceStatusTimerRunning = false;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinMin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mLastInteraction = System.currentTimeMillis();
                if (mUpdateDeviceStatusCompletedOnce) {
                    mUpdateDeviceStatusTimer.cancel();
                    mUpdateDeviceStatusTimer.purge();
                    mUpdateDeviceStatusTimerRunning = false;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only a stored CELSIUS selects Celsius. Any other value shows Fahrenheit.
        isCelsius = SharedPref.CELSIUS == SharedPref.getTempUnit(SetupActivity.this);
        llyCelsius = (LinearLayout) findViewById(R.id.llyCelsius);
        llyFahrenheit = (LinearLayout) findViewById(R.id.llyFahrenheit);
        imgCelsius = (ImageView) findViewById(R.id.imgCelsius);
        imgFahrenheit = (ImageView) findViewById(R.id.imgFahrenheit);

        if (isCelsius) {
            llyCelsius.setBackgroundResource(R.drawable.left_option_sel);
            llyFahrenheit.setBackgroundResource(R.drawable.right_option_unsel);
            imgCelsius.setImageResource(R.drawable.device_on_sel);
            imgFahrenheit.setImageResource(R.drawable.device_on_unsel);
        } else {
            llyCelsius.setBackgroundResource(R.drawable.left_option_unsel);
            llyFahrenheit.setBackgroundResource(R.drawable.right_option_sel);
            imgCelsius.setImageResource(R.drawable.device_on_unsel);
            imgFahrenheit.setImageResource(R.drawable.device_on_sel);
        }

        llyCelsius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastInteraction = System.currentTimeMillis();
                if (!isCelsius) {
                    isCelsius = true;
                    llyCelsius.setBackgroundResource(R.drawable.left_option_sel);
                    llyFahrenheit.setBackgroundResource(R.drawable.right_option_unsel);
                    imgCelsius.setImageResource(R.drawable.device_on_sel);
                    imgFahrenheit.setImageResource(R.drawable.device_on_unsel);
                }
            }
        });

        llyFahrenheit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastInteraction = System.currentTimeMillis();
                if (isCelsius) {
                    isCelsius = false;
                    llyCelsius.setBackgroundResource(R.drawable.left_option_unsel);
                    llyFahrenheit.setBackgroundResource(R.drawable.right_option_sel);
                    imgCelsius.setImageResource(R.drawable.device_on_unsel);
                    imgFahrenheit.setImageResource(R.drawable.device_on_sel);
                }
            }
        });

        llyApply = (LinearLayout) findViewById(R.id.llyApply);
        llyApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastInteraction = System.currentTimeMillis();
                Logger.debug(TAG, "applying settings");
                // The selected spinner text is parsed as a plain integer: hours from the hour
                // list, minutes from the minute list.
                int hour = Integer.parseInt(spinHour.getSelectedItem().toString());
                int min = Integer.parseInt(spinMin.getSelectedItem().toString());
                // A timed setting of 0 h 0 min is rejected, since update() treats 0 on the device
                // as "timed off".
                if ((0 == hour) && (0 == min) && isTimed) {
                    Toast.makeText(SetupActivity.this, getString(R.string.time_validation), Toast.LENGTH_SHORT).show();
                } else {
                    // The temperature unit is stored locally and is not written to the device.
                    if (isCelsius) {
                        SharedPref.setTempUnit(SetupActivity.this, SharedPref.CELSIUS);
                    } else {
                        SharedPref.setTempUnit(SetupActivity.this, SharedPref.FAHRENHEIT);
                    }

                    // Total minutes, for example 1 h 30 min gives 90, written as bytes {0x5A,
                    // 0x00}, and 5 h gives 300, written as {0x2C, 0x01}.
                    mUpdatedTimeOffDelaySetting = 60 * hour + min;

                    // Reads pause until the delayed write below runs, and polling continues in the
                    // background meanwhile.
                    mBlockBeforeUpdateWrite = true;

                    // Set non-zero at once so that the timer task, on reaching the time-off state,
                    // keeps re-reading instead of going idle before the write is sent.
                    mTimeOffDelayUpdatedDelay = System.currentTimeMillis();
                    // The write waits 1 s after the click. It then refreshes the dwell timestamp,
                    // unblocks reads and moves the poll state straight to re-reading the time-off
                    // delay.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // minutes as a little-endian 16-bit value
                            byte[] bytes = { (byte) (mUpdatedTimeOffDelaySetting & 0xFF),
                                    (byte) ((mUpdatedTimeOffDelaySetting & 0xFF00) >> 8) };
                            mTimeOffDelayUpdatedDelay = System.currentTimeMillis();
                            writeCharacteristic(mCharacteristics.get("04506476-eceb-4ecc-86fa-e5361c2340ef"), bytes);

                            mBlockBeforeUpdateWrite = false;

                            mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_SETTING;
                        }
                    }, 1000);

                    // Starts a continuous cycle that keeps polling until the readback confirms or
                    // times out. It replaces the timer that may still be polling.
                    mUpdateDeviceStatusTimer.cancel();
                    // The running flag is set before the new Timer so that onPause will cancel
                    // this cycle.
                    mUpdateDeviceStatusTimerRunning = true;
                    mUpdateDeviceStatusTimer = new Timer();
                    mUpdateDeviceStatusTimer.scheduleAtFixedRate(new UpdateDeviceStatusTimerTask(), 0,
                            UPDATE_DEVICE_STATUS_TIMER_INTERVAL);
                    mUpdateDeviceStatusStart = true;
                    mUpdateDeviceStatusContinuous = true;

                    // Dismissed in receiveData when the time-off readback matches or the dwell
                    // expires.
                    mApplyDialog = new WaitDialog(SetupActivity.this, "",
                            getResources().getString(R.string.applying_changes), false);
                    mApplyDialog.show();
                }
            }
        });

        llyReset = (LinearLayout) findViewById(R.id.llyReset);
        llyReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike unpair, this leaves isDeviceDisconnected false, so confirming runs
                // resetValues().
                new InfoDialog(SetupActivity.this, getResources().getString(R.string.reset_title),
                        getResources().getString(R.string.reset_msg), false, true, false,
                        SetupActivity.this).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes polling only after the service connected earlier and onPause stopped it. This
        // cycle is a single pass because continuous is false.
        if (mUpdateDeviceStatusTimerAllowed && !mUpdateDeviceStatusTimerRunning) {
            mUpdateDeviceStatusTimerRunning = true;
            mUpdateDeviceStatusTimer = new Timer();
            mUpdateDeviceStatusTimer.scheduleAtFixedRate(new UpdateDeviceStatusTimerTask(), 0,
                    UPDATE_DEVICE_STATUS_TIMER_INTERVAL);
            mUpdateDeviceStatusStart = true;
            mUpdateDeviceStatusContinuous = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels polling and clears the start flags so that a paused screen issues no BLE reads.
        if (mUpdateDeviceStatusTimerRunning) {
            mUpdateDeviceStatusTimerRunning = false;
            mUpdateDeviceStatusTimer.cancel();
            mUpdateDeviceStatusTimer.purge();
            mUpdateDeviceStatusStart = false;
            mUpdateDeviceStatusContinuous = false;
        }
    }

    /**
     * Copies the latest mDeviceInformation and mTimeOffDelaySetting into the views. It is called
     * from readbacks that are not confirming a write, and after a confirmed serial number.
     */
    private void update() {
        txtDeviceName.setText(mDeviceInformation.getIdentifier());
        txtIdentifierName.setText(mDeviceInformation.getIdentifier());

        // A delay of 0 shows timed off with disabled spinners at index 1. Any other value shows
        // timed on, with spinner indices derived as in the rlyTimed listener.
        if (0 == mTimeOffDelaySetting) {
            imgTimed.setImageResource(R.drawable.timed_off);
            isTimed = false;
            llyTimer.setEnabled(false);
            llyTimer.setFocusable(false);
            llyTimer.setClickable(false);
            spinHour.setEnabled(false);
            spinHour.setFocusable(false);
            spinHour.setClickable(false);
            spinMin.setEnabled(false);
            spinMin.setFocusable(false);
            spinMin.setClickable(false);
            llyTimer.setAlpha(0.5f);
            spinHour.setSelection(1);
            spinMin.setSelection(1);
        } else {
            imgTimed.setImageResource(R.drawable.timed_on);
            isTimed = true;
            llyTimer.setEnabled(true);
            llyTimer.setFocusable(true);
            llyTimer.setClickable(true);
            spinHour.setEnabled(true);
            spinHour.setFocusable(true);
            spinHour.setClickable(true);
            spinMin.setEnabled(true);
            spinMin.setFocusable(true);
            spinMin.setClickable(true);
            llyTimer.setAlpha(1.0f);

            if (mTimeOffDelaySetting < 0) {
            } else if (mTimeOffDelaySetting <= 59) {
                spinHour.setSelection(1);
                spinMin.setSelection(mTimeOffDelaySetting + 1);
            } else {
                int hour = mTimeOffDelaySetting / 60;
                int minute = mTimeOffDelaySetting % 60;
                spinHour.setSelection(hour + 1);
                spinMin.setSelection(minute + 1);
            }
        }
    }

    /**
     * Writes 120 minutes ({0x78, 0x00}) immediately, with no 1 s delay and no read blocking, then
     * reads the time-off delay back as apply does: a match closes the screen.
     */
    private void resetValues() {
        //reset default time to 2hrs
        //reset default temperature unit to Fahrenheit

        SharedPref.setTempUnit(SetupActivity.this, SharedPref.FAHRENHEIT);
        // 120 minutes, as the comment above says, with the unit reset to Fahrenheit first.
        mUpdatedTimeOffDelaySetting = 120;
        byte[] bytes = { (byte) (mUpdatedTimeOffDelaySetting & 0xFF),
                (byte) ((mUpdatedTimeOffDelaySetting & 0xFF00) >> 8) };
        mTimeOffDelayUpdatedDelay = System.currentTimeMillis();
        writeCharacteristic(mCharacteristics.get("04506476-eceb-4ecc-86fa-e5361c2340ef"), bytes);
        // Jumps the poll straight to the time-off state, where a non-zero
        // mTimeOffDelayUpdatedDelay makes each tick re-read the value until it matches or the
        // dwell passes.
        mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_SETTING;

        // Continuous and start flags are left as they are here. Confirmation relies only on the
        // forced state above.
        mUpdateDeviceStatusTimer.cancel();
        mUpdateDeviceStatusTimerRunning = true;
        mUpdateDeviceStatusTimer = new Timer();
        mUpdateDeviceStatusTimer.scheduleAtFixedRate(new UpdateDeviceStatusTimerTask(), 0,
                UPDATE_DEVICE_STATUS_TIMER_INTERVAL);

        mApplyDialog = new WaitDialog(this, "", getResources().getString(R.string.applying_changes), false);
        mApplyDialog.show();
    }

    /**
     * Called when the identifier dialog succeeds. It writes the identifier, then the serial
     * number, each after a 1 s pause, and polls until both read back or the dwell expires.
     */
    @Override
    public void onSuccess(String newDeviceId, String newDeviceSerialNumber, Dialog dialog) {
        mUpdatedDeviceIdentifier = newDeviceId;
        mUpdatedDeviceSerialNumber = newDeviceSerialNumber;

        // Reads pause for the roughly 2 s before both writes have been sent.
        mBlockBeforeUpdateWrite = true;

        // Making this non-zero now keeps the timer task re-reading the identifier instead of
        // moving on to the serial number.
        mDeviceInformationUpdatedDelay = System.currentTimeMillis();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDeviceInformationUpdatedDelay = System.currentTimeMillis();
                writeCharacteristic(mCharacteristics.get("645e49a6-a4ea-47cc-9013-be024a741f83"),
                        mUpdatedDeviceIdentifier.getBytes());

                // The serial write is queued 1 s after the identifier write, and the dwell
                // timestamp is refreshed on each write.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceInformationUpdatedDelay = System.currentTimeMillis();
                        writeCharacteristic(mCharacteristics.get("2673efd0-2e1c-4db2-9aed-1592fc1b384c"),
                                mUpdatedDeviceSerialNumber.getBytes());

                        // Sends polling back to re-read the identifier first. On a match,
                        // receiveData writes the serial again and switches to serial readback.
                        mUpdateDeviceStatusState = UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER;

                        mBlockBeforeUpdateWrite = false;
                    }
                }, 1000);
            }
        }, 1000);

        // The dialog is kept in a field and dismissed before the wait dialog is shown.
        this.dialog = dialog;
        this.dialog.dismiss();

        // A fresh Timer is needed because a cancelled java.util.Timer cannot accept new tasks. It
        // replaces the timer that may still be polling.
        mUpdateDeviceStatusTimer.cancel();
        mUpdateDeviceStatusTimerRunning = true;
        mUpdateDeviceStatusTimer = new Timer();
        mUpdateDeviceStatusTimer.scheduleAtFixedRate(new UpdateDeviceStatusTimerTask(), 0,
                UPDATE_DEVICE_STATUS_TIMER_INTERVAL);
        mUpdateDeviceStatusStart = true;
        mUpdateDeviceStatusContinuous = true;

        mApplyDialog = new WaitDialog(this, "", getResources().getString(R.string.applying_changes), false);
        mApplyDialog.show();
    }

    /**
     * A failed identifier edit only closes its dialog. Nothing is written.
     */
    @Override
    public void onFailure(Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * Clears the unpair marker so a later reset confirmation is not taken as an unpair.
     */
    @Override
    public void actionOnNo(Dialog dialog) {
        isDeviceDisconnected = false;
        dialog.dismiss();
    }

    @Override
    public void actionOnYes(Dialog dialog) {
        mLastInteraction = System.currentTimeMillis();
        // Unpair: disconnects and returns to DeviceActivity as a fresh task, so Back cannot return
        // to this screen. Any other confirmation is the reset dialog.
        if (isDeviceDisconnected) {
            isDeviceDisconnected = false;
            disconnect();
            Intent intent = new Intent(this, DeviceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            resetValues();
        }
        dialog.dismiss();
    }

    /**
     * Only records the interaction time, so the OK on the "information saved" dialog does nothing
     * else.
     */
    @Override
    public void actionOnOK(Dialog dialog) {
        mLastInteraction = System.currentTimeMillis();
    }

    @Override
    void onBLEServiceConnected(ComponentName name, IBinder service) {
        Logger.debug(TAG, "onBLEServiceConnected");
        if (null != mBluetoothLeService) {
            List<BluetoothGattService> services = mBluetoothLeService.getSupportedGattServices();
            if (null != services) {
                // A new map replaces any earlier one, so only characteristics from the latest
                // service list are reachable.
                mCharacteristics = new HashMap<>();
                for (BluetoothGattService gattService : services) {
                    List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        mCharacteristics.put(characteristic.getUuid().toString().toLowerCase(), characteristic);
                    }
                }

                // Lets onResume restart polling after later pauses.
                mUpdateDeviceStatusTimerAllowed = true;

                mUpdateDeviceStatusTimerRunning = true;
                mUpdateDeviceStatusTimer = new Timer();
                mUpdateDeviceStatusTimer.scheduleAtFixedRate(new UpdateDeviceStatusTimerTask(), 0,
                        UPDATE_DEVICE_STATUS_TIMER_INTERVAL);
                mUpdateDeviceStatusStart = true;
                mUpdateDeviceStatusContinuous = true;
            }
        }
    }

    @Override
    void onBLEServiceDisconnected(ComponentName name) {
        Logger.debug(TAG, "onBLEServiceDisconnected");
    }

    @Override
    void connecting() {
        Logger.debug(TAG, "connecting");
    }

    @Override
    void disconnecting() {
        Logger.debug(TAG, "disconnecting");
    }

    @Override
    void connected() {
        Logger.debug(TAG, "connected");
    }

    /**
     * On link loss, returns to DeviceActivity with a "disconnected" extra and clears the task, so
     * this screen cannot be resumed.
     */
    @Override
    void disconnected() {
        Logger.debug(TAG, "disconnected");
        Intent intent = new Intent(this, DeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("disconnected", true);
        startActivity(intent);
        finish();
    }

    @Override
    void receiveGattServices() {
        Logger.debug(TAG, "receiveGattServices");
    }

    @Override
    void receiveData(String uuid, byte[] value) {
        Logger.debug(TAG, "receiveData - uuid: " + uuid + ", name: "
                + FirePitDevice.lookup(uuid, "<Unknown>") + ", data: " + Utils.bytesToHex(value));
        if ("645e49a6-a4ea-47cc-9013-be024a741f83".equals(uuid)) {
            // Replaces only the identifier and keeps name and serial. Re-posting it as sticky
            // keeps the value that initVariable reads in step with the device.
            mDeviceInformation = new DeviceInformation(mDeviceInformation.getName(), getStringValue(value),
                    mDeviceInformation.getSerialNumber());
            EventBus.getDefault().postSticky(mDeviceInformation);

            // A pending identifier write is judged on each readback. The outcome is success on a
            // match, or failure once more than 5000 ms have passed since the last write. For
            // example, a write at t=1000 ms read back unchanged at t=6500 fails, since 6500 - 5000
            // > 1000.
            if (0 < mDeviceInformationUpdatedDelay) {
                boolean identifierSuccess = mDeviceInformation.getIdentifier().equals(mUpdatedDeviceIdentifier);
                if (identifierSuccess || (System.currentTimeMillis() - UPDATED_VALUE_DWELL) > mDeviceInformationUpdatedDelay) {
                    if (identifierSuccess) {
                        // Once the identifier is confirmed, the serial is written again and the
                        // dwell restarts from now for the serial readback.
                        mDeviceInformationUpdatedDelay = System.currentTimeMillis();
                        writeCharacteristic(mCharacteristics.get("2673efd0-2e1c-4db2-9aed-1592fc1b384c"),
                                mUpdatedDeviceSerialNumber.getBytes());

                        mUpdateDeviceStatusState = UPDATE_DEVICE_INFORMATION_SERIAL_NUMBER;
                    } else {
                        Logger.error(TAG, "identifier failed to update");
                        // Clearing the timestamp ends the pending update. With continuous off, the
                        // timer task finishes its pass and idles.
                        mDeviceInformationUpdatedDelay = 0;

                        mUpdateDeviceStatusContinuous = false;

                        if (null != mApplyDialog) {
                            mApplyDialog.dismiss();
                        }

                        Toast.makeText(SetupActivity.this, getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Ordinary poll result, with no identifier write pending.
                update();
            }
        }
        // Checked separately rather than with else, but the UUIDs differ, so at most one branch
        // runs per call.
        if ("2673efd0-2e1c-4db2-9aed-1592fc1b384c".equals(uuid)) {
            mDeviceInformation = new DeviceInformation(mDeviceInformation.getName(),
                    mDeviceInformation.getIdentifier(), getStringValue(value));
            EventBus.getDefault().postSticky(mDeviceInformation);

            if (0 < mDeviceInformationUpdatedDelay) {
                // Serial success ends the whole identifier and serial update. A match or expired
                // dwell both clear the pending state and the wait dialog, and only a match reports
                // success.
                boolean serialNumberSuccess = mDeviceInformation.getSerialNumber().equals(mUpdatedDeviceSerialNumber);
                if (serialNumberSuccess || (System.currentTimeMillis() - UPDATED_VALUE_DWELL) > mDeviceInformationUpdatedDelay) {
                    mDeviceInformationUpdatedDelay = 0;

                    mUpdateDeviceStatusContinuous = false;

                    if (null != mApplyDialog) {
                        mApplyDialog.dismiss();
                    }

                    // update() is called on success only, so a failed serial leaves the labels as
                    // they were.
                    if (serialNumberSuccess) {
                        new InfoDialog(SetupActivity.this, getResources().getString(R.string.device_information_saved_title),
                                getResources().getString(R.string.device_information_saved), true, false, SetupActivity.this)
                                .show();
                        update();
                    } else {
                        Logger.error(TAG, "serial number failed to update");
                        Toast.makeText(SetupActivity.this, getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                update();
            }
        } else if("9c04f7a8-be23-498f-ab2b-bba373b4de9e".equals(uuid)) {
            // The readback is decoded as unsigned 16-bit, matching the two-byte little-endian
            // write.
            mTimeOffDelaySetting = getIntValue(value, BluetoothGattCharacteristic.FORMAT_UINT16);

            // Success on a matching readback closes the whole screen. A mismatch past the dwell
            // shows a toast and leaves the screen open.
            if (0 < mTimeOffDelayUpdatedDelay) {
                boolean timeOffDelaySettingSuccess = (mUpdatedTimeOffDelaySetting == mTimeOffDelaySetting);
                if (timeOffDelaySettingSuccess || (System.currentTimeMillis() - UPDATED_VALUE_DWELL) > mTimeOffDelayUpdatedDelay) {
                    // Clearing the timestamp lets the timer task go back to IDLE on its next tick.
                    mTimeOffDelayUpdatedDelay = 0;

                    mUpdateDeviceStatusContinuous = false;

                    if (null != mApplyDialog) {
                        mApplyDialog.dismiss();
                    }

                    if (timeOffDelaySettingSuccess) {
                        finish();
                    } else {
                        Logger.error(TAG, "time off delay setting failed to update");
                        Toast.makeText(SetupActivity.this, getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Routine readback. It skips update() once the user has touched the timed switch,
                // so on-screen edits are not reverted.
                if (!mBlockTimeUpdate)
                    update();
            }
        }
    }

    @Override
    protected void writeComplete(String uuid, byte[] value) {
        Logger.debug(TAG, "writeComplete - uuid: " + uuid + ", data: " + Utils.bytesToHex(value));
    }

    @Override
    protected void scanResult(FirePitDevice firePitDevice) {
        // Logs only addresses not already in mLeDevicesByAddress.
        if (!mLeDevicesByAddress.containsKey(firePitDevice.getDevice().getAddress())) {
            Logger.debug(TAG, "scanResult - name: " + firePitDevice.getName() + ", address: "
                    + firePitDevice.getDevice().getAddress());
        }
    }

    /**
     * Runs on the Timer's thread every 500 ms and issues at most one read per tick. A normal pass
     * with nothing pending takes four ticks, about 2 s: identifier, serial, time-off, then back to
     * IDLE.
     */
    private class UpdateDeviceStatusTimerTask extends TimerTask {

        @Override
        public void run() {
            switch (mUpdateDeviceStatusState) {
                case UPDATE_DEVICE_STATUS_IDLE:
                    // A new pass starts only when requested. The flag is consumed at once so that
                    // each request starts a single pass.
                    if (mUpdateDeviceStatusStart) {
                        mUpdateDeviceStatusStart = false;
                        // The state still advances while blocked, so the read for this step is
                        // skipped, not delayed.
                        if (!mBlockBeforeUpdateWrite) {
                            readCharacteristic(mCharacteristics.get("645e49a6-a4ea-47cc-9013-be024a741f83"));
                        }
                        mUpdateDeviceStatusState = UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER;
                    }
                    break;
                case UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER:
                    // With no identifier write pending, it moves on to read the serial. Otherwise
                    // it stays here re-reading the identifier until receiveData confirms or times
                    // out.
                    if (0 == mDeviceInformationUpdatedDelay) {
                        if (!mBlockBeforeUpdateWrite) {
                            readCharacteristic(mCharacteristics.get("2673efd0-2e1c-4db2-9aed-1592fc1b384c"));
                        }
                        mUpdateDeviceStatusState = UPDATE_DEVICE_INFORMATION_SERIAL_NUMBER;
                    } else {
                        if (!mBlockBeforeUpdateWrite) {
                            readCharacteristic(mCharacteristics.get("645e49a6-a4ea-47cc-9013-be024a741f83"));
                        }
                    }
                    break;
                case UPDATE_DEVICE_INFORMATION_SERIAL_NUMBER:
                    // With no identifier or serial write pending, it moves on to read the time-off
                    // delay. Otherwise it keeps re-reading the serial.
                    if (0 == mDeviceInformationUpdatedDelay) {
                        if (!mBlockBeforeUpdateWrite) {
                            readCharacteristic(mCharacteristics.get("9c04f7a8-be23-498f-ab2b-bba373b4de9e"));
                        }
                        mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_SETTING;
                    } else {
                        if (!mBlockBeforeUpdateWrite) {
                            readCharacteristic(mCharacteristics.get("2673efd0-2e1c-4db2-9aed-1592fc1b384c"));
                        }
                    }
                    break;
                case UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_SETTING:
                    // With no time-off write pending, the pass ends here. Otherwise it keeps
                    // re-reading the time-off delay until receiveData clears the timestamp.
                    if (0 == mTimeOffDelayUpdatedDelay) {
                        mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_IDLE;
                        // Continuous mode queues the next pass. Otherwise the task idles at 500 ms
                        // until something sets the start flag again.
                        if (mUpdateDeviceStatusContinuous) {
                            mUpdateDeviceStatusStart = true;
                        }
                        // Marks that one full pass has ended, which enables the UI listeners to
                        // cancel polling on user edits.
                        mUpdateDeviceStatusCompletedOnce = true;
                    } else {
                        if (!mBlockBeforeUpdateWrite) {
                            readCharacteristic(mCharacteristics.get("9c04f7a8-be23-498f-ab2b-bba373b4de9e"));
                        }
                    }
                    break;
            }
        }
    }
}

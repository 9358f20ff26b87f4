/*
 * Polls a BLE device and shows its state on a status tab and a dashboard tab, and sends output
 * commands from the status tab. Once onBLEServiceConnected maps the GATT characteristics by
 * lower-case UUID, a Timer task ticks every 500 ms as a state machine that sends one
 * characteristic read per step. receiveData parses each reply into the shared Status or
 * DeviceInformation and refreshes the visible tab. A command jumps the poll to the output-state
 * step, writes after one second and shows an apply dialog that outputStateHandler closes once the
 * device reports the new state or the dwell runs out. When reads sent outrun replies, the Timer
 * task forces a reconnect, and repeated failures end the screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.ble.FirePitDevice;
import hpc.android.firepitv2.dialogs.InfoDialog;
import hpc.android.firepitv2.dialogs.WaitDialog;
import hpc.android.firepitv2.helpers.Utils;
import hpc.android.firepitv2.interfaces.BackyardDashboardCallBack;
import hpc.android.firepitv2.interfaces.BackyardStatusCallBack;
import hpc.android.firepitv2.interfaces.DialogCallBack;
import hpc.android.firepitv2.log.Logger;
import hpc.android.firepitv2.models.DeviceInformation;
import hpc.android.firepitv2.models.Status;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class BackyardActivity extends BLEActivity implements DialogCallBack, BackyardStatusCallBack,
        BackyardDashboardCallBack {

    private static final String TAG = BackyardActivity.class.getSimpleName();

    /**
     * Milliseconds a pending output command may wait for the device to report the new state;
     * outputStateHandler gives up once now minus this exceeds the command's start time, so a
     * command sent at t = 1000 times out after t = 11000. onStatusInteraction also adds it to
     * mUserInputDwell for its acceptance window.
     */
    private static final int UPDATED_OUTPUT_STATE_DWELL = 10000;
    /**
     * Fixed on, so every accepted command shows mApplyDialog and outputStateHandler dismisses it;
     * while it shows, every poll step except the output-state and fault-code steps holds still.
     */
    private static final boolean UPDATED_OUTPUT_STATE_APPLY_DIALOG_ENABLED = true;
    /**
     * Output state expected after an igniter command: 1 after the on write, 0 after the off write.
     * For the on case outputStateHandler also accepts any reported value above 1.
     */
    private int mUpdatedIgniterState = 0;
    /**
     * Output state expected after a burner command: 1 after the low write, 2 after the high write;
     * outputStateHandler needs an exact match.
     */
    private int mUpdatedBurnerState = 0;
    /**
     * Time in ms when the pending igniter command was sent, or 0 when none is pending; a nonzero
     * value keeps the poll on the output-state step and holds back tab refreshes.
     */
    private long mIgniterStateUpdatedDelay = 0;
    /**
     * Same role as mIgniterStateUpdatedDelay for burner commands; both must be 0 before the poll
     * moves past the output-state step or any tab refresh runs.
     */
    private long mBurnerStateUpdatedDelay = 0;
    /**
     * True from an accepted command tap until its delayed write runs one second later; while set,
     * the output-state step sends no read and counts no request.
     */
    private boolean mBlockBeforeUpdateWrite = false;
    private long mUserInputDwell = 0;

    /**
     * Latest serial number and identifier; each rebuild of mDeviceInformation in receiveData
     * combines both, so a reply for one keeps the last value of the other.
     */
    private String mDeviceSerialNumber;
    private String mDeviceIdentifier;
    /**
     * Shared Status that receiveData fills field by field and updateActiveTab posts as a sticky
     * event; it is created in initComponents, before any poll can start.
     */
    private Status mStatusValues;
    private DeviceInformation mDeviceInformation;

    /**
     * Set by the Timer task when it forces a reconnect; disconnected() then reconnects instead of
     * finishing, and receiveGattServices clears it.
     */
    private boolean mReconnecting = false;
    private WaitDialog mReconnectingDialog;
    private WaitDialog mWaitingFirstStatusDialog;
    /**
     * Run of failed recoveries; the stall check and disconnected() both compare its value before
     * incrementing against UPDATE_DEVICE_STATUS_FAIL_RECONNECT_LIMIT, and any reply in receiveData
     * resets it to 0.
     */
    private int mReconnectCount = 0;
    private Dialog mApplyDialog;

    /**
     * A cancelled Timer cannot schedule again, so onResume and onBLEServiceConnected each create a
     * fresh one before starting the poll.
     */
    private Timer mUpdateDeviceStatusTimer = new Timer();
    /**
     * Set only in onBLEServiceConnected after the characteristics map exists, so onResume cannot
     * start polling before the map is built.
     */
    private boolean mUpdateDeviceStatusTimerAllowed = false;
    private boolean mUpdateDeviceStatusTimerRunning = false;
    private int mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_IDLE;   // Flag used to track states
    private boolean mUpdateDeviceStatusStart = false;                   // Flag used to kick off a new update
    private boolean mUpdateDeviceStatusContinuous = false;              // Flag used to continually scan/read status
    private int mUpdateDeviceStatusRequestCount = 0;                // Used to track the number of requests
    private int mUpdateDeviceStatusReceiveCount = 0;                // A debug count used to verify requests and receives are equal

    /**
     * With 500 ms ticks a full pass from IDLE through CURRENT_FAULT_CODE and back to IDLE takes
     * nine ticks, 4.5 s, and sends eight reads when no dialog or command holds it.
     */
    private static final int UPDATE_DEVICE_STATUS_TIMER_INTERVAL = 500;
    /**
     * Poll states. Each non-idle state is named after the read sent just before entering it, and
     * its case sends the next read of the sequence.
     */
    private static final int UPDATE_DEVICE_STATUS_IDLE = 0;
    private static final int UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER = 1;
    private static final int UPDATE_DEVICE_INFORMATION_SERIAL_NUMBER = 2;
    private static final int UPDATE_DEVICE_STATUS_CURRENT_OUTPUT_STATE = 3;
    private static final int UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_SETTING = 4;
    private static final int UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_REMAINING = 5;
    /**
     * Shares the value 5 with UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_REMAINING but is only compared
     * against mReconnectCount and is not a poll state.
     */
    private static final int UPDATE_DEVICE_STATUS_FAIL_RECONNECT_LIMIT = 5;
    private static final int UPDATE_DEVICE_STATUS_CURRENT_VALVE_BOX_TEMPERATURE = 6;
    private static final int UPDATE_DEVICE_STATUS_CUMULATIVE_OPERATIONAL_SECONDS = 7;
    private static final int UPDATE_DEVICE_STATUS_CURRENT_FAULT_CODE = 8;
    /**
     * Gap between counted requests and replies that counts as a stall: 10 reads sent with no reply
     * start recovery on the next tick.
     */
    private static final int UPDATE_DEVICE_STATUS_FAIL_LIMIT = 10;

    private LinearLayout llyTrobleshoot, llySetup;
    private LinearLayout llyTabLeft, llyTabRight, llyBody;
    private TextView txtDeviceName, txtTitle;
    private ImageView imgDeviceStatus;
    private ProgressBar pbBackyardUpdating;

    /**
     * Tab in view; restored from a sticky event in onCreate and onResume and posted again in
     * onPause, so a new instance opens on the same tab.
     */
    private ActiveTab activeTab;
    private BackyardStatusTab statusTab;
    private BackyardDashboardTab dashboardTab;

    /**
     * Sticky event that carries the tab choice across instances of this screen; onPause posts it
     * and a confirmed exit removes it.
     */
    public class ActiveTab {
        public boolean isRightTab = false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_backyard);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sticky events outlive this activity; when missing, a new ActiveTab starts on the status
        // tab and an empty DeviceInformation stands in, so later code uses both without null
        // checks.
        activeTab = EventBus.getDefault().getStickyEvent(ActiveTab.class);
        mDeviceInformation = EventBus.getDefault().getStickyEvent(DeviceInformation.class);

        if(activeTab == null) {
            activeTab = new ActiveTab();
        }

        if(mDeviceInformation == null) {
            mDeviceInformation = new DeviceInformation();
        }

        initComponents();
    }

    /**
     * Binds the views and click handlers, builds both tabs and attaches the one activeTab names;
     * onCreate calls it once, after activeTab and mDeviceInformation are non-null.
     */
    private void initComponents() {
        pbBackyardUpdating = (ProgressBar) findViewById(R.id.pbBackyardUpdating);
        pbBackyardUpdating.setVisibility(View.GONE);

        llyTrobleshoot = (LinearLayout) findViewById(R.id.llyTrobleshoot);
        llyTrobleshoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastInteraction = System.currentTimeMillis();
                mActiveInteraction = false;
                startActivity(new Intent(BackyardActivity.this, TroubleshootActivity.class));
            }
        });

        llySetup = (LinearLayout) findViewById(R.id.llySetup);
        llySetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastInteraction = System.currentTimeMillis();
                mActiveInteraction = false;
                startActivity(new Intent(BackyardActivity.this, SetupActivity.class));
            }
        });

        llyTabLeft = (LinearLayout) findViewById(R.id.llyTabLeft);
        llyTabLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastInteraction = System.currentTimeMillis();
                // A tap on the tab already in view does nothing. The flag must change before
                // updateActiveTab, which chooses the tab to refresh from it.
                if (activeTab.isRightTab) {
                    activeStatusTab();
                    activeTab.isRightTab = false;
                    updateActiveTab();
                    txtTitle.setText(getString(R.string.status));
                }
            }
        });

        llyTabRight = (LinearLayout) findViewById(R.id.llyTabRight);
        llyTabRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastInteraction = System.currentTimeMillis();
                if (!activeTab.isRightTab) {
                    activeDashboardTab();
                    activeTab.isRightTab = true;
                    updateActiveTab();
                    txtTitle.setText(getString(R.string.dashboard));
                }
            }
        });

        llyBody = (LinearLayout) findViewById(R.id.llyBody);
        txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
        txtTitle = (TextView) findViewById(R.id.txtTitle);

        txtDeviceName.setText(mDeviceInformation.getIdentifier());

        if (activeTab.isRightTab)
            txtTitle.setText(getString(R.string.dashboard));
        else
            txtTitle.setText(getString(R.string.status));

        imgDeviceStatus = (ImageView) findViewById(R.id.imgDeviceStatus);

        // Both tabs get this activity as their interaction callback, so their taps arrive in
        // onStatusInteraction and onDashboardInteraction.
        statusTab = new BackyardStatusTab(this, this);
        dashboardTab = new BackyardDashboardTab(this, this);

        statusTab.inflate();
        dashboardTab.inflate();

        mStatusValues = new Status();

        // Attaches the tab restored from the sticky ActiveTab without touching the flag.
        if (activeTab.isRightTab)
            activeDashboardTab();
        else
            activeStatusTab();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restart the update device status timer (if it should be running)
        if(mUpdateDeviceStatusTimerAllowed && !mUpdateDeviceStatusTimerRunning) {
            // Marking the timer running first stops onResume and onBLEServiceConnected from
            // starting a second one. The poll state kept from before the pause stays, and Start
            // only takes effect once the poll reaches IDLE.
            mUpdateDeviceStatusTimerRunning = true;
            mUpdateDeviceStatusTimer = new Timer();
            mUpdateDeviceStatusTimer.scheduleAtFixedRate(new UpdateDeviceStatusTimerTask(), 0, UPDATE_DEVICE_STATUS_TIMER_INTERVAL);
            mUpdateDeviceStatusStart = true;
            mUpdateDeviceStatusContinuous = true;
        }

        // Re-reading the sticky events picks up any DeviceInformation or tab posted since
        // onCreate; a stored DeviceInformation seeds the serial number and identifier that
        // receiveData combines.
        activeTab = EventBus.getDefault().getStickyEvent(ActiveTab.class);
        mDeviceInformation = EventBus.getDefault().getStickyEvent(DeviceInformation.class);

        if(activeTab == null) {
            activeTab = new ActiveTab();
        }

        if(mDeviceInformation == null) {
            mDeviceInformation = new DeviceInformation();
        } else {
            mDeviceSerialNumber = mDeviceInformation.getSerialNumber();
            mDeviceIdentifier = mDeviceInformation.getIdentifier();
        }

        updateActiveTab();

        txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
        txtTitle = (TextView) findViewById(R.id.txtTitle);

        txtDeviceName.setText(mDeviceInformation.getIdentifier());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the selected tab so that onCreate and onResume restore it. A finishing screen
        // leaves it as it is, so a confirmed exit, whose actionOnYes removes it, starts on the
        // status tab next time.
        if (!isFinishing()) {
            EventBus.getDefault().postSticky(activeTab);
        }

        // Stop the UpdateDeviceStatusTimer
        if(mUpdateDeviceStatusTimerRunning) {
            // cancel stops further ticks and purge drops the cancelled task from the queue; the
            // poll state is kept, so onResume continues from the same step.
            mUpdateDeviceStatusTimerRunning = false;
            mUpdateDeviceStatusTimer.cancel();
            mUpdateDeviceStatusTimer.purge();
            mUpdateDeviceStatusStart = false;
            mUpdateDeviceStatusContinuous = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation instead of leaving; this activity is the dialog's callback, so the
        // choice arrives in actionOnYes or actionOnNo.
        new InfoDialog(BackyardActivity.this, getResources().getString(R.string.disconnect_device_title),
                getResources().getString(R.string.device_disconnect), false, true, true, BackyardActivity.this).show();
    }

    /**
     * Ends the screen after an unplanned disconnect or too many failed recoveries, returning
     * RESULT_CANCELED where the confirmed exit in actionOnYes returns RESULT_OK. The stall check
     * calls it from the Timer thread.
     */
    private void finishDisconnected() {
        disconnect();
        setResult(RESULT_CANCELED);
        finish();
    }
    
    private void enableBackyardUpdatingBar() {
        pbBackyardUpdating.setVisibility(View.VISIBLE);
    }

    /**
     * outputStateHandler can call this from the Timer task, so the view change goes through
     * runOnUiThread; the enable side is only called from onStatusInteraction.
     */
    private void disableBackyardUpdatingBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbBackyardUpdating.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void actionOnYes(Dialog dialog) {
        // Removing the sticky ActiveTab makes the next opening start on the status tab.
        dialog.dismiss();

        EventBus.getDefault().removeStickyEvent(ActiveTab.class);

        disconnect();
        setResult(RESULT_OK);

        finish();
    }

    @Override
    public void actionOnNo(Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * Replaces llyBody's content with the dashboard view and swaps the tab backgrounds; it leaves
     * activeTab alone, so callers set the flag themselves.
     */
    private void activeDashboardTab() {
        llyBody.removeAllViews();
        llyBody.addView(dashboardTab.inflate());
        llyTabLeft.setBackgroundResource(R.drawable.tab_left_unsel);
        llyTabRight.setBackgroundResource(R.drawable.tab_right_sel);
    }

    private void activeStatusTab() {
        llyBody.removeAllViews();
        llyBody.addView(statusTab.inflate());
        llyTabLeft.setBackgroundResource(R.drawable.tab_left_sel);
        llyTabRight.setBackgroundResource(R.drawable.tab_right_unsel);
    }

    /**
     * Posts mStatusValues as a sticky event and then calls update on the tab activeTab names, all
     * on the UI thread, since receiveData and outputStateHandler reach it from callbacks and the
     * Timer task.
     */
    private void updateActiveTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtDeviceName.setText(mDeviceInformation.getIdentifier());
                EventBus.getDefault().postSticky(mStatusValues);
                if (!activeTab.isRightTab) {
                    statusTab.update();
                } else {
                    dashboardTab.update();
                }
            }
        });
    }

    /**
     * Shows the error image for a nonzero fault code and the normal image for 0; receiveData calls
     * it on every fault-code reply, even while a command is pending.
     */
    private void updateDeviceStatus(boolean faulted) {
        if (faulted) {
            imgDeviceStatus.setImageResource(R.drawable.dashboard_error);
        } else {
            imgDeviceStatus.setImageResource(R.drawable.dashboard_no_error);
        }
    }

    /**
     * Settles pending output commands against the last reported output state. For each pending
     * command it keeps waiting, or, once the state matches or the dwell has run out, clears that
     * timestamp, hides the progress bar and apply dialog, and shows a failure toast if the state
     * never matched. It runs from receiveData on every output-state reply and from the Timer task
     * while a write is pending.
     */
    private void outputStateHandler() {
        boolean igniterStateCheck = false;
        boolean burnerStateCheck = false;

        if(mIgniterStateUpdatedDelay > 0) {
            // After an on command the expected value is 1, so a report of 1 or 2 passes and 0
            // keeps waiting; after an off command only 0 passes.
            if (((mUpdatedIgniterState == 1) && (mStatusValues.getCurrentOutputState() > 1)) ||
                    (mUpdatedIgniterState == mStatusValues.getCurrentOutputState()))
                igniterStateCheck = true;
            // Still waiting while now - 10000 <= start: for a command sent at t = 1000, a check at
            // t = 5000 waits and one at t = 11001 gives up with the toast.
            if (!igniterStateCheck && (System.currentTimeMillis() - UPDATED_OUTPUT_STATE_DWELL <= mIgniterStateUpdatedDelay)) {
                Logger.debug(TAG, "waiting for igniter state to update...");
            } else {
                disableBackyardUpdatingBar();
                mIgniterStateUpdatedDelay = 0;
                if(UPDATED_OUTPUT_STATE_APPLY_DIALOG_ENABLED) {
                    if(mApplyDialog != null) {
                        mApplyDialog.dismiss();
                    }
                }
                if(!igniterStateCheck) {
                    Logger.error(TAG, "igniter state failed to update");
                    Toast.makeText(this, getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

        if(mBurnerStateUpdatedDelay > 0) {
            // Burner commands need an exact match: after the high command only a report of 2
            // passes, and 1 keeps waiting until the dwell ends.
            if (mUpdatedBurnerState == mStatusValues.getCurrentOutputState())
                burnerStateCheck = true;
            if (!burnerStateCheck && (System.currentTimeMillis() - UPDATED_OUTPUT_STATE_DWELL <= mBurnerStateUpdatedDelay)) {
                Logger.debug(TAG, "waiting for burner state to update...");
            } else {
                disableBackyardUpdatingBar();
                mBurnerStateUpdatedDelay = 0;
                if(UPDATED_OUTPUT_STATE_APPLY_DIALOG_ENABLED) {
                    if(mApplyDialog != null) {
                        mApplyDialog.dismiss();
                    }
                }

                if(!burnerStateCheck) {
                    Logger.error(TAG, "burner state failed to update");
                    Toast.makeText(this, getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The tab refreshes only when neither command is pending; while one is, values that
        // receiveData stores stay unshown until both timestamps clear here.
        if ((mIgniterStateUpdatedDelay == 0) && (mBurnerStateUpdatedDelay == 0)) {
            updateActiveTab();
        }
    }

    @Override
    public void onStatusInteraction(int index) {
        // Burner and device commands are accepted only when the apply dialog is not showing and the
        // current time is past mUserInputDwell plus UPDATED_OUTPUT_STATE_DWELL; taps outside that
        // window are dropped. The two reads are always sent.
        mLastInteraction = System.currentTimeMillis();
        boolean show_dialog = false;
        boolean isDialogShowing = false;

        if(mApplyDialog != null) {
            isDialogShowing = mApplyDialog.isShowing();
        }

        if( (index == BackyardStatusTab.BLE_BURNER_LOW) &&
            isDialogShowing != true &&
            (System.currentTimeMillis() > (mUserInputDwell + UPDATED_OUTPUT_STATE_DWELL)) ) {
            Logger.info(TAG, "setting burner LOW");
            // Raising mBlockBeforeUpdateWrite and jumping the poll to the output-state step stops
            // the Timer task's reads until the write runs one second later, then keeps it
            // re-reading the output state until outputStateHandler settles the command.
            mBlockBeforeUpdateWrite = true;
            mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CURRENT_OUTPUT_STATE;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeCharacteristic(mCharacteristics.get("513b89f9-bf45-4c03-a747-76cd59417ff2"), "00");
                    mBlockBeforeUpdateWrite = false;
                }
            }, 1000);

            enableBackyardUpdatingBar();

            // Burner low expects output state 1; the timestamp starts the 10 s wait in
            // outputStateHandler.
            mUpdatedBurnerState = 1;
            mBurnerStateUpdatedDelay = System.currentTimeMillis();
            // The status tab is told of the command straight away, before the device confirms it;
            // on the dashboard tab nothing is called.
            if (!activeTab.isRightTab) {
                statusTab.burnerLow();
            }

            if(UPDATED_OUTPUT_STATE_APPLY_DIALOG_ENABLED) {
                show_dialog = true;
            }
        } else if( (index == BackyardStatusTab.BLE_BURNER_HIGH) &&
                isDialogShowing != true &&
                (System.currentTimeMillis() > (mUserInputDwell + UPDATED_OUTPUT_STATE_DWELL)) ) {
            Logger.info(TAG, "setting burner HIGH");
            mBlockBeforeUpdateWrite = true;
            mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CURRENT_OUTPUT_STATE;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeCharacteristic(mCharacteristics.get("513b89f9-bf45-4c03-a747-76cd59417ff2"), "01");
                    mBlockBeforeUpdateWrite = false;
                }
            }, 1000);

            enableBackyardUpdatingBar();

            // Burner high expects output state 2, matched exactly.
            mUpdatedBurnerState = 2;
            mBurnerStateUpdatedDelay = System.currentTimeMillis();
            if (!activeTab.isRightTab) {
                statusTab.burnerHigh();
            }

            if(UPDATED_OUTPUT_STATE_APPLY_DIALOG_ENABLED) {
                show_dialog = true;
            }
        } else if( (index == BackyardStatusTab.BLE_DEVICE_ON) &&
                isDialogShowing != true &&
                (System.currentTimeMillis() > (mUserInputDwell + UPDATED_OUTPUT_STATE_DWELL)) ) {
            Logger.info(TAG, "turning ON igniter");
            mBlockBeforeUpdateWrite = true;
            mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CURRENT_OUTPUT_STATE;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeCharacteristic(mCharacteristics.get("ea33afb5-9543-460d-8800-ed4e16e1c0c2"), "01");
                    mBlockBeforeUpdateWrite = false;
                }
            }, 1000);

            enableBackyardUpdatingBar();

            // Igniter on expects 1, and outputStateHandler also accepts higher values; the status
            // tab is told that both igniter and burner went on.
            mUpdatedIgniterState = 1;
            mIgniterStateUpdatedDelay = System.currentTimeMillis();
            if (!activeTab.isRightTab) {
                statusTab.igniterOn();
                statusTab.burnerOn();
            }
            if(UPDATED_OUTPUT_STATE_APPLY_DIALOG_ENABLED) {
                show_dialog = true;
            }
        } else if( (index == BackyardStatusTab.BLE_DEVICE_OFF) &&
                isDialogShowing != true &&
                (System.currentTimeMillis() > (mUserInputDwell + UPDATED_OUTPUT_STATE_DWELL)) ) {
            Logger.info(TAG, "turning OFF igniter");
            mBlockBeforeUpdateWrite = true;
            mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CURRENT_OUTPUT_STATE;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeCharacteristic(mCharacteristics.get("ea33afb5-9543-460d-8800-ed4e16e1c0c2"), "00");
                    mBlockBeforeUpdateWrite = false;
                }
            }, 1000);

            enableBackyardUpdatingBar();

            // Igniter off expects 0; the status tab is told that both igniter and burner went off.
            mUpdatedIgniterState = 0;
            mIgniterStateUpdatedDelay = System.currentTimeMillis();
            if (!activeTab.isRightTab) {
                statusTab.igniterOff();
                statusTab.burnerOff();
            }
            if(UPDATED_OUTPUT_STATE_APPLY_DIALOG_ENABLED) {
                show_dialog = true;
            }
        } else if(index == BackyardStatusTab.BLE_TIME_OFF_DELAY_REMAINING) {
            readCharacteristic(mCharacteristics.get("63e0c71d-f4f1-4390-82ca-3e2e0a42fb45"));
        } else if(index == BackyardStatusTab.BLE_CURRENT_OUTPUT_STATE) {
            readCharacteristic(mCharacteristics.get("66c14260-de98-4b43-955b-2027ecda9b08"));
        }

        // mApplyDialog is replaced on each accepted command; outputStateHandler dismisses whatever
        // it holds when a command settles.
        if(UPDATED_OUTPUT_STATE_APPLY_DIALOG_ENABLED) {
            if (show_dialog) {
                mApplyDialog = new WaitDialog(BackyardActivity.this, "", getResources()
                        .getString(R.string.applying_changes), false);
                mApplyDialog.show();
            }
        }
    }

    @Override
    public void onDashboardInteraction(int index) {
        mLastInteraction = System.currentTimeMillis();

        // Like the status-tab reads, these bypass the poll, so each reply adds to the receive
        // count without a counted request.
        if (index == BackyardDashboardTab.BLE_OPERATION_SECONDS) {
            readCharacteristic(mCharacteristics.get("3d3abbe5-d118-4de3-bcca-320dadea50e4"));
        } else if (index == BackyardDashboardTab.BLE_CURRENT_TEMPERATURE) {
            readCharacteristic(mCharacteristics.get("8bf31381-b7a8-4d48-a9a9-6eb929e854c0"));
        }
    }

    @Override
    void onBLEServiceConnected(ComponentName componentName, IBinder service) {
        // Keys mCharacteristics by lower-case UUID string to match the lower-case literals used
        // for every lookup; a UUID seen in two services keeps the later characteristic. Polling
        // starts only when the service list is non-null.
        Logger.debug(TAG, "onBLEServiceConnected");
        if(mBluetoothLeService != null) {
            List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
            if (gattServices != null) {
                mCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
                for (BluetoothGattService gattService : gattServices) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        mCharacteristics.put(gattCharacteristic.getUuid().toString().toLowerCase(), gattCharacteristic);
                    }
                }

                // Allow the UpdateDeviceStatusTimer and start the first request
                mUpdateDeviceStatusTimerAllowed = true;
                mUpdateDeviceStatusTimerRunning = true;
                mUpdateDeviceStatusTimer = new Timer();
                mUpdateDeviceStatusTimer.scheduleAtFixedRate(new UpdateDeviceStatusTimerTask(), 0, UPDATE_DEVICE_STATUS_TIMER_INTERVAL);
                mUpdateDeviceStatusStart = true;
                mUpdateDeviceStatusContinuous = true;
            }
        }
    }

    @Override
    void onBLEServiceDisconnected(ComponentName componentName) {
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

    @Override
    void disconnected() {
        Logger.debug(TAG, "disconnected");

        // attempt to reconnect if this was unexpected
        if(mReconnecting) {
            if (mReconnectCount++ >= UPDATE_DEVICE_STATUS_FAIL_RECONNECT_LIMIT) {
                finishDisconnected();
            } else {
                reconnect();
            }
        } else {
            finishDisconnected();
        }
    }

    @Override
    void receiveGattServices() {
        Logger.debug(TAG, "receiveGattServices");
        // After a stall-triggered reconnect, arriving services restart the poll from IDLE. The
        // attempt count is reset only by a reply in receiveData, so the limit applies to a run of
        // consecutive failures.
        if(mReconnecting) {
            mReconnecting = false;
            mUpdateDeviceStatusStart = true;
            // This dialog is the one the Timer task shows when recovery begins.
            if(mReconnectingDialog != null) {
                if(mReconnectingDialog.isShowing()) {
                    mReconnectingDialog.dismiss();
                }
            }
        }
    }

    @Override
    void receiveData(String uuid, byte[] data) {
        // Routes each reply by UUID: the two device strings rebuild and post DeviceInformation,
        // numbers go into mStatusValues with the width named in each branch, and the output state
        // goes through outputStateHandler. Each recognised UUID raises the receive count, capped
        // at Integer.MAX_VALUE; an unknown UUID only resets mReconnectCount.
        Logger.debug(TAG, "receiveData - uuid: " + uuid +
                ", name: " + FirePitDevice.lookup(uuid, "<Unknown>") +
                ", data: " + Utils.bytesToHex(data));

        // A reply ends a run of failed reconnects.
        mReconnectCount = 0;

        if("2673efd0-2e1c-4db2-9aed-1592fc1b384c".equals(uuid)) {
            mDeviceSerialNumber = getStringValue(data);

            // Increment receive count and update data
            if (mUpdateDeviceStatusReceiveCount < Integer.MAX_VALUE) {
                mUpdateDeviceStatusReceiveCount++;
            }

            // The new DeviceInformation keeps the stored name and pairs this serial number with
            // the last identifier; posting it sticky lets onResume and later instances read it.
            mDeviceInformation = new DeviceInformation(mDeviceInformation.getName(),
                    mDeviceIdentifier, mDeviceSerialNumber);
            EventBus.getDefault().postSticky(mDeviceInformation);

            // Refreshes wait while a command is pending; outputStateHandler refreshes once both
            // timestamps are 0.
            if ((mIgniterStateUpdatedDelay == 0) && (mBurnerStateUpdatedDelay == 0)){
                updateActiveTab();
            }
        } else if("645e49a6-a4ea-47cc-9013-be024a741f83".equals(uuid)) {
            mDeviceIdentifier = getStringValue(data);

            // Increment receive count and update data
            if (mUpdateDeviceStatusReceiveCount < Integer.MAX_VALUE) {
                mUpdateDeviceStatusReceiveCount++;
            }

            mDeviceInformation = new DeviceInformation(mDeviceInformation.getName(),
                    mDeviceIdentifier, mDeviceSerialNumber);
            EventBus.getDefault().postSticky(mDeviceInformation);

            if ((mIgniterStateUpdatedDelay == 0) && (mBurnerStateUpdatedDelay == 0)){
                updateActiveTab();
            }
        } else if("66c14260-de98-4b43-955b-2027ecda9b08".equals(uuid)) {
            mStatusValues.setCurrentOutputState(getIntValue(data, BluetoothGattCharacteristic.FORMAT_UINT8));

            // Increment receive count and update data
            if (mUpdateDeviceStatusReceiveCount < Integer.MAX_VALUE) {
                mUpdateDeviceStatusReceiveCount++;
            }

            // Output-state replies skip the direct refresh and leave that choice to
            // outputStateHandler.
            outputStateHandler();
        } else if("9c04f7a8-be23-498f-ab2b-bba373b4de9e".equals(uuid)) {
            mStatusValues.setTimeOffDelaySetting(getIntValue(data, BluetoothGattCharacteristic.FORMAT_UINT16));

            // Increment receive count and update data
            if (mUpdateDeviceStatusReceiveCount < Integer.MAX_VALUE) {
                mUpdateDeviceStatusReceiveCount++;
            }

            if ((mIgniterStateUpdatedDelay == 0) && (mBurnerStateUpdatedDelay == 0)){
                updateActiveTab();
            }
        } else if("63e0c71d-f4f1-4390-82ca-3e2e0a42fb45".equals(uuid)) {
            mStatusValues.setTimeOffDelayRemaining(getIntValue(data, BluetoothGattCharacteristic.FORMAT_UINT16));

            // Increment receive count and update data
            if (mUpdateDeviceStatusReceiveCount < Integer.MAX_VALUE) {
                mUpdateDeviceStatusReceiveCount++;
            }

            if ((mIgniterStateUpdatedDelay == 0) && (mBurnerStateUpdatedDelay == 0)){
                updateActiveTab();
            }
        } else if("8bf31381-b7a8-4d48-a9a9-6eb929e854c0".equals(uuid)) {
            // Only the temperature is parsed as signed, so it alone can come out negative.
            mStatusValues.setCurrentValveBoxTemperature(getIntValue(data, BluetoothGattCharacteristic.FORMAT_SINT16));

            // Increment receive count and update data
            if (mUpdateDeviceStatusReceiveCount < Integer.MAX_VALUE) {
                mUpdateDeviceStatusReceiveCount++;
            }

            if ((mIgniterStateUpdatedDelay == 0) && (mBurnerStateUpdatedDelay == 0)){
                updateActiveTab();
            }
        } else if("3d3abbe5-d118-4de3-bcca-320dadea50e4".equals(uuid)) {
            mStatusValues.setCumulativeOperationalSeconds(getIntValue(data, BluetoothGattCharacteristic.FORMAT_UINT32));

            // Increment receive count and update data
            if (mUpdateDeviceStatusReceiveCount <  Integer.MAX_VALUE) {
                mUpdateDeviceStatusReceiveCount++;
            }

            if ((mIgniterStateUpdatedDelay == 0) && (mBurnerStateUpdatedDelay == 0)){
                updateActiveTab();
            }
        } else if("ca42e93c-fd48-4fd7-b2e0-c6d6282e01d7".equals(uuid)) {
            mStatusValues.setCurrentFaultCode(getIntValue(data, BluetoothGattCharacteristic.FORMAT_UINT8));

            // Increment receive count and update data
            if (mUpdateDeviceStatusReceiveCount < Integer.MAX_VALUE) {
                mUpdateDeviceStatusReceiveCount++;
            }

            // Any nonzero fault code shows the error image, whether or not a command is pending.
            updateDeviceStatus(mStatusValues.getCurrentFaultCode() != 0);

            if ((mIgniterStateUpdatedDelay == 0) && (mBurnerStateUpdatedDelay == 0)){
                updateActiveTab();
            }
        }
    }

    @Override
    protected void writeComplete(String uuid, byte[] data) {
        Logger.debug(TAG, "writeComplete - uuid: " + uuid +
                ", data: " + Utils.bytesToHex(data));
    }

    @Override
    protected void scanResult(FirePitDevice device) {
        // Logs only devices not already in mLeDevicesByAddress; nothing here connects.
        if(!mLeDevicesByAddress.containsKey(device.getDevice().getAddress())) {
            Logger.debug(TAG, "scanResult - name: " + device.getName() +
                    ", address: " + device.getDevice().getAddress());
        }
    }

    /**
     * Runs on the Timer thread every 500 ms. Each tick first deals with the first-status dialog
     * and stall recovery, then sends at most one read for the current poll state; view changes go
     * through runOnUiThread.
     */
    private class UpdateDeviceStatusTimerTask extends TimerTask {
        @Override
        public void run() {
            boolean isDialogShowing = false;

            // Close the first application status update dialog
            if((mWaitingFirstStatusDialog != null) && (mWaitingFirstStatusDialog.isShowing()) &&
                    (mUpdateDeviceStatusReceiveCount > 0)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWaitingFirstStatusDialog.dismiss();
                    }
                });
            }

            // If the difference exceeds fail limit, an unidentified issue has happened and resolve
            if((mUpdateDeviceStatusRequestCount - mUpdateDeviceStatusReceiveCount) >= UPDATE_DEVICE_STATUS_FAIL_LIMIT) {
                // Ten requests counted against no replies gives a gap of 10, which meets the
                // limit. With mReconnectCount at 5 before the increment the screen finishes; below
                // that the counters and poll state reset, mReconnecting is set and disconnect
                // leads into disconnected().
                if (mReconnectCount++ >= UPDATE_DEVICE_STATUS_FAIL_RECONNECT_LIMIT) {
                    finishDisconnected();
                } else {
                    // Reset everything and reconnect
                    mUpdateDeviceStatusRequestCount = 0;
                    mUpdateDeviceStatusReceiveCount = 0;
                    mUpdateDeviceStatusStart = false;
                    mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_IDLE;
                    mReconnecting = true;
                    disconnect();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((mWaitingFirstStatusDialog != null) && (mWaitingFirstStatusDialog.isShowing())) {
                                mWaitingFirstStatusDialog.dismiss();
                            }
                            if((mReconnectingDialog != null) && (mReconnectingDialog.isShowing())) {
                                mReconnectingDialog.dismiss();
                            }
                            mReconnectingDialog = new WaitDialog(BackyardActivity.this, "", getResources()
                                    .getString(R.string.completing_negotiation), false);
                            mReconnectingDialog.show();
                        }
                    });

                    // disconnected() override will reconnect
                }
                // Returning skips the poll step for this tick, so no read goes out while the link
                // is being torn down.
                return;
            }

            // Reset the request/receive counters once enough responses have been received during an update
            if((mUpdateDeviceStatusState != UPDATE_DEVICE_STATUS_IDLE) && (mUpdateDeviceStatusReceiveCount >= 60)) {
                // Applies only outside IDLE once 60 replies have arrived, about seven and a half
                // passes of eight reads. Both counters drop to 0 together, so reads still
                // unanswered at that moment no longer count toward the fail limit.
                mUpdateDeviceStatusRequestCount = 0;
                mUpdateDeviceStatusReceiveCount = 0;
            }

            if(mApplyDialog != null) {
                isDialogShowing = mApplyDialog.isShowing();
            }

            // Steps that check isDialogShowing neither read nor advance while the apply dialog
            // shows, so the poll waits in place for the command to settle.
            switch(mUpdateDeviceStatusState) {
                case UPDATE_DEVICE_STATUS_IDLE:
                    if(mUpdateDeviceStatusStart) {
                        mUpdateDeviceStatusStart = false;
                        if(isDialogShowing != true) {
                            readCharacteristic(mCharacteristics.get("645e49a6-a4ea-47cc-9013-be024a741f83"));
                            // The first-status dialog is created at most once per instance, and
                            // only before any request has been counted; the check at the top of
                            // the task dismisses it after the first reply.
                            if((mWaitingFirstStatusDialog == null) && (mUpdateDeviceStatusRequestCount == 0)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWaitingFirstStatusDialog = new WaitDialog(BackyardActivity.this, "", getResources()
                                                .getString(R.string.completing_negotiation), false);
                                        mWaitingFirstStatusDialog.show();
                                    }
                                });
                            }
                            mUpdateDeviceStatusState = UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER;
                            if (mUpdateDeviceStatusRequestCount < Integer.MAX_VALUE) {
                                mUpdateDeviceStatusRequestCount++;
                            }
                        }
                    }
                    break;
                case UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER:
                    if(isDialogShowing != true) {
                        readCharacteristic(mCharacteristics.get("2673efd0-2e1c-4db2-9aed-1592fc1b384c"));
                        mUpdateDeviceStatusState = UPDATE_DEVICE_INFORMATION_SERIAL_NUMBER;
                        if (mUpdateDeviceStatusRequestCount < Integer.MAX_VALUE) {
                            mUpdateDeviceStatusRequestCount++;
                        }
                    }
                    break;
                case UPDATE_DEVICE_INFORMATION_SERIAL_NUMBER:
                    if(isDialogShowing != true) {
                        readCharacteristic(mCharacteristics.get("66c14260-de98-4b43-955b-2027ecda9b08"));
                        mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CURRENT_OUTPUT_STATE;
                        if (mUpdateDeviceStatusRequestCount < Integer.MAX_VALUE) {
                            mUpdateDeviceStatusRequestCount++;
                        }
                    }
                    break;
                case UPDATE_DEVICE_STATUS_CURRENT_OUTPUT_STATE:
                    // Request the time_off_delay_setting if not waiting on a updating of the output state
                    if((mIgniterStateUpdatedDelay == 0) && (mBurnerStateUpdatedDelay == 0)) {
                        readCharacteristic(mCharacteristics.get("9c04f7a8-be23-498f-ab2b-bba373b4de9e"));
                        mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_SETTING;
                    } else if (!mBlockBeforeUpdateWrite){
                        readCharacteristic(mCharacteristics.get("66c14260-de98-4b43-955b-2027ecda9b08"));
                    }

                    // Increment the request count only if a write isn't pending. Attempt to handle requests that get
                    // dropped due to a pending write.
                    if(!mBlockBeforeUpdateWrite && mUpdateDeviceStatusRequestCount < Integer.MAX_VALUE) {
                        mUpdateDeviceStatusRequestCount++;
                    } else {
                        // During the write delay no read goes out, so outputStateHandler runs here
                        // on each tick instead; the dwell can then run out even when no
                        // output-state reply arrives.
                        outputStateHandler();
                    }
                    break;
                case UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_SETTING:
                    if(isDialogShowing != true) {
                        readCharacteristic(mCharacteristics.get("63e0c71d-f4f1-4390-82ca-3e2e0a42fb45"));
                        mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_REMAINING;
                        if (mUpdateDeviceStatusRequestCount < Integer.MAX_VALUE) {
                            mUpdateDeviceStatusRequestCount++;
                        }
                    }
                    break;
                case UPDATE_DEVICE_STATUS_TIME_OFF_DELAY_REMAINING:
                    if(isDialogShowing != true) {
                        readCharacteristic(mCharacteristics.get("8bf31381-b7a8-4d48-a9a9-6eb929e854c0"));
                        mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CURRENT_VALVE_BOX_TEMPERATURE;
                        if (mUpdateDeviceStatusRequestCount < Integer.MAX_VALUE) {
                            mUpdateDeviceStatusRequestCount++;
                        }
                    }
                    break;
                case UPDATE_DEVICE_STATUS_CURRENT_VALVE_BOX_TEMPERATURE:
                    if(isDialogShowing != true) {
                        readCharacteristic(mCharacteristics.get("3d3abbe5-d118-4de3-bcca-320dadea50e4"));
                        mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CUMULATIVE_OPERATIONAL_SECONDS;
                        if (mUpdateDeviceStatusRequestCount < Integer.MAX_VALUE) {
                            mUpdateDeviceStatusRequestCount++;
                        }
                    }
                    break;
                case UPDATE_DEVICE_STATUS_CUMULATIVE_OPERATIONAL_SECONDS:
                    if(isDialogShowing != true) {
                        readCharacteristic(mCharacteristics.get("ca42e93c-fd48-4fd7-b2e0-c6d6282e01d7"));
                        mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CURRENT_FAULT_CODE;
                        if (mUpdateDeviceStatusRequestCount < Integer.MAX_VALUE) {
                            mUpdateDeviceStatusRequestCount++;
                        }
                    }
                    break;
                case UPDATE_DEVICE_STATUS_CURRENT_FAULT_CODE:
                    // No read here; the pass ends. With Continuous set the next tick's IDLE step
                    // starts a new pass, otherwise polling waits in IDLE until something sets
                    // Start.
                    mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_IDLE;
                    if(mUpdateDeviceStatusContinuous) {
                        mUpdateDeviceStatusStart = true;
                    }
                    break;
            }
            // Logs both counters on every tick that reaches this point, so the gap the stall check
            // uses can be followed in the debug log.
            Logger.debug(TAG, "request count: " + String.valueOf(mUpdateDeviceStatusRequestCount) + ", receive count: " + String.valueOf(mUpdateDeviceStatusReceiveCount));
        }
    }
}

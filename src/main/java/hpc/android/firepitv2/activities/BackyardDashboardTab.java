/*
 * Renders a summary of the fire pit from the sticky DeviceInformation and Status events held by
 * EventBus: the device name and serial, the on/off state, the burner level, the remaining
 * off-delay, the temperature and the total run hours. inflate() builds the view, reads the sticky
 * events and renders once. The host then calls update() whenever new state has been posted, and
 * each call re-reads the sticky events instead of keeping an older copy. Missing events are
 * replaced by freshly constructed model objects, so the model references are never null. Tapping
 * the link row opens a web page in another app.
 */
package hpc.android.firepitv2.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.helpers.SharedPref;
import hpc.android.firepitv2.helpers.Utils;
import hpc.android.firepitv2.interfaces.BackyardDashboardCallBack;
import hpc.android.firepitv2.models.DeviceInformation;
import hpc.android.firepitv2.models.Status;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

public class BackyardDashboardTab {
    private static final String TAG = "BackyardDashboardTab";
    private Activity activity;
    private BackyardDashboardCallBack dashboardCallBack;

    public static final int BLE_OPERATION_SECONDS = 0;
    public static final int BLE_CURRENT_TEMPERATURE = 1;

    //sticky object instance
    private DeviceInformation mDeviceInformation;
    /**
     * Replaced on every grabSticky(), so after the first read these point at the latest sticky
     * event of each type or at a default object.
     */
    private Status mStatusValues;

    //[Compnents variables]
    private TextView txtDeviceStatus, txtDeviceName, txtDeviceAddress;
    private TextView txtBurnerStatus, txtTemperature, txtOperSecs;
    private TextView txtTimeRemainingHH, txtTimeRemainingMM;
    private RelativeLayout rlyConnectToUrl;
    private LinearLayout llyBurner, llyTimeOffDelay;
    private ImageView imgDeviceStatus, imgTemp;

    /**
     * Only stores the references; no view exists until inflate() is called, and calling update()
     * before that would reach null view fields.
     */
    public BackyardDashboardTab(Activity activity, BackyardDashboardCallBack dashboardCallBack) {
        this.activity = activity;
        this.dashboardCallBack = dashboardCallBack;
    }

    public View inflate() {
        // Inflated with no parent, so the caller must attach the returned view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.backyard_dashboard_ui, null, false);
        // Order matters: initComponents reads mDeviceInformation, which must be loaded first.
        initVariable();
        initComponents(view);
        return view;
    }

    private void initVariable() {
        grabSticky();
    }

    private void initComponents(View view) {

        rlyConnectToUrl = (RelativeLayout) view.findViewById(R.id.rlyConnectToUrl);
        rlyConnectToUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openURL();
            }
        });

        txtDeviceStatus = (TextView) view.findViewById(R.id.txtDeviceStatus);
        txtBurnerStatus = (TextView) view.findViewById(R.id.txtBurnerStatus);
        txtTemperature = (TextView) view.findViewById(R.id.txtTemperature);
        txtDeviceName = (TextView) view.findViewById(R.id.txtDeviceName);
        txtDeviceName.setText(mDeviceInformation.getIdentifier());
        txtDeviceAddress = (TextView) view.findViewById(R.id.txtDeviceAddress);
        txtDeviceAddress.setText(mDeviceInformation.getSerialNumber());
        txtOperSecs = (TextView) view.findViewById(R.id.txtOperSecs);
        txtTimeRemainingHH = (TextView) view.findViewById(R.id.txtTimeRemainingHH);
        txtTimeRemainingMM = (TextView) view.findViewById(R.id.txtTimeRemainingMM);
        llyTimeOffDelay = (LinearLayout) view.findViewById(R.id.llyTimeOffDelay);
        llyBurner = (LinearLayout) view.findViewById(R.id.llyBurner);
        imgDeviceStatus = (ImageView) view.findViewById(R.id.imgDeviceStatus);
        imgTemp = (ImageView) view.findViewById(R.id.imgTemp);
        // Runs only after every view field above has been looked up, because update() writes to
        // all of them.
        update();
        txtDeviceAddress.setText(mDeviceInformation.getSerialNumber());
    }

    /**
     * Takes the most recent sticky event of each type; if none has been posted, a
     * default-constructed object stands in so the getters still have a target.
     */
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

    /**
     * Re-reads the sticky events and redraws every field. Output state 0 renders as off, with the
     * burner and off-delay rows disabled and dimmed to half alpha. State 1 shows a low burner, and
     * any other non-zero value shows high.
     */
    public void update() {
        grabSticky();
        txtDeviceName.setText(mDeviceInformation.getIdentifier());
        txtDeviceAddress.setText(mDeviceInformation.getSerialNumber());

        if (mStatusValues.getCurrentOutputState() == 0) {

            //device status
            txtDeviceStatus.setText(getString(R.string.off));
            imgDeviceStatus.setImageResource(R.drawable.icon_off);

            //lock the burner renderer
            txtBurnerStatus.setText(getString(R.string.high));
            llyBurner.setEnabled(false);
            llyBurner.setClickable(false);
            llyBurner.setFocusable(false);
            llyBurner.setAlpha(0.5f);

            //lock time remaining
            llyTimeOffDelay.setEnabled(false);
            llyTimeOffDelay.setClickable(false);
            llyTimeOffDelay.setFocusable(false);
            llyTimeOffDelay.setAlpha(0.5f);
            txtTimeRemainingHH.setText("00");
            txtTimeRemainingMM.setText("00");
        } else {
            //render device status
            txtDeviceStatus.setText(getString(R.string.on));
            imgDeviceStatus.setImageResource(R.drawable.icon_on);

            //render burner status
            if (mStatusValues.getCurrentOutputState() == 1) {
                txtBurnerStatus.setText(getString(R.string.low));
            } else {
                txtBurnerStatus.setText(getString(R.string.high));
            }
            //un-lock the burner renderer
            llyBurner.setEnabled(true);
            llyBurner.setClickable(true);
            llyBurner.setFocusable(true);
            llyBurner.setAlpha(1.0f);

            //unlock time renderer
            llyTimeOffDelay.setEnabled(true);
            llyTimeOffDelay.setClickable(true);
            llyTimeOffDelay.setFocusable(true);
            llyTimeOffDelay.setAlpha(1.0f);

            // Split by 60 into hours and minutes, each padded to two digits: 7 gives 00:07, 135
            // gives 02:15, and 0 or -1 gives 00:00.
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

        //temperature
        int t_Unit = SharedPref.getTempUnit(activity);
        // With the Fahrenheit unit selected, the reading is shown as it is. Otherwise it goes
        // through Utils.convertTemp and is printed with one decimal. A zero value, before or after
        // conversion, prints only the unit suffix.
        int temperature = mStatusValues.getCurrentValveBoxTemperature();
        if (t_Unit == SharedPref.FAHRENHEIT) {
            if (temperature != 0) {
                String numText = String.valueOf(temperature);
                txtTemperature.setText(numText + getString(R.string.degree_f));
            } else {
                txtTemperature.setText(getString(R.string.degree_f));
            }
        } else {
            float f = Utils.convertTemp(SharedPref.FAHRENHEIT, temperature);
            if (f != 0) {
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                String newText = decimalFormat.format(f);
                txtTemperature.setText(newText + getString(R.string.degree_c));
            } else {
                txtTemperature.setText(getString(R.string.degree_c));
            }
        }

        // The icon colour compares the raw reading with 184, whichever unit is chosen for display.
        if (temperature <= 184) {
            imgTemp.setImageResource(R.drawable.icon_temp_green);
        } else {
            imgTemp.setImageResource(R.drawable.icon_temp_red);
        }

        //total operation time
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        // Cumulative seconds divided by 3600 give hours to one decimal, so 5400 prints 1.5. The
        // float divisor keeps the fraction, and DecimalFormat uses the default locale's decimal
        // separator.
        txtOperSecs.setText(decimalFormat.format(mStatusValues.getCumulativeOperationalSeconds() / 3600f));
    }

    private void openURL() {
        // Opens the address from the url_link string in whatever app handles ACTION_VIEW;
        // startActivity throws ActivityNotFoundException if no app can.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.url_link)));
        activity.startActivity(i);
    }

    private String getString(int resId) {
        // Resolves through the host activity's resources, so strings follow its current
        // configuration.
        return activity.getResources().getString(resId);
    }
}

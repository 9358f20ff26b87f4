/*
 * Gates the device screen on Bluetooth state. Each onResume creates a BtUtils, initialises
 * Bluetooth and, if it reports on, starts DeviceActivity and finishes this screen. Otherwise a tap
 * on the Bluetooth image rechecks and, if still off, shows an info dialog whose OK callback opens
 * the system Bluetooth settings; coming back from settings runs onResume and the check again. The
 * logout image shows a confirm dialog whose Yes finishes this screen, and the back key is
 * swallowed.
 */
package hpc.android.firepitv2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.btutils.BtUtils;
import hpc.android.firepitv2.dialogs.InfoDialog;
import hpc.android.firepitv2.interfaces.DialogCallBack;
import hpc.android.firepitv2.interfaces.DialogOKCallBack;

import io.fabric.sdk.android.Fabric;

public class HomePageActivity extends Activity implements View.OnClickListener, DialogCallBack, DialogOKCallBack {

    private ImageView imgTurnOn, imgLogout;
    private BtUtils btUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);

        initComponents();
    }

    private void initComponents() {
        imgTurnOn = (ImageView) findViewById(R.id.imgBtOn);
        imgLogout = (ImageView) findViewById(R.id.imgLogout);

        imgTurnOn.setOnClickListener(this);
        imgLogout.setOnClickListener(this);
    }

    /**
     * Initialises bluetooth and returns whether it is on
     */
    private boolean btOn() {
        // A fresh BtUtils replaces the previous one on each call; until onResume or a tap has run
        // this, btUtils is null, which actionOnOK guards against.
        btUtils = new BtUtils(this);
        btUtils.initBluetooth();
        return btUtils.checkBtOn();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (btOn()) {
            startActivity(new Intent(this, DeviceActivity.class));
            // Finishing drops this screen from the back stack, so leaving DeviceActivity does not
            // land here.
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == imgTurnOn) {
            if (!btOn()) {
                new InfoDialog(this, "", getResources().getString(R.string.bt_on_msg), false, false, this).show();
            }
        } else if (view == imgLogout) {
            new InfoDialog(this, getResources().getString(R.string.logout),
                    getResources().getString(R.string.logout_msg), false, true, false, this).show();
        }
    }

    @Override
    public void actionOnYes(Dialog dialog) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void actionOnOK(Dialog dialog) {
        // Bluetooth is checked again because the user may have switched it on while the dialog was
        // open, in which case settings are not opened.
        if ((btUtils != null) && !btUtils.checkBtOn()) {
            openBtSettings();
        }
    }

    @Override
    public void actionOnNo(Dialog dialog) {
        dialog.dismiss();
    }

    private void openBtSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {

    }
}

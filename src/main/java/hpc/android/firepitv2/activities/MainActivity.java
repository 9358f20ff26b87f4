/*
 * Passcode screen shown before the home page. onResume applies the stored language, inflates the
 * layout, wires the views and then hides the confirm field when a key is already stored. On
 * Continue, a first-time user must enter the same key twice, at least six characters after
 * trimming, and it is stored. A returning user's single entry must match the stored key exactly.
 * Either success goes through startHomePageActivity, which ensures a device identifier, starts
 * logging per the stored flags and opens HomePageActivity. Picking a language repeats the onResume
 * inflate-and-wire sequence, and the checkbox writes both logging flags.
 */
package hpc.android.firepitv2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.dialogs.CustomInfoDialog;
import hpc.android.firepitv2.dialogs.InfoDialog;
import hpc.android.firepitv2.helpers.LocaleHandler;
import hpc.android.firepitv2.helpers.SharedPref;
import hpc.android.firepitv2.helpers.Utils;
import hpc.android.firepitv2.interfaces.DialogCallBack;
import hpc.android.firepitv2.log.Logger;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;

public class MainActivity extends Activity implements View.OnClickListener, DialogCallBack, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    private InfoDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // The title feature must be requested before any setContentView, which here only happens
        // later in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    // layout components
    private Button btnContinue;
    private EditText edtEnterKey, edtConfirmKey;
    private TextView txtForgotSecKey, txtPrivacyPolicy;
    private RelativeLayout rlyLanguage;
    private TextView txtLanguage, txtHeading;
    private ImageView imgInfo;
    private AppCompatCheckBox cbLoggingEnabled;

    /**
     * The two status fields are 1 while the matching key field has text and 0 when it is empty,
     * and they gate the clear-cross tap in onTouch; languageCode is an index into
     * R.array.languages.
     */
    private int enterKeyStatus = 0, confirmKeyStatus = 0, languageCode;

    // init components
    private void initComponents() {
        // edittext
        edtEnterKey = (EditText) findViewById(R.id.edtEnterKey);
        edtConfirmKey = (EditText) findViewById(R.id.edtConfirmKey);
        enterKeyStatus = confirmKeyStatus = 0; // the new fields start empty
        addClearCross(edtEnterKey);
        addClearCross(edtConfirmKey);
        // imageview
        imgInfo = (ImageView) findViewById(R.id.imgInfo);
        imgInfo.setOnClickListener(this);
        // button
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);
        // layouts
        rlyLanguage = (RelativeLayout) findViewById(R.id.rlyLanguage);
        rlyLanguage.setOnClickListener(this);
        // textviews
        txtLanguage = (TextView) findViewById(R.id.txtLanguage);
        txtHeading = (TextView) findViewById(R.id.txtHeading);
        txtForgotSecKey = (TextView) findViewById(R.id.txtForgotSecurityKey);
        txtForgotSecKey.setOnClickListener(this);
        txtPrivacyPolicy = (TextView) findViewById(R.id.txtPrivacyPolicy);
        txtPrivacyPolicy.setOnClickListener(this);
        // checkbox
        cbLoggingEnabled = (AppCompatCheckBox) findViewById(R.id.cbLoggingEnabled);
        cbLoggingEnabled.setOnCheckedChangeListener(this);
        // The listener is attached first, so restoring a stored true here fires onCheckedChanged,
        // which also copies the Loggly flag into the Crashlytics flag.
        cbLoggingEnabled.setChecked(SharedPref.getLogglyEnabled(this));
    }

    // The cross shows while a key field has text, and onTouch clears the field when it is tapped.
    private void addClearCross(final EditText field) {
        field.setOnTouchListener(this);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text gives status 1, which puts the cross in the right-hand compound
                // drawable slot (index 2); an empty field removes it.
                int status = s.length() == 0 ? 0 : 1;
                field.setCompoundDrawablesWithIntrinsicBounds(0, 0, status == 1 ? R.drawable.icon_cross : 0, 0);
                // Only the two key fields are passed to addClearCross, so anything other than
                // edtEnterKey is treated as the confirm field.
                if (field == edtEnterKey) enterKeyStatus = status;
                else confirmKeyStatus = status;
            }
        });
    }

    private void refreshComponents() {
        txtLanguage.setText(LocaleHandler.getLanguageByCode(this, languageCode));
        // Any stored value other than the PASSCODE_DISABLE marker means a key exists, so the
        // screen switches to single-entry mode.
        if (!SharedPref.getPasscode(this).equals(SharedPref.PASSCODE_DISABLE)) {
            edtConfirmKey.setVisibility(View.GONE);
            txtHeading.setText(getResources().getString(R.string.enter_sec_key));
            imgInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The status check ensures the cross drawable is present, since getCompoundDrawables()[2]
        // is null without it.
        if (view == edtEnterKey && enterKeyStatus == 1) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // A release counts as a tap on the cross when it lands within twice the icon width
                // of the field's right edge, e.g. right 1000 and icon width 48 accept x from 904.
                if (motionEvent.getRawX() >= (edtEnterKey.getRight() - 2 * edtEnterKey.getCompoundDrawables()[2].getBounds().width())) {
                    edtEnterKey.setText("");
                }
            }
        } else if (view == edtConfirmKey && confirmKeyStatus == 1) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (motionEvent.getRawX() >= (edtConfirmKey.getRight() - 2 * edtConfirmKey.getCompoundDrawables()[2].getBounds().width())) {
                    edtConfirmKey.setText("");
                }
            }
        }
        // Returning false lets the EditText still handle the touch itself, for focus and cursor
        // placement.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The locale is set before the layout is inflated, so its strings resolve in the chosen
        // language; because inflation happens on every resume, initComponents rebinds all views
        // each time.
        languageCode = SharedPref.getLanguage(this);
        LocaleHandler.setLocal(this, languageCode);
        setContentView(R.layout.activity_main);

        initComponents();
        refreshComponents();
    }

    @Override
    public void onClick(View view) {
        if (view == btnContinue) {
            // Keys are trimmed, so leading or trailing spaces are neither checked nor stored.
            String enterKey = edtEnterKey.getText().toString().trim();
            String confirmKey = edtConfirmKey.getText().toString().trim();
            if (SharedPref.getPasscode(this).equals(SharedPref.PASSCODE_DISABLE)) { // if user enter code for first time
                if ((enterKey.length() == 0) && (confirmKey.length() == 0)) {
                    showDialog(getResources().getString(R.string.blank_fields), false);
                } else if (enterKey.length() == 0) {
                    showDialog(getResources().getString(R.string.enter_key_msg), false);
                } else if (confirmKey.length() == 0) {
                    showDialog(getResources().getString(R.string.confirm_key), false);
                } else if (enterKey.length() >= 6 && confirmKey.length() >= 6) {
                    if (!enterKey.equals(confirmKey)) {
                        showDialog(getResources().getString(R.string.key_confirm_key_same), false);
                    } else {
                        // The trimmed key replaces the disable marker, so the next
                        // refreshComponents switches to single-entry mode.
                        SharedPref.setPasscode(MainActivity.this, enterKey); // store secret key
                        edtEnterKey.setText("");
                        edtConfirmKey.setText("");

                        startHomePageActivity();
                    }
                } else {
                    showDialog(getResources().getString(R.string.enter_six_digit_passcode), false);
                }

            } else { // passcode has already been set

                if (enterKey.length() == 0)
                    showDialog(getResources().getString(R.string.enter_key_msg), false);
                else if (enterKey.length() < 6)
                    showDialog(getResources().getString(R.string.enter_six_digit_passcode), false);
                else if (!enterKey.equals(SharedPref.getPasscode(this)))
                    showDialog(getResources().getString(R.string.enter_correct_passcode), false);
                else {
                    edtEnterKey.setText("");
                    startHomePageActivity();
                }
            }
        } else if (view == rlyLanguage) {
            createLanguageList();
        } else if (view == imgInfo) {
            new CustomInfoDialog(this, getString(R.string.message),
                    getString(R.string.alpha_numeric_msg), true, true, true, null).show();
        } else if (view == txtForgotSecKey) {
            new InfoDialog(this, getResources().getString(R.string.forgot_sec_key_title),
                    getResources().getString(R.string.forgot_sec_key_message), true, true, false, this).show();
        } else if (view == txtPrivacyPolicy) {
            Utils.launchPrivacyPolicy(this);
        }
    }

    private void showDialog(String string, boolean btnVisible) {
        // Each error replaces the dialog field with a new InfoDialog that calls back into this
        // activity.
        dialog = new InfoDialog(MainActivity.this, getResources().getString(R.string.error), string, true, true, btnVisible, MainActivity.this);
        dialog.show();
    }

    /**
     * Error and forgot-key dialogs need no action on Yes or No beyond what InfoDialog does itself.
     */
    @Override
    public void actionOnYes(Dialog dialog) {

    }

    @Override
    public void actionOnNo(Dialog dialog) {

    }

    /**
     * This functions creates language list
     */
    private void createLanguageList() {
        final String[] languages = getResources().getStringArray(R.array.languages);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.language))
                .setItems(languages, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        txtLanguage.setText(languages[which]);
                        // The list position is stored as the language code, so the order of
                        // R.array.languages must match the codes LocaleHandler expects.
                        languageCode = which;
                        SharedPref.setLanguage(MainActivity.this, languageCode);
                        LocaleHandler.setLocal(MainActivity.this, languageCode);
                        // Re-inflating discards the old views, so initComponents and
                        // refreshComponents must run again to rebind listeners and reapply mode
                        // and language text.
                        setContentView(R.layout.activity_main);
                        initComponents();
                        refreshComponents();
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * This functions launches the next activity i.e HomePageActivity
     */
    private void startHomePageActivity() {
        // if unique id is empty, generate a unique identifier for the user
        String identifier = SharedPref.getDeviceIdentifier(this);
        // The identifier is generated once, persisted and reused on every later successful entry.
        if (identifier == null || identifier.isEmpty()) {
            identifier = UUID.randomUUID().toString();
            SharedPref.setDeviceIdentifier(this, identifier);
        }

        // check whether user has enabled logging or not
        boolean isCrashlyticsEnabled = SharedPref.getCrashlyticsEnabled(this);
        boolean isLogglyEnabled = SharedPref.getLogglyEnabled(this);

        // init crashlytics and loggly if user has enabled the logging
        if (isCrashlyticsEnabled) {
            Logger.initCrashlytics();
        }
        if (isLogglyEnabled) {
            Logger.initLoggly();
        }
        // if both of them are enabled, then set user identifier
        if (isCrashlyticsEnabled && isLogglyEnabled) {
            // The identifier is attached only when both loggers are enabled; the checkbox always
            // writes both flags with the same value.
            Logger.setUserIdentifier(identifier);
        }

        // This screen is not finished, so HomePageActivity's logout returns here, where onResume
        // rebuilds the screen with cleared fields.
        startActivity(new Intent(MainActivity.this, HomePageActivity.class));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // One checkbox drives both the Crashlytics and Loggly flags, which startHomePageActivity
        // reads on the next successful entry.
        SharedPref.setCrashlyticsEnabled(this, isChecked);
        SharedPref.setLogglyEnabled(this, isChecked);
    }
}

/*
 * Shows a fire pit's troubleshooting data over Bluetooth LE: the identifier, valve box
 * temperature, cumulative run hours and the fault stored in a chosen log record. Once the BLE
 * service connects, a Timer task issues one characteristic read every 500 ms. Replies come back
 * through receiveData, which stores the values, reposts them as sticky EventBus events and calls
 * update or updateError to refresh the views. Picking an entry from the error list starts a
 * separate Handler-driven state machine: it writes the wanted record index, polls until the device
 * reports that index, then reads the record text. onPause stops the status timer, and onResume
 * restarts it only after the first connection.
 */
package hpc.android.firepitv2.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.ble.FirePitDevice;
import hpc.android.firepitv2.dialogs.WaitDialog;
import hpc.android.firepitv2.helpers.LocaleHandler;
import hpc.android.firepitv2.helpers.SharedPref;
import hpc.android.firepitv2.helpers.Utils;
import hpc.android.firepitv2.log.Logger;
import hpc.android.firepitv2.models.DeviceInformation;
import hpc.android.firepitv2.models.Status;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Builds on BLEActivity, whose readCharacteristic, writeCharacteristic, mCharacteristics and value
 * helpers carry all device traffic here.
 */
public class TroubleshootActivity extends BLEActivity
{
    private static final String TAG = TroubleshootActivity.class.getSimpleName();

    /**
     * Loaded from the sticky EventBus event in initVariable, and replaced by a new instance each
     * time the identifier characteristic arrives.
     */
    private DeviceInformation mDeviceInformation;
    /**
     * receiveData changes this one Status object in place and reposts it, so temperature and
     * operating seconds stay on the same instance.
     */
    private Status mStatusValues;

    private TextView txtDeviceName;
    private TextView txtIdentifierName;
    private TextView txtOperSecs;
    private TextView txtTemperature;
    private TextView txtTemperatureUnit;
    private TextView txtErrorCode;
    private TextView txtErrorMsg;
    private TextView txtFaultCode;
    private TextView txtFirePitUsedFor;
    private TextView txtTemperatureTitle;
    private RelativeLayout rlyErrorCodeList;
    private RelativeLayout rlyConnectToUrl;

    /**
     * Parallel arrays built by update. arrErrorText holds the 1-based labels shown in the list,
     * and arrErrorCode holds the device record index at the same position.
     */
    private String[] arrErrorCode;
    private String[] arrErrorText;
    /**
     * Holds the two-character prefix of the last parsed record. getHoursFromHexadDecimal sets it
     * as a side effect, and updateError reads it right after to pick an errMsg entry.
     */
    private String filteredErrorCode;

    /**
     * Indexed by the record's leading two digits, 0 to 10, so its eleven entries line up with the
     * eleven prefixes that isValidEntry accepts.
     */
    private String[] errMsg = {"Cycled power", "Ignition fault", "Over temperature detected",
            "Thermocouple error","Hardware fault call for service","Flame at startup",
            "Igniter open call for service","Broken link call for service","Cycled power",
            "Cycled power","Board fault call for service"};

    /**
     * Returns the record's first three tokens followed by the fourth token, read as hexadecimal
     * seconds and shown as hours with one decimal. Example: "03 1A 2B 0E10" gives 0x0E10 = 3600 s,
     * which is 1.0 h, so the result is "03 1A 2B 1.0 Hrs" and filteredErrorCode becomes "03".
     * Fewer than four tokens, or a fourth token that is not hex, throws an exception, which
     * updateError catches.
     */
    private String getHoursFromHexadDecimal(String code){
        if(code==null) return null;
        String s[] = code.split(" ");
        String strNum="";
        String faultCode = "";
        if((s!=null) && (s.length > 0) ) {
            strNum = s[3];
            faultCode = s[0]+" "+s[1]+" "+s[2];
            filteredErrorCode = s[0].substring(0,2 );
        }

        // The token is parsed as a signed 32-bit hex int, so a value above 7FFFFFFF throws
        // NumberFormatException before the widening to long.
        Long num = Integer.valueOf(strNum, 16).longValue();
        float hours = ((float) num)/ 3600;
        // String.format without a locale uses the default locale, so the decimal separator follows
        // the device language.
        String result = String.format("%.1f", hours);
        return faultCode+" "+result+" Hrs";
    }

    /**
     * Returns true when the trimmed text begins with any two-digit prefix from 00 through 10. Any
     * other start, such as 11 or a letter, leads updateError to show the cycled power string.
     */
    private boolean isValidEntry(String code){
        if(code.trim().startsWith("00")||code.trim().startsWith("01")||code.trim().startsWith("02")||code.trim().startsWith("03")||code.trim().startsWith("04")||
                code.trim().startsWith("05")||code.trim().startsWith("06")||code.trim().startsWith("07")||code.trim().startsWith("08")||code.trim().startsWith("09")||code.trim().startsWith("10") ){
            return true;
        } else {
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        Fabric.with(this, new Crashlytics());
        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.activity_troubleshoot );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        // initVariable must run first, because initComponents and the update call inside it read
        // mDeviceInformation and mStatusValues.
        initVariable();
        initComponents();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The allowed flag is set only in onBLEServiceConnected, once mCharacteristics exists. So
        // the first resume never starts the timer, and later resumes restart it after onPause
        // stopped it.
        if( mUpdateDeviceStatusTimerAllowed && !mUpdateDeviceStatusTimerRunning )
        {
            mUpdateDeviceStatusTimerRunning = true;
            mUpdateDeviceStatusTimer = new Timer();
            mUpdateDeviceStatusTimer.scheduleAtFixedRate( new UpdateDeviceStatusTimerTask(), 0, UPDATE_DEVICE_STATUS_TIMER_INTERVAL );
            // Setting start makes the idle state begin a read cycle on the first tick.
            // mUpdateDeviceStatusState is not reset, so a cycle cut short by onPause carries on
            // from its last step.
            mUpdateDeviceStatusStart = true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if( mUpdateDeviceStatusTimerRunning)
        {
            mUpdateDeviceStatusTimerRunning = false;
            // A cancelled Timer cannot be scheduled again, which is why onResume and
            // onBLEServiceConnected each create a new one.
            mUpdateDeviceStatusTimer.cancel();
            mUpdateDeviceStatusTimer.purge();
            mUpdateDeviceStatusStart = false;
        }
    }

    private void initComponents()
    {
        txtDeviceName = (TextView) findViewById( R.id.txtDeviceName );
        txtIdentifierName = (TextView) findViewById( R.id.txtIdentifierName );
        txtDeviceName.setText( mDeviceInformation.getIdentifier() );
        txtIdentifierName.setText( mDeviceInformation.getIdentifier() );

        rlyErrorCodeList = (RelativeLayout) findViewById(R.id.rlyErrorCodeList);
        rlyErrorCodeList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLastInteraction = System.currentTimeMillis();

                // The arrays are null until update has seen available records, and empty when the
                // latest index is below ERROR_NUMBER. In both cases the tap opens nothing.
                if (arrErrorText != null && arrErrorText.length > 0) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(TroubleshootActivity.this);
                    builder.setTitle(getResources().getString(R.string.error_list));
                    builder.setItems(arrErrorText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (arrErrorCode != null && arrErrorCode.length > 0){
                                // Maps the chosen position back to a device record index. With
                                // records 10 to 12 listed, picking the second label "2" requests
                                // index 11.
                                int errorCode = Integer.parseInt(arrErrorCode[which]);
                                txtErrorCode.setText(arrErrorText[which]);
                                mRequestedIndex = errorCode;
                                // mRequestedIndex is set just before this post because the
                                // runnable's idle step encodes it into the bytes it writes.
                                mRetrievalHandler.postDelayed( mRetrievalRunnable, RETRIEVAL_TIMER_INTERVAL );
                                // The runnable dismisses this dialog, either after the data read
                                // or when retries run out.
                                mRetrievalDialog = new WaitDialog(TroubleshootActivity.this, "", getResources().getString(R.string.retrieving_error), false);
                                mRetrievalDialog.show();
                            }
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog dialog;
                    dialog = builder.create();
                    final ListView listView = dialog.getListView();
                    // Posting delays the scroll until the list has been laid out. It then selects
                    // the last label, which stands for the highest record index.
                    listView.post(new Runnable()
                    {
                        public void run()
                        {
                            listView.setSelection(arrErrorText.length-1);
                        }
                    });
                    dialog.show();
                }
            }
        });

        txtOperSecs = (TextView) findViewById( R.id.txtOperSecs );
        txtTemperature = (TextView) findViewById( R.id.txtTemperature );
        txtTemperatureUnit = (TextView) findViewById( R.id.txtTemperatureUnit );
        txtErrorCode = (TextView) findViewById( R.id.txtErrorCode );
        txtErrorMsg = (TextView) findViewById( R.id.txtErrorMsg );
        txtFaultCode = (TextView) findViewById( R.id.txtFaultCode );
        txtFirePitUsedFor = (TextView) findViewById( R.id.txtFirePitUsedFor );
        txtTemperatureTitle = (TextView) findViewById( R.id.txtTemperatureTitle );
        rlyConnectToUrl = (RelativeLayout) findViewById( R.id.rlyConnectToUrl );
        rlyConnectToUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openURL();
            }
        });

        // Spanish text gets two lines for both titles; every other language gets one.
        if(LocaleHandler.isLanguageCodeSpanish()){
            txtFirePitUsedFor.setLines(2);
            txtTemperatureTitle.setLines(2);
        }else{
            txtFirePitUsedFor.setLines(1);
            txtTemperatureTitle.setLines(1);
        }

        // Must come after the findViewById calls above, since update writes to all of those views.
        update();
    }

    private void openURL() {
        mActiveInteraction = false;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.url_link)));
        startActivity(i);
    }

    private void initVariable()
    {
        // getStickyEvent gives null when nothing has been posted yet. The default objects stop the
        // later getter calls from failing on null.
        mDeviceInformation = EventBus.getDefault().getStickyEvent( DeviceInformation.class );
        if( mDeviceInformation == null )
        {
            mDeviceInformation = new DeviceInformation();
        }

        mStatusValues = EventBus.getDefault().getStickyEvent( Status.class );
        if( mStatusValues == null )
        {
            mStatusValues = new Status();
        }
    }

    /**
     * Redraws the identifier, hours and temperature from the cached values, rebuilds the error
     * list arrays, then refreshes the fault fields through updateError. It is called from
     * initComponents, after each identifier, temperature or seconds reply, and whenever the latest
     * log index grows.
     */
    private void update()
    {
        txtDeviceName.setText(  mDeviceInformation.getIdentifier() );
        txtIdentifierName.setText(  mDeviceInformation.getIdentifier() );
        DecimalFormat df = new DecimalFormat("0.0");
        // Shows seconds as hours with one decimal; for example, 5400 becomes 1.5.
        txtOperSecs.setText( df.format( ((float) mStatusValues.getCumulativeOperationalSeconds())/3600 ) );

        int nUnit = SharedPref.getTempUnit(this);
        int nTemp = mStatusValues.getCurrentValveBoxTemperature();
        // FAHRENHEIT shows the raw value with the Fahrenheit label. Any other unit shows
        // Utils.convertTemp(FAHRENHEIT, nTemp) with one decimal and the Celsius label.
        if (nUnit == SharedPref.FAHRENHEIT)
        {
            // A reading of zero leaves the previous number on screen and only sets the unit label.
            if (nTemp != 0)
            {
                txtTemperature.setText(String.valueOf(nTemp));
                txtTemperatureUnit.setText(getString(R.string.degree_f));
            }
            else
                txtTemperatureUnit.setText(getString(R.string.degree_f));
        }
        else
        {
            float fC = Utils.convertTemp(SharedPref.FAHRENHEIT, nTemp);
            if (fC != 0)
            {
                DecimalFormat temperatureFormat = new DecimalFormat("0.0");
                String t = temperatureFormat.format(fC);
                txtTemperature.setText(t);
                txtTemperatureUnit.setText(getString(R.string.degree_c));
            }
            else
                txtTemperatureUnit.setText(getString(R.string.degree_c));
        }

        // With no available records, the arrays keep whatever they held, which is null at first.
        // Otherwise there is one entry for each index from ERROR_NUMBER up to mLocalIndex. For
        // mLocalIndex 12, len = 12 - 10 + 1 = 3, giving labels "1","2","3" and codes
        // "10","11","12".
        if(mAvailableRecords > 0){
            if(mLocalIndex >= ERROR_NUMBER) {
                int len = ((mLocalIndex - ERROR_NUMBER)+1);
                arrErrorCode = new String[len];
                this.arrErrorText = new String[len];
                for(int i=1; i<=len; i++){
                    arrErrorText[i-1] = String.valueOf(i);
                    arrErrorCode[i-1] = String.valueOf((ERROR_NUMBER+(i-1)));

                }
            } else {
                this.arrErrorCode = new String[0];
                this.arrErrorText = new String[0];

            }

        }
        updateError();


    }

    /**
     * Fills the fault fields from mCurrentData, the last record text read from the device. Empty
     * text clears both fields, and so does any parse failure. Text without an accepted prefix
     * shows the cycled power string. The errMsg lookup depends on the getHoursFromHexadDecimal
     * call just before it having set filteredErrorCode.
     */
    private void updateError(){
        if(!mCurrentData.isEmpty()) {
            try {
                String errorText = getHoursFromHexadDecimal(mCurrentData);

                if(isValidEntry(errorText)){

                    txtFaultCode.setText(errorText);

                    // These early returns keep the previous text in txtErrorMsg, even though the
                    // fault code line has already been updated.
                    if(filteredErrorCode == null) return;

                    if(!(filteredErrorCode.trim().length() > 0)) return;

                    try {
                        // A prefix such as "03" parses to 3 and selects "Thermocouple error". A
                        // prefix that is not a number throws, and the message stays unchanged.
                        int index = Integer.parseInt(filteredErrorCode );
                        txtErrorMsg.setText(errMsg[index]);

                    } catch(Exception e){
                    }

                } else {
                    txtFaultCode.setText(getString(R.string.cycled_power));
                    txtErrorMsg.setText("");
                }

            } catch(Exception e){
                txtFaultCode.setText("");
                txtErrorMsg.setText("");
            }
        } else {
            txtFaultCode.setText("");
            txtErrorMsg.setText("");
        }
    }

    /**
     * States of mRetrievalRunnable, one step per 500 ms tick: idle writes the index, then the
     * index is read, then it is compared or retried, then the data step finishes.
     */
    private static final int RETRIEVAL_CURRENT_LOG_RECORD_DATA = 3;
    private static final int RETRIEVAL_CURRENT_LOG_RECORD_INDEX = 2;
    private static final int RETRIEVAL_REQUESTED_LOG_RECORD_INDEX = 1;
    private static final int RETRIEVAL_IDLE = 0;

    /**
     * The highest latest-log index seen so far. Only the available-records branch of receiveData
     * changes it, and only upward.
     */
    private int mLocalIndex = 0;
    private int mLatestIndex = 0;
    /**
     * The record count the device reports. update builds the list only when this is above zero.
     */
    private int mAvailableRecords = 0;

    /**
     * The record index chosen in the list. It is written to the device and then compared with
     * mCurrentIndex, the index the device reports back.
     */
    private int mRequestedIndex = 0;
    private int mCurrentIndex = 0;
    private String mCurrentData = "";

    private Timer mUpdateDeviceStatusTimer = new Timer();
    private boolean mUpdateDeviceStatusTimerAllowed = false;
    private boolean mUpdateDeviceStatusTimerRunning = false;
    /**
     * The current step of UpdateDeviceStatusTimerTask. It changes on the Timer thread, one step
     * per tick.
     */
    private int mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_IDLE;
    private boolean mUpdateDeviceStatusStart = false;
    /**
     * When true, the cycle starts again after its last step. It is initialised true and no code in
     * this class assigns it.
     */
    private boolean mUpdateDeviceStatusContinuous = true;

    private static final int UPDATE_DEVICE_STATUS_IDLE = 0;
    private static final int UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER = 1;
    private static final int UPDATE_DEVICE_STATUS_CURRENT_VALVE_BOX_TEMPERATURE = 2;
    private static final int UPDATE_DEVICE_STATUS_CUMULATIVE_OPERATIONAL_SECONDS = 3;
    private static final int UPDATE_LOG_RETRIEVAL_INDEX_OF_LATEST_LOG_RECORD = 4;
    private static final int UPDATE_LOG_RETRIEVAL_NUMBER_OF_AVAILABLE_LOG_RECORDS = 5;
    private static final int UPDATE_DEVICE_STATUS_TIMER_INTERVAL = 500;
    private static final int RETRIEVAL_TIMER_INTERVAL = 500;
    /**
     * Divided by RETRIEVAL_TIMER_INTERVAL, this allows 5000 / 500 = 10 index checks before the
     * retrieval gives up.
     */
    private static final int RETRIEVAL_REQUEST_TIMEOUT = 5000;
    private Dialog mRetrievalDialog;
    private int mRetrievalState = RETRIEVAL_IDLE;
    private int mRetrievalRequestTimeoutCount = 0;
    /**
     * Created during construction on the main thread, so the runnable, its dialog calls and its
     * Toast all run there.
     */
    private Handler mRetrievalHandler = new Handler();
    private static final int ERROR_NUMBER = 10;
    /**
     * Kept in a field so that retries resend the same two bytes written in the idle step.
     */
    private byte[] mRequestedIndexData;

    private Runnable mRetrievalRunnable = new Runnable() {
        @Override
        public void run() {
            switch (mRetrievalState) {
                case RETRIEVAL_IDLE: {
                    mRetrievalRequestTimeoutCount = 0;
                    mRequestedIndexData = new byte[2];
                    // Little-endian, low byte then high byte: index 258 (0x0102) becomes {0x02,
                    // 0x01}. Only the low 16 bits are sent.
                    mRequestedIndexData[0] = ((byte) ((mRequestedIndex & 0x000000ff)));
                    mRequestedIndexData[1] = ((byte) ((mRequestedIndex & 0x0000ff00) >> 8));
                    writeCharacteristic(mCharacteristics.get("7dcc212c-34d5-4804-b9e8-0bb36fcfb172"), mRequestedIndexData);
                    mRetrievalState = RETRIEVAL_REQUESTED_LOG_RECORD_INDEX;
                    mRetrievalHandler.postDelayed(this, RETRIEVAL_TIMER_INTERVAL);
                }
                break;
                case RETRIEVAL_REQUESTED_LOG_RECORD_INDEX: {
                    // Reads the index the device currently points at. receiveData stores the reply
                    // in mCurrentIndex before the next tick checks it.
                    readCharacteristic(mCharacteristics.get("e8d14f68-91b1-450d-a1b1-e3dcdea8e0b0"));
                    mRetrievalState = RETRIEVAL_CURRENT_LOG_RECORD_INDEX;
                    mRetrievalHandler.postDelayed(this, RETRIEVAL_TIMER_INTERVAL);
                }
                break;
                case RETRIEVAL_CURRENT_LOG_RECORD_INDEX: {
                    // This matches only once a reply carrying the written index has come through
                    // receiveData.
                    if (mCurrentIndex == mRequestedIndex) {
                        Logger.info(TAG, "requested record data has synchronized!");
                        readCharacteristic(mCharacteristics.get("f97fcb68-b2d2-422e-ac16-46a43e3fe470"));
                        mRetrievalState = RETRIEVAL_CURRENT_LOG_RECORD_DATA;
                        mRetrievalHandler.postDelayed(this, RETRIEVAL_TIMER_INTERVAL);
                    } else {
                        if (mRetrievalRequestTimeoutCount < RETRIEVAL_REQUEST_TIMEOUT / RETRIEVAL_TIMER_INTERVAL) {
                            String logEntryUUID = "e8d14f68-91b1-450d-a1b1-e3dcdea8e0b0";
                            // The first check only reads again. Each later check rewrites the
                            // index, waits 250 ms on the main thread, then reads.
                            if( mRetrievalRequestTimeoutCount > 0 )
                            {
                                writeCharacteristic(mCharacteristics.get("7dcc212c-34d5-4804-b9e8-0bb36fcfb172"), mRequestedIndexData);
                                try { Thread.sleep( 250 ); } catch( InterruptedException e ) { Logger.error( TAG, e.getMessage() ); }
                                readCharacteristic( mCharacteristics.get( logEntryUUID ) );
                            }
                            else
                            {
                                readCharacteristic( mCharacteristics.get( logEntryUUID ) );
                            }
                            // The post-increment logs the old count, then counts this attempt.
                            Logger.debug(TAG, "waiting for requested data to synchronize... (" + String.valueOf(mRetrievalRequestTimeoutCount++) + ")");
                            mRetrievalHandler.postDelayed(this, RETRIEVAL_TIMER_INTERVAL);
                        } else {
                            mRetrievalState = RETRIEVAL_IDLE;
                            Logger.error(TAG, "timeout waiting for requested data to synchronize");
                            // With the record text cleared, the next updateError call, reached
                            // through update, blanks the fault fields.
                            mCurrentData = "";
                            mRetrievalDialog.dismiss();
                            Toast.makeText(TroubleshootActivity.this, getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                case RETRIEVAL_CURRENT_LOG_RECORD_DATA: {
                    // The record reply is handled in receiveData, which calls updateError. This
                    // step just returns the state to idle for the next selection and closes the
                    // dialog.
                    mRetrievalState = RETRIEVAL_IDLE;
                    mRetrievalDialog.dismiss();
                }
                break;
            }
        }
    };


    /**
     * Runs on the Timer's own thread every 500 ms and issues one characteristic read per tick.
     * Taken by how receiveData handles each reply, the reads bring the identifier, temperature,
     * operating seconds, latest log index and then available records. The last step issues no read
     * and goes back to idle, so a full cycle takes six ticks, about 3 s.
     */
    private class UpdateDeviceStatusTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            switch( mUpdateDeviceStatusState )
            {
                case UPDATE_DEVICE_STATUS_IDLE:
                {
                    // Without start set, the task does nothing on each tick. onResume,
                    // onBLEServiceConnected and the last step set it.
                    if( mUpdateDeviceStatusStart )
                    {
                        mUpdateDeviceStatusStart = false;
                        readCharacteristic( mCharacteristics.get( "645e49a6-a4ea-47cc-9013-be024a741f83" ) );
                        mUpdateDeviceStatusState = UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER;
                    }
                }
                break;
                case UPDATE_DEVICE_INFORMATION_DEVICE_IDENTIFIER:
                {
                    readCharacteristic( mCharacteristics.get( "8bf31381-b7a8-4d48-a9a9-6eb929e854c0" ) );
                    mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CURRENT_VALVE_BOX_TEMPERATURE;
                }
                break;
                case UPDATE_DEVICE_STATUS_CURRENT_VALVE_BOX_TEMPERATURE:
                {
                    readCharacteristic( mCharacteristics.get( "3d3abbe5-d118-4de3-bcca-320dadea50e4" ) );
                    mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_CUMULATIVE_OPERATIONAL_SECONDS;
                }
                break;
                case UPDATE_DEVICE_STATUS_CUMULATIVE_OPERATIONAL_SECONDS:
                {
                    readCharacteristic( mCharacteristics.get( "70125c03-305b-4837-b5d2-0f9cf9b53b2b" ) );
                    mUpdateDeviceStatusState = UPDATE_LOG_RETRIEVAL_INDEX_OF_LATEST_LOG_RECORD;
                }
                break;
                case UPDATE_LOG_RETRIEVAL_INDEX_OF_LATEST_LOG_RECORD:
                {
                    // The latest index is read one tick before the available records. So the
                    // available-records branch of receiveData compares against an mLatestIndex
                    // from the same cycle.
                    readCharacteristic( mCharacteristics.get( "16e2fb3f-d86e-4e52-856f-63b4e0495ecb" ) );
                    mUpdateDeviceStatusState = UPDATE_LOG_RETRIEVAL_NUMBER_OF_AVAILABLE_LOG_RECORDS;
                }
                break;
                case UPDATE_LOG_RETRIEVAL_NUMBER_OF_AVAILABLE_LOG_RECORDS:
                {
                    mUpdateDeviceStatusState = UPDATE_DEVICE_STATUS_IDLE;
                    if( mUpdateDeviceStatusContinuous )
                    {
                        mUpdateDeviceStatusStart = true;
                    }
                }
                break;
            }
        }
    }

    @Override
    void onBLEServiceConnected( ComponentName componentName, IBinder service )
    {
        Logger.debug( TAG, "onBLEServiceConnected" );
        if( mBluetoothLeService != null )
        {
            List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
            if( gattServices != null )
            {
                // Keys are lower-cased UUID strings, so the lower-case literals used in the reads
                // find their characteristic.
                mCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
                for( BluetoothGattService gattService : gattServices )
                {
                    for( BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics() )
                    {
                        mCharacteristics.put( gattCharacteristic.getUuid().toString().toLowerCase(), gattCharacteristic );
                    }
                }
                // Polling starts here because every read needs the map just built. The allowed
                // flag is what later lets onResume restart the timer.
                mUpdateDeviceStatusTimerAllowed = true;
                mUpdateDeviceStatusTimerRunning = true;
                mUpdateDeviceStatusTimer = new Timer();
                mUpdateDeviceStatusTimer.scheduleAtFixedRate( new UpdateDeviceStatusTimerTask(), 0, UPDATE_DEVICE_STATUS_TIMER_INTERVAL);
                mUpdateDeviceStatusStart = true;
            }
        }
    }

    @Override
    void onBLEServiceDisconnected( ComponentName componentName )
    {
        Logger.debug( TAG, "onBLEServiceDisconnected" );
    }

    @Override
    void connecting()
    {
        Logger.debug( TAG, "connecting" );
    }

    @Override
    void disconnecting()
    {
        Logger.debug( TAG, "disconnecting" );
    }

    @Override
    void connected()
    {
        Logger.debug( TAG, "connected" );
    }

    @Override
    void disconnected()
    {
        Logger.debug( TAG, "disconnected" );
        // A lost connection sends the user back to DeviceActivity in a fresh task, with the
        // disconnected extra set, and closes this screen.
        Intent intent = new Intent( this, DeviceActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        intent.putExtra( "disconnected", true );
        startActivity( intent );
        finish();
    }

    @Override
    void receiveGattServices()
    {
        Logger.debug( TAG, "receiveGattServices" );
    }

    @Override
    void receiveData( String uuid, byte[] data )
    {
        Logger.debug( TAG, "receiveData - uuid: " + uuid +
                ", name: " + FirePitDevice.lookup( uuid, "<Unknown>" ) +
                ", data: " + Utils.bytesToHex( data ) );

        if( "645e49a6-a4ea-47cc-9013-be024a741f83".equals( uuid ) )
        {
            String identifier = getStringValue( data );
            // Keeps the name and serial number and replaces only the identifier. The reposted
            // sticky event is what initVariable picks up the next time this screen opens.
            mDeviceInformation = new DeviceInformation( mDeviceInformation.getName(), identifier, mDeviceInformation.getSerialNumber() );
            EventBus.getDefault().postSticky( mDeviceInformation );
            update();
        }
        else if( "8bf31381-b7a8-4d48-a9a9-6eb929e854c0".equals( uuid ) )
        {
            // Read as signed 16-bit, so readings below zero keep their sign.
            int temperature = getIntValue( data, BluetoothGattCharacteristic.FORMAT_SINT16 );
            mStatusValues.setCurrentValveBoxTemperature( temperature );
            EventBus.getDefault().postSticky( mStatusValues );
            update();
        }
        else if( "3d3abbe5-d118-4de3-bcca-320dadea50e4".equals( uuid ) )
        {
            int cumulativeOperationalSeconds = getIntValue( data, BluetoothGattCharacteristic.FORMAT_UINT32 );
            mStatusValues.setCumulativeOperationalSeconds(cumulativeOperationalSeconds);
            EventBus.getDefault().postSticky( mStatusValues );
            update();
        }
        else if( "70125c03-305b-4837-b5d2-0f9cf9b53b2b".equals( uuid ) )
        {
            // Only stored here; the available-records reply later in the same cycle acts on it.
            mLatestIndex = getIntValue( data, BluetoothGattCharacteristic.FORMAT_UINT16 );
        }
        else if( "16e2fb3f-d86e-4e52-856f-63b4e0495ecb".equals( uuid ) )
        {
            mAvailableRecords = getIntValue( data, BluetoothGattCharacteristic.FORMAT_UINT16 );
            // The list is rebuilt only when the device's latest index passes the highest one seen,
            // so mLocalIndex never goes down.
            if( mLocalIndex < mLatestIndex )
            {
                mLocalIndex = mLatestIndex;
                update();
            }
        }
        else if( "e8d14f68-91b1-450d-a1b1-e3dcdea8e0b0".equals( uuid ) )
        {
            // The retrieval runnable compares this with mRequestedIndex on its next tick.
            mCurrentIndex = getIntValue( data, BluetoothGattCharacteristic.FORMAT_UINT16 );
        }
        else if( "f97fcb68-b2d2-422e-ac16-46a43e3fe470".equals( uuid ) )
        {
            // updateError splits record text such as "03 1A 2B 0E10" into the fault code, the
            // hours and the message.
            mCurrentData = getStringValue( data );
            updateError();
        }
    }

    @Override
    protected void writeComplete( String uuid, byte[] data )
    {
        Logger.debug( TAG, "writeComplete - uuid: " + uuid + ", data: " + Utils.bytesToHex( data ) );
    }

    @Override
    protected void scanResult( FirePitDevice firePitDevice )
    {
        // mLeDevicesByAddress belongs to BLEActivity; only addresses not already in it are logged.
        if( !mLeDevicesByAddress.containsKey( firePitDevice.getDevice().getAddress() ) )
        {
            Logger.debug( TAG, "scanResult - name: " + firePitDevice.getName() + ", address: " + firePitDevice.getDevice().getAddress() );
        }
    }
}

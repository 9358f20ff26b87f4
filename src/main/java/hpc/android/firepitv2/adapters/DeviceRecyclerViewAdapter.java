/*
 * Binds a list of fire pit devices to the rows of a RecyclerView, one row per list entry. Each
 * bind reads the device's pairing state from PairManager and decodes its manufacturing data with
 * ManufacturingData.build. It then fills the name, pairing, on/off, burner and time-left texts,
 * and dims every text when the device is out of range. A tap on a row passes the device address to
 * the listener given at construction. The list is the caller's own instance, so changes the caller
 * makes to it reach the adapter through getItemCount and the next binds.
 */
package hpc.android.firepitv2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hpc.android.firepitv2.R;
import hpc.android.firepitv2.ble.FirePitDevice;
import hpc.android.firepitv2.ble.PairManager;
import hpc.android.firepitv2.helpers.ManufacturingData;

import java.util.List;

public class DeviceRecyclerViewAdapter extends RecyclerView.Adapter<DeviceRecyclerViewAdapter.ViewHolder> {

    public static final String TAG = "DeviceRecyclerViewAdapter";

    public static final boolean UNPAIR_ENABLED = false;

    /**
     * These are alpha values for the white row text: full alpha for a device in range, and 45 out
     * of 255 for one out of range, so that row fades but stays readable.
     */
    private static final int ALPHA_OPAQUE = 255;  //255  for Opaque
    private static final int ALPHA_TRANSPARENT = 45;

    private final Context mContext;
    /**
     * The adapter keeps this by reference and does not copy it, so getItemCount and
     * onBindViewHolder see the caller's current contents at each call.
     */
    private final List<FirePitDevice> mValues;
    private final OnDeviceInteractionListener mListener;

    public DeviceRecyclerViewAdapter(Context context, OnDeviceInteractionListener listener, List<FirePitDevice> items) {
        mContext = context;
        mListener = listener;
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.devices_with_scan_response_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder remembers which device it shows, so its fields and toString refer to the
        // entry bound last.
        holder.mItem = mValues.get(position);

        // This is captured as a final local so the click listener created below reports this
        // bind's address, even after the holder is later rebound to another device.
        final String id = holder.mItem.getDevice().getAddress();

        holder.mDeviceName.setText(holder.mItem.getName());

        boolean devicePaired = PairManager.isDevicePaired(mContext, holder.mItem.getAddress());
        // For a paired device the pairing line is hidden and given no text; a reused row shows it
        // again for an unpaired device.
        if (devicePaired) {
            holder.mDevicePairingStatus.setVisibility(View.GONE);
        } else {
            holder.mDevicePairingStatus.setVisibility(View.VISIBLE);
        }

        // The status texts are set only when manufacturing data is present and parses to a
        // non-null result. Otherwise they stay empty, also in a row reused from another device.
        holder.mDevicePairingStatus.setText("");
        holder.mDeviceOnStatus.setText("");
        holder.mDeviceBurnerStatus.setText("");
        holder.mDeviceTimeRemaining.setText("");
        if (holder.mItem.getManufacturingData() != null) {

            ManufacturingData manufacturingData = ManufacturingData.build(holder.mItem.getManufacturingData());
            if (manufacturingData != null) {

                if (!devicePaired) {
                    // Any nonzero pairing flag counts as enabled; this text is set only for
                    // unpaired devices because a paired device's pairing line is hidden.
                    if (manufacturingData.getPairingModeEnabled() != 0) {
                        holder.mDevicePairingStatus.setText(mContext.getString(R.string.pairing_enabled));
                    } else {
                        holder.mDevicePairingStatus.setText(mContext.getString(R.string.pairing_not_available));
                    }
                }

                String deviceOnStatus =  mContext.getString(R.string.status) + ": ";
                String deviceBurnerStatus =  mContext.getString(R.string.burner) + ": ";
                String deviceTimeRemaining =  mContext.getString(R.string.time_left) + ": ";

                // Output state 0 means off with the burner low, 1 means on and low, and 2 means on
                // and high. Any other value shows "?" for both the status and the burner.
                if (manufacturingData.getOutputState() == 0) {
                    deviceOnStatus += mContext.getString(R.string.off);
                    deviceBurnerStatus += mContext.getString(R.string.low);
                } else if (manufacturingData.getOutputState() == 1) {
                    deviceOnStatus += mContext.getString(R.string.on);
                    deviceBurnerStatus += mContext.getString(R.string.low);
                } else if (manufacturingData.getOutputState() == 2) {
                    deviceOnStatus += mContext.getString(R.string.on);
                    deviceBurnerStatus += mContext.getString(R.string.high);
                } else {
                    deviceOnStatus += "?";
                    deviceBurnerStatus += "?";
                }

                holder.mDeviceOnStatus.setText(deviceOnStatus);
                holder.mDeviceBurnerStatus.setText(deviceBurnerStatus);

                // Division and remainder by 60 split the remaining time into hours and minutes, so
                // a value of 135 shows as "2 hr 15 min" and a value of 59 shows as "0 hr 59 min".
                deviceTimeRemaining += String.valueOf(manufacturingData.getTimeRemaining() / 60) + " hr ";
                deviceTimeRemaining += String.valueOf(manufacturingData.getTimeRemaining() % 60) + " min";
                holder.mDeviceTimeRemaining.setText(deviceTimeRemaining);

            }
        }

        // Both branches set the color of every text on each bind, so a reused row never keeps the
        // alpha of the device it showed before.
        if (holder.mItem.isInRange()) {
            holder.mDeviceName.setTextColor(Color.argb(ALPHA_OPAQUE,255,255,255));
            holder.mDevicePairingStatus.setTextColor(Color.argb(ALPHA_OPAQUE,255,255,255));
            holder.mDeviceOnStatus.setTextColor(Color.argb(ALPHA_OPAQUE,255,255,255));
            holder.mDeviceBurnerStatus.setTextColor(Color.argb(ALPHA_OPAQUE,255,255,255));
            holder.mDeviceTimeRemaining.setTextColor(Color.argb(ALPHA_OPAQUE,255,255,255));
        } else {
            holder.mDeviceName.setTextColor(Color.argb(ALPHA_TRANSPARENT,255,255,255));
            holder.mDevicePairingStatus.setTextColor(Color.argb(ALPHA_TRANSPARENT,255,255,255));
            holder.mDeviceOnStatus.setTextColor(Color.argb(ALPHA_TRANSPARENT,255,255,255));
            holder.mDeviceBurnerStatus.setTextColor(Color.argb(ALPHA_TRANSPARENT,255,255,255));
            holder.mDeviceTimeRemaining.setTextColor(Color.argb(ALPHA_TRANSPARENT,255,255,255));
        }

        // Each bind installs a new listener that replaces the one from any earlier bind of this
        // row, so a tap always reports the device bound last.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mContext) {
                    mListener.onDeviceInteractionListener(id);
                }
            }
        });

        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // This returns the list's current size, so devices added to or removed from the caller's
        // list change the row count.
        return mValues.size();
    }

    public interface OnDeviceInteractionListener {
        void onDeviceInteractionListener(String id);

        void onDeviceLongInteractionListener(String id);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDeviceName;
        public final TextView mDevicePairingStatus;
        public final TextView mDeviceOnStatus;
        public final TextView mDeviceBurnerStatus;
        public final TextView mDeviceTimeRemaining;
        public final ImageView mChecked;
        public FirePitDevice mItem;

        /**
         * Each row's views are looked up once here when the holder is created, so onBindViewHolder
         * can fill them without searching the layout again.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mDeviceName = (TextView) view.findViewById(R.id.txtDeviceRowName);
            mDevicePairingStatus = (TextView) view.findViewById(R.id.txtDeviceRowPairingStatus);
            mDeviceOnStatus = (TextView) view.findViewById(R.id.txtDeviceRowOnStatus);
            mDeviceBurnerStatus = (TextView) view.findViewById(R.id.txtDeviceRowBurnerStatus);
            mDeviceTimeRemaining = (TextView) view.findViewById(R.id.txtDeviceRowTimeRemaining);
            mChecked = (ImageView) view.findViewById(R.id.imgDeviceRowChecked);
        }

        @Override
        public String toString() {
            // This appends the device name currently shown in the row to the default description.
            return super.toString() + " '" + mDeviceName.getText() + "'";
        }
    }
}

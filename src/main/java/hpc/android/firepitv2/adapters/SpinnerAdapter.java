package hpc.android.firepitv2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * An ArrayAdapter whose drop-down list hides one index. The item stays in the data and in getView.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {
    // The index of the item to be hidden.
    private int hidingItemIndex;

    public SpinnerAdapter(Context context, int textViewResourceId,
                          String[] objects, int hideItem) {
        super(context, textViewResourceId, objects);
        hidingItemIndex = hideItem;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v;
        // An index outside 0..count-1 hides nothing.
        if (position == hidingItemIndex) {
            // Return an invisible default layout to hide it.
            TextView textView = new TextView(getContext());
            v = textView;
            v.setVisibility(View.GONE);
        } else
            // Return the usual layout to show an item in the popup.
            v = super.getDropDownView(position, null, parent);
        return v;
    }
}

/*
 * Presents the wrapped adapter's rows with header rows inserted between them. A RecyclerView
 * position (a "sectioned" position) maps back to a wrapped position by subtracting the headers at
 * or before it. setSections sorts the sections and precomputes each header's sectioned position.
 * getItemViewType, onCreateViewHolder and onBindViewHolder then send each row either to a header
 * holder or to the wrapped adapter. The wrapped adapter's view types are shifted up by one so that
 * 0 is free for headers.
 */
package hpc.android.firepitv2.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a RecyclerView.Adapter and shows a header row before the item at each Section's
 * firstPosition. Item rows are created and bound by the wrapped adapter.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A wrapped view type t is reported as t + 1, so it never collides with this value.
     */
    private static final int SECTION_TYPE = 0;

    private final Context mContext;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * Empty until setSections is called, so rows first pass straight through to the wrapped
     * adapter.
     */
    private Section[] mSections = new Section[0];

    public SectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                        RecyclerView.Adapter baseAdapter) {
        mContext = context;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    /**
     * Sections are ordered by firstPosition; each header takes one row, so the header of the
     * n-th section (from 0) stands at firstPosition + n.
     */
    public void setSections(Section[] sections) {
        // The array is copied, but the Section objects are shared and their sectionedPosition is
        // overwritten below.
        mSections = sections.clone();
        Arrays.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        for (int i = 0; i < mSections.length; i++) {
            // Example: sections at firstPosition 0 and 1 give headers at 0 and 2, and items 0 and
            // 1 land at rows 1 and 3, four rows in all.
            mSections[i].sectionedPosition = mSections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    private Section sectionAt(int position) {
        for (Section section : mSections) {
            if (section.sectionedPosition == position) return section;
        }
        return null;
    }

    /**
     * Counts the headers at or before the position. With headers at 0 and 2, row 3 has an offset
     * of 2 and maps to item 1.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (Section section : mSections) {
            if (section.sectionedPosition > sectionedPosition) break;
            offset++;
        }
        return sectionedPosition - offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        // Undoes the +1 shift from getItemViewType before handing the type to the wrapped adapter.
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = sectionAt(position);
        if (section != null) {
            ((SectionViewHolder) holder).title.setText(section.title);
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return sectionAt(position) != null ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // Counts one row per section. Two sections with the same firstPosition get consecutive
        // headers.
        return mBaseAdapter.getItemCount() + mSections.length;
    }
}

/*
 * Feeds a cursor of search suggestions into a drop list. Columns are mapped to views by
 * SimpleCursorAdapter, except the icon view, which always gets the search-history drawable. Every
 * row is given a white background, and building the row at position 0 tells the delegate that the
 * list has opened. When a row is chosen, its text comes from the cursor's "suggestion" column.
 */
package com.tibco.spotfireframework.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;

public class SFSearchSuggestionsCursorAdapter extends SimpleCursorAdapter {
    private static final String TAG = "com.tibco.spotfireframework.adapters.SFSearchSuggestionsCursorAdapter";

    private SFSearchSuggestionsCursorAdapterInterface delegate = null;

    public SFSearchSuggestionsCursorAdapter(Context context,
                              int layout,
                              Cursor cursor,
                              String[] from,
                              int[] to,
                              int flags,
                              SFSearchSuggestionsCursorAdapterInterface aDelegate) {
        super(context, layout, cursor, from, to, flags);
        this.delegate = aDelegate;

        this.setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning true marks the icon as bound, so the default binding is skipped;
                // returning false for every other view leaves the normal column binding in place.
                if (view.getId() == R.id.searchsuggestions_icon) {
                    ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(SFApplication.getSharedInstance().getApplicationContext(), R.drawable.ic_search_history_item));
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        view.setBackgroundColor(Color.WHITE);

        // The row at position 0 can be built more than once, for example on relayout, so the
        // delegate may be called repeatedly for one opening.
        if (position == 0 && this.delegate != null) {
            this.delegate.onSuggestionsDropListOpened();
        }

        return view;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The cursor must contain a "suggestion" column; that column's value is the text used for
        // the chosen row.
        int index = cursor.getColumnIndex("suggestion");
        String value = cursor.getString(index);

        return value;
    }
}

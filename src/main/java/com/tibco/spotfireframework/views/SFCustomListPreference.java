package com.tibco.spotfireframework.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tibco.spotfireframework.R;

import java.util.Locale;

/**
 * Modifies the Preference so that the title info is visible instead of hidden under other views
 * Displays the summary text (List dialog option description of the user's choice)
 */
public class SFCustomListPreference extends ListPreference {

    private static final String TAG = SFVersionPreference.class.getCanonicalName();

    public SFCustomListPreference(Context context) {
        super(context);
        // Every constructor sets this layout so onCreateView can find the title and value views in
        // it.
        setLayoutResource(R.layout.preference_connection_timeout_layout);
    }

    public SFCustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_connection_timeout_layout);
    }

    public SFCustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_connection_timeout_layout);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View result = super.onCreateView(parent);

        if (null != result && result instanceof ViewGroup) {
            // get and display the title
            TextView titleView = result.findViewById(R.id.preference_name_textview);
            if (null != titleView) {
                // Locale.US keeps the formatting independent of the device locale. A newline is
                // added after both title and summary, and a view missing from the layout is
                // skipped.
                titleView.setText(String.format(Locale.US, "%s\n", getTitle()));
            }

            // get and display the ListPreferences summary (user choice)
            TextView valueView = result.findViewById(R.id.preference_value_textview);
            if (null != valueView) {
                valueView.setText(String.format(Locale.US, "%s\n", getSummary()));
            }
        }

        return result;
    }
}

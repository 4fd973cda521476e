/*
 * A preference row that shows its title and, when touched, hands the URL text in its summary to
 * whatever app handles ACTION_VIEW for it, such as a browser.
 */
package com.tibco.spotfireframework.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;

public class SFExternalWebPagePreference extends Preference {

    private static final String TAG = SFExternalWebPagePreference.class.getCanonicalName();

    public SFExternalWebPagePreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_external_webpage_layout);
    }

    public SFExternalWebPagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_external_webpage_layout);
    }

    public SFExternalWebPagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_external_webpage_layout);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View result = super.onCreateView(parent);

        if (null != result && result instanceof ViewGroup) {
            TextView titleView = result.findViewById(R.id.preference_title);
            if (null != titleView) titleView.setText(getTitle());

            // The listener covers the whole row, so touching anywhere on it triggers the view
            // intent.
            result.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // A missing summary makes toString throw NullPointerException, which is
                        // caught and logged, so the touch opens nothing.
                        String url = getSummary().toString();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Uri.parse does not validate its input, so any text is passed on, and the
                        // system picks the handler by the URI's scheme.
                        intent.setData(Uri.parse(url));
                        getContext().startActivity(intent);
                    } catch (NullPointerException npe) {
                        SFApplication.getSharedInstance().getLog().error(TAG, "onCreateView.onTouchListener:", npe);
                    }
                    // Returning false leaves the event unconsumed, so the row's own touch handling
                    // still runs.
                    return false;
                }
            });
        }

        return result;
    }
}

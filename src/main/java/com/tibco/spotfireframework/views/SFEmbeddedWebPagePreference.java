/*
 * A preference row that shows its title and, when touched, opens the URL stored in its summary
 * inside SFEmbeddedWebBrowserActivity. The title and the URL are passed as intent extras.
 */
package com.tibco.spotfireframework.views;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.SFEmbeddedWebBrowserActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class SFEmbeddedWebPagePreference extends Preference {

    private static final String TAG = SFEmbeddedWebPagePreference.class.getCanonicalName();

    public SFEmbeddedWebPagePreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_embedded_webpage_layout);
    }

    public SFEmbeddedWebPagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_embedded_webpage_layout);
    }

    public SFEmbeddedWebPagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_embedded_webpage_layout);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View result = super.onCreateView(parent);

        if (null != result && result instanceof ViewGroup) {
            TextView titleView = result.findViewById(R.id.preference_title);
            // The title goes into the layout's preference_title view; if that view is absent, the
            // row shows no title text.
            if (null != titleView) titleView.setText(getTitle());

            // The listener is attached to the whole row, so touching anywhere on it starts the
            // browser.
            result.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // The summary must be set and parse as a URL; otherwise only an error is
                        // logged and nothing opens.
                        URL url = new URL(String.valueOf(getSummary()));
                        // java.net.URL is Serializable, so putExtra stores it as a Serializable
                        // extra under the key url, next to the title under the key title.
                        Intent intent = new Intent(getContext(), SFEmbeddedWebBrowserActivity.class);
                        intent.putExtra("title", getTitle());
                        intent.putExtra("url", url);
                        getContext().startActivity(intent);
                    } catch (MalformedURLException murle) {
                        SFApplication.getSharedInstance().getLog().error(TAG, "onCreateView.onTouchListener:", murle);
                    }
                    // Returning false leaves the event unconsumed, so the row's normal touch
                    // handling still runs.
                    return false;
                }
            });
        }

        return result;
    }
}

/*
 * Preference category header that inflates its own layout and copies the category title into that
 * layout's text view. Each constructor sets the layout resource so the base class inflates it in
 * onCreateView.
 */
package com.tibco.spotfireframework.views;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tibco.spotfireframework.R;

public class SFPreferenceCategory extends PreferenceCategory {
    private static final String TAG = com.tibco.spotfireframework.views.SFPreferenceCategory.class.getName();

    public SFPreferenceCategory(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_category_layout);
    }

    public SFPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_category_layout);
    }

    public SFPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_category_layout);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // The title is set only when the inflated view is a ViewGroup holding the expected text
        // view; otherwise the view is returned unchanged.
        if (view != null && view instanceof ViewGroup) {
            TextView textView = view.findViewById(R.id.preference_category_textview);
            if (textView != null) {
                textView.setText(getTitle());
            }
        }
        return view;
    }
}

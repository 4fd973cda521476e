/*
 * Restyles the stock switch preference row each time its view is created. On API 23 and up the
 * title gets the BodyFont2 text appearance and the switch gets custom thumb and track tints. Below
 * 23 the title gets the SubheadingFont appearance and an 8 dp start margin, and the switch keeps
 * its default look. The split follows API 23, where setTextAppearance(int) and the Switch tint
 * setters first exist.
 */
package com.tibco.spotfireframework.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tibco.spotfireframework.R;

public class SFSwitchPreference extends SwitchPreference {
    private static final String TAG = com.tibco.spotfireframework.views.SFSwitchPreference.class.getName();

    private static final int OLD_API_PREFS_START_MARGIN_DP = 8;

    public SFSwitchPreference(Context context) {
        super(context);
    }

    public SFSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SFSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View preferenceView = super.onCreateView(parent);
        //get the preference title text view object so that we can change its appearance
        TextView prefTitle = preferenceView.findViewById(android.R.id.title);
        if (prefTitle != null) {

            //set custom font; devices with Android API < 23 also get a start margin
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                prefTitle.setTextAppearance(R.style.DefaultAppTheme_BodyFont2);
            } else {
                // A null params object leaves the margin as it is; otherwise the start margin
                // becomes 8 dp, for example 16 px at density 2.0.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) prefTitle.getLayoutParams();
                if (params != null) {
                    int startMarginPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, OLD_API_PREFS_START_MARGIN_DP, getContext().getResources().getDisplayMetrics());
                    params.setMarginStart(startMarginPX);
                }
                prefTitle.setTextAppearance(getContext(), R.style.DefaultAppTheme_SubheadingFont);
            }
        }

        //set custom ThumbTint and custom TrackTint for devices Android API >= 23
        Switch switchWidget = preferenceView.findViewById(android.R.id.switch_widget);
        if (switchWidget != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ColorStateList takes the first matching row: disabled first, then checked, then the
            // empty set, which matches every other state; the thumb gets one color in all three.
            switchWidget.setThumbTintList(new ColorStateList(new int[][]{
                    new int[]{-android.R.attr.state_enabled},  // disabled
                    new int[]{android.R.attr.state_checked},  // checked
                    new int[0],  // unchecked
            }, new int[]{
                    ContextCompat.getColor(getContext(), R.color.colorPreferenceSwitchThumb),
                    ContextCompat.getColor(getContext(), R.color.colorPreferenceSwitchThumb),
                    ContextCompat.getColor(getContext(), R.color.colorPreferenceSwitchThumb)
            }));

            // The track uses the on color for disabled switches, checked or not, and for checked
            // ones; only an enabled unchecked switch gets the off color.
            switchWidget.setTrackTintList(new ColorStateList(new int[][]{
                    new int[]{-android.R.attr.state_enabled},  // disabled
                    new int[]{android.R.attr.state_checked},  // checked
                    new int[0],  // unchecked
            }, new int[]{
                    ContextCompat.getColor(getContext(), R.color.colorPreferenceSwitchTrackOn),
                    ContextCompat.getColor(getContext(), R.color.colorPreferenceSwitchTrackOn),
                    ContextCompat.getColor(getContext(), R.color.colorPreferenceSwitchTrackOff)
            }));

            // OVERLAY blends the tint with the track drawable instead of replacing its color
            // outright.
            switchWidget.setTrackTintMode(PorterDuff.Mode.OVERLAY);
        }

        return preferenceView;
    }

}

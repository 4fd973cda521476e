/*
 * Shows the installed app's version name as a settings entry, reading it from the package manager
 * each time the entry's view is built, inside a custom layout that every constructor sets.
 */
package com.tibco.spotfireframework.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;

import java.util.Locale;

public class SFVersionPreference extends Preference {

	private static final String TAG = SFVersionPreference.class.getName();

	public SFVersionPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The layout must contain preference_version_textview, or onCreateView returns the view
		// without setting any text.
		setLayoutResource(R.layout.preference_version_layout);
	}

	public SFVersionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_version_layout);
	}


	public SFVersionPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_version_layout);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		if (view != null && view instanceof ViewGroup) {
			TextView versionTextView = view.findViewById(R.id.preference_version_textview);
			if (versionTextView!=null) {
				try {
					// Flags 0 asks for only the basic package record, which already carries
					// versionName.
					PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
					String versionName = pInfo.versionName;
					// Locale.US keeps the formatting independent of the device locale, and a
					// newline is appended, so "2.1" becomes "2.1\n".
					String formattedString = String.format(Locale.US, "%s\n", versionName);
					versionTextView.setText(formattedString);
				} catch (PackageManager.NameNotFoundException e) {
					// If the own package cannot be found, shows the string stored under the key
					// unknown_version in the application's shared resources.
					versionTextView.setText(SFApplication.getSharedInstance().getSFResources().getString(
							"unknown_version"));
				}
			}
		}
		return view;
	}
}

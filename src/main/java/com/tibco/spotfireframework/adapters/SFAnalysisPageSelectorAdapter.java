/*
 * Feeds a spinner of analysis pages: getView draws the closed spinner with the layout given to the
 * constructor, and getDropDownView draws rows with the layout passed to setDropDownViewResource,
 * both through one shared method. Each row shows the page title, or a default label plus the page
 * index when the title is null, and marks active pages with a checkbox. updateData keeps the page
 * array and its longest title, which sets every row's minimum width.
 */
package com.tibco.spotfireframework.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.appintegration.SFAppIntegrationPage;

public class SFAnalysisPageSelectorAdapter extends ArrayAdapter<SFAppIntegrationPage>
{
	/**
	 * Extra width in density-independent pixels added to the measured width of the longest title.
	 */
	private static final int PAGE_SELECTOR_ADDITIONAL_WIDTH_DP = 50;
	
	@SuppressWarnings("unused")
	private static final String TAG = "com.tibco.spotfireframework.adapters.SFAnalysisPageSelectorAdapter";

	private int selectedItemLayoutId = 0;
	private int itemLayoutId = 0;

	private SFAppIntegrationPage[] pages = null;
	@ColorInt private Integer tintColor = null;

	/**
	 * Longest displayed title among the current pages; stays null when updateData receives no
	 * pages.
	 */
	private String longestPageTitle = null;

	public SFAnalysisPageSelectorAdapter(@NonNull final Context context, @LayoutRes final int selectedItemLayoutId, SFAppIntegrationPage[] pages, @ColorInt final Integer tintColor)
	{
		super(context, selectedItemLayoutId, pages);

		this.selectedItemLayoutId = selectedItemLayoutId;
		updateData(pages);

		this.tintColor = tintColor;
	}

	/**
	 * Replaces the pages this adapter works off with the pages provided as a parameter
	 * @param pages The list of pages to use with this adapter
	 */
	public void updateData(@NonNull final SFAppIntegrationPage[] pages)
	{
		this.pages = pages;

		longestPageTitle = null;
		for(final SFAppIntegrationPage page : pages)
		{
			// Builds the same default label as getViewForItem, so the measured text matches what
			// is shown; a page with index 3 and no title is measured as the default label plus "
			// 3".
			final String pageTitle = (page.getTitle() != null) ? page.getTitle() : getContext().getString(R.string.analysis_pageselector_item_defaultpagetitle)+" "+page.getIndex();
			// A null current longest is always replaced; on equal lengths the earlier page is
			// kept.
			if(TextUtils.isEmpty(longestPageTitle) || pageTitle.length() > longestPageTitle.length())
			{
				longestPageTitle = pageTitle;
			}
		}
	}

	@Override
	public int getCount()
	{
		// Counts the pages of the latest updateData, not those given to the constructor.
		return (pages == null) ? 0 : pages.length;
	}

	@Nullable
	@Override
	public SFAppIntegrationPage getItem(int position)
	{
		// Positions past the end yield null instead of throwing.
		if(pages == null || position >= pages.length)
		{
			return null;
		}

		return pages[position];
	}

	@Override
	public void setDropDownViewResource(@LayoutRes int resource)
	{
		super.setDropDownViewResource(resource);

		// Kept so getDropDownView inflates its rows from the same layout the superclass was given.
		itemLayoutId = resource;
	}

	@NonNull
	@Override
	public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
	{
		return getViewForItem(position, convertView, parent, itemLayoutId);
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
	{
		return getViewForItem(position, convertView, parent, selectedItemLayoutId);
	}

	private View getViewForItem(int position, @Nullable View convertView, @NonNull ViewGroup parent, @LayoutRes final int layoutId)
	{
		final SFAppIntegrationPage page = getItem(position);

		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		}

		// A root view whose class is TextView is used directly; otherwise the title view is looked
		// up by id.
		TextView pageNameView = ((convertView != null && convertView.getClass().isAssignableFrom(TextView.class)) ? ((TextView) convertView) : null);
		if (pageNameView == null)
		{
			pageNameView = convertView.findViewById(R.id.analysisview_pageselector_item_text);
		}
		if (pageNameView != null)
		{
			pageNameView.setText((page.getTitle() != null) ? page.getTitle() : getContext().getString(R.string.analysis_pageselector_item_defaultpagetitle)+ " " + page.getIndex());
		}
		
		// Tints only when the parent is an AppCompatSpinner and this row is at its selected
		// position.
		if(tintColor != null && parent.getClass().isAssignableFrom(AppCompatSpinner.class) && ((AppCompatSpinner)parent).getSelectedItemPosition() == position)
		{
			pageNameView.setTextColor(tintColor);
		}

		final ImageView checkBox = convertView.findViewById(R.id.analysisview_pageselector_item_checkbox);
		if(checkBox != null)
		{
			// INVISIBLE rather than GONE keeps each row's width the same whether or not its page
			// is active.
			checkBox.setVisibility(page.isActive() ? View.VISIBLE : View.INVISIBLE);
		}
		
		// Manually adjust the dropdown item's width so even the largest item fits perfectly into view.
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) convertView.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		// Falls back to the full display width when there is no title to measure.
		int minWidth = displayMetrics.widthPixels;
		if(!TextUtils.isEmpty(longestPageTitle))
		{
			Rect bounds = new Rect();
			Paint textPaint = pageNameView.getPaint();
			textPaint.getTextBounds(longestPageTitle, 0, longestPageTitle.length(), bounds);
			// Text bounds of the longest title plus 50dp in pixels; at a display density of 2.0
			// that extra part is 100 pixels.
			minWidth = bounds.width() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PAGE_SELECTOR_ADDITIONAL_WIDTH_DP, displayMetrics);
		}
		convertView.setMinimumWidth(minWidth);

		return convertView;
	}
}

/*
 * Callbacks through which the analysis list reports a tapped row and a favorite toggle with the
 * item's new state.
 */
package com.tibco.spotfireframework.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tibco.spotfireframework.models.SFAnalysisItem;

public interface SFAnalysisItemListAdapterInterface
{
	public void onFavoritedItem(@Nullable final SFAnalysisItem item, @NonNull Boolean favorite);
	public void onSelectedItem(@Nullable final SFAnalysisItem item);
}

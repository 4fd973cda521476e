package com.tibco.spotfireframework.utils;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionErrorType;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for providing helper methods for an app activity
 */
public class SFActivityHelper {

    private static final String TAG = SFActivityHelper.class.getCanonicalName();

    /**
     * Helper method for setting menu group style(s) in a navigation menu view
     * @param navigationView the navigation view containing the menu group(s)
     * @param menuGroupId menu group resource id
     * @param color the color the group items will be set to
     */
    public void setStyleForNavMenuItems(@Nullable NavigationView navigationView, int menuGroupId, @ColorInt int color) {
        if (navigationView == null) {
            return;
        }

        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return;
        }

        int menuItemCount = menu.size();
        if (menuItemCount <= 0) {
            return;
        }

        // Only the direct items of the menu are visited; items inside submenus are not styled.
        for (int i = 0; i < menuItemCount; i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() != menuGroupId) {
                continue;
            }

            Drawable icon = item.getIcon();
            if (icon != null) {
                // tintDrawable mutates the icon so the tint does not spread to other users of the
                // same drawable; setIcon re-applies it to the item.
                new SFDrawableHelper().tintDrawable(color, icon);
                item.setIcon(icon);
            }

            // The colour span covers the whole title, replacing any earlier colour on it.
            SpannableString spanText = new SpannableString(item.getTitle());
            spanText.setSpan(new ForegroundColorSpan(color), 0, spanText.length(), 0);
            item.setTitle(spanText);
        }
    }

    /**
     * Variant helper method for setting menu item style in a navigation menu view while tinting the menu icon
     * @param navigationView the navigation view containing the menu item
     * @param menuItemId menu item resource id
     * @param color the color the menu item will be set to
     * @param setIconTargetColor whether or not to tint the menu icon
     */
    public void setStyleForNavMenuItem(@Nullable NavigationView navigationView, int menuItemId, @ColorInt int color, boolean setIconTargetColor) {
        if (navigationView == null) {
            return;
        }

        Menu menu = navigationView.getMenu();
        if (menu != null) {
            MenuItem item = menu.findItem(menuItemId);
            if (item == null) {
                return;
            }

            // The icon keeps its colour unless tinting is requested; the title is always
            // recoloured.
            if (setIconTargetColor){
                Drawable icon = item.getIcon();
                if (icon != null) {
                    new SFDrawableHelper().tintDrawable(color, icon);
                    item.setIcon(icon);
                }
            }

            SpannableString spanText = new SpannableString(item.getTitle());
            spanText.setSpan(new ForegroundColorSpan(color), 0, spanText.length(), 0);
            item.setTitle(spanText);
        }
    }

    /**
     * Variant helper method for setting menu item style in a navigation menu view
     * @param navigationView the navigation view containing the menu item
     * @param menuItemId menu item resource id
     * @param color the color the menu item will be set to
     */
    public void setStyleForNavMenuItem(@Nullable NavigationView navigationView, int menuItemId, @ColorInt int color) {
        setStyleForNavMenuItem(navigationView, menuItemId, color, false);
    }

    /**
     * Helper method for enabling/disabling menu items
     * @param menuItem menu item to be enabled or disabled
     * @param enabled enable or disable flag
     */
    public void setEnabledMenuItem(MenuItem menuItem, boolean enabled){
        if (menuItem == null){
            return;
        }

        menuItem.setEnabled(enabled);

        Drawable icon = menuItem.getIcon();
        if (icon != null){
            if (enabled){
                // mutate keeps the filter change on this icon instead of every drawable sharing
                // its state.
                icon.mutate().clearColorFilter();
            }
            else{
                // SRC_IN paints the icon's shape solid gray while keeping its transparency.
                icon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }

            // Set again so the menu picks up the changed drawable.
            menuItem.setIcon(icon);
        }
    }

    /**
     * Helper method for obtaining the the navigation icon that functions as the menu
     * drawer hot spot
     * @param toolbar the toolbar containing the drawer menu icon view
     * @return the {@link View} that initiates the menu drawer open event
     */
    @Nullable
    public View getToolbarNavigationIcon(Toolbar toolbar) {
        if (toolbar == null){
            return null;
        }

        // The navigation button has no view id, so it is found by its content description; with
        // none set, a temporary one is used and removed afterwards.
        boolean isNull = TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        CharSequence contentDescription = !isNull ? toolbar.getNavigationContentDescription() : "navigationIcon";
        toolbar.setNavigationContentDescription(contentDescription);

        final ArrayList<View> potentialViews = new ArrayList<>();

        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first match is taken, so another view in the toolbar with the same description could
        // be returned instead.
        View navIcon = potentialViews.size() > 0 ? potentialViews.get(0) : null;

        if (isNull) {
            toolbar.setNavigationContentDescription(null);
        }

        return navIcon;
    }

    /**
     * Applies a dimmed background to a view group
     * @param viewGroup view group to have dim effect applied on
     * @param value the dimmed ratio
     */
    public void applyDimmedBackground(ViewGroup viewGroup, float value) {
        final Drawable dim = new ColorDrawable(Color.BLACK);

        // Bounds come from the current size; before layout they are 0 by 0, and later resizes are
        // not followed.
        dim.setBounds(0, 0, viewGroup.getWidth(), viewGroup.getHeight());
        // value is expected between 0 and 1; for example 0.5 gives alpha 127.
        dim.setAlpha((int) (255 * value));
        // Each call adds another layer, so repeated calls darken further until
        // clearDimmedBackground runs.
        viewGroup.getOverlay().add(dim);
    }

    /**
     * Clears dimmed background from a view group
     * @param viewGroup the view group to have effect cleared
     */
    public void clearDimmedBackground(ViewGroup viewGroup) {
        // Removes every drawable in the overlay, not only the dim layers.
        viewGroup.getOverlay().clear();
    }

    /**
     * Returns a bitmap screen shot of a view
     * @param view the view to take a screenshot for
     * @return screen shot bitmap representing the view as a screen shot
     */
    public Bitmap takeScreenshot(View view) {
        view.setDrawingCacheEnabled(true);
        // The cached bitmap is copied before the cache is turned off, since turning it off
        // discards the cached bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Finds all views of a class type in the view group and its nested children to a depth of visible viewgroups.
     * @param viewClass the class type to find
     * @param allFoundViewsList allocated array list to be populated with views found
     * @param rootViewGroup the view group to begin search at its children
     */
    public void findViewOfClass(Class viewClass, List<View> allFoundViewsList, ViewGroup rootViewGroup){
        if (rootViewGroup == null || viewClass == null || allFoundViewsList == null){
            return;
        }

        int numChildren = rootViewGroup.getChildCount();

        // Depth-first in child order, so the list is filled in layout order.
        for (int i = 0; i < numChildren; i++) {
            final View child = rootViewGroup.getChildAt(i);
            final Class currentClass = child.getClass();

            // A child matches when its class is viewClass or a subclass of it.
            if (viewClass.isAssignableFrom(currentClass)) {
                allFoundViewsList.add(child);
            }
            else if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
                findViewOfClass(viewClass, allFoundViewsList, (ViewGroup)child);
            }
        }
    }

    /**
     * Gets the action bar for an activity, setting the dialog toolbar as support action bar when present
     * @param activity the activity containing the action bar
     * @return the support action bar for the activity, null if no action bar found
     */
    @Nullable
    public ActionBar getActionBar(@Nullable AppCompatActivity activity) {
        if (activity == null){
            return null;
        }

        Toolbar toolbar = activity.findViewById(R.id.dialog_toolbar);
        if (toolbar != null) {
            // In night mode use the dark popup overlay for the toolbar's popup menus
            int currentThemeUiMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (currentThemeUiMode == Configuration.UI_MODE_NIGHT_YES) {
                toolbar.setPopupTheme(R.style.DefaultAppTheme_PopupOverlayDark);
            }

            // Replaces any action bar set before, on every call where the dialog toolbar is
            // present.
            activity.setSupportActionBar(toolbar);
        }

        return activity.getSupportActionBar();
    }

    /**
     * Returns a user friendly dialog title for the error type
     * @param error the error type to get title for
     * @param defaultTitle the default title if title for error is not found
     * @return dialog title for error type
     */
    @Nullable
    public String getDialogTitleForError(SFLibraryConnectionError error, @Nullable String defaultTitle) {
        String title = getDialogValueForError(error, true);

        // An empty string is treated like a missing one and gives the default.
        return !TextUtils.isEmpty(title) ? title : defaultTitle;
    }

    /**
     * Returns a user friendly dialog message for the error type
     * @param error the error type to get title for
     * @param defaultMessage default message if message for the error type could not be obtained
     * @return dialog message for the error type
     */
    @Nullable
    public String getDialogMessageForError(SFLibraryConnectionError error, @Nullable String defaultMessage) {
        String message = getDialogValueForError(error, false);

        return !TextUtils.isEmpty(message) ? message : defaultMessage;
    }

    /**
     * Wraps message string in a SnackBar view and displays it to the user
     * @param activity An activity within the hierarchy who's view to be abode by the snack bar
     * @param message The snack bar message to display
     * @param actionTitle the title of an action button (null for none)
     * @param listener event listener to receive action button event
     */
    public void showSnackbar(AppCompatActivity activity,
                             @Nullable String message,
                             @Nullable String actionTitle,
                             View.OnClickListener listener) {
        if (activity == null || TextUtils.isEmpty(message)){
            return;
        }

        // The snackbar is anchored to the first child of the content root, so that child must be a
        // ViewGroup; with no child nothing is shown.
        final ViewGroup viewGroup = (ViewGroup) (((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

        if (viewGroup != null) {
            Snackbar snackbar = Snackbar.make(viewGroup, message, Snackbar.LENGTH_LONG);
            // The action button is added only when both a title and a listener are given.
            if (!TextUtils.isEmpty(actionTitle) && listener != null) {
                snackbar.setAction(actionTitle, listener);
            }
            snackbar.show();
        }
    }

    /**
     * Wraps message string in a SnackBar view and displays it to the user
     * @param activity An activity within the hierarchy who's view to be abode by the snack bar
     * @param message The snack bar message to display
     */
    public void showSnackbar(AppCompatActivity activity, @Nullable String message) {
        showSnackbar(activity, message, null, null);
    }

    /**
     * Returns the user friendly dialogue title or message value for a error type in the app localization strings.xml
     * @param error the error type
     * @param title true if title is requested, otherwise message
     * @return the value or null if value was not found
     */
    @Nullable
    private String getDialogValueForError(SFLibraryConnectionError error, boolean title) {
        if (error != null) {
            SFLibraryConnectionErrorType errorType = error.getErrorType();
            // Only these three types have texts; every other type gives null, so callers fall back
            // to their default. A missing string resource throws NotFoundException.
            switch (errorType) {
                case Timeout:
                    return SFApplication.getSharedInstance().getSFResources().getString(
                            title ? "network_alertdialog_servertimedout_title" : "network_alertdialog_servertimedout_message");
                case NotResponding:
                    return SFApplication.getSharedInstance().getSFResources().getString(
                            title ? "network_alertdialog_servernotresponding_title" : "network_alertdialog_servernotresponding_message");
                case NetworkError:
                    return SFApplication.getSharedInstance().getSFResources().getString(
                            title ? "network_alertdialog_networkerror_title" : "network_alertdialog_networkerror_message");
                default:
                    break;
            }
        }

        return null;
    }
}

package com.tibco.spotfireframework.utils;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Utility class for extending Android Framework ActionBarDrawerToggle to meet app needs;
 * it toggles the burger navigation icon in the activity action bar for opening and dismissing
 * side drawer menus
 */
public class SFActionBarDrawerToggle extends ActionBarDrawerToggle {

    private static final String TAG = SFActionBarDrawerToggle.class.getCanonicalName();

    private AppCompatActivity activity = null;
    /**
     * Pending action run once at the next idle state, then dropped.
     */
    private Runnable runnable = null;

    /**
     * Constructor for action bar drawer toggle
     * @param activity Parent activity this drawer is toggle
     * @param drawerLayout drawer layout object responsible for side drawer interactions
     * @param toolbar the toolbar in the activity that contains the drawer icon
     * @param openDrawerContentDescRes the resource id for the string when describing the open drawer icon
     * @param closeDrawerContentDescRes the resource id for the string when describing the close drawer icon
     */
    public SFActionBarDrawerToggle(AppCompatActivity activity,
                                   DrawerLayout drawerLayout,
                                   @Nullable Toolbar toolbar,
                                   @StringRes int openDrawerContentDescRes,
                                   @StringRes int closeDrawerContentDescRes)  {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);

        this.activity = activity;
    }

    /**
     * Provide the code to be executed when the drawer open/close state transition is complete
     * @param runnable the code to be executed
     */
    public void runWhenIdle(Runnable runnable){
        // Replaces any action not yet run, so only the last one given here ever runs.
        this.runnable = runnable;
    }

    /**
     * Invalidates the activity options menu once the drawer has opened
     * @param drawerView the view that is contains the drawer's content
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        // The options menu is rebuilt so items that depend on the drawer state are refreshed.
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Invalidates the activity options menu once the drawer has closed
     * @param drawerView the view that is contains the drawer's content
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);

        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Overridden method for executing drawer open/close state transition completion code block
     * @param newState the new state of the drawer
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);

        // STATE_IDLE is reached once the open or close animation settles; the action runs at most
        // once per runWhenIdle call.
        if (runnable != null && newState == DrawerLayout.STATE_IDLE) {
            runnable.run();
            // Cleared after running, so an action that calls runWhenIdle itself has its new action
            // discarded. If run throws, the action stays set.
            runnable = null;
        }
    }
}

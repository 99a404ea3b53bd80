/*
 * Base activity for the app's screens. onCreate asks the subclass for its layout, then turns on
 * the toolbar's Up arrow when the screen both shows a toolbar and reports a reachable parent. Once
 * the subclass has built its views, onPostCreate passes the theme's primary colour to
 * onToolbarSwatchReady. Every onPostResume queues onDelayedAdLoad on the main thread. An Up press
 * goes to navigateUp, which uses ParentChecker to pick the first parent class that both loads and
 * is declared in the manifest. It brings that parent to the top and finishes this screen, or falls
 * back to Back when no parent resolves.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through a hook, shows the Up arrow when a parent
 * screen is reachable and navigates to it, hands the toolbar colour to the screen once its views
 * exist, and calls the delayed ad hook after each resume.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Main-thread handler; posting through it runs the ad hook on a later message instead of
     * inside the resume call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One shared Runnable, so every resume posts the same object; it only forwards to the
     * overridable onDelayedAdLoad.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called by onCreate right after super.onCreate. */
    protected abstract void setContentView();

    /** Whether the screen shows its toolbar; the Up arrow is shown only then. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Gates both the Up arrow in onCreate and the handling of the home item in
     * onOptionsItemSelected; navigateUp still resolves the parent names itself and goes Back when
     * none resolves.
     */
    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the parent activities, first choice first. */
    public abstract String[] getParentClassNamesArray();

    // Values each screen supplies. There is no analytics service; the base reads none of these.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar is read below, so any toolbar that the layout step
        // installs is already in place by then.
        setContentView();
        if (isToolbarEnabled() && isParentReachable()) {
            // Null when the theme has no action bar.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** Runs after the subclass's onCreate, so the screen's views exist when the swatch arrives. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 as the accent tells the screen to take it from its toolbar theme.
        onToolbarSwatchReady(ThemeAttributes.getColorFromThemeAttribute(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted rather than called, so onDelayedAdLoad runs on a later main-thread message, after
        // this resume has finished.
        handler.post(delayedAdLoad);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once after onCreate with the toolbar colour (−1: none) and the accent colour (−1: take
     * it from the theme).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /** Called once per resume, after the screen is up; screens load their banner here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu that the screen has inflated with {@code inflater}. The base adds no
     * items of its own, so the inflater is unused here.
     *
     * @param hideMenu true removes every item, so no options menu shows; the screens pass false
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // Clearing after the screen has inflated its items removes all of them, so the framework
        // has no menu to show.
        if (hideMenu) {
            menu.clear();
        }
        // The result is whatever the framework's onCreateOptionsMenu returns for the now filled or
        // cleared menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow's item id; when no parent is reachable, the press
        // falls through to the framework's handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Returns to the first reachable parent screen, or goes back when none can be started. */
    private void navigateUp() {
        // Null when every listed name fails to load or is missing from the manifest, and also when
        // the list is empty.
        String parent = ParentChecker.findParent(this);
        if (parent == null) {
            onBackPressed();
            return;
        }
        Intent intent = new Intent();
        // Targets the parent by class name within this package; CLEAR_TOP removes the activities
        // above an existing instance of the parent in the task instead of stacking another copy
        // over this screen.
        intent.setClassName(this, parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishes this screen as well, so Back from the parent does not return here.
        finish();
    }

    /** Tells whether an activity has a parent screen it can navigate up to. */
    public static class ParentChecker {

        /**
         * True when {@code activity} is an AndromoActivity whose getParentClassNamesArray() names at
         * least one class that exists and is declared in the manifest. {@code style} names the
         * screen's visual style; whether a parent is reachable does not depend on it, so it is ignored.
         */
        public boolean isReachable(Activity activity, String style) {
            // A screen that is not an AndromoActivity is never reachable, since only this base
            // class supplies a parent list.
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }

        /**
         * Returns the first listed name that passes both checks, so the order of
         * getParentClassNamesArray is the priority order.
         */
        private static String findParent(AndromoActivity activity) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Loads the class without running its static initialisers (initialize is
                    // false), only to prove that it exists.
                    Class.forName(className, false, activity.getClassLoader());
                    // Throws NameNotFoundException when the class exists but is not a declared
                    // activity of this package, so it could not be started.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // Not a usable parent; try the next one.
                }
            }
            return null;
        }
    }
}

package com.mivorio.dev728034.app872487;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, gives the
 * action bar its title and Up arrow, navigates Up to the first parent screen that the app holds,
 * and calls onToolbarSwatchReady and onDelayedAdLoad once the screen has been created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of the parent screens of getParentClassNamesArray() is in the app. A screen
     * keeps one checker in a static field, so the answer is looked up once per screen class.
     */
    public static class ParentChecker {
        private Boolean reachable;

        public boolean isReachable(Activity activity, String style) {
            if (reachable == null) {
                reachable = getParentIntent((MivorioActivity) activity) != null;
            }
            return reachable;
        }
    }

    /**
     * Returns an intent for the first parent screen that the app declares, or null if there is none.
     */
    static Intent getParentIntent(MivorioActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, className);
            if (isDeclared(activity, intent)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * True if the app's manifest declares the activity that the explicit intent names.
     */
    static boolean isDeclared(Context context, Intent intent) {
        try {
            context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sets the screen's layout. Called by onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Ads are loaded a second time once the screen is up.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The bar's background and the text colour of its theme overlay.
            int overlay = ThemeUtils.resolveThemeAttr(this, R.attr.actionBarTheme);
            onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), overlay == 0 ? -1
                    : ThemeUtils.getColorAttr(new ContextThemeWrapper(this, overlay), android.R.attr.textColorPrimary));
        }
    }

    /**
     * Called with the action bar's background and text colours; -1 where a colour is unknown.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Called once after onCreate, so the screen can load its ad again.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends onCreateOptionsMenu for a screen that has inflated its menu with the given inflater.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(getParentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

package com.jalmelin.gematakbiridulfitri;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the audio sections: inflates the section's layout, sets up its toolbar with Up
 * navigation to the parent activity, and calls the section back when the toolbar's colors and the
 * delayed ad load are due.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent can be reached with Up navigation.
     */
    public static class ParentChecker {

        /**
         * @param activity The activity whose parent is looked up.
         * @param theme    The theme family of the parent; the app has only the material one.
         * @return True if one of the activity's parent class names is an activity of the app.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return activity.getParentIntent() != null;
        }
    }

    /** Sets the section's content view. */
    protected abstract void setContentView();

    /** @return Simple class names of the parent activities, nearest first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @param backgroundColor The toolbar's background color, or -1 for none.
     * @param textColor       The toolbar's text color, or -1 to take it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Called once the activity is shown, so that ads load after the content. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        onToolbarSwatchReady(primary.data, -1);
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    /**
     * Ends the options menu that the section has inflated.
     *
     * @param overflowOnly Whether the base's own items go to the overflow; it adds none.
     * @return True, so that the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean overflowOnly) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = item.getItemId() == android.R.id.home ? getParentIntent() : null;
        if (parent == null)
            return super.onOptionsItemSelected(item);
        startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    /** @return An intent for the first parent class that is an activity of the app, or null. */
    Intent getParentIntent() {
        for (String name : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, getPackageName() + "." + name);
            if (intent.resolveActivity(getPackageManager()) != null)
                return intent;
        }
        return null;
    }
}

package com.jalmelin.gematakbiridulfitri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test steps that a user takes in a section: open it from the launcher, tap, long press, choose. */
final class SectionRun {

    private SectionRun() {
    }

    /** Opens the section at a launcher row, with the device's part running, and lets it settle. */
    static ActivityController<? extends Activity> open(int launcherRow) throws Exception {
        AppHost.startDevice();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        sections.performItemClick(sections.getChildAt(launcherRow), launcherRow, launcherRow);
        return reopen(shadowOf(launcher).getNextStartedActivity());
    }

    /** Starts a section's activity from an intent, as the system does, and lets it settle. */
    static ActivityController<? extends Activity> reopen(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        AppHost.runServices();
        AppHost.runServices();
        return controller;
    }

    static void click(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        AppHost.runServices();
    }

    static String text(Activity activity, int viewId) {
        return text(activity.getWindow().getDecorView(), viewId);
    }

    static String text(View view, int viewId) {
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    /** @return The row of the section's list at a position. */
    static View row(Activity activity, int position) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(Activity activity, int position) throws Exception {
        row(activity, position).performClick();
        AppHost.runServices();
    }

    /** Long presses a row and chooses the context menu entry with the title given. */
    static void chooseFromRowMenu(Activity activity, int position, int titleRes) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle()))
                activity.onContextItemSelected(item);
        }
        AppHost.runServices();
    }

    /** Chooses an options menu entry, as the toolbar's menu does. */
    static void chooseOption(Activity activity, int itemId) throws Exception {
        shadowOf(activity).clickMenuItem(itemId);
        AppHost.runServices();
    }
}

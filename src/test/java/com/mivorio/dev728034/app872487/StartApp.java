/*
 * Finds the launcher activity of the app's own package, starts it through Robolectric's full
 * setup, and prints its title, its class and the visible text of its view tree. Lists print their
 * adapter items, and nested views are all printed at one indent.
 */
package com.mivorio.dev728034.app872487;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: opens the app's launcher screen as a user does and prints what it
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no activity in the package declares MAIN with
        // LAUNCHER.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity", info);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start and resume, so its views are filled
        // before printing.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // An AdapterView prints its adapter's items through their toString rather than walking
            // its child rows.
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "- " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output stays flat under the title.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

/*
 * Looks up the label the package manager shows for one of the app's activities, chosen by its
 * position in a string array of class names; an index out of range or a class with no such
 * activity gives an empty string.
 */
package com.lannedor.newalbum;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's activities, by their index in activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // The array holds names relative to the package, so each is prefixed with the package
            // name and a dot.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

/*
 * Registers a MAIN/LAUNCHER activity for a package in Robolectric's package manager, so that
 * getLaunchIntentForPackage finds it. Tests call it for the game's package and for the app's own
 * package.
 */
package com.prilefen;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** The game's part on the device: a launcher activity in its package. */
public class Game {
    public static final String PACKAGE = "com.prilefen.ludo.club";

    public static ComponentName installLauncher(Context context, String packageName) throws Exception {
        // For PACKAGE the activity is com.prilefen.ludo.club.UnityPlayerActivity; tests compare
        // started activities against the returned name.
        ComponentName launcher = new ComponentName(packageName, packageName + ".UnityPlayerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }
}

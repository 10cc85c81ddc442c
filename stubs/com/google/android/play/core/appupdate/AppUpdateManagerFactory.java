/* Stand-in for Play Core 1.x's AppUpdateManagerFactory (not served): one store manager per app. */
package com.google.android.play.core.appupdate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppUpdateManagerFactory {
    private static final Map<String, AppUpdateManager> managers = new HashMap<>();

    public static synchronized AppUpdateManager create(Context context) {
        AppUpdateManager manager = managers.get(context.getPackageName());
        if (manager == null) {
            manager = new AppUpdateManager(context.getApplicationContext());
            managers.put(context.getPackageName(), manager);
        }
        return manager;
    }
}

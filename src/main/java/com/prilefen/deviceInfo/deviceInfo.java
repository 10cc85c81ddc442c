/*
 * Collects device facts for a Unity game from the current Unity activity and the platform build
 * constants, logging each result under one tag and returning it as a string. getDeviceInfoArray
 * bundles them in a fixed order, so callers read the array by position. Every getter except
 * getPhoneNumber returns an empty string when no Unity activity is set.
 */
package com.prilefen.deviceInfo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class deviceInfo{

    public static String[] getDeviceInfoArray(boolean collectPhone) {
        Log.d("eagle", "getDeviceInfoArray " + "collectPhoneNumber is " + collectPhone);

        String phone_number = "";
        // When collectPhone is false, no telephony lookup or permission check runs and the fixed
        // digit string is used. getPhoneNumber returns the same string on its own fallbacks, so
        // callers see that value either way.
        if(collectPhone) {
            phone_number = getPhoneNumber();
        }
        else {
            phone_number = "1234567890";
        }

        // The receiver depends on position: index 0 is the build version, then locale, language,
        // OS release and model, and index 5 is the phone number. An empty entry means the activity
        // was missing.
        return new String[] {
                getBuildVersion(), getDeviceLocale(), getLanguage(),
                getAndroidVersion(), getModel(), phone_number,
        };

    }

    public static String getBuildVersion() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.d("eagle", "getBuildVersion cannot find unity activity");
            return "";
        }
        // This stays 0 when the package lookup fails, so that case returns "0" rather than an
        // empty string.
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("eagle", "getBuildVersion cannot find version");
        }

        Log.d("eagle", "getBuildVersion is " + Integer.toString(versionCode));
        return Integer.toString(versionCode);
    }


    public static String getDeviceLocale() {
        if (UnityPlayer.currentActivity == null)
            return "";

        Locale locale = UnityPlayer.currentActivity.getResources().getConfiguration().locale;
        Log.d("eagle", "getDeviceLocale is " + locale.getCountry() + "  " + locale.toString());
        // The country and the full locale are joined by a dash. For a locale of en_US this gives
        // "US-en_US".
        return locale.getCountry() + "-" + locale.toString();
    }

    public static String getLanguage() {
        if (UnityPlayer.currentActivity == null)
            return "";

        Log.d("eagle", "getLanguage is " + UnityPlayer.currentActivity.getResources().getConfiguration().locale.getLanguage());
        return UnityPlayer.currentActivity.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getAndroidVersion() {
        // The activity is never read below; this check only keeps the empty-string result
        // consistent with the other getters.
        if (UnityPlayer.currentActivity == null)
            return "";

        Log.d("eagle", "getAndroidVersion is " + Build.VERSION.RELEASE);
        return Build.VERSION.RELEASE;
    }


    public static String getModel() {
        if (UnityPlayer.currentActivity == null)
            return "";

        Log.d("eagle", "getModel is " + Build.MODEL);
        return Build.MODEL;
    }

    public static String getPhoneNumber() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return "1234567890";
        }

        String phone_number = "1234567890";


        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Without READ_PHONE_STATE granted, the line number is not read and the fixed string
            // remains.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                phone_number = telephonyManager.getLine1Number();
                Log.d("eagle", "phone number is read");
            }
            else{
                Log.d("eagle", "phone number is without permission");
            }
        }
        else{
            Log.d("eagle", "phone number no telephony");
        }

        // getLine1Number can return null when the number is unknown. Replacing it here means this
        // method never returns null.
        if(phone_number == null)
            phone_number = "1234567890";

        return phone_number;
    }

}

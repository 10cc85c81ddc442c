/*
 * Checks deviceInfo.getDeviceInfoArray against Robolectric's package info, telephony and
 * permissions. It expects six strings in the order the first assertion lists. The line number is
 * in the sixth place only when the argument is true and READ_PHONE_STATE is granted; otherwise the
 * sixth value is "1234567890".
 */
package com.prilefen.deviceInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class deviceInfoTest {

    @Test
    public void givesTheSixValuesInOrderAndThePhoneOnlyWhenAskedAndGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // versionCode 7 becomes the first value, "7".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 7;
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("5550100");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        assertArrayEquals(new String[] {"7", "US-en_US", "en", Build.VERSION.RELEASE, Build.MODEL, "5550100"},
                deviceInfo.getDeviceInfoArray(true));
        assertEquals("1234567890", deviceInfo.getDeviceInfoArray(false)[5]);

        // Denying the permission alone switches the sixth value back to the fallback, even when
        // the argument is true.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("1234567890", deviceInfo.getDeviceInfoArray(true)[5]);
    }

    @Test
    public void withNoActivityTheGettersGiveEmptyValues() {
        // With no current activity, the first five values come back empty and the sixth keeps its
        // fallback.
        UnityPlayer.currentActivity = null;
        assertArrayEquals(new String[] {"", "", "", "", "", "1234567890"}, deviceInfo.getDeviceInfoArray(true));
    }
}

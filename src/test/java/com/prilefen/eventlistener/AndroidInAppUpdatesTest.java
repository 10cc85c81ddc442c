/*
 * Runs AndroidInAppUpdates against the AppUpdateManager from AppUpdateManagerFactory. On that
 * manager each test sets what the store offers, pushes install states and reads which flow was
 * started, then checks, in order, the messages UpdObj got. Every test begins with the plug-in
 * initialized. Once a download finishes, the dialog the plug-in shows decides whether the app
 * reloads.
 */
package com.prilefen.eventlistener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.prilefen.UnityMessages;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidInAppUpdatesTest {
    private AppUpdateManager store;

    @Before
    public void unityInitializesAndTheStoreIsReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialize runs before the store is fetched and names UpdObj as the receiver of every
        // message checked below.
        AndroidInAppUpdates.Initialize(activity, activity, "UpdObj");
        store = AppUpdateManagerFactory.create(activity);
    }

    /**
     * Reports downloading, then downloaded, and idles the main looper so that the dialog shown
     * after the download exists before it is fetched. Its title must be "New Update".
     */
    private AlertDialog downloadAndGetTheDialog() {
        store.reportState(InstallStatus.DOWNLOADING, 0);
        store.reportState(InstallStatus.DOWNLOADED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Update", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void aFlexibleUpdateIsStartedDownloadedAndInstalledOnYes() {
        // Offer 2 with both types allowed. FLEXIBLE was asked for and is allowed, so the flexible
        // flow starts.
        store.offerUpdate(2, AppUpdateType.FLEXIBLE, AppUpdateType.IMMEDIATE);
        AndroidInAppUpdates.CheckForInAppUpdate("FLEXIBLE");
        assertEquals(Integer.valueOf(AppUpdateType.FLEXIBLE), store.getStartedFlowType());

        // Yes on the dialog leads to RELOAD, then installing and installed, and last
        // RELOADSTARTED.
        downloadAndGetTheDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(
                "UpdObj.UpdateStatus(updateAvailable: FLEXIBLE)",
                "UpdObj.UpdateStart(FLEXIBLE)",
                "UpdObj.UpdateStatus(UpdateDownloading)",
                "UpdObj.UpdateStatus(UpdateDownloaded)",
                "UpdObj.UpdateStart(RELOAD)",
                "UpdObj.UpdateStatus(UpdateInstalling)",
                "UpdObj.UpdateStatus(UpdateInstalled)",
                "UpdObj.UpdateStart(RELOADSTARTED)"), UnityMessages.received());
    }

    @Test
    public void noOnTheDialogCancelsTheReload() {
        store.offerUpdate(2, AppUpdateType.FLEXIBLE);
        AndroidInAppUpdates.CheckForInAppUpdate("FLEXIBLE");

        // No ends the list with RELOADCANCELLED. Only the last message is checked, because the
        // earlier ones match the test above.
        downloadAndGetTheDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> received = UnityMessages.received();
        assertEquals("UpdObj.UpdateStatus(RELOADCANCELLED)", received.get(received.size() - 1));
    }

    @Test
    public void theFlowFollowsWhatTheStoreOffersAndAllows() {
        // The store allows only IMMEDIATE, so that flow starts although FLEXIBLE was asked for,
        // and Unity still gets UpdateStart(FLEXIBLE).
        store.offerUpdate(2, AppUpdateType.IMMEDIATE);
        AndroidInAppUpdates.CheckForInAppUpdate("FLEXIBLE");
        assertEquals(Integer.valueOf(AppUpdateType.IMMEDIATE), store.getStartedFlowType());

        // When an update is offered with no type allowed, Unity gets the update announced and then
        // FLEXIBLEmodeUnavailable.
        store.offerUpdate(2);
        AndroidInAppUpdates.CheckForInAppUpdate("FLEXIBLE");

        // Offer 0 gives noUpdateAvailable even though FLEXIBLE is allowed.
        store.offerUpdate(0, AppUpdateType.FLEXIBLE);
        AndroidInAppUpdates.CheckForInAppUpdate("FLEXIBLE");

        assertEquals(List.of(
                "UpdObj.UpdateStatus(updateAvailable: FLEXIBLE)",
                "UpdObj.UpdateStart(FLEXIBLE)",
                "UpdObj.UpdateStatus(updateAvailable: FLEXIBLE)",
                "UpdObj.UpdateStatus(FLEXIBLEmodeUnavailable)",
                "UpdObj.UpdateStatus(noUpdateAvailable)"), UnityMessages.received());
    }
}

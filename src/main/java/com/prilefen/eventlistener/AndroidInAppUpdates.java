/*
 * Bridges Google Play in-app updates to a Unity game object, reporting each step through
 * UnitySendMessage calls to its "UpdateStatus" or "UpdateStart" method. Initialize must run first:
 * it stores the activity, context and target object name in static fields and builds the single
 * instance, whose install-state listener outlives each check. CheckForInAppUpdate lazily creates
 * the update manager, asks Play for update info, picks the flexible or immediate flow and
 * registers the listener. The listener then forwards download and install progress. When a
 * download finishes, it shows a dialog that lets the player install now or decline.
 */
package com.prilefen.eventlistener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class AndroidInAppUpdates {
    /**
     * This is created on the first check, not in Initialize, and is shared by the check, the
     * listener and both flow starters. The listener sends messages only once it exists.
     */
    private static AppUpdateManager appUpdateManager;
    private static final String LOG_TAG = "InAppUpdateManager";
    /**
     * Passed to startUpdateFlowForResult so the flow's result can be told apart in the activity's
     * result callback.
     */
    private static final int MY_REQUEST_CODE = 4700;
    private static Activity activity;
    private static Context context;
    private static String gameObj;
    /**
     * There is one listener object for the whole process, so the unregister-then-register pair in
     * the check keeps it from being attached twice.
     */
    private static MyInstallStateUpdatedListener listenerInappUpdate;
    private static AndroidInAppUpdates instance;

    /**
     * Private, so Initialize is the only entry point. The constructor writes static fields, not
     * instance fields, so every static method sees the values.
     */
    private AndroidInAppUpdates(final Activity activityCtx,Context ctx,String gameObject) {
        activity = activityCtx;
        context = ctx;
        gameObj = gameObject;

        // The listener is an inner class and needs an enclosing instance, which is why it is built
        // here rather than statically.
        listenerInappUpdate = new MyInstallStateUpdatedListener();
    }

    public static void Initialize(final Activity activityCtx,Context ctx,String gameObject)
    {
        // Later calls are ignored, so a second Initialize with another activity or object name
        // keeps the first values.
        if(instance == null)
        {
            instance = new AndroidInAppUpdates(activityCtx,ctx,gameObject);
        }
    }

    public static void CheckForInAppUpdate(final String mode)
    {
        // activity is set only by the constructor, so a non-null activity also guarantees that
        // instance exists for the calls in the success callback.
        if(activity == null)
        {
            Log.i(LOG_TAG,"Activity not initialized");
            return;
        }
        if(appUpdateManager == null)
        {
            appUpdateManager = AppUpdateManagerFactory.create(activity);
            Log.i(LOG_TAG,"appUpdateManager created");
        }

        // The lookup is asynchronous and only a success listener is attached, so Unity hears
        // nothing if this task fails.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    //updateAvailable
                    UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "updateAvailable: "+mode);
                    // Removing before adding stops repeated checks from stacking the same listener
                    // and sending every status twice.
                    appUpdateManager.unregisterListener(listenerInappUpdate);
                    appUpdateManager.registerListener(listenerInappUpdate);

                    Log.d(LOG_TAG, "flexible allowed " + appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
                    Log.d(LOG_TAG, "immediate allowed " + appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
                    Log.d(LOG_TAG, "mode value: " + mode);

                    // Any mode other than "FLEXIBLE", or "FLEXIBLE" when Play disallows it, falls
                    // through to the immediate flow if that flow is allowed. For example, mode
                    // "FLEXIBLE" with only immediate allowed starts an immediate update and still
                    // reports "UpdateStart" with "FLEXIBLE".
                    if(mode.equals("FLEXIBLE") && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStart", mode);
                        instance.startAppUpdateFlexible(appUpdateInfo);
                    } else if(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStart", mode);
                        instance.startAppUpdateImmediate(appUpdateInfo);
                    }else {
                        // No separator is added, so mode "FLEXIBLE" sends
                        // "FLEXIBLEmodeUnavailable".
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", mode + "modeUnavailable");
                    }
                    Log.d(LOG_TAG, "checkForAppUpdate(): Update available. Version Code: " + appUpdateInfo.availableVersionCode());
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                    //no Update Available
                    Log.d(LOG_TAG, "checkForAppUpdate(): No Update available. Code: " + appUpdateInfo.updateAvailability());
                    // Any availability value other than these two, such as an update already in
                    // progress, sends no message at all.
                    UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "noUpdateAvailable");
                }
            }
        });

    }


    /**
     * Maps each install status to one "UpdateStatus" string, and every branch first checks that
     * activity and the manager exist. FAILED and UNKNOWN append the install error code; a failure
     * sends "UpdateFailed " followed by the numeric code.
     */
    class MyInstallStateUpdatedListener implements InstallStateUpdatedListener {

        @Override
        public void onStateUpdate(InstallState installState) {
            Log.i(LOG_TAG,"onStateUpdate " + installState);
            switch(installState.installStatus()){
                case InstallStatus.DOWNLOADING:
                    if(activity != null && appUpdateManager != null) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "UpdateDownloading");
                    }
                    break;
                case InstallStatus.INSTALLING:
                    if(activity != null && appUpdateManager != null) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "UpdateInstalling");
                    }
                    break;
                case InstallStatus.DOWNLOADED:
                    if(activity != null && appUpdateManager != null) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "UpdateDownloaded");
                        // Only a finished download prompts the player, because a flexible update
                        // stays downloaded until completeUpdate is called.
                        popupSnackbarForCompleteUpdate();
                    }
                    break;
                case InstallStatus.INSTALLED:
                    if(activity != null && appUpdateManager != null) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "UpdateInstalled");
                    }
                    break;
                case InstallStatus.FAILED:
                    if(activity != null && appUpdateManager != null) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "UpdateFailed "+installState.installErrorCode());
                    }
                    break;
                case InstallStatus.CANCELED:
                    if(activity != null && appUpdateManager != null) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "UpdateCancelled");
                    }
                    break;
                case InstallStatus.UNKNOWN:
                    if(activity != null && appUpdateManager != null) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "Unknown: "+installState.installErrorCode());
                    }
                    break;
                case InstallStatus.PENDING:
                    if(activity != null && appUpdateManager != null) {
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "UpdatePending");
                    }
                    break;
            }
        }
    }

    private void popupSnackbarForCompleteUpdate() {
        if(activity != null && appUpdateManager != null) {
            Log.i(LOG_TAG,"popupSnackbarForCompleteUpdate");
            try {
                // Dialogs must be built on the UI thread, and install-state callbacks are not
                // guaranteed to arrive there, so the whole dialog is posted to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Sent as the dialog is built, before the player chooses, so Unity learns
                        // that a prompt is showing.
                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStart", "RELOAD");
                        // Because the dialog is not cancelable, back presses and outside taps
                        // cannot dismiss it, and the player must pick one of the two buttons.
                        builder.setMessage("We have downloaded the latest version of this app. Do you want to install the update now?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        // Installs the downloaded update; as the toast says, the
                                        // app restarts once the install finishes.
                                        appUpdateManager.completeUpdate();
                                        Log.i(LOG_TAG, "completeUpdate");
                                        Toast.makeText(context, "Install in progress. Will restart the app once finished.", Toast.LENGTH_SHORT).show();
                                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStart", "RELOADSTARTED");

                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Log.i(LOG_TAG, "Cancelled install by user.");
                                        Toast.makeText(context, "Cancelled the update.", Toast.LENGTH_SHORT).show();
                                        UnityPlayer.UnitySendMessage(gameObj, "UpdateStatus", "RELOADCANCELLED");
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setTitle("New Update");
                        alertDialog.show();
                    }
                });

            }  catch (Exception e) {
                // This path is only logged; Unity receives no message for it.
                Log.i(LOG_TAG, "error in popupSnackbarForCompleteUpdate", e);
            }
        }
        else
        {
            Log.i(LOG_TAG,"popupSnackbarForCompleteUpdate failed");
        }
    }

    /**
     * If starting the flow throws, the listener is detached so that no install statuses follow for
     * an update that never began.
     */
    private void startAppUpdateFlexible(AppUpdateInfo appUpdateInfo){
        try{
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, MY_REQUEST_CODE);
        }catch(Exception e){
            Log.e(LOG_TAG, "error in startAppUpdateFlexible", e);
            appUpdateManager.unregisterListener(listenerInappUpdate);
        }
    }

    private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo){
        try{
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, MY_REQUEST_CODE);
        }catch(Exception e){
            Log.e(LOG_TAG, "error in startAppUpdateImmediate", e);
            // Same recovery as the flexible starter: detach the listener so no stale statuses
            // reach Unity.
            appUpdateManager.unregisterListener(listenerInappUpdate);
        }
    }
}

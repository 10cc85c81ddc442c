/*
 * Stand-in for the Play Store's in-app update service behind Play Core 1.x's AppUpdateManager
 * (not served). The app's side has the members that the plug-in calls. The store's side (the
 * version offered, the types allowed, each install state while it downloads, the flow started)
 * is driven by the run that plays the store: offerUpdate, reportState and getStartedFlowType.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppUpdateManager {
    private final Context context;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private int offeredVersionCode;
    private Set<Integer> allowedTypes = Collections.emptySet();
    private Integer startedFlowType;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    /** The store's side: offers versionCode with the update types allowed; 0 offers nothing. */
    public void offerUpdate(int versionCode, Integer... allowedTypes) {
        this.offeredVersionCode = versionCode;
        this.allowedTypes = new HashSet<>(List.of(allowedTypes));
    }

    /** The store's side: reports an install state to every registered listener. */
    public void reportState(int installStatus, int installErrorCode) {
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(new InstallState(installStatus, installErrorCode));
        }
    }

    /** The store's side: the update type of the last flow started, or null. */
    public Integer getStartedFlowType() {
        return startedFlowType;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int installedVersionCode;
        try {
            installedVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean available = offeredVersionCode > installedVersionCode;
        return new Task<>(new AppUpdateInfo(
                available ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE,
                offeredVersionCode, available ? allowedTypes : Collections.<Integer>emptySet()));
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) {
        startedFlowType = appUpdateType;
        return true;
    }

    public Task<Void> completeUpdate() {
        reportState(InstallStatus.INSTALLING, 0);
        reportState(InstallStatus.INSTALLED, 0);
        return new Task<>(null);
    }
}

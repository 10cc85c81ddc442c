/* Stand-in for Play Core 1.x's InstallState (not served): one install state that the store reports. */
package com.google.android.play.core.install;

public class InstallState {
    private final int installStatus;
    private final int installErrorCode;

    public InstallState(int installStatus, int installErrorCode) {
        this.installStatus = installStatus;
        this.installErrorCode = installErrorCode;
    }

    public int installStatus() {
        return installStatus;
    }

    public int installErrorCode() {
        return installErrorCode;
    }

    @Override
    public String toString() {
        return "InstallState{status=" + installStatus + ", errorCode=" + installErrorCode + "}";
    }
}

/* Stand-in for Play Core 1.x's InstallStateUpdatedListener (not served). */
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}

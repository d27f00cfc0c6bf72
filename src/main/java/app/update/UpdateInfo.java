package app.update;

import com.google.android.play.core.appupdate.AppUpdateInfo;

/**
 * Play's answer to an update check, with the client that asked for it.
 */
public final class UpdateInfo {
    public final UpdateClient client;
    public final AppUpdateInfo info;
    /**
     * Play's UpdateAvailability: 2 available, 3 an update already in progress.
     */
    public final int updateAvailability;
    /**
     * Play's InstallStatus: 11 downloaded and waiting to be installed.
     */
    public final int installStatus;

    public UpdateInfo(UpdateClient client, AppUpdateInfo info) {
        this.client = client;
        this.info = info;
        this.updateAvailability = info.updateAvailability();
        this.installStatus = info.installStatus();
    }
}

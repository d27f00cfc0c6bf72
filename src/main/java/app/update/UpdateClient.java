package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * The app's handle on Play's in-app update service.
 */
public final class UpdateClient {
    /**
     * MainActivity.onActivityResult receives the update flow's result under this code.
     */
    public static final int REQUEST_CODE = 9002;

    public final Context context;
    public final AppUpdateManager manager;

    public UpdateClient(Context context) {
        this.context = context.getApplicationContext();
        this.manager = AppUpdateManagerFactory.create(this.context);
    }

    /**
     * A failed request fails the returned task with the same exception.
     */
    public Task<UpdateInfo> requestUpdateInfo() {
        return manager.getAppUpdateInfo().onSuccessTask(info -> Tasks.forResult(new UpdateInfo(this, info)));
    }

    /**
     * updateType is Play's AppUpdateType: 0 flexible, 1 immediate. Returns false when the update
     * cannot run as that type.
     */
    public static boolean startUpdateFlow(UpdateInfo info, int updateType, Activity activity)
            throws IntentSender.SendIntentException {
        return info.client.manager.startUpdateFlowForResult(info.info, updateType, activity, REQUEST_CODE);
    }

    public void register(InstallStateUpdatedListener listener) {
        manager.registerListener(listener);
    }

    public void release(InstallStateUpdatedListener listener) {
        manager.unregisterListener(listener);
    }

    /**
     * Installs a downloaded flexible update; the app restarts.
     */
    public void completeUpdate() {
        manager.completeUpdate();
    }
}

package androidx.media3.common;

import com.google.android.gms.tasks.OnSuccessListener;

import app.update.UpdateInfo;
import app.util.UpdateController;

/**
 * Kind 2, the only one the app uses: hands the answer of MainActivity's update check to its
 * UpdateController, with the update type asked for (name, and Play's AppUpdateType).
 */
public final class j_2 implements OnSuccessListener<UpdateInfo> {
    public final int kind;
    public final UpdateController controller;
    public final String updateType;
    public final int appUpdateType;

    public j_2(UpdateController controller, String updateType, int appUpdateType, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.updateType = updateType;
        this.appUpdateType = appUpdateType;
    }

    @Override
    public final void onSuccess(UpdateInfo info) {
        controller.onUpdateInfo(info, updateType, appUpdateType);
    }
}

/*
 * Receives the result of an update-info request for the controller. On failure the exception goes
 * to UpdateController.logError. On success the controller's immediateUpdate flag picks the path:
 * when it is false, a status-11 download is completed; when it is true, an availability-3 update
 * has its flow started again with the controller's activity.
 */
package app.util;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.update.UpdateClient;
import app.update.UpdateInfo;

public final class UpdateResultListener implements OnSuccessListener, OnFailureListener {
    public final UpdateController controller;

    public UpdateResultListener(UpdateController controller) {
        this.controller = controller;
    }

    @Override
    public void onFailure(Exception exception) {
        UpdateController controller = this.controller;
        // getClass only forces a NullPointerException when controller is null.
        controller.getClass();
        UpdateController.logError(exception);
    }

    @Override
    public void onSuccess(Object result) {
        UpdateInfo updateInfo = (UpdateInfo) result;
        // Despite its local name, this holds controller.immediateUpdate, so the first branch runs
        // for non-immediate updates and the second for immediate ones.
        boolean flexible = controller.immediateUpdate;
        if (!flexible && updateInfo.installStatus == 11) {
            Log.d("UpdateManager", "Flexible update downloaded, prompting user to install");
            controller.completeUpdate();
        }

        // A startUpdateFlow failure is logged like a query failure, so the stalled update stays as
        // it was.
        if (flexible && updateInfo.updateAvailability == 3) {
            Log.d("UpdateManager", "Resuming stalled IMMEDIATE update");
            try {
                UpdateClient managerInstance = (UpdateClient) controller.updateClient;
                Activity activityInstance = (Activity) controller.activity;
                managerInstance.getClass();
                UpdateClient.startUpdateFlow(updateInfo, 1, activityInstance);
            } catch (Exception e) {
                UpdateController.logError(e);
            }
        }
    }
}

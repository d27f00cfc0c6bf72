/*
 * Sends one fixed status to the holder's updateBlocklistStatus when run: code 0, the message
 * "Service unavailable" and a false flag. Both switch branches build the same status, so the mode
 * does not change the outcome.
 */
package app.adblock;

import app.browser.MultiTypeHolder;

/** Reports a "Service unavailable" status. */
public final class ServiceUnavailableTask implements Runnable {
    public final int mode;
    public final MultiTypeHolder service;

    public ServiceUnavailableTask(MultiTypeHolder service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                FinishActionModeTask status = new FinishActionModeTask(0, "Service unavailable", false);
                service.updateBlocklistStatus(status);
            }
            default -> {
                FinishActionModeTask status = new FinishActionModeTask(0, "Service unavailable", false);
                service.updateBlocklistStatus(status);
            }

        }
    }

}

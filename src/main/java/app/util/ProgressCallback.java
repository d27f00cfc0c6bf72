/*
 * Two-outcome callback for work that either completes or is cancelled, such as the folder picker
 * request that is cancelled when the picker cannot launch.
 */
package app.util;

public interface ProgressCallback {
    void onCancelled();

    void onComplete();
}

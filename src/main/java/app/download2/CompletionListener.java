/*
 * Single-method callback that receives a completion outcome as a boolean.
 */
package app.download2;

public interface CompletionListener {
    void onComplete(boolean success);
}

/*
 * AsyncTask base that keeps a JSON state holder for subclasses and, on completion, hands the
 * result string to releaseHolder.
 */
package app.sync;

import android.os.AsyncTask;

import app.core.JsonStateHolder;
import app.favorites.FavoriteListManager;

public abstract class ResultTask extends AsyncTask {
    public FavoriteListManager holder;
    public final JsonStateHolder state;

    public ResultTask(JsonStateHolder stateHolder) {
        this.state = stateHolder;
    }

    /**
     * The line is not used here; releasing clears the optional manager's items and lets it start
     * its next queued task.
     */
    public void releaseHolder(String jsonLine) {
        if (this.holder != null) {
            this.holder.items = null;
            this.holder.runNextTask();
        }
    }

    @Override
    public void onPostExecute(Object line) {
        releaseHolder((String) line);
    }
}

/*
 * AsyncTask that serializes a JSON payload in the background and, on the main thread, sends it as
 * setNativeViewHierarchy to each registered view whose tag was passed in. Mode 0 always serializes
 * and marks each reached view state 3 so it is sent at most once. Other modes send only when the
 * payload differs from the holder's stored JSON, store it, and mark views state 2. Views whose
 * state started after this task's timestamp are skipped. Both paths then release the holder so it
 * can run its next task.
 */
package app.sync;

import android.text.TextUtils;

import app.core.JsonStateHolder;
import app.json.JsonComparator;
import app.view.EventDispatcher;
import app.view.ViewManagerState;
import app.view.ViewNode;
import app.view.ViewRegistry;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

public final class ViewHierarchyTask extends ResultTask {
    public final int mode;
    public final long timestamp;
    public final HashSet viewTags;
    public final JSONObject payload;

    public ViewHierarchyTask(JsonStateHolder stateHolder, HashSet tags, JSONObject json, long time, int taskType) {
        super(stateHolder);
        this.mode = taskType;
        // The tags are copied, so changes to the caller's set after construction do not affect
        // which views are matched.
        this.viewTags = new HashSet(tags);
        this.payload = json;
        this.timestamp = time;
    }

    @Override // app.sync.ResultTask
    public final void releaseHolder(String jsonString) {
        switch (this.mode) {
            case 0: {
                EventDispatcher dispatcher = EventDispatcher.instance;
                long startTime = this.timestamp;
                ViewRegistry registry = ViewRegistry.instance;
                if (registry != null) {
                    for (ViewNode node : Collections.unmodifiableCollection(registry.views)) {
                        if (this.viewTags.contains(node.tag)) {
                            ViewManagerState state = node.viewState;
                            // Example: with timestamp 100, a view whose state started at 150 is
                            // skipped, while one from 90 not yet in state 3 is sent the string and
                            // set to 3.
                            if (startTime >= state.startTime && state.state != 3) {
                                state.state = 3;
                                dispatcher.dispatch(state.getTag(), "setNativeViewHierarchy", jsonString, state.viewId);
                            }
                        }
                    }
                }
                super.releaseHolder(jsonString);
                return;
            }
            default:
                // A null or empty result, as when the payload was unchanged, dispatches nothing
                // but still releases the holder.
                if (!TextUtils.isEmpty(jsonString)) {
                    EventDispatcher dispatcher = EventDispatcher.instance;
                    long startTime = this.timestamp;
                    ViewRegistry registry = ViewRegistry.instance;
                    if (registry != null) {
                        for (ViewNode node : Collections.unmodifiableCollection(registry.views)) {
                            if (this.viewTags.contains(node.tag)) {
                                ViewManagerState state = node.viewState;
                                // Without a state-3 check, each changed payload is dispatched
                                // again to every matching view.
                                if (startTime >= state.startTime) {
                                    state.state = 2;
                                    dispatcher.dispatch(state.getTag(), "setNativeViewHierarchy", jsonString, state.viewId);
                                }
                            }
                        }
                    }
                }
                super.releaseHolder(jsonString);
                return;
        }
    }

    @Override
    public final Object doInBackground(Object[] params) {
        switch (this.mode) {
            case 0:
                // Mode 0 neither reads nor updates the stored JSON.
                return this.payload.toString();
            default:
                // Only report the payload when it differs from the stored state
                JsonStateHolder stateHolder = super.state;
                JSONObject jsonObject = (JSONObject) stateHolder.primary;
                JSONObject json = this.payload;
                if (JsonComparator.isSame(json, jsonObject)) {
                    return null;
                }
                // The new payload becomes the baseline for the next comparison. This write happens
                // on the worker thread.
                stateHolder.primary = json;
                return json.toString();
        }
    }

    @Override // app.sync.ResultTask
    public final void onPostExecute(Object line) {
        switch (this.mode) {
            case 0:
                releaseHolder((String) line);
                return;
            default:
                releaseHolder((String) line);
                return;
        }
    }
}

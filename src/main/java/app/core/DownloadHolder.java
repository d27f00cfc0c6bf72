package app.core;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.work.impl.WorkDatabase_Impl;

import com.obdefen.manager.browser.BrowserActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.channels.ClosedSendChannelException;

import app.browser.ui.BrowserUpdateTask;
import app.browser.ui.DetectedMedia;
import app.browser.ui.DownloadScannerDialog;
import app.browser.ui.MediaUrlUtils;
import app.browser.ui.ScanCallback;
import app.browser.ui.ScanResultCollector;

import n.a0_2;

import u8.q0_2;
import u8.t_2;
import u8.u_2;
import u8.v_2;
import u8.y0_2;

/**
 * The four untyped fields mean something different for each constructor. Each method casts them to
 * what its matching constructor stored, so a method called on an instance built another way throws
 * ClassCastException.
 */
public final class DownloadHolder implements m.a_2, ScanCallback, r3.b_2 {
    public final Object callback;
    public final Object context;
    public final Object items;
    public final Object host;

    public DownloadHolder(final BrowserActivity browserActivity, final Object dialog, final Object s,
            final Object arrayList) {
        this.host = browserActivity;
        this.callback = dialog;
        this.context = s;
        this.items = arrayList;
    }

    /**
     * NONE is rejected as impression owner. DEFINED_BY_JAVASCRIPT is rejected for either type when
     * the impression owner is NATIVE. mediaEventsOwner is never checked.
     */
    public static DownloadHolder createAdSession(final f6.e_2 impressionType, final f6.f_2 creativeType,
            final f6.g_2 impressionOwner, final f6.g_2 mediaEventsOwner) {
        if ((impressionOwner == f6.g_2.NONE)) {
            throw (new IllegalArgumentException("Impression owner is none"));
        }
        if (((impressionType == f6.e_2.DEFINED_BY_JAVASCRIPT) && (impressionOwner == f6.g_2.NATIVE))) {
            throw (new IllegalArgumentException(
                    "ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript"));
        } else {
            if (((creativeType == f6.f_2.DEFINED_BY_JAVASCRIPT) && (impressionOwner == f6.g_2.NATIVE))) {
                throw (new IllegalArgumentException(
                        "ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript"));
            } else {
                // The f6 constructor stores the values in a different field order than the
                // parameters; see its body.
                return (new DownloadHolder(impressionType, creativeType, impressionOwner, mediaEventsOwner));
            }
        }
    }

    @Override
    public final void onError2(final String error) {
        // When suggestions exist they replace history and the error text is dropped. Without them
        // the error is passed on. Both paths post to the UI thread.
        ArrayList suggestions = ((BrowserActivity) this.host).getSuggestedSites();
        if (!suggestions.isEmpty()) {
            ((BrowserActivity) this.host).history = suggestions;
            Activity activity = (BrowserActivity) this.host;
            DownloadScannerDialog dialog = (DownloadScannerDialog) this.callback;
            activity.runOnUiThread(new BrowserUpdateTask(this, dialog, 0));
            return;
        }
        Activity activity = (BrowserActivity) this.host;
        DownloadScannerDialog dialog = (DownloadScannerDialog) this.callback;
        activity.runOnUiThread(new androidx.emoji2.text.m_2(this, dialog, error, 27));
    }

    @Override
    public final void c(m.b_2 actionMode) {
        ((ActionMode.Callback) this.callback).onDestroyActionMode(wrapActionMode(actionMode));
    }

    @Override
    public final boolean d(m.b_2 actionMode, Menu menu) {
        ActionMode.Callback callback = (ActionMode.Callback) this.callback;
        m.g_2 wrappedActionMode = wrapActionMode(actionMode);
        // host maps each menu to one wrapper, so create and prepare calls for the same menu get
        // the same wrapper.
        v.k_2 arrayMap = (v.k_2) this.host;
        Menu orDefault = (Menu) arrayMap.getOrDefault(menu, null);
        if (orDefault == null) {
            orDefault = new a0_2((Context) context, (n.k_2) menu);
            arrayMap.put(menu, orDefault);
        }
        return callback.onPrepareActionMode(wrappedActionMode, orDefault);
    }

    @Override
    public final boolean e(m.b_2 actionMode, Menu menu) {
        ActionMode.Callback callback = (ActionMode.Callback) this.callback;
        m.g_2 wrappedActionMode = wrapActionMode(actionMode);
        v.k_2 arrayMap = (v.k_2) this.host;
        Menu orDefault = (Menu) arrayMap.getOrDefault(menu, null);
        if (orDefault == null) {
            orDefault = new a0_2((Context) context, (n.k_2) menu);
            arrayMap.put(menu, orDefault);
        }
        return callback.onCreateActionMode(wrappedActionMode, orDefault);
    }

    /**
     * Wrappers are matched by identity with the action mode. A new mode gets a new wrapper
     * appended to items, so the list grows by one per distinct mode.
     */
    public final m.g_2 wrapActionMode(m.b_2 actionMode) {
        ArrayList arrayList = (ArrayList) this.items;
        int size = arrayList.size();

        for (int i = 0; i < size; i++) {
            m.g_2 actionModeWrapper = (m.g_2) arrayList.get(i);
            if (actionModeWrapper != null && actionModeWrapper.b == actionMode) {
                return actionModeWrapper;
            }
        }

        m.g_2 wrapper = new m.g_2((Context) context, actionMode);
        arrayList.add(wrapper);
        return wrapper;
    }

    @Override
    public final boolean g(m.b_2 actionMode, MenuItem menuItem) {
        // The menu item gets a new wrapper on every click; it is not cached.
        return ((ActionMode.Callback) this.callback).onActionItemClicked(wrapActionMode(actionMode),
                new n.r_2((Context) this.context, (l0.a_2) menuItem));
    }

    /**
     * Every call resolves all four providers again and returns a new SnackbarManager. Nothing is
     * shared between calls.
     */
    @Override
    public final Object get() {
        Executor executor = (Executor) ((x7.a_2) this.callback).get();
        w3.d_2 blocklist = (w3.d_2) ((x7.a_2) this.context).get();
        x6.b_2 faviconCache = (x6.b_2) ((x6.b_2) this.items).get();
        x3.b_2 stats = (x3.b_2) ((x7.a_2) this.host).get();
        SnackbarManager manager = new SnackbarManager();
        manager.lock = executor;
        manager.handler = blocklist;
        manager.current = faviconCache;
        manager.queue = stats;
        return manager;
    }

    public final d3.g_2 findSystemIdInfo(d3.j_2 id) {
        String workspecId = id.a;
        int generation = id.b;
        f2.m_2 db = (WorkDatabase_Impl) this.callback;
        // Bind indexes are 1-based: 1 is the work spec id and 2 the generation.
        f2.o_2 acquire = f2.o_2.o(2, "SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?");
        if (workspecId == null) {
            acquire.m(1);
        } else {
            acquire.h(1, workspecId);
        }

        acquire.i(2, generation);
        db.b();
        Cursor query = db.m(acquire);

        d3.g_2 systemIdInfo;
        try {
            int workspecIdIndex = e7.c_2.d(query, "work_spec_id");
            int generationIndex = e7.c_2.d(query, "generation");
            int systemIdIndex = e7.c_2.d(query, "system_id");
            // Only the first matching row is read. With no row the result is null.
            if (query.moveToFirst()) {
                workspecId = query.isNull(workspecIdIndex) ? null : query.getString(workspecIdIndex);
                generation = query.getInt(generationIndex);
                int systemId = query.getInt(systemIdIndex);
                systemIdInfo = new d3.g_2(workspecId, generation, systemId);
            } else {
                systemIdInfo = null;
            }
        } finally {
            query.close();
            acquire.release();
        }

        return systemIdInfo;
    }

    /**
     * o() runs only if adapter.e returns normally. k() runs in every case, so an exception from e
     * reaches k() without o() having run.
     */
    public final void insertSystemIdInfo(d3.g_2 systemIdInfo) {
        f2.m_2 db = (WorkDatabase_Impl) this.callback;
        db.b();
        db.c();

        try {
            d3.b_2 adapter = (d3.b_2) this.context;
            adapter.e(systemIdInfo);
            db.o();
        } finally {
            db.k();
        }

    }

    /**
     * Suggestions are merged before scan results and deduplicated by exact URL. The first
     * occurrence wins, so a suggestion hides a scanned item with the same URL. Null items and null
     * URLs are dropped.
     */
    @Override
    public final void onScanComplete(List results) {
        ArrayList suggestions = ((BrowserActivity) this.host).getSuggestedSites();
        // results may be null; suggestions must not be. If neither has entries, history is emptied
        // and the mode 1 task is posted.
        if ((results == null || results.isEmpty()) && suggestions.isEmpty()) {
            ((BrowserActivity) this.host).history = new ArrayList();
            Activity activity = (BrowserActivity) this.host;
            DownloadScannerDialog dialog = (DownloadScannerDialog) this.callback;
            activity.runOnUiThread(new BrowserUpdateTask(this, dialog, 1));
            return;
        } else {
            ArrayList allScannedMedia = new ArrayList();
            HashSet seenUrls = new HashSet();

            for (Iterator suggestionIterator = suggestions.iterator(); suggestionIterator.hasNext();) {
                DetectedMedia suggestion = (DetectedMedia) suggestionIterator.next();
                if (suggestion != null && suggestion.url != null && !seenUrls.contains(suggestion.url)) {
                    allScannedMedia.add(suggestion);
                    seenUrls.add(suggestion.url);
                }
            }

            if (results != null) {
                for (Iterator resultIterator = results.iterator(); resultIterator.hasNext();) {
                    DetectedMedia scanned = (DetectedMedia) resultIterator.next();
                    if (scanned != null && scanned.url != null && !seenUrls.contains(scanned.url)) {
                        allScannedMedia.add(scanned);
                        seenUrls.add(scanned.url);
                    }
                }
            }

            String targetUrl = (String) this.context;
            String savedCookies = (String) this.items;
            // callbackHolder receives the final list. It is called synchronously when no check is
            // pending, otherwise later by the collectors.
            JsonStateHolder callbackHolder = new JsonStateHolder(this, allScannedMedia);
            if (allScannedMedia.isEmpty()) {
                callbackHolder.onScanComplete(new ArrayList());
            } else {
                ArrayList urlsToValidate = new ArrayList();
                ArrayList immediateResults = new ArrayList();
                ArrayList streamsToCheck = new ArrayList();
                Iterator mediaIterator = allScannedMedia.iterator();

                while (true) {
                    if (!mediaIterator.hasNext()) {
                        int totalPendingChecks = urlsToValidate.size() + streamsToCheck.size();
                        // With nothing to check, immediate results are delivered right away on the
                        // calling thread.
                        if (totalPendingChecks == 0) {
                            callbackHolder.onScanComplete(immediateResults);
                        } else {
                            Log.d("DownloadScanner", "Validating " + urlsToValidate.size() + " URLs, checking " + streamsToCheck.size() + " streams for live status");
                            // shared countdown of checks still running
                            int[] remainingChecks = new int[] { totalPendingChecks };
                            // Items that pass a check are appended after the immediate results in
                            // this list, which all collectors share.
                            ArrayList finalResults = new ArrayList(immediateResults);
                            Iterator pendingIterator = streamsToCheck.iterator();

                            Object callback;
                            // Each item gets its own thread and its own collector, all sharing the
                            // same list and countdown. A page with many candidates starts that
                            // many threads.
                            while (pendingIterator.hasNext()) {
                                DetectedMedia stream = (DetectedMedia) pendingIterator.next();
                                callback = new ScanResultCollector(finalResults, remainingChecks, callbackHolder);
                                if (stream != null && stream.url != null && !stream.url.isEmpty()) {
                                    (new Thread(new androidx.media3.exoplayer.source.l_2(stream, targetUrl, savedCookies, (ScanResultCollector) callback, 9))).start();
                                } else {
                                    ((ScanResultCollector) callback).recordStreamType(stream, false);
                                }
                            }

                            pendingIterator = urlsToValidate.iterator();

                            while (pendingIterator.hasNext()) {
                                DetectedMedia video = (DetectedMedia) pendingIterator.next();
                                callback = new ScanResultCollector(finalResults, remainingChecks, callbackHolder);
                                if (video != null && video.url != null) {
                                    (new Thread(new androidx.media3.exoplayer.source.l_2(video, targetUrl, savedCookies, (ScanResultCollector) callback, 8))).start();
                                } else {
                                    ((ScanResultCollector) callback).recordDirectCheck(video, false, -1L);
                                }
                            }
                        }
                        break;
                    }

                    DetectedMedia media = (DetectedMedia) mediaIterator.next();
                    if (media != null && media.url != null) {
                        // Classification order matters: manifests, then iframe label, then
                        // ignored, then extension. basePath cuts at the first '?', so "a.mp4?x=1"
                        // gives "a.mp4". The manifest test looks at the whole lower-cased URL,
                        // query included.
                        String urlLower = media.url.toLowerCase();
                        String basePath = urlLower.split("\\?")[0];
                        boolean isManifest = urlLower.contains(".m3u8") || urlLower.contains(".mpd");
                        if (isManifest) {
                            // Cached manifests skip the live-status check.
                            if (media.cached) {
                                immediateResults.add(media);
                            } else {
                                streamsToCheck.add(media);
                            }
                        } else if ("iframe".equals(media.label)) {
                            immediateResults.add(media);
                        } else if (media.ignored) {
                            immediateResults.add(media);
                        } else if (MediaUrlUtils.hasDownloadExtension(basePath)) {
                            if (MediaUrlUtils.isEmbedPageUrl(media.url)) {
                                urlsToValidate.add(media);
                            } else {
                                immediateResults.add(media);
                            }
                        } else {
                            urlsToValidate.add(media);
                        }
                    }
                }
            }
            return;
        }
    }

    public void onChannelResult(final c1.k_2 request) {
        try {
            Object receiveResult = ((w8.d_2) this.items).e(request);
            // A closed result with no cause becomes ClosedSendChannelException; otherwise its own
            // cause is thrown.
            if ((receiveResult instanceof w8.i)) {
                final Throwable cause = ((w8.i) receiveResult).a;
                if (cause == null) {
                    throw new ClosedSendChannelException("Channel was closed normally");
                }
                throw cause;
            }
            if ((receiveResult instanceof w8.j_2)) {
                throw new IllegalStateException("Check failed.");
            }
            // Only the call that finds the counter at 0 launches the a2.c_2 task in the scope.
            // Later calls only increment it.
            if (((AtomicInteger) this.host).getAndIncrement() == 0) {
                v_2.j((u_2) this.callback, new a2.c_2(this, null, 4));
            }
        } catch (Throwable t) {
            // Rethrown as is, checked or not, so callers see the original throwable rather than a
            // wrapper.
            throw rethrow(t);
        }
    }

    public void publishFoundItems(final ArrayList foundItems) {
        // Does nothing once the scan is no longer active.
        if (!((BrowserActivity) this.host).isScanActive()) {
            return;
        }
        // The list is copied under lock2, so later changes to the caller's list do not reach
        // bookmarks. A null list stays null. The UI update is posted after the lock is released.
        synchronized (((BrowserActivity) this.host).lock2) {
            ((BrowserActivity) this.host).bookmarks = foundItems != null ? new ArrayList(foundItems) : null;
            ((BrowserActivity) this.host).closing = true;
        }
        ((BrowserActivity) this.host).runOnUiThread(new androidx.media3.exoplayer.audio.k_2(this, (LinearLayout) this.callback,
                (LinearLayout) this.context, (FrameLayout) this.items, foundItems, 3));
    }

    public DownloadHolder(final f6.e_2 impressionType, final f6.f_2 creativeType,
            final f6.g_2 impressionOwner, final f6.g_2 mediaEventsOwner) {
        this.items = impressionType;
        this.host = creativeType;
        this.callback = impressionOwner;
        this.context = mediaEventsOwner;
    }

    public DownloadHolder() {
        this.callback = new v.e_2();
        this.context = new SparseArray();
        this.items = new v.i();
        this.host = new v.e_2();
    }

    public DownloadHolder(final x7.a_2 lazy, final x7.a_2 lazy2, final x6.b_2 faviconCache,
            final x7.a_2 lazy3) {
        this.callback = lazy;
        this.context = lazy2;
        this.items = faviconCache;
        this.host = lazy3;
    }

    public DownloadHolder(final u_2 scope, final androidx.work.j_2 params, final c1.m_2 processor) {
        this.callback = scope;
        this.context = processor;
        // host starts at 0 and is the counter that onChannelResult tests.
        this.items = w6.a_2.G(Integer.MAX_VALUE, 0, 6);
        this.host = new AtomicInteger(0);
        q0_2 job = (q0_2) scope.h().p(t_2.b);
        // A scope without a job gets no completion listener.
        if (job == null) {
            return;
        }
        final c1.h_2 listener = new c1.h_2(0, params, this);
        y0_2 completableJob = (y0_2) job;
        completableJob.G(false, true, listener);
    }

    public DownloadHolder(final WorkDatabase_Impl workDatabase_Impl) {
        this.callback = workDatabase_Impl;
        // All three helpers share the same database instance passed in.
        this.context = new d3.b_2(workDatabase_Impl, 2);
        this.items = new d3.h_2(workDatabase_Impl, 0);
        this.host = new d3.h_2(workDatabase_Impl, 1);
    }

    public DownloadHolder(final Typeface host, final k1.b_2 mds) {
        this.host = host;
        this.callback = mds;
        this.items = new androidx.emoji2.text.u_2(1024);

        k1.c_2 metadata = null;
        // length of the vector at field 6, read through its relative offset
        int listLength;
        final int listOffset = mds.a(6);
        if (listOffset != 0) {
            // Example: a field at position 100 holding 40 puts the vector at 140, and its length
            // is the int read at 140. An absent field gives offset 0 and length 0.
            listLength = ((ByteBuffer) mds.d).getInt(listOffset + mds.a) + listOffset + mds.a;
            listLength = ((ByteBuffer) mds.d).getInt(listLength);
        } else {
            listLength = 0;
        }

        // Two chars per entry are enough for any code point, since supplementary ones need a
        // surrogate pair. Entry i is written at index 2i, so 3 entries use 6 chars.
        this.context = new char[listLength * 2];
        int entryCount;
        // This reads the same field 6 vector again, so entryCount equals listLength.
        final int countOffset = mds.a(6);
        if (countOffset != 0) {
            entryCount = ((ByteBuffer) mds.d).getInt(countOffset + mds.a) + countOffset + mds.a;
            entryCount = ((ByteBuffer) mds.d).getInt(entryCount);
        } else {
            entryCount = 0;
        }
        for (int i = 0; i < entryCount; ++i) {
            final androidx.emoji2.text.q_2 codepointEntry = new androidx.emoji2.text.q_2(this, i);
            metadata = codepointEntry.b();
            final int codepointOffset = metadata.a(4);
            int codepoint;
            if (codepointOffset != 0) {
                // An absent field 4 gives code point 0.
                codepoint = ((ByteBuffer) metadata.d).getInt(codepointOffset + metadata.a);
            } else {
                codepoint = 0;
            }
            Character.toChars(codepoint, (char[]) this.context, i * 2);
            metadata = codepointEntry.b();
            final int lengthOffset = metadata.a(16);
            int codepointsLength;
            if (lengthOffset != 0) {
                codepointsLength = ((ByteBuffer) metadata.d).getInt(lengthOffset + metadata.a) + lengthOffset + metadata.a;
                codepointsLength = ((ByteBuffer) metadata.d).getInt(codepointsLength);
            } else {
                codepointsLength = 0;
            }
            // A zero length would make the trie end index trieLength - 1 equal -1.
            e7.b_2.c(codepointsLength > 0, "invalid metadata codepoint length");
            final androidx.emoji2.text.u_2 codepointTrie = (androidx.emoji2.text.u_2) this.items;
            metadata = codepointEntry.b();
            int trieLength;
            final int trieLengthOffset = metadata.a(16);
            if (trieLengthOffset != 0) {
                trieLength = ((ByteBuffer) metadata.d).getInt(trieLengthOffset + metadata.a) + trieLengthOffset + metadata.a;
                trieLength = ((ByteBuffer) metadata.d).getInt(trieLength);
            } else {
                trieLength = 0;
            }
            // trieLength is read from the same field 16 as codepointsLength, so the inclusive
            // range 0..length-1 covers the whole sequence.
            codepointTrie.a(codepointEntry, 0, trieLength - 1);
        }
    }

    public DownloadHolder(Context context, ActionMode.Callback callback) {
        this.context = context;
        this.callback = callback;
        this.items = new ArrayList();
        // host caches menu wrappers and items caches action mode wrappers; see wrapActionMode.
        this.host = new v.k_2();
    }

    // Throws any throwable unchecked, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

}

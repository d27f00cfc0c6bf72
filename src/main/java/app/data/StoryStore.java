/*
 * Backs three unrelated jobs with one set of untyped fields. The database job runs Room SQL on the
 * pending_events table: it fetches the oldest batch, deletes rows by id, or bumps attempts with an
 * error text. The font job only formats its provider fields and Base64 certificates in toString.
 * The story job keeps two lists. stories holds the user's own stories, persisted as JSON under
 * user_stories. scheduler holds the merged list that parseStories rebuilds and hands to the
 * DownloadHolder callback, and parseSites feeds the same JSON into parseStories when that callback
 * is set.
 */
package app.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.LinearLayout;

import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.telemetry.db.TelemetryDatabase;

import app.core.BackendFactoryLookup;
import app.core.DownloadHolder;

import app.browser.ui.IconFetchTask;
import app.browser.ui.Story;
import app.browser.ui.TutorialSlide;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.StringUtil;

import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class plays three roles picked by kind, and each method casts the fields to the types of its
 * own role. Calling a method on an instance of another kind fails with a ClassCastException.
 */
public final class StoryStore {
    // Selects the role of this instance: 0 pending-event queries, 1 font request,
    // 2 stories and sites.
    public final int kind;
    /**
     * Holds the database in kind 0, the provider authority string in kind 1, and the
     * SharedPreferences in kind 2.
     */
    public Object store;
    /**
     * Holds the provider package in kind 1; in kind 2 it is the merged list of remote and user
     * stories that parseStories rebuilds.
     */
    public Object scheduler;
    /**
     * Holds the query string in kind 1; in kind 2 it is the user's own stories, the list saved and
     * loaded under user_stories.
     */
    public Object stories;
    /**
     * Holds the certificate lists in kind 1; in kind 2 it is the sites callback, which may be
     * null.
     */
    public Object listeners;
    /**
     * Holds the authority-package-query key in kind 1; in kind 2 it is the stories callback, whose
     * presence decides whether anything is published.
     */
    public Object callback;

    /**
     * Leaves every Object field null, so store and both lists have to be assigned directly before
     * any story or site method runs.
     */
    public StoryStore() {
        kind = 2;
    }

    public static String normalizeUrl(String str) {
        if (str == null) {
            return "";
        }
        String lowerCase = str.toLowerCase().trim();
        return lowerCase.endsWith("/") ? lowerCase.substring(0, lowerCase.length() - 1) : lowerCase;
    }

    public void deletePendingEvents(ArrayList ids) {
        RoomDatabase database = (RoomDatabase) this.store;
        // Room's guard against running this blocking statement inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM pending_events WHERE id IN (");
        // Appends one comma-separated placeholder per id, so three ids give "?,?,?".
        StringUtil.appendPlaceholders(builder, ids.size());
        SupportSQLiteStatement statement = database.compileStatement(builder.append(")").toString());
        int size = ids.size();
        int argIndex = 1;
        int i = 0;
        while (i < size) {
            Object o = ids.get(i);
            i++;
            // Elements must be Long, and anything else throws ClassCastException while binding,
            // before the transaction begins. A null element binds SQL NULL, which matches no row.
            Long id = (Long) o;
            if (id == null) {
                statement.bindNull(argIndex);
            } else {
                statement.bindLong(argIndex, id);
            }
            argIndex++;
        }
        database.beginTransaction();
        // endTransaction sits in finally so it runs even when the statement or
        // setTransactionSuccessful throws.
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void loadUserStories() {
        ArrayList userStories = (ArrayList) this.stories;
        // Clearing first means a missing key or unreadable JSON leaves the list empty. A failure
        // partway keeps the stories read before it.
        userStories.clear();
        String string = ((SharedPreferences) store).getString("user_stories", null);
        if (string != null) {
            try {
                JSONArray array = new JSONArray(string);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    // getString throws when image, title or url is absent, and that ends the loop
                    // for every later entry too; true marks the story as user-made.
                    Story story = new Story(jsonObject.getString("image"), jsonObject.getString("title"),
                            jsonObject.getString("url"), true);
                    // Entries saved without a timestamp get the load time instead.
                    story.timestamp = jsonObject.optLong("timestamp", System.currentTimeMillis());
                    userStories.add(story);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void recordFailedAttempt(String error, ArrayList ids) {
        RoomDatabase database = (RoomDatabase) this.store;
        database.assertNotSuspendingTransaction();
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE pending_events SET attempts = attempts + 1, last_error = ? WHERE id IN (");
        StringUtil.appendPlaceholders(builder, ids.size());
        SupportSQLiteStatement statement = database.compileStatement(builder.append(")").toString());
        // The error text takes index 1, so id placeholders start at 2. With ids [7, 9] the
        // bindings are 1=error, 2=7, 3=9, and both rows get attempts + 1.
        if (error == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, error);
        }
        int size = ids.size();
        int argIndex = 2;
        int i = 0;
        while (i < size) {
            Object o = ids.get(i);
            i++;
            Long id = (Long) o;
            if (id == null) {
                statement.bindNull(argIndex);
            } else {
                statement.bindLong(argIndex, id);
            }
            argIndex++;
        }
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // Reads up to four sites; cached icons are used when the data comes from the cache,
    // otherwise the icons are fetched in the background.
    public void parseSites(String json, boolean cached) {
        try {
            // A missing sites key throws and jumps to the catch, so neither callback nor
            // parseStories runs.
            JSONArray jsonArray = new JSONObject(json).getJSONArray("sites");
            ArrayList list = new ArrayList<>();
            for (int i = 0; i < Math.min(4, jsonArray.length()); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // getString throws on any entry missing name, url or icon_url, which abandons the
                // whole batch, including entries already built.
                String name = jsonObject.getString("name");
                String url = jsonObject.getString("url");
                String iconUrl = jsonObject.getString("icon_url");
                TutorialSlide site = new TutorialSlide();
                site.title = name;
                site.link = url;
                // summary carries the icon URL; the cache lookup below is keyed by the site url
                // instead.
                site.summary = iconUrl;
                if (cached) {
                    // Cached icons are Base64 strings stored under "icon_" plus the site URL,
                    // decoded with flag 0 (DEFAULT). A missing key leaves image null.
                    String encodedIcon = ((SharedPreferences) this.store).getString("icon_" + url, null);
                    if (encodedIcon != null) {
                        byte[] bytes = Base64.decode(encodedIcon, 0);
                        site.image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                }
                list.add(site);
            }
            if (cached) {
                BackendFactoryLookup sitesCallback = (BackendFactoryLookup) this.listeners;
                if (sitesCallback != null) {
                    // Cached results reach the UI thread through the sites callback's owner, which
                    // must be a BrowserActivity or the cast fails.
                    Activity activity = (BrowserActivity) sitesCallback.owner;
                    LinearLayout layout = (LinearLayout) sitesCallback.view;
                    activity.runOnUiThread(new androidx.emoji2.text.m_2(sitesCallback, layout, list, 23));
                }
            }
            if (!cached) {
                // Fresh data hands the list and this instance to IconFetchTask, which runs in the
                // background.
                new IconFetchTask(this, list).execute(new Void[0]);
            }
            // The same JSON goes on to parseStories only when a stories callback is set, so one
            // response can carry both sites and stories.
            if ((DownloadHolder) callback != null) {
                parseStories(json);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if ((BackendFactoryLookup) this.listeners != null) {
                e.getMessage();
            }
        }
    }

    // Remote stories come first, followed by the user's own stories.
    public void parseStories(String json) {
        ArrayList userStories = (ArrayList) this.stories;
        ArrayList allStories = (ArrayList) this.scheduler;
        // Null or empty input and any top-level parse failure publish only the user's stories.
        // With no callback nothing is published, though on the success path allStories is still
        // rebuilt.
        if (json != null && !json.isEmpty()) {
            try {
                // optJSONArray gives null for a missing or non-array stories key, which yields an
                // empty remote list rather than an error.
                JSONArray array = new JSONObject(json).optJSONArray("stories");
                ArrayList list = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Each entry is parsed on its own, so one bad entry is skipped without
                        // losing the others.
                        try {
                            JSONObject jsonObject = array.getJSONObject(i);
                            String image = jsonObject.optString("image", "");
                            String title = jsonObject.optString("title", "");
                            String url = jsonObject.optString("url", "");
                            // Entries with an empty or absent image, title or url are dropped;
                            // false marks the story as remote.
                            if (!image.isEmpty() && !title.isEmpty() && !url.isEmpty()) {
                                list.add(new Story(image, title, url, false));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                allStories.clear();
                allStories.addAll(list);
                allStories.addAll(userStories);
                DownloadHolder storiesCallback = (DownloadHolder) this.callback;
                if (storiesCallback != null) {
                    // Publishes a copy, so later clears of allStories leave what the callback
                    // received unchanged.
                    storiesCallback.publishFoundItems(new ArrayList<>(allStories));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if ((DownloadHolder) this.callback != null) {
                    allStories.clear();
                    allStories.addAll(userStories);
                    ((DownloadHolder) this.callback).publishFoundItems(new ArrayList<>(allStories));
                }
            }
        } else if ((DownloadHolder) this.callback != null) {
            allStories.clear();
            allStories.addAll(userStories);
            ((DownloadHolder) this.callback).publishFoundItems(new ArrayList<>(allStories));
        }
    }

    public ArrayList getPendingEvents() {
        // The single bound argument is the row limit: at most 50 events, lowest id first.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pending_events ORDER BY id ASC LIMIT ?", 1);
        query.bindLong(1, 50);
        RoomDatabase database = (RoomDatabase) this.store;
        database.assertNotSuspendingTransaction();
        Cursor cursor = database.query(query);
        ArrayList list;
        try {
            // Indexes are looked up by column name once. A missing column throws before any row is
            // read, and the finally block still closes the cursor.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_id");
            int eventTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_type");
            int payloadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "payload_json");
            int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
            int attemptsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "attempts");
            int lastErrorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "last_error");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                PendingEvent event = new PendingEvent();
                event.id = cursor.getLong(idIndex);
                // Text columns are checked for NULL so absent values stay null instead of being
                // read as strings.
                if (cursor.isNull(eventIdIndex)) {
                    event.eventId = null;
                } else {
                    event.eventId = cursor.getString(eventIdIndex);
                }
                if (cursor.isNull(eventTypeIndex)) {
                    event.eventType = null;
                } else {
                    event.eventType = cursor.getString(eventTypeIndex);
                }
                if (cursor.isNull(payloadIndex)) {
                    event.payloadJson = null;
                } else {
                    event.payloadJson = cursor.getString(payloadIndex);
                }
                event.createdAt = cursor.getLong(createdAtIndex);
                event.attempts = cursor.getInt(attemptsIndex);
                if (cursor.isNull(lastErrorIndex)) {
                    event.lastError = null;
                } else {
                    event.lastError = cursor.getString(lastErrorIndex);
                }
                list.add(event);
            }
        } finally {
            cursor.close();
            // Returns the query object to Room's shared pool, so it must not be used after this
            // point.
            query.release();
        }
        return list;
    }

    public void saveUserStories() {
        try {
            // Writes the whole user list as one JSON array, replacing the stored value. The four
            // fields match what loadUserStories reads back.
            JSONArray array = new JSONArray();
            ArrayList userStories = (ArrayList) this.stories;
            int size = userStories.size();
            int i = 0;
            while (i < size) {
                Object o = userStories.get(i);
                i++;
                Story story = (Story) o;
                JSONObject object = new JSONObject();
                object.put("image", story.imageUrl);
                object.put("title", story.title);
                object.put("url", story.url);
                object.put("timestamp", story.timestamp);
                array.put(object);
            }
            ((SharedPreferences) store).edit().putString("user_stories", array.toString()).apply();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public String toString() {
        // Only kind 1 has its own text; kinds 0 and 2 fall back to Object's default form.
        switch (kind) {
            case 1:
                {
                    List certificates = (List) this.listeners;
                    StringBuilder builder = new StringBuilder();
                    builder.append("FontRequest {mProviderAuthority: " + (String) store + ", mProviderPackage: "
                            + (String) scheduler + ", mQuery: " + (String) stories + ", mCertificates:");
                    for (int i = 0; i < certificates.size(); i++) {
                        builder.append(" [");
                        // Each inner list of byte arrays prints as one bracketed group of quoted
                        // Base64 strings.
                        List list = (List) certificates.get(i);
                        for (int j = 0; j < list.size(); j++) {
                            builder.append(" \"");
                            // Flag 0 is Base64.DEFAULT, which adds line breaks to the encoded
                            // text.
                            builder.append(Base64.encodeToString((byte[]) list.get(j), 0));
                            builder.append("\"");
                        }
                        builder.append(" ]");
                    }
                    return builder.append("}mCertificatesArray: 0").toString();
                }
            default:
                return super.toString();
        }
    }

    /**
     * Sets only store for the database role; the other fields stay null.
     */
    public StoryStore(TelemetryDatabase database) {
        kind = 0;
        this.store = database;
    }

    public StoryStore(String authority, String packageName, String query, List certificates) {
        kind = 1;
        // Authority, package and certificates are required non-null. query may be null and then
        // shows as "null" in the key and in toString.
        Objects.requireNonNull(authority);
        this.store = authority;
        Objects.requireNonNull(packageName);
        this.scheduler = packageName;
        this.stories = query;
        Objects.requireNonNull(certificates);
        listeners = (List) certificates;
        // Joins the three values with hyphens, so authority a, package b and query c give "a-b-c".
        callback = authority + "-" + packageName + "-" + query;
    }
}

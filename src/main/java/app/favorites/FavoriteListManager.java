package app.favorites;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdefen.manager.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import app.preference.RecordComparator;

/**
 * Process-wide store of the favourites lists. The lists are saved as one JSON array under
 * "favorite_lists"; each list's task ids as a JSON array under "list_items_" + its id. The list
 * "default_favorites" always exists and always sorts first.
 */
public final class FavoriteListManager {
    public static final String DEFAULT_ID = "default_favorites";

    public static FavoriteListManager instance;

    public final SharedPreferences prefs;
    public final ArrayList<FavoriteEntry> items = new ArrayList<>();

    private FavoriteListManager(Context context) {
        prefs = context.getSharedPreferences("favorite_lists", Context.MODE_PRIVATE);
        loadLists(context);
    }

    public static synchronized FavoriteListManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteListManager(context.getApplicationContext());
        }
        return instance;
    }

    private void loadLists(Context context) {
        String json = prefs.getString("favorite_lists", null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    items.add(new FavoriteEntry(object.getString("id"), object.getString("title"),
                            object.optLong("created_at", 0L)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (findList(DEFAULT_ID) == null) {
            items.add(new FavoriteEntry(DEFAULT_ID, context.getString(R.string.favorites), 0L));
            saveLists();
        }
        Collections.sort(items, new RecordComparator(16));
    }

    public FavoriteEntry findList(String id) {
        for (FavoriteEntry entry : items) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adds a list with a new id after the others; a blank title adds nothing and gives null.
     */
    public FavoriteEntry createList(String title) {
        if (title == null || title.trim().isEmpty()) {
            return null;
        }
        FavoriteEntry entry = new FavoriteEntry(UUID.randomUUID().toString(), title.trim(), System.currentTimeMillis());
        items.add(entry);
        saveLists();
        return entry;
    }

    public void saveLists() {
        JSONArray array = new JSONArray();
        try {
            for (FavoriteEntry entry : items) {
                JSONObject object = new JSONObject();
                object.put("id", entry.id);
                object.put("title", entry.title);
                object.put("created_at", entry.createdAt);
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        prefs.edit().putString("favorite_lists", array.toString()).apply();
    }

    /**
     * A fresh copy of the task ids saved in a list, empty for an unknown list.
     */
    public ArrayList<Integer> loadItems(String listId) {
        ArrayList<Integer> ids = new ArrayList<>();
        String json = prefs.getString("list_items_" + listId, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    public void saveItems(String listId, ArrayList ids) {
        JSONArray array = new JSONArray();
        for (Object id : ids) {
            array.put(id);
        }
        prefs.edit().putString("list_items_" + listId, array.toString()).apply();
    }

    public void removeItem(int itemId, String listId) {
        ArrayList<Integer> ids = loadItems(listId);
        if (ids.remove(Integer.valueOf(itemId))) {
            saveItems(listId, ids);
        }
    }

    /**
     * Every list with its task ids as one JSON array, for the archive export; null on a JSON error.
     */
    public String exportData() {
        JSONArray array = new JSONArray();
        try {
            for (FavoriteEntry entry : items) {
                JSONObject object = new JSONObject();
                object.put("id", entry.id);
                object.put("title", entry.title);
                object.put("created_at", entry.createdAt);
                object.put("items", new JSONArray(loadItems(entry.id)));
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return array.toString();
    }

    /**
     * Merges lists written by exportData: a list with a known id keeps its title, an unknown one is
     * added; only task ids in taskIds are added to a list, each once. False on malformed data.
     */
    public boolean importData(String data, java.util.Set taskIds) {
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String id = object.getString("id");
                if (findList(id) == null) {
                    items.add(new FavoriteEntry(id, object.getString("title"), object.optLong("created_at", 0L)));
                }
                ArrayList<Integer> ids = loadItems(id);
                JSONArray imported = object.optJSONArray("items");
                for (int j = 0; imported != null && j < imported.length(); j++) {
                    Integer taskId = imported.getInt(j);
                    if (taskIds.contains(taskId) && !ids.contains(taskId)) {
                        ids.add(taskId);
                    }
                }
                saveItems(id, ids);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        Collections.sort(items, new RecordComparator(16));
        saveLists();
        return true;
    }
}

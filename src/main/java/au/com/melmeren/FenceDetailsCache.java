/*
 * Stores CrossedFenceDetails objects as JSON strings under caller-chosen keys in one private
 * SharedPreferences file, using the shared Moshi instance from DataModule to convert both ways.
 * saveDetails, removeDetails and clearAll change entries, and loadAll parses every stored entry
 * back into a map. A null context leaves prefs null, so every method first checks prefs and then
 * does nothing, or returns null from loadAll.
 */
package au.com.melmeren;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.melmeren.point.data.DataModule;
import au.com.melmeren.point.model.CrossedFenceDetails;

import com.squareup.moshi.JsonAdapter;

import java.util.HashMap;
import java.util.Map;

public final class FenceDetailsCache {
    private final Context context;
    private final String prefsName = "CountableFilter";
    private final SharedPreferences prefs;

    public FenceDetailsCache(Context context) {
        this.context = context;
        this.prefs = context == null ? null : context.getSharedPreferences("CountableFilter", Context.MODE_PRIVATE);
    }

    public void saveDetails(String key, CrossedFenceDetails crossedFenceDetails) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, DataModule.INSTANCE.getMoshi().adapter(CrossedFenceDetails.class).toJson(crossedFenceDetails));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadAll right after this already sees the new value.
        edit.apply();
    }

    /**
     * Returns key to parsed details, or null when there are no preferences or any entry fails to
     * load.
     */
    public Map loadAll() {
        if (prefs == null) {
            return null;
        }
        try {
            JsonAdapter adapter = DataModule.INSTANCE.getMoshi().adapter(CrossedFenceDetails.class);
            Map<String, ?> all = prefs.getAll();
            HashMap hashMap = new HashMap();
            for (String key : all.keySet()) {
                // The cast expects every entry in the file to be a String, and a value of another
                // type throws here.
                String json = (String) all.get(key);
                if (json != null) {
                    hashMap.put(key, adapter.fromJson(json));
                }
            }
            return hashMap;
        } catch (Exception e) {
            return null;
        }
    }

    // Clears every entry of the cache's preferences, so none comes back from loadAll or a later apply.
    public void clearAll() {
        if (prefs == null) {
            return;
        }
        prefs.edit().clear().apply();
    }

    public void removeDetails(String key) {
        if (prefs == null) {
            return;
        }
        prefs.edit().remove(key).apply();
    }
}

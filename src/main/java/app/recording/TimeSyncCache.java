/*
 * Key-value store for time-synchronisation values, kept in its own private preferences file apart
 * from the main settings.
 */
package app.recording;

import android.content.Context;
import android.content.SharedPreferences;

public class TimeSyncCache implements KeyValueStore {

    public SharedPreferences prefs;

    public TimeSyncCache(Context context) {
        this.prefs = context.getSharedPreferences("userx.timesync", Context.MODE_PRIVATE);
    }

    @Override
    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    @Override
    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    /**
     * Removes only the three cached time keys, each in its own edit, and leaves any other key in
     * the file.
     */
    @Override
    public void clear() {
        removeKey("cached_boot_time");
        removeKey("cached_device_uptime");
        removeKey("cached_sntp_time");
    }

    public final void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }

}

// Stand-in for the SNTP library's cache interface, which TimeSyncCache implements.
package app.recording;

public interface KeyValueStore {
    void putLong(String key, long value);

    long getLong(String key, long def);

    void clear();
}

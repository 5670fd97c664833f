/*
 * Static accessors over one private SharedPreferences file named userx, holding identity, consent,
 * video and server-driven settings. getInstance must first run with a non-null context: every
 * accessor except isDebug reads instance.prefs and fails while instance is null. Writes use apply,
 * so the in-memory value changes at once and reaches disk later. Several reads fall back to
 * AppConfig defaults, and the external id is generated on first read.
 */
package app.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.SendingMethod;

public class PrefsStore {

    public static PrefsStore instance;

    public SharedPreferences prefs;

    public PrefsStore(Context context) {
        this.prefs = context.getSharedPreferences("userx", Context.MODE_PRIVATE);
    }

    /**
     * A null context only returns the existing instance, which may be null. The first non-null
     * context creates the store, and later contexts are ignored.
     */
    public static PrefsStore getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new PrefsStore(context);
        }

        return instance;
    }

    public static void setDebug(boolean isDbg){
        instance.prefs.edit().putBoolean("DEBUG", isDbg).apply();
    }

    public static boolean isDebug() {
        // Checks for a missing instance, so this returns false instead of failing before
        // getInstance has run.
        if (instance!=null && instance.prefs != null) {
            return instance.prefs.getBoolean("DEBUG", false);
        }
        return false;
    }


    public static void setApiKey(String key) {
        instance.prefs.edit().putString("API_KEY", key).apply();
    }

    public static String getApiKey() {
        return instance.prefs.getString("API_KEY", "");
    }

    public static void setDeviceIdV2(String newDeviceId) {
        instance.prefs.edit().putString("DEVICE_ID_V2", newDeviceId).apply();
    }

    /**
     * Reads null when never set, as getUserId does. getApiKey and getExternalId fall back to an
     * empty string instead.
     */
    public static String getDeviceIdV2() { return instance.prefs.getString("DEVICE_ID_V2", null); }

    public static void setExternalId(String externalId) {
        instance.prefs.edit().putString("EXTERNAL_ID", externalId).apply();
    }

    public static String getExternalId() {
        // An empty or absent value makes this generate a new id and store it, so later reads
        // return the same id.
        String externalId = instance.prefs.getString("EXTERNAL_ID", "");
        if (!TextUtils.isEmpty(externalId)) {
            return externalId;
        } else {
            String newId = DataUtils.generateExternalId();
            setExternalId(newId);
            return newId;
        }
    }

    public static void setVersionCode(long versionCode) {
        instance.prefs.edit().putLong("VERSION_CODE", versionCode).apply();
    }

    public static long getVersionCode() {
        return instance.prefs.getLong("VERSION_CODE", 0);
    }

    public static void setUserId(String userId) {
        instance.prefs.edit().putString("USER_ID", userId).apply();
    }

    public static String getUserId() {
        return instance.prefs.getString("USER_ID", null);
    }

    /**
     * Turns on both session recording and video saving, as two separate edits.
     */
    public static void enableRecordingDefaults() {
        setAllowRecordSession(true);
        setAllowSaveVideo(true);
    }

    public static void setAllowRecordSession(boolean value) {
        instance.prefs.edit().putBoolean("ALLOW_RECORD_SESSION", value).apply();
    }

    public static boolean isAllowRecordSession() {
        return instance.prefs.getBoolean("ALLOW_RECORD_SESSION", true);
    }

    public static boolean isAllowSaveVideo() {
        return instance.prefs.getBoolean("ALLOW_SAVE_VIDEO", AppConfig.isSaveVideoDefault());
    }

    public static boolean isManualVideoRecordEnabled() {
        // The forced flag overrides any stored value. Otherwise an unset key falls back to
        // AppConfig.isManualVideoDefault.
        if (AppConfig.isForceManualVideo()) return true;
            return instance.prefs.getBoolean("MANUAL_VIDEO_RECORD_ENABLED", AppConfig.isManualVideoDefault());
    }

    public static boolean isNeedToUploadAppIcon() {
        return instance.prefs.getBoolean("NEED_TO_UPLOAD_APP_ICON", false);
    }

    public static void setNeedToUploadAppIcon(boolean value) {
        instance.prefs.edit().putBoolean("NEED_TO_UPLOAD_APP_ICON", value).apply();
    }

    public static void setLastConfigsRequestStamp(long value) {
        instance.prefs.edit().putLong("LAST_CONFIGS_REQUEST_STAMP", value).apply();
    }

    public static long getLastConfigsRequestStamp() {
        return instance.prefs.getLong("LAST_CONFIGS_REQUEST_STAMP", 0);
    }

    public static void setCrashlyticsEnabled(boolean enabled){
        instance.prefs.edit().putBoolean("CRASHLYTICS_ENABLED", enabled).apply();
    }

    public static void setFps(int value){
        instance.prefs.edit().putInt("FPS", value).apply();
    }

    public static int getFps() {
        int result =  instance.prefs.getInt("FPS", 3);
        // Stored values of zero or below fall back to 3. For example, setFps(0) followed by
        // getFps() gives 3, while setFps(5) gives 5.
        return result > 0 ? result : 3;
    }

    public static void setVideoQuality(int quality){
        instance.prefs.edit().putInt("VIDEO_QUALITY", quality).apply();
    }

    public static void setSendingMethod(SendingMethod sendingMethod) {
        instance.prefs.edit().putString("SENDING_METHOD", sendingMethod.name()).apply();
    }

    /**
     * The setter stores the constant's name. valueOf throws IllegalArgumentException if the stored
     * text is not a SendingMethod name, and ANY is used when nothing is stored.
     */
    public static SendingMethod getSendingMethod() {
        return SendingMethod.valueOf(instance.prefs.getString("SENDING_METHOD",
                SendingMethod.ANY.name()));
    }

    public static void setAccountInactiveTime(long time) {
        instance.prefs.edit().putLong("ACCOUNT_INACTIVE_TIME", time).apply();
    }

    public static long getAccountInactiveTime() {
        // Both inactivity values read as 0 until they are set.
        return instance.prefs.getLong("ACCOUNT_INACTIVE_TIME", 0);
    }

    public static void setAccountInactiveStartTime(long time) {
        instance.prefs.edit().putLong("ACCOUNT_INACTIVE_START_TIME", time).apply();
    }

    public static long getAccountInactiveStartTime() {
        return instance.prefs.getLong("ACCOUNT_INACTIVE_START_TIME", 0);
    }

    public static void setMaxSpaceSize(long maxSpaceSize) {
        instance.prefs.edit().putLong("MAX_SPACE_SIZE", maxSpaceSize).apply();
    }

    /**
     * Reads, changes and rewrites the whole map. getThirdPartyIds returns an empty map when the
     * JSON is missing or cannot be parsed, so saving one id after such a failure stores only that
     * id.
     */
    public static void setThirdPartyId(ThirdPartyId type, String rawId) {
        Map<ThirdPartyId,String> ids = getThirdPartyIds();
        ids.put(type, rawId);
        setThirdPartyIds(ids);
    }

    public static void setThirdPartyIds(Map<ThirdPartyId,String> ids) {
        // Each enum key is stored by its name, so the saved JSON maps constant names to raw ids.
        Map m = new HashMap();
        for (ThirdPartyId key: ids.keySet()) {
            String val = ids.get(key);
            m.put(key.name(), val);
        }
        instance.prefs.edit().putString("THIRD_PARTY_IDS", new JSONObject(m).toString()).apply();
    }

    /**
     * A missing value or any parse error gives a new empty map rather than null. The parsing
     * itself is done by JsonMapParser.
     */
    public static Map<ThirdPartyId,String> getThirdPartyIds() {
        try {

            String json = instance.prefs.getString("THIRD_PARTY_IDS", null);
            if(json == null){
                return new HashMap<>();
            }

            return JsonMapParser.parseMap(json);

        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    public static void setLastInitInManualMode(boolean value) {
        instance.prefs.edit().putBoolean("LAST_INIT_IN_MANUAL_MODE", value).apply();
    }

    public static boolean isLastInitInManualMode() {
        return instance.prefs.getBoolean("LAST_INIT_IN_MANUAL_MODE" , false);
    }

    public static void setAllowSaveVideo(boolean allowSaveVideo) {
        instance.prefs.edit().putBoolean("ALLOW_SAVE_VIDEO", allowSaveVideo).apply();
    }

    public static void setManualVideoRecordEnabled(boolean value) {
        instance.prefs.edit().putBoolean("MANUAL_VIDEO_RECORD_ENABLED", value).apply();
    }

    public static void setTriggerModeAllowed(boolean value) {
        instance.prefs.edit().putBoolean("TRIGGER_MODE_ALLOWED", value).apply();
    }

    public static boolean isTriggerModeAllowed() {
        return instance.prefs.getBoolean("TRIGGER_MODE_ALLOWED", true);
    }

    public static void setGaEnabled(boolean gaEnabled) {
        instance.prefs.edit().putBoolean("GA_ENABLED", gaEnabled).apply();
    }

    public static void setScreensCompareDisabled(boolean screensCompareDisabled) {
        instance.prefs.edit().putBoolean("SCREENS_COMPARE_DISABLED", screensCompareDisabled).apply();
    }
}

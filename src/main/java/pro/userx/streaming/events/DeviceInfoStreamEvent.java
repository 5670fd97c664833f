/*
 * Immutable snapshot of app, SDK, device and screen details, sent as a DEVICE_INFO stream event.
 * The constructor timestamps it with the elapsed-realtime clock and fixes the OS name. toJson
 * always writes every core field, while gaid, userId and externalDeviceId are written only when
 * non-empty. The third-party id map is written only when it is non-empty, and triggerMode only
 * when it is true.
 */
package pro.userx.streaming.events;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.ThirdPartyId;

import app.recording.TimeUtils;

public class DeviceInfoStreamEvent extends BaseStreamEvent {

    private final String apiKey;
    private final String appPackage;
    private final String osName;
    private final String sdkVersion;
    private final int sdkVersionCode;
    private final boolean root;
    private final String deviceId;
    private final String deviceIdV2;
    private final String deviceManufacturer;
    private final String deviceModel;
    private final String appVersion;
    private final String appBuild;
    private final String osVersion;
    private final int screenWidth;
    private final int screenHeight;
    private final boolean tablet;
    private final int screenWidthDp;
    private final int screenHeightDp;
    private final String gaid;
    private final String userId;
    private final String externalDeviceId;
    /**
     * Kept as the caller's map reference, so changes the caller makes later show up in toJson.
     */
    private final Map<ThirdPartyId, String> thirdPartyIds;
    private final boolean triggerMode;

    public DeviceInfoStreamEvent(String apiKey, String appPackage, String sdkVersion, int sdkVersionCode,
                                 boolean root, String deviceId, String deviceIdV2, String deviceManufacturer,
                                 String deviceModel, String appVersion, String appBuild, String osVersion,
                                 int screenWidth, int screenHeight, boolean tablet,
                                 int screenWidthDp, int screenHeightDp, String gaid, String userId,
                                 String externalDeviceId, Map<ThirdPartyId, String> thirdPartyIds, boolean triggerMode) {
        // The event time is taken here, not supplied by the caller.
        super(StreamEventType.DEVICE_INFO, TimeUtils.elapsedRealtime());

        this.apiKey = apiKey;
        this.appPackage = appPackage;
        // Constant for every instance, unlike every other field, which comes from a constructor
        // argument.
        this.osName = "ANDROID";
        this.sdkVersion = sdkVersion;
        this.sdkVersionCode = sdkVersionCode;
        this.root = root;
        this.deviceId = deviceId;
        this.deviceIdV2 = deviceIdV2;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.appVersion = appVersion;
        this.appBuild = appBuild;
        this.osVersion = osVersion;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.tablet = tablet;
        this.screenWidthDp = screenWidthDp;
        this.screenHeightDp = screenHeightDp;
        this.gaid = gaid;
        this.userId = userId;
        this.externalDeviceId = externalDeviceId;
        this.thirdPartyIds = thirdPartyIds;
        this.triggerMode = triggerMode;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppBuild() {
        return appBuild;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIdV2() {
        return deviceIdV2;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getExternalDeviceId() {
        return externalDeviceId;
    }

    public String getGaid() {
        return gaid;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenHeightDp() {
        return screenHeightDp;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenWidthDp() {
        return screenWidthDp;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public int getSdkVersionCode() {
        return sdkVersionCode;
    }

    public Map<ThirdPartyId, String> getThirdPartyIds() {
        return thirdPartyIds;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isRoot() {
        return root;
    }

    public boolean isTablet() {
        return tablet;
    }

    public boolean isTriggerMode() {
        return triggerMode;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = getJsonObject();

        json.put("apiKey", apiKey);
        json.put("appPackage", appPackage);
        json.put("osName", osName);
        json.put("sdkVersion", sdkVersion);
        json.put("sdkVersionCode", sdkVersionCode);
        json.put("root", root);
        // Both device id fields are written as given, including when null, unlike the optional ids
        // further down.
        json.put("deviceId", deviceId);
        json.put("deviceIdV2", deviceIdV2);
        json.put("deviceManufacturer", deviceManufacturer);
        json.put("deviceModel", deviceModel);
        json.put("appVersion", appVersion);
        json.put("appBuild", appBuild);
        json.put("osVersion", osVersion);
        // The plain and Dp-suffixed screen sizes are copied unchanged; no conversion happens
        // between them.
        json.put("screenWidth", screenWidth);
        json.put("screenHeight", screenHeight);
        json.put("tablet", tablet);
        json.put("screenWidthDp", screenWidthDp);
        json.put("screenHeightDp", screenHeightDp);

        // Optional identifiers: each key is present only when its value is neither null nor empty.
        if (!TextUtils.isEmpty(gaid)) {
            json.put("gaid", gaid);
        }

        if (!TextUtils.isEmpty(userId)) {
            json.put("userId", userId);
        }

        if (!TextUtils.isEmpty(externalDeviceId)) {
            json.put("externalDeviceId", externalDeviceId);
        }

        if (thirdPartyIds != null && !thirdPartyIds.isEmpty()) {
            // Re-keys the map by enum constant name, so an entry whose key constant is named K and
            // whose value is "v" becomes "K":"v" in the nested object.
            Map<String, String> tempThirdPartyIds = new HashMap<>();
            for (ThirdPartyId thirdPartyId : thirdPartyIds.keySet()) {
                tempThirdPartyIds.put(thirdPartyId.name(), thirdPartyIds.get(thirdPartyId));
            }
            json.put("thirdPartyIds", new JSONObject(tempThirdPartyIds));
        }

        // Only a true value is written, so a reader must treat an absent key as false.
        if (triggerMode) {
            json.put("triggerMode", triggerMode);
        }

        return json.toString();
    }
}

/*
 * Screen-view stream event, timestamped at construction, recording the class name, an optional
 * title, the screen type and whether it was reported manually.
 */
package pro.userx.streaming.events;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.DeviceScreenType;

import app.recording.TimeUtils;

public class ScreenStreamEvent extends BaseStreamEvent {

    private final String className;
    private final String title;
    private final DeviceScreenType screenType;
    private final boolean manual;

    public ScreenStreamEvent(String className, String title, DeviceScreenType screenType, boolean manual) {
        super(StreamEventType.SCREEN, TimeUtils.elapsedRealtime());
        this.className = className;
        this.title = title;
        this.screenType = screenType;
        this.manual = manual;
    }

    public String getClassName() {
        return className;
    }

    public DeviceScreenType getScreenType() {
        return screenType;
    }

    public String getTitle() {
        return title;
    }

    public boolean isManual() {
        return manual;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = getJsonObject();

        // Written even when empty; only the title is optional.
        json.put("className", className);

        if (!TextUtils.isEmpty(title)) {
            json.put("title", title);
        }

        // The screen type must be non-null, because name() is called on it.
        json.put("screenType", screenType.name());
        // Written whether it is true or false, so the key is always present.
        json.put("manual", manual);

        return json.toString();
    }
}

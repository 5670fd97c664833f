/*
 * Gesture stream event holding a kind, an ordered list of timed points, optional view details, two
 * behavior flags and the screen orientation. Unlike the name-based events, it uses the given time
 * as is, with no substitution for 0. toJson turns each point into a JSON array entry through the
 * point's own toJson.
 */
package pro.userx.streaming.events;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.ScreenOrientation;

import app.recording.GestureType;
import app.recording.TimedPoint;

public class TouchStreamEvent extends BaseStreamEvent {

    private final GestureType kind;
    /**
     * Stored by reference; toJson reads whatever the list holds at serialization time.
     */
    private final List<TimedPoint> points;
    private final String viewClass;
    private final String viewTitle;
    private final boolean unresponsive;
    private final boolean insideDynamicList;
    private final ScreenOrientation screenOrientation;

    public TouchStreamEvent(long time, GestureType kind, List<TimedPoint> points, String viewClass,
                             String viewTitle, boolean unresponsive, boolean insideDynamicList,
                             ScreenOrientation screenOrientation) {
        // The time is taken exactly as passed; a 0 stays 0.
        super(StreamEventType.TOUCH, time);
        this.kind = kind;
        this.points = points;
        this.viewClass = viewClass;
        this.viewTitle = viewTitle;
        this.unresponsive = unresponsive;
        this.insideDynamicList = insideDynamicList;
        this.screenOrientation = screenOrientation;
    }

    public GestureType getKind() {
        return kind;
    }

    public List<TimedPoint> getPoints() {
        return points;
    }

    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public String getViewClass() {
        return viewClass;
    }

    public String getViewTitle() {
        return viewTitle;
    }

    public boolean isInsideDynamicList() {
        return insideDynamicList;
    }

    public boolean isUnresponsive() {
        return unresponsive;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = getJsonObject();

        // The kind must be non-null, because name() is called on it.
        json.put("kind", kind.name());

        JSONArray pointsArray = new JSONArray();
        // Points keep their list order, and an empty list gives an empty array; a null list would
        // fail here.
        for (TimedPoint point : points) {
            pointsArray.put(point.toJson());
        }

        json.put("points", pointsArray);

        // The view class and title are each omitted when null or empty.
        if (!TextUtils.isEmpty(viewClass)) {
            json.put("viewClass", viewClass);
        }

        if (!TextUtils.isEmpty(viewTitle)) {
            json.put("viewTitle", viewTitle);
        }

        // Both flags are always written, even when false.
        json.put("unresponsive", unresponsive);
        json.put("insideDynamicList", insideDynamicList);
        // The orientation must be non-null, because name() is called on it.
        json.put("screenOrientation", screenOrientation.name());

        return json.toString();
    }
}

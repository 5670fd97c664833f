package app.recording;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of a gesture and the elapsed-realtime tick at which it was touched.
 */
public class TimedPoint {
    public int x;
    public int y;
    public long tick;

    public TimedPoint(int x, int y, long tick) {
        this.x = x;
        this.y = y;
        this.tick = tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("x", x);
        json.put("y", y);
        json.put("time", tick);
        return json;
    }
}

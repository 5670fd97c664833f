package app.recording;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.ThirdPartyId;

public abstract class JsonMapParser {
    /**
     * Objects registered with an index by trackIndexedEvent, held weakly.
     */
    public static final Map<Object, Integer> indexedObjects = new WeakHashMap<>();

    /**
     * Reads a JSON object whose keys are ThirdPartyId names; an unknown name throws.
     */
    public static Map<ThirdPartyId, String> parseMap(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Map<ThirdPartyId, String> result = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(ThirdPartyId.valueOf(key), jsonObject.getString(key));
        }
        return result;
    }

    public static synchronized void add(Object object, int index) {
        indexedObjects.put(object, index);
    }

    public static synchronized void clear() {
        indexedObjects.clear();
    }
}

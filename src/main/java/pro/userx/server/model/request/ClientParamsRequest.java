/*
 * Holds a user event as final fields: a name, a numeric value with a currency, and a map of
 * parameters that may be null. The three constructors differ only in how params is set.
 * getFirstArg returns the name and getSecondArg returns the map.
 */
package pro.userx.server.model.request;

import java.util.HashMap;
import java.util.Map;

/**
 * A user event sent by the app: its name and its parameters.
 */
public class ClientParamsRequest {
    public final String clientId;
    public final float value;
    public final String currency;
    public final String name;
    public final Map<String, String> params;

    public ClientParamsRequest(String clientId, float value, String currency, String name, Map<String, String> params) {
        this.clientId = clientId;
        this.value = value;
        this.currency = currency;
        this.name = name;
        this.params = params;
    }

    public ClientParamsRequest(String clientId, float value, String currency, String name) {
        this(clientId, value, currency, name, (Map<String, String>) null);
    }

    /**
     * An event with one parameter: paramKey set to paramValue.
     */
    public ClientParamsRequest(String clientId, float value, String currency, String name, String paramKey, String paramValue) {
        this(clientId, value, currency, name, new HashMap<String, String>());
        // A null paramKey still adds an entry, because HashMap accepts null keys.
        params.put(paramKey, paramValue);
    }

    public String getFirstArg() {
        return name;
    }

    public Map<String, String> getSecondArg() {
        return params;
    }
}

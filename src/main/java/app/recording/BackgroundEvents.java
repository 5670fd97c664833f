/*
 * Queues user events in a static list until writePending hands them, in the order added, to
 * EventLogger.addClientParam and empties the list; clearPending drops them unsent.
 */
package app.recording;

import java.util.ArrayList;
import java.util.List;

import pro.userx.server.model.request.ClientParamsRequest;

/**
 * User events sent while there is no activity (or before init), kept until an activity resumes.
 */
public abstract class BackgroundEvents {
    public static final List<ClientParamsRequest> pending = new ArrayList<>();

    public static void writeBackgroundEvent(ClientParamsRequest clientParams) {
        synchronized (pending) {
            pending.add(clientParams);
        }
    }

    public static void writePending() {
        synchronized (pending) {
            // Each event still passes EventLogger's recording check, so one refused there is gone
            // once the list is cleared.
            for (ClientParamsRequest clientParams : pending) {
                EventLogger.addClientParam(clientParams.getFirstArg(), clientParams.getSecondArg());
            }
            pending.clear();
        }
    }

    public static void clearPending() {
        synchronized (pending) {
            pending.clear();
        }
    }
}

package app.recording;

import java.util.UUID;

/**
 * The SDK's own device id, made on first use and kept in PrefsStore as device id v2.
 */
public abstract class DeviceUtils {

    public static void init() {
        PrefsStore prefs = PrefsStore.getInstance(Recorder.getContext());
        if (prefs != null && PrefsStore.getDeviceIdV2() == null) {
            PrefsStore.setDeviceIdV2(UUID.randomUUID().toString());
        }
    }

    public static String getDeviceId() {
        init();
        return PrefsStore.getDeviceIdV2();
    }
}

/*
 * Turns a battery-change broadcast into a whole percentage for SystemEventTracker.
 */
package app.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Reports the battery level in percent of a battery change.
 */
public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing level (-1) or a zero scale is skipped; otherwise level 45 of scale 50 gives 90
        // by integer division.
        if (level >= 0 && scale > 0) {
            SystemEventTracker.onBatteryLevel(level * 100 / scale);
        }
    }
}

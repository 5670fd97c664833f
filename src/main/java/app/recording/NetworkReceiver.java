/*
 * Broadcast receiver that, each time it is triggered, reports the active connection's type name to
 * SystemEventTracker.
 */
package app.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pro.userx.server.model.request.NetworkType;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // With no active network the type is null, and NetworkType.fromValue decides what that
            // maps to. A missing ConnectivityManager reports nothing.
            String type = activeNetwork == null ? null : activeNetwork.getTypeName();
            SystemEventTracker.onNetworkType(NetworkType.fromValue(type));
        }

    }

}

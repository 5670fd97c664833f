// Stand-in for the SNTP library that the SDK syncs its clock with: it hands on to commons-net's NTP
// client and caches the result in a TimeSyncCache.
package app.recording;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * One SNTP request to a host given as "name" or "name:port". The server time it learns is kept as
 * the server's time at an elapsed-realtime tick, so it stays valid until the device restarts.
 */
public class HttpRequest {
    public static final String BOOT_TIME = "cached_boot_time";
    public static final String DEVICE_UPTIME = "cached_device_uptime";
    public static final String SNTP_TIME = "cached_sntp_time";
    public static KeyValueStore cache;
    public static boolean verbose;
    public String host;
    public int timeoutMillis;
    public int retryMillis;
    public Context context;

    public static HttpRequest create() {
        return new HttpRequest();
    }

    public static void enableVerbose() {
        verbose = true;
    }

    public HttpRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public HttpRequest setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public HttpRequest setRetryMillis(int retryMillis) {
        this.retryMillis = retryMillis;
        return this;
    }

    public HttpRequest setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Asks the host once, and once more after the retry delay if the first try fails.
     */
    public void execute() throws IOException, InterruptedException {
        cache = new TimeSyncCache(context);
        int colon = host.lastIndexOf(':');
        InetAddress address = InetAddress.getByName(colon < 0 ? host : host.substring(0, colon));
        int port = colon < 0 ? NtpV3Packet.NTP_PORT : Integer.parseInt(host.substring(colon + 1));
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofMillis(timeoutMillis));
        try {
            client.open();
            TimeInfo info;
            try {
                info = client.getTime(address, port);
            } catch (IOException e) {
                Thread.sleep(retryMillis);
                info = client.getTime(address, port);
            }
            info.computeDetails();
            long uptime = SystemClock.elapsedRealtime();
            long serverTime = info.getReturnTime() + (info.getOffset() == null ? 0 : info.getOffset());
            cache.putLong(SNTP_TIME, serverTime);
            cache.putLong(DEVICE_UPTIME, uptime);
            cache.putLong(BOOT_TIME, System.currentTimeMillis() - uptime);
            if (verbose) {
                Log.i("UserX:SNTP", "server time " + serverTime + ", offset " + info.getOffset());
            }
        } finally {
            client.close();
        }
    }

    /**
     * Known once a request succeeded since the device started.
     */
    public static boolean hasServerTime() {
        return cache != null && cache.getLong(SNTP_TIME, 0) != 0
                && SystemClock.elapsedRealtime() >= cache.getLong(DEVICE_UPTIME, 0);
    }

    public static Date getServerDate() {
        return new Date(cache.getLong(SNTP_TIME, 0) + SystemClock.elapsedRealtime() - cache.getLong(DEVICE_UPTIME, 0));
    }
}

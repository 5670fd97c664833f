/*
 * Gathers, through getters, the device, app and SDK facts sent with console requests. Each value
 * is read from the Context, Build, Settings or PrefsStore when its getter is called, not stored.
 * getAppVersion and getAppBuild share getPackageInfo and give null when it fails.
 */
package pro.userx.server.model.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;

import app.recording.DeviceUtils;
import app.recording.PrefsStore;

/**
 * Facts about the device, the app and the SDK that every console request carries.
 */
public class BaseApiRequest {
    /**
     * getApiVersion reports this number as text, and getSdkVersionCode reports it as an int.
     */
    public static final int SDK_VERSION_CODE = 272;

    public final Context context;

    public BaseApiRequest(Context context) {
        this.context = context;
    }

    public String getApiKey() {
        return PrefsStore.getApiKey();
    }

    public String getAppPackage() {
        return context.getPackageName();
    }

    public String getApiVersion() {
        return String.valueOf(SDK_VERSION_CODE);
    }

    public int getSdkVersionCode() {
        return SDK_VERSION_CODE;
    }

    /**
     * True when an su binary is found in one of the usual places.
     */
    public boolean isRoot() {
        // Checks only these four fixed paths, so a su binary anywhere else is not found.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public String getDeviceId() {
        // ANDROID_ID from secure settings, read again on each call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceIdV2() {
        return DeviceUtils.getDeviceId();
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null ? null : info.versionName;
    }

    public String getAppBuild() {
        PackageInfo info = getPackageInfo();
        // getLongVersionCode needs API level 28 or later. Its result puts versionCodeMajor in the
        // upper 32 bits and versionCode in the lower bits.
        return info == null ? null : String.valueOf(info.getLongVersionCode());
    }

    public String getAndroidSecurityPath() {
        return Build.VERSION.SECURITY_PATCH;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getOsName() {
        return "ANDROID";
    }

    public int getScreenWidth() {
        // Pixel sizes come from the resources' display metrics, while the dp getters below read
        // the configuration.
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public int getScreenWidthDp() {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public int getScreenHeightDp() {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    public boolean isTablet() {
        // A device counts as a tablet when its smallest width, in either orientation, is at least
        // 600 dp.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The advertising id needs the store's ad service, which this app does not have.
     */
    public String getGaid() {
        return null;
    }

    public String getUserId() {
        return PrefsStore.getUserId();
    }

    public boolean isManualMode() {
        return PrefsStore.isLastInitInManualMode();
    }

    public DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public PackageInfo getPackageInfo() {
        try {
            // Any failure, not only a missing package, gives null, and the version getters pass
            // that null on.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}

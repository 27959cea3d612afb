package com.renmelia.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;

import com.renmelia.HailoBaseActivity;

import java.io.File;

/**
 * App-independent helpers: version and device names, dp conversion, connectivity and starting
 * other apps. The consumer AppUtils extends this class.
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * The versionName of this package, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-G900F".
     */
    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int dpToPx(int dp, Resources resources) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * True when no network is connected or connecting.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnectedOrConnecting();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the launcher activity of the package. Returns false when it has none or it cannot
     * be started.
     */
    public static boolean launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            FileLogger.logWarn(TAG, "No launch intent for " + packageName);
            return false;
        }
        return start(context, intent);
    }

    /**
     * A null or empty url opens nothing and gives false.
     */
    public static boolean openUrl(Context context, String url) {
        return !TextUtils.isEmpty(url) && start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an email composer with the debug info as text and, when the log file exists, the
     * file attached through the FileProvider of the given authority.
     */
    public static void emailLogs(HailoBaseActivity activity, String authority, String appName, String debugInfo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName + " logs " + getAppVersion(activity));
        intent.putExtra(Intent.EXTRA_TEXT, debugInfo);
        File logFile = FileLogger.getLogFile();
        if (logFile != null && logFile.exists()) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, logFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        start(activity, Intent.createChooser(intent, appName + " logs"));
    }

    private static boolean start(Context context, Intent intent) {
        // Needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            FileLogger.logErrorException(TAG, "Could not start " + intent, e);
            return false;
        }
    }
}

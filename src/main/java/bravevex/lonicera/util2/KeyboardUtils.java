/*
 * Static helpers that show or hide the soft keyboard for a view, check the active network, read
 * this package's version, describe the device for a request header, give the shared storage root,
 * load an uninstalled apk's icon and test whether a context is still usable. No state is kept;
 * each call asks the system services again.
 */
package bravevex.lonicera.util2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/**
 * 软键盘、网络、版本、设备与存储目录的工具方法
 */
public class KeyboardUtils {

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Any view's window token identifies its window, so hiding works from any view in that
            // window.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        // Focus first so the input method targets this view; SHOW_IMPLICIT is a request the system
        // may decline.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only the active network counts, and being connected is enough; whether any server can be
        // reached is not checked.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 已安装的版本号（versionCode），读不到时为0
     */
    public static long getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // The int versionCode widens to long; 0 means the package info could not be read.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 已安装的版本名称（versionName）
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 屏幕分辨率，例如 "1080x1920"
     */
    public static String getDeviceResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * 请求头中的客户端标识：包名/版本名 (Android 系统版本; 品牌 型号)
     */
    public static String getHeaderValue(Context context) {
        // With version name 2.1 and Android 10 this gives "<package>/2.1 (Android 10; <brand>
        // <model>)"; a missing version name appears as the text null.
        return context.getPackageName() + "/" + getAppVersion(context) + " (Android " + getSystemVersion() + "; "
                + getDeviceBrand() + " " + getDeviceModel() + ")";
    }

    /**
     * 应用的存储根目录：共享外部存储的根目录（应用自己的文件夹youbohe建在其下）
     */
    public static File getStorageDir(Context context) {
        // The context is not used; the result is the shared external storage root.
        return Environment.getExternalStorageDirectory();
    }

    /**
     * 未安装的apk文件的图标，读不到时为null
     */
    public static Drawable getApkIcon(Context context, String apkPath) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // Archive info carries no install path, so pointing both source dirs at the apk lets
        // loadIcon read the icon from that file.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return appInfo.loadIcon(manager);
    }

    /**
     * 上下文是否还可用（不为null，且不是正在结束的Activity）
     */
    public static boolean isContextValid(Context context) {
        if (context == null) {
            return false;
        }
        // A non-null context that is not an Activity always counts as valid; an Activity counts
        // only until it starts finishing.
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }
}

/*
 * Starts the system installer for a downloaded apk file, and opens the settings page where the
 * user lets this app install apps from unknown sources.
 */
package bravevex.lonicera.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

/**
 * 安装下载好的新版本apk
 */
public class ApkInstaller {

    /**
     * 打开系统安装界面
     */
    public static void install(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // UriHelper.getUri turns the file into the uri handed to the installer, with the apk MIME
        // type so the installer handles it.
        intent.setDataAndType(UriHelper.getUri(context, new File(apkPath)), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer; the read grant lets the
        // installer open the uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 打开"安装未知应用"的授权页面（Android 8.0及以上）
     */
    public static void requestInstallPermission(Activity activity, int requestCode) {
        // The user's choice comes back to the activity's onActivityResult with this requestCode.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }
}

/*
 * Asks for runtime permissions on behalf of an Activity or support Fragment and reports the
 * outcome to one Callback. Use it in order: set permissions and callback, call request, then
 * forward the host's onRequestPermissionsResult here. request answers at once when nothing needs
 * asking; otherwise the answer arrives only through that forwarded result. Each instance takes its
 * own request code from a shared counter, so several requesters in one host can receive the same
 * forwarded results and still tell theirs apart.
 */
package bravevex.lonicera.util2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 无侵入的权限请求器
 */
public class PermissionRequester {
    /**
     * requestCode生成器
     */
    private static final AtomicInteger requestCodeSource = new AtomicInteger(100);
    /**
     * Activity
     */
    private Activity activity;
    /**
     * Fragment
     */
    private Fragment fragment;
    /**
     * 权限请求回调
     */
    private Callback callback;
    /**
     * requestCode，作为Activity.onRequestPermissionsResult()方法的code，从而可以唯一识别本次权限请求
     */
    private int requestCode;
    /**
     * 要请求的权限列表
     */
    private String[] permissions;

    public PermissionRequester(Activity activity) {
        this(activity, null);
    }

    public PermissionRequester(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;

        // The counter starts at 100, so the first requester in the process gets 101 and the next
        // 102.
        this.requestCode = requestCodeSource.incrementAndGet();
    }

    /**
     * @return 是否拥有磁盘存取权限
     */
    public static boolean hasStoragePermissions(Context context) {
        // Both storage permissions must be held for true.
        return hasPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * @return 是否拥有某些权限
     */
    @SuppressLint("NewApi")
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty or null list counts as held.
        if (permissions == null || permissions.length <= 0) {
            return true;
        }

        // Below Android M permissions are granted at install time, so nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (int i = 0; i < permissions.length; i++) {
            int result = context.checkSelfPermission(permissions[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 异步权限请求
     * <p>
     * 在调用request之前，首先要调用setPermissions、setCallback设置权限和回调
     */
    @SuppressLint("NewApi")
    public void request() {
        if (permissions == null || permissions.length <= 0) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }

        // If any one permission is missing, the whole array is requested again, including ones
        // already granted, so the result arrays line up with this.permissions.
        for (int i = 0; i < permissions.length; i++) {
            int result = activity.checkSelfPermission(permissions[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                // Requesting through the fragment routes the result to the fragment's
                // onRequestPermissionsResult, which is where it must then be forwarded from.
                if (fragment != null) {
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    activity.requestPermissions(permissions, requestCode);
                }
                return;
            }
        }

        if (callback != null) {
            callback.onGranted();
        }
    }

    /**
     * 在Activity或Fragment.onRequestPermissionsResult()接收权限请求结果回调，接收结果后，就会分发给callback通知请求结果
     *
     * @param requestCode  权限请求码，权限请求的唯一ID
     * @param permissions  权限列表
     * @param grantResults 权限授权结果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) {
            return;
        }
        if (callback == null) {
            return;
        }
        // Results for a requester that had nothing to ask are dropped, since request already
        // answered it.
        if (this.permissions == null || this.permissions.length <= 0) {
            return;
        }
        // Empty arrays arrive when the system dialog is interrupted, and are treated as a denial.
        if (permissions == null || permissions.length <= 0) {
            callback.onDenied();
            return;
        }
        if (grantResults == null || grantResults.length <= 0) {
            callback.onDenied();
            return;
        }
        if (permissions.length != this.permissions.length) {
            callback.onDenied();
            return;
        }
        if (grantResults.length != this.permissions.length) {
            callback.onDenied();
            return;
        }
        List<String> thisPermissionList = Arrays.asList(this.permissions);
        List<String> permissionList = Arrays.asList(permissions);
        // Checks only that every returned name was requested; with equal lengths and no duplicates
        // this means the same set in any order.
        if (!thisPermissionList.containsAll(permissionList)) {
            callback.onDenied();
            return;
        }
        // Every result must be granted, e.g. asking for A and B with results granted and denied
        // gives onDenied.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied();
                return;
            }
        }
        callback.onGranted();
    }

    /**
     * 设置要请求的权限
     *
     * @param permissions 要请求的权限
     */
    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * 设置权限请求回调
     *
     * @param callback 权限请求回调
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 同时设置权限和回调，并发起请求
     */
    public void requestWithCallback(String[] permissions, Callback callback) {
        setPermissions(permissions);
        setCallback(callback);
        request();
    }

    /**
     * 权限请求回调接口
     */
    public interface Callback {
        /**
         * 权限授予通知
         */
        void onGranted();

        /**
         * 权限拒绝授予通知
         */
        void onDenied();
    }

}

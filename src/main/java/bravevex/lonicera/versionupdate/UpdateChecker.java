/*
 * Runs the in-app update flow for one activity. checkUpdate sends the installed version code to
 * the version service and stores a usable result. showUpdateInfo then fetches the download URL,
 * records the server version code in settings, and opens a confirm dialog unless the version or
 * once-per-day checks stop it. Tapping update obtains install permission on Android 8.0+, through
 * request code 1000, and storage permission, then starts DownloadNotifyService with the
 * VersionInfo. The host activity must forward onActivityResult and onRequestPermissionsResult for
 * the permission paths to finish.
 */
package bravevex.lonicera.versionupdate;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.android.sdk.network.Callback;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.util2.ApkInstaller;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.version.CheckVersionRequest;
import bravevex.lonicera.version.MeizuDownloadRequest;
import bravevex.lonicera.widget.ConfirmDialog;

public class UpdateChecker {
    /**
     * Storage permissions requested before every download start, on both the dialog path and the
     * activity-result path.
     */
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    BaseActivity activity;
    /**
     * Set while a check request is in flight, so repeated checkUpdate calls are ignored until
     * onComplete clears it.
     */
    boolean checking;
    /**
     * When true, no progress dialog and none of the no-update, unknown-error or check-failed
     * toasts are shown.
     */
    boolean silent;
    private PermissionRequester permissionHelper;
    private ConfirmDialog dialog;
    /**
     * When true, showUpdateDialog skips both the version comparison and the once-per-day limit.
     */
    private boolean forced;
    /**
     * Last result from checkUpdate. onActivityResult uses it to start the download after the user
     * returns from the install-permission screen.
     */
    VersionInfo versionInfo;

    public UpdateChecker(BaseActivity activity, boolean silent, boolean forced) {
        this.activity = activity;
        this.silent = silent;
        this.forced = forced;
        this.permissionHelper = new PermissionRequester(activity);
    }

    /**
     * The URL from the check result is replaced by the body of a second request. The dialog is
     * shown only when that request returns 200 with a non-empty body; otherwise a failure toast
     * appears unless silent.
     */
    final void showUpdateInfo(VersionInfo info) {
        MeizuDownloadRequest meizuDownloadRequest = new MeizuDownloadRequest();
        meizuDownloadRequest.setCallback(new Callback<String>() {
            @Override
            public void onResponse(int code, String response, Exception error) {
                if (code == 200 && !TextUtils.isEmpty(response)) {
                    // When called from checkUpdate, info is the same object as versionInfo, so the
                    // download started later from onActivityResult also uses this URL.
                    info.url = response;
                    if (activity != null && !activity.isFinishing()) {
                        // Stored before showUpdateDialog runs, because that method compares this
                        // stored value with the installed version code.
                        activity.getSettings().setServerVersionCode(info.versionCode);
                    }

                    showUpdateDialog(info, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            /*
                             * Android8.0以上需要开启权限授权
                             */
                            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                                // On Android 8.0+ without permission to install unknown apps, the
                                // user is sent to the settings screen with request code 1000. The
                                // download then continues in onActivityResult, not here, hence the
                                // return.
                                Toast.makeText(activity, R.string.version_install_need_permission, Toast.LENGTH_SHORT).show();
                                ApkInstaller.requestInstallPermission(activity, 1000);
                                return;
                            }

                            // The answer arrives through onRequestPermissionsResult, which the
                            // activity must forward to this object.
                            permissionHelper.requestWithCallback(PERMISSIONS, new PermissionRequester.Callback() {
                                @Override
                                public void onGranted() {
                                    startDownload(info);
                                }

                                @Override
                                public void onDenied() {
                                    activity.showToast(R.string.com_lack_storage_permission);
                                }
                            });
                        }
                    });
                } else {
                    if (!silent) {
                        activity.showToast(R.string.version_check_fail);
                    }
                }
            }
        });

        Transport.enqueue(meizuDownloadRequest);
    }

    private void showUpdateDialog(VersionInfo info, View.OnClickListener doneListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Shown only when the server version is newer unless forced. Example: server 43 and
        // installed 42 continue; server 42 and installed 42 return.
        if (activity.getSettings().getServerVersionCode() <= KeyboardUtils.getVersionCode(activity) && !forced) {
            return;
        }

        // Limits the unforced prompt to once per calendar day, using the time saved at the end of
        // this method.
        if (DateUtils.isToday(activity.getSettings().getLastUpdatePromptTime()) && !forced) {
            return;
        }

        // Closes any dialog already open, so at most one update dialog is on screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new ConfirmDialog(activity);
        dialog.setCancelText(R.string.app_cancel);
        dialog.setDoneButton(R.string.app_update, doneListener);
        dialog.setTitle(activity.getString(R.string.version_update_title) + " " + info.versionName);

        String changeLog = null;
        if (info != null) {
            changeLog = info.getChangeLog(activity);
        }
        // The change log is rendered as HTML. A missing log arrives as an empty string from
        // VersionInfo, so it also falls back to the generic message.
        if (!TextUtils.isEmpty(changeLog)) {
            dialog.setMessage(Html.fromHtml(changeLog));
        } else {
            dialog.setMessage(R.string.version_update_message);
        }
        dialog.show();

        // Recorded only after the dialog is actually shown, which starts the once-per-day
        // suppression.
        activity.getSettings().setLastUpdatePromptTime(System.currentTimeMillis());
    }

    private void startDownload(VersionInfo info) {
        Intent intent = new Intent(activity, DownloadNotifyService.class);
        intent.putExtra("version", info);
        // The service reads the VersionInfo back from the "version" extra and begins the download.
        activity.startService(intent);
    }

    public void checkUpdate() {
        // Ignores the call while an earlier check has not completed.
        if (checking) {
            return;
        }
        checking = true;


        CheckVersionRequest request = new CheckVersionRequest();
        request.setAppId(762195780801921024L);
        request.setVersionCode(KeyboardUtils.getVersionCode(activity));
        JsonRequest<VersionInfo>.ActivityCallback callback = request.new ActivityCallback(activity) {
            @Override
            protected void onComplete() {
                // Clears the in-flight flag so a later checkUpdate can run, and closes the
                // progress dialog opened before enqueue.
                checking = false;
                if (!silent) {
                    activity.dismissMessageDialog();
                }
            }

            @Override
            protected void onSuccess(int resultCode, VersionInfo result) {
                // 402 means there is no newer version. Any other non-200 code or a null result is
                // reported as an unknown error. Both toasts are suppressed when silent.
                if (resultCode != 200 || result == null) {
                    if (resultCode == 402) {
                        if (!silent) {
                            activity.showToast(R.string.version_no_update);
                        }
                    } else {
                        if (!silent) {
                            activity.showToast(R.string.app_unknown_error);
                        }
                    }
                    return;
                }
                versionInfo = result;
                showUpdateInfo(result);
            }
        };

        callback.setSilent(silent);
        request.setCallback(callback);
        if (!silent) {
            // Opened here and closed in onComplete.
            activity.showMessageDialog(R.string.version_checking);
        }
        Transport.enqueue(request);

    }

    /**
     * Handles the return from the install-permission screen opened with code 1000. Any result
     * other than RESULT_OK cancels the update with a toast. On RESULT_OK, storage permission is
     * still requested before the download.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                if (versionInfo != null) {
                    permissionHelper.requestWithCallback(PERMISSIONS, new PermissionRequester.Callback() {
                        @Override
                        public void onGranted() {
                            startDownload(versionInfo);
                        }

                        @Override
                        public void onDenied() {
                            activity.showToast(R.string.com_lack_storage_permission);
                        }
                    });
                }
            } else {
                Toast.makeText(activity, R.string.version_update_cancelled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without this forwarding, the PermissionRequester callbacks that start the download would
        // never run.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference lets the next showUpdateDialog create a fresh dialog.
            dialog = null;
        }
    }
}

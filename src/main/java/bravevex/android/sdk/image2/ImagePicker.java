/*
 * Lets the user take a photo or choose gallery images, asks for camera or storage permissions
 * first, and reports the chosen files. The host activity or fragment must forward its activity
 * results and permission results to handleActivityResult and handlePermissionsResult, because each
 * launch here goes through startActivityForResult and each permission request goes through
 * PermissionRequester. When a PickCallback is set, only the first path is used, and it may pass
 * through a crop screen before it is handed on as a path or a Uri. Otherwise a ResultListener gets
 * the full path list, which is first copied into outputDir on a background task when that
 * directory is set.
 */
package bravevex.android.sdk.image2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;

import com.buxiang.jizhang.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.image.ImageSelectActivity;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.util2.UriHelper;
import bravevex.lonicera.widget.ListDialog2;

/**
 * 图像选择控件
 */
public class ImagePicker {
    /**
     * The camera option requests the storage permissions along with the camera one, so its
     * onDenied shows the combined camera-or-storage message.
     */
    private static final String[] cameraPermissions = new String[]{android.Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Each of the three flows has its own request code, so handleActivityResult can tell gallery,
     * camera and crop results apart.
     */
    private static final int CODE_IMAGE_SELECT = 229;
    private static final int CODE_TAKE_PHOTO = 228;
    private static final int CODE_CROP = 230;

    private BaseActivity activity;
    private Fragment fragment;
    /**
     * Only takePhoto sets this field, and nothing clears it, so a later camera result reuses
     * whichever file the most recent takePhoto created.
     */
    private File photoFile;
    /**
     * Built on the first showOptionDialog call and reused on every later call.
     */
    private ListDialog2 optionDialog;
    private PermissionRequester permissionHelper;
    private ResultListener listener;
    /**
     * When this is non-null, the ResultListener receives copies placed in this directory instead
     * of the original paths.
     */
    private File outputDir;
    private PickCallback pickCallback;
    /**
     * Read only on the PickCallback path, both when a pick arrives and when the crop result is
     * handed on.
     */
    private ImageCropHelper cropOptions;

    public ImagePicker(BaseActivity activity) {
        this(activity, null);
    }

    /**
     * With a null fragment, launches go through the activity; otherwise startActivityFromFragment
     * is used so the fragment receives the result.
     */
    public ImagePicker(BaseActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.permissionHelper = new PermissionRequester(activity, fragment);
    }

    /**
     * Routes a list of picked paths. A null or empty list is dropped. A PickCallback takes
     * precedence and sees only the first path, as a file Uri. Otherwise the listener gets the list
     * directly, or after CopyFilesTask has copied it into outputDir.
     */
    private void dispatchPaths(List<String> result) {
        if (result == null || result.isEmpty()) {
            return;
        }
        if (pickCallback != null) {
            dispatchPick(Uri.fromFile(new File(result.get(0))));
            return;
        }
        if (listener == null) {
            return;
        }
        if (outputDir == null) {
            listener.onPathsSelected(result);
        } else {
            new CopyFilesTask(result, outputDir).execute();
        }
    }

    /**
     * With a PickCallback: crops the picked image first when the crop options ask for it, then
     * hands it on as a path or a Uri.
     */
    private void dispatchPick(Uri uri) {
        // The crop screen returns under CODE_CROP, and handleActivityResult then calls handOnPick,
        // so the callback waits until cropping finishes.
        if (cropOptions != null && cropOptions.cropEnabled) {
            if (cropOptions.keepAspect) {
                // This writes into the shared cropOptions params, so the zeroed ratio also stays
                // in place for later picks.
                cropOptions.cropParams.aspectRatioX = 0;
                cropOptions.cropParams.aspectRatioY = 0;
            }
            ActivityNavigator.openCropImageForResult(activity, CODE_CROP, uri, cropOptions.cropParams);
            return;
        }
        handOnPick(uri);
    }

    private void handOnPick(Uri uri) {
        // returnData selects the form of the result: true passes uri.getPath(), which for a file
        // Uri is the filesystem path; false passes the Uri itself.
        if (cropOptions != null && cropOptions.returnData) {
            pickCallback.onPathSelected(uri.getPath());
        } else {
            pickCallback.onUriSelected(uri);
        }
    }

    /**
     * 打开图像选择界面
     */
    public void pickFromGallery(int maxCount) {
        // The selection screen receives maxCount under the key maxCount and returns its picks in
        // the paths extra, which handleActivityResult reads.
        Intent intent = new Intent(activity, ImageSelectActivity.class);
        intent.putExtra("maxCount", maxCount);
        if (fragment == null) {
            activity.startActivityForResult(intent, CODE_IMAGE_SELECT);
        } else {
            activity.startActivityFromFragment(fragment, intent, CODE_IMAGE_SELECT);
        }
    }

    /**
     * 调用相机
     */
    public void takePhoto() {
        // The camera writes into this file through the Uri that UriHelper builds, and the file is
        // remembered for the camera result.
        photoFile = PhotoFileHelper.createPhotoFile(activity);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, UriHelper.getUri(activity, photoFile));

        // From Android N on, the capture intent also grants the receiving app read access to the
        // output Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            intent.addFlags(flag);
        }
        if (fragment == null) {
            activity.startActivityForResult(intent, CODE_TAKE_PHOTO);
        } else {
            activity.startActivityFromFragment(fragment, intent, CODE_TAKE_PHOTO);
        }
    }

    /**
     * 弹出选择图像的对话框
     */
    public void showOptionDialog(final int maxCount) {
        // The click listeners capture maxCount from the first call only, because the dialog is
        // built once; later calls with a different maxCount still pass the first value to
        // pickFromGallery.
        if (optionDialog == null) {
            optionDialog = new ListDialog2(activity);
            optionDialog.setTitle(R.string.com_picture_option);
            optionDialog.addItem(activity.getString(R.string.com_camera), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // takePhoto runs only after PermissionRequester reports the grant, and that
                    // report depends on handlePermissionsResult being forwarded.
                    permissionHelper.requestWithCallback(cameraPermissions, new PermissionRequester.Callback() {
                        @Override
                        public void onGranted() {
                            takePhoto();
                        }

                        @Override
                        public void onDenied() {
                            activity.showToast(R.string.com_lack_camera_or_storage_permission);
                        }
                    });
                }
            });
            optionDialog.addItem(activity.getString(R.string.com_gallery), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionHelper.requestWithCallback(storagePermissions, new PermissionRequester.Callback() {
                        @Override
                        public void onGranted() {
                            pickFromGallery(maxCount);
                        }

                        @Override
                        public void onDenied() {
                            activity.showToast(R.string.com_lack_storage_permission);
                        }
                    });
                }
            });
        }
        optionDialog.show();
    }

    /**
     * activity回调转发，起到事件传递的作用
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // When neither receiver is set, every result is ignored, including cancellations.
        if (listener == null && pickCallback == null) {
            return;
        }
        // Any non-OK result calls onCancel whatever its request code, so unrelated results
        // forwarded here also reach the callback.
        if (resultCode != Activity.RESULT_OK) {
            if (pickCallback != null) {
                pickCallback.onCancel();
            }
            return;
        }

        if (requestCode == CODE_CROP) {
            // A crop result without data, or without a resultUri extra, is dropped silently.
            Uri resultUri = data == null ? null : (Uri) data.getParcelableExtra("resultUri");
            if (resultUri != null) {
                handOnPick(resultUri);
            }
            return;
        }

        if (requestCode == CODE_IMAGE_SELECT) {
            if (data == null) {
                return;
            }
            List<String> result = data.getStringArrayListExtra("paths");
            dispatchPaths(result);
            return;
        }

        if (requestCode == CODE_TAKE_PHOTO) {
            // If this instance has no file from takePhoto, there is nothing to report.
            if (photoFile == null) {
                return;
            }
            // The photo is wrapped in a one-element list so it follows the same routing as gallery
            // results.
            List<String> result = new ArrayList<>();
            result.add(photoFile.getAbsolutePath());
            dispatchPaths(result);
            return;
        }
    }

    /**
     * activity回调转发，起到事件传递的作用
     */
    public void handlePermissionsResult(int requestCode,
                                        String[] permissions, int[] grantResults) {
        // The dialog's permission callbacks fire only when this call is forwarded.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 设置选择图像的输出目录，设置此项后，选择的照片文件都会被复制到指定目录
     */
    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * Crop and hand-back options for the next pick with a PickCallback.
     */
    public void setCropOptions(ImageCropHelper cropOptions) {
        this.cropOptions = cropOptions;
    }

    /**
     * Single-image picks (pickFromGallery with 1, takePhoto) report here instead of the
     * ResultListener.
     */
    public void setPickCallback(PickCallback pickCallback) {
        this.pickCallback = pickCallback;
    }

    /**
     * 设置监听器
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * 选择结果回调函数
     */
    public interface ResultListener {

        void onPathsSelected(List<String> paths);
    }

    /**
     * Copies the picked files off the main thread while the activity shows its loading dialog; the
     * listener gets only the copies that succeeded, in source order.
     */
    private class CopyFilesTask extends AsyncTask<Void, Void, Void> {
        private File targetDir;
        private List<String> sourcePaths;
        private List<String> results;

        public CopyFilesTask(List<String> sourcePaths, File targetDir) {
            this.sourcePaths = sourcePaths;
            this.targetDir = targetDir;
        }

        @Override
        protected void onPreExecute() {
            activity.showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (sourcePaths == null || sourcePaths.isEmpty()) {
                return null;
            }
            if (targetDir == null) {
                return null;
            }
            // If the directory cannot be created, results stays null and onPostExecute reports
            // nothing.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                return null;
            }
            results = new ArrayList<>();
            for (int i = 0; i < sourcePaths.size(); i++) {
                String path = sourcePaths.get(i);
                File sourceFile = new File(path);
                // Each copy gets a new unique name in targetDir, so source files with the same
                // name don't collide.
                File target = FileUtils.createUniqueFile(targetDir);
                // A failed copy is left out of results, and the loop carries on with the next
                // file.
                if (ImageFileCopier.copy(sourceFile, target)) {
                    results.add(target.getAbsolutePath());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            // The loading dialog is dismissed before either early return below.
            activity.dismissLoadingDialog();
            if (listener == null) {
                return;
            }
            // When no copy succeeded, the listener is not called at all.
            if (results == null || results.isEmpty()) {
                return;
            }
            listener.onPathsSelected(results);
        }
    }
}

package bravevex.android.sdk.image2;

import android.net.Uri;

/**
 * 图片选择结果回调
 */
public interface PickCallback {
    /**
     * 选择自定义图片返回的文件路径
     */
    void onPathSelected(String path);

    /**
     * 选择系统图片返回的Uri
     */
    void onUriSelected(Uri uri);

    /**
     * 取消图像选择
     */
    void onCancel();
}

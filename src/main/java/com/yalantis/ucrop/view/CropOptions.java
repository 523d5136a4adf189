/*
 * Groups the crop view's settings as public fields that callers change directly. The constructor
 * sets a 2 by 2 grid and zero aspect ratio and maximum sizes. It reads the dimmed, frame and grid
 * colors and stroke widths from resources through the given Context, and the other fields keep
 * their declared values.
 */
package com.yalantis.ucrop.view;

import android.content.Context;

import com.yalantis.ucrop.R;

import java.io.Serializable;

public class CropOptions implements Serializable {
    public float aspectRatioX, aspectRatioY;
    public int maxSizeX, maxSizeY;
    public int cropFrameColor, cropFrameStrokeWidth;
    public int cropGridRowCount, cropGridColumnCount;
    public int cropGridColor, cropGridStrokeWidth;
    public boolean isCircleDimmedLayer = false;//圆形还是矩形
    public int dimmedLayerColor;
    public boolean isShowCropFrame = true;
    public boolean isShowCropGrid = true;
    public boolean freestyleCropEnabled = false;//自由裁剪
    public float maxScaleMultiplier = 10.0f;
    public int durationMillis = 500;
    public int maxBitmapSize = 0;

    public CropOptions(Context context) {
        cropGridRowCount = 2;
        cropGridColumnCount = 2;
        aspectRatioX = 0.0f;
        aspectRatioY = 0.0f;
        maxSizeX = 0;
        maxSizeY = 0;

        // The Context is only used here and is not kept as a field, so serializing an instance
        // writes only plain numbers and flags.
        dimmedLayerColor = context.getResources().getColor(R.color.ucrop_color_default_dimmed);
        cropFrameColor = context.getResources().getColor(R.color.ucrop_color_default_crop_frame);
        cropFrameStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width);
        cropGridColor = context.getResources().getColor(R.color.ucrop_color_default_crop_grid);
        cropGridStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width);
    }
}

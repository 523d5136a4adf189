/*
 * Shows a value text, a photo button and a row of rounded thumbnails for a transaction's images.
 * The slot count is the configured maximum, or the number of held images when fit mode is on, and
 * each slot is sized from the screen width. Clicks go to the ImageActionListener: the photo button
 * and empty slots call onEmptyClick, and filled slots call onImageClick. setImages trims the list,
 * adjusts the slots and loads the files. When the picture display setting is off, the button and
 * the row are hidden and setImages does nothing.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.android.sdk.image.ImageLoader;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.RoundedImageView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 带图片的属性选择视图
 *
 */
public class ImageAttrView extends LinearLayout {
    /**
     * Read once from the sync settings. It is the slot count outside fit mode and the cap on the
     * number of images kept.
     */
    private final int maxImageCount;

    /**
     * The gap in pixels, 16dp at the start. It is also the left margin of every slot except the
     * first.
     */
    private int imageGap;
    /**
     * False by default. setLayoutFitImageCount only stores it, so it takes effect at the next slot
     * rebuild.
     */
    private boolean fitImageCount;
    private ImageActionListener touchHelper;
    private List<String> imagePaths = new ArrayList<>();

    private LinearLayout rootLayout;
    private View dividerView;
    private LinearLayout contentLayout;
    private TextView valueView;
    private ImageView photoView;
    private LinearLayout imageLayout;

    public ImageAttrView(Context context) {
        this(context, null);
    }

    public ImageAttrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageAttrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transaction_add_attr_image, this, true);

        maxImageCount = AppSettings.getInstance(context).getSyncSettings().getMaxImageCount();
        imageGap = DensityUtils.dpToPx(context, 16.0F);

        initViews();
    }

    /**
     * Replaces all the slots. When createImageView returns null because the computed count is
     * zero, the row stays empty.
     */
    private void addImageViews(int count) {
        imageLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View imageView = createImageView(i);
            if (imageView != null) {
                imageLayout.addView(imageView);
            }
        }
    }

    /**
     * Each child i gets path i as its transition name and tag. Slots without a path show the add
     * icon, and the others load the file with rounded corners and a center crop.
     */
    private void loadImages(BaseActivity activity) {
        for (int i = 0; i < imageLayout.getChildCount(); i++) {
            RoundedImageView imageView = (RoundedImageView) imageLayout.getChildAt(i);
            String path = getImagePath(i);

            ViewCompat.setTransitionName(imageView, path);
            imageView.setTag(path);

            if (TextUtils.isEmpty(path)) {
                imageView.setBackgroundResource(R.drawable.skin_content_press_background_round);
                imageView.setImageResource(R.drawable.ic_add_black_24dp);
                imageView.setColorFilter(getResources()
                        .getColor(R.color.skin_content_foreground_hint));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView.clearColorFilter();
                imageView.setRadius(getResources().getDimension(R.dimen.card_round_radius));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.displayFile(path, imageView, null);
            }
        }
    }


    /**
     * Returns null past the end of the list. For example, two paths in three slots leave slot 2
     * null, which loadImages draws as an add placeholder.
     */
    private String getImagePath(int pos) {
        if (imagePaths == null || imagePaths.isEmpty() || pos >= imagePaths.size()) {
            return null;
        }
        return imagePaths.get(pos);
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.root_ll);

        dividerView = findViewById(R.id.divider);

        contentLayout = (LinearLayout) findViewById(R.id.content_ll);
        valueView = (TextView) findViewById(R.id.value_tv);
        photoView = (ImageView) findViewById(R.id.photo_iv);

        photoView.setColorFilter(getResources().getColor(R.color.skin_hint_foreground));
        ViewCompat.setBackground(photoView, DrawableFactory.createRoundedSelector(getContext()));
        photoView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (touchHelper != null) {
                    touchHelper.onEmptyClick();
                }
            }
        });
        imageLayout = (LinearLayout) findViewById(R.id.image_ll);
        // Built with maxImageCount slots, because fit mode is off and no paths exist yet.
        addImageViews(maxImageCount);

        boolean displayPicture = AppSettings.getInstance(getContext()).isDisplayPicture();
        // Hiding the photo button here also makes later setImages calls return early.
        if (!displayPicture) {
            photoView.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
        }
    }

    private View createImageView(int pos) {
        final RoundedImageView roundedImageView = new RoundedImageView(getContext());

        // Width example: on a 1080px screen with 28dp = 84px and 16dp = 48px, three slots give
        // (1080 - 168 - 96) / 3 = 272px each, and slots are square by default.
        int totalPadding = DensityUtils.dpToPx(getContext(), 28.0F) * 2;
        int imageCount = maxImageCount;
        if (fitImageCount) {
            imageCount = imagePaths.size();
        }
        if (imageCount <= 0) {
            return null;
        }
        int totalGap = imageGap * (imageCount - 1);
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int imageWidth = (displayWidth - totalPadding - totalGap) / imageCount;

        int imageHeight = imageWidth;
        // In fit mode, one image is shown at 16:9 (a 912px width gives a 513px height) and two
        // images get a height of 0.7 times the width.
        if (fitImageCount) {
            if (imagePaths.size() == 1) {
                //只有一张图片时，按16:9的比例显示
                imageHeight = (int) (imageWidth * (9f / 16));
            } else if (imagePaths.size() == 2) {
                imageHeight = (int) (imageWidth * 0.7f);
            }
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                imageWidth, imageHeight);
        if (pos != 0) {
            params.leftMargin = imageGap;
        }
        roundedImageView.setLayoutParams(params);

        roundedImageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (touchHelper == null) {
                    return;
                }
                // The path is looked up at click time, so the listeners keep working after
                // imagePaths changes without the slots being rebuilt.
                String imagePath = getImagePath(pos);
                if (TextUtils.isEmpty(imagePath)) {
                    touchHelper.onEmptyClick();
                } else {
                    touchHelper.onImageClick(v, imagePaths, pos, imagePath);
                }
            }
        });
        return roundedImageView;
    }

    /**
     * Rebuilds only when the slot count changes. Updates with the same count keep the existing
     * views and only reload the images.
     */
    private void refreshImageViews() {
        int imageCount = maxImageCount;
        if (fitImageCount) {
            imageCount = imagePaths.size();
        }
        if (imageLayout.getChildCount() == imageCount) {
            return;
        }
        addImageViews(imageCount);
    }

    /**
     * Always recreates the slots, so a new gap takes effect even when the count is unchanged.
     */
    private void rebuildImageViews() {
        int imageCount = maxImageCount;
        if (fitImageCount) {
            imageCount = imagePaths.size();
        }
        addImageViews(imageCount);
    }

    public void setRootPadding(int left, int top, int right, int bottom) {
        rootLayout.setPadding(left, top, right, bottom);
    }

    /**
     * 显示交易明细图片
     */
    public void setImages(BaseActivity activity, List<String> images) {
        // When pictures are hidden, the call is ignored and imagePaths is left as it was.
        if (photoView.getVisibility() == GONE) {
            return;
        }

        imagePaths.clear();
        if (images != null && !images.isEmpty()) {
            //取列表末尾的图片，最多maxImageCount张
            int count = Math.min(maxImageCount, images.size());
            // For example, with a maximum of 3 and 5 images, subList(2, 5) keeps the last three.
            imagePaths.addAll(images.subList(images.size() - count, images.size()));
        }

        // With no images the thumbnail row is hidden and the slots are left untouched.
        if (imagePaths == null || imagePaths.isEmpty()) {
            imageLayout.setVisibility(View.GONE);
        } else {
            imageLayout.setVisibility(View.VISIBLE);
            refreshImageViews();
            loadImages(activity);
        }
    }

    public boolean hasImages() {
        return imagePaths != null && !imagePaths.isEmpty();
    }

    public String getValue() {
        return valueView.getText().toString().trim();
    }

    public void setDivider(boolean divider) {
        dividerView.setVisibility(divider ? View.VISIBLE : View.GONE);
    }

    public void setDividerHeight(int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dividerView.getLayoutParams();
        layoutParams.height = height;
        dividerView.setLayoutParams(layoutParams);
    }

    /**
     * A new gap needs a full rebuild, because refreshImageViews would skip slots whose count is
     * the same. The images are then reloaded with no activity.
     */
    public void setImageGapWidth(int width) {
        if (imageGap == width) {
            return;
        }
        imageGap = width;
        rebuildImageViews();
        if (hasImages()) {
            loadImages(null);
        }
    }

    public void setImageTouchHelper(ImageActionListener touchHelper) {
        this.touchHelper = touchHelper;
    }

    public void setLayoutFitImageCount(boolean fitImageCount) {
        this.fitImageCount = fitImageCount;
    }

    /**
     * Covers clicks on the value area only; the thumbnails and the photo button have their own
     * listeners.
     */
    public void setOnAttrClickListener(OnClickListener listener) {
        contentLayout.setOnClickListener(listener);
    }

    public void setValue(int resId) {
        valueView.setText(resId);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    public void setValueColor(int color) {
        valueView.setTextColor(color);
    }

    /**
     * onEmptyClick serves both the photo button and empty slots. onImageClick receives the tapped
     * view, the full path list, the index and the path.
     */
    public interface ImageActionListener {
        void onEmptyClick();

        void onImageClick(View view, List<String> imagePaths, int pos, String imagePath);
    }

}

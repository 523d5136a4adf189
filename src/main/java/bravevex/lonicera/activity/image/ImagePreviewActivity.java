/*
 * Displays a swipeable, full-screen gallery of images, given by path or cache key in the launching
 * intent, with buttons to save, share and delete the current one. readIntent fills paths and
 * currentIndex, and initViews wires the pager and buttons. onCreate then postpones the enter
 * transition until the page for currentPath finishes loading. As the user swipes, currentIndex
 * follows the pager, and each change is posted on the event bus under a fixed name so the
 * shared-element transition targets the image now showing. A deletion removes the entry locally
 * and posts the removed path under the caller-supplied event name, and the screen closes once no
 * images remain.
 */
package bravevex.lonicera.activity.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.util.ArrayList;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.image.BitmapCache;
import bravevex.android.sdk.image.LoadCallback;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.util2.GalleryHelper;
import bravevex.lonicera.util2.ImageLoader;
import bravevex.lonicera.util2.ObjectUtils;
import bravevex.lonicera.util2.ShareUtils;
import bravevex.lonicera.util2.TransitionUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.photoview.OnViewTapListener;
import bravevex.lonicera.widget.photoview.PhotoView;

public class ImagePreviewActivity extends BaseActivity {

    private String currentPath;

    /**
     * Index into paths of the page on screen; the buttons, the delete handler and the index label
     * all read it.
     */
    private int currentIndex = 0;

    private ArrayList<String> paths = new ArrayList<String>();

    private ViewPager pager;

    private PagerAdapter pagerAdapter;

    private RelativeLayout titleLayout;

    private TextView indexText;

    private ConfirmDialog deleteDialog;

    /**
     * Event name supplied by the caller for deletion notices; when it is null or empty, deletions
     * are not announced.
     */
    private String deleteEventName;

    private void readIntent() {
        currentIndex = getIntent().getIntExtra("currentIndex", 0);
        deleteEventName = getIntent().getStringExtra("deleteEventName");
        ArrayList<String> tmp = getIntent().getStringArrayListExtra("paths");
        if (tmp != null && !tmp.isEmpty()) {
            paths.addAll(tmp);
        }

        // An index past the end, which includes any index when paths is empty, is reset to 0; for
        // example, 5 with three paths becomes 0.
        if (currentIndex >= paths.size()) {
            currentIndex = 0;
        }
        // currentPath is not changed after this point; it names the image the enter transition
        // waits for.
        currentPath = paths.isEmpty() ? null : paths.get(currentIndex);
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.pager);
        titleLayout = (RelativeLayout) findViewById(R.id.title_ll);
        indexText = (TextView) findViewById(R.id.index_tv);
        ImageView backView = (ImageView) findViewById(R.id.back_iv);
        ImageView deleteView = (ImageView) findViewById(R.id.delete_iv);
        ImageView downloadView = (ImageView) findViewById(R.id.download_iv);
        ImageView shareView = (ImageView) findViewById(R.id.share_iv);
        // Each toolbar icon gets a highlight selector background and a white tint.
        ViewCompat.setBackground(backView, DrawableFactory.createHighlightSelector(ImagePreviewActivity.this));
        ViewCompat.setBackground(deleteView, DrawableFactory.createHighlightSelector(ImagePreviewActivity.this));
        ViewCompat.setBackground(downloadView, DrawableFactory.createHighlightSelector(ImagePreviewActivity.this));
        ViewCompat.setBackground(shareView, DrawableFactory.createHighlightSelector(ImagePreviewActivity.this));
        backView.setColorFilter(getResources().getColor(R.color.white));
        deleteView.setColorFilter(getResources().getColor(R.color.white));
        downloadView.setColorFilter(getResources().getColor(R.color.white));
        shareView.setColorFilter(getResources().getColor(R.color.white));

        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // Setting the current item after the adapter is attached opens the pager directly on the
        // requested image.
        pager.setCurrentItem(currentIndex);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // currentIndex is updated from every scroll callback rather than from
                // onPageSelected. Each update also posts the shared-element event and redraws the
                // label.
                currentIndex = position;
                updateSharedElement();
                updateIndexText();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        updateIndexText();

        backView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Finishing through finishAfterTransition lets the shared-element return animation
                // play.
                ActivityCompat.finishAfterTransition(ImagePreviewActivity.this);
            }
        });

        downloadView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // For a remote image this is the cached file's path; if the image is not cached
                // yet, nothing is saved and no toast appears.
                String path = currentImagePath();
                if (TextUtils.isEmpty(path)) {
                    return;
                }

                GalleryHelper.addToGallery(getApplicationContext(), path);
                showToast(R.string.com_saved_picture_to_album);
            }
        });

        shareView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                String path = currentImagePath();
                if (TextUtils.isEmpty(path)) {
                    return;
                }

                ShareUtils.shareImage(ImagePreviewActivity.this, path);
            }
        });

        deleteView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showDeleteDialog();
            }
        });
    }

    /**
     * Posts the path of the image now in view as transitionName on the fixed shared-element event,
     * keeping the transition target in step with swiping.
     */
    private void updateSharedElement() {
        Event event = new Event("shared.element.preview.image");
        event.putExtra("transitionName", paths.get(currentIndex));
        EventBus.getInstance().post(event);
    }

    private void updateIndexText() {
        // The label is one-based; for example, currentIndex 0 with three paths reads "1 / 3".
        indexText.setText((currentIndex + 1) + " / " + paths.size());
    }

    /**
     * Any dialog still open is dismissed and replaced, so at most one delete dialog exists at a
     * time.
     */
    private void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        deleteDialog = new ConfirmDialog(ImagePreviewActivity.this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(R.string.com_delete);
        deleteDialog.setMessage(R.string.com_picture_delete_hint);
        deleteDialog.setDoneButton(R.string.com_delete, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                deleteDialog.dismiss();

                if (paths.isEmpty()) {
                    return;
                }

                // deletePath is captured before the removal so it can still be sent in the event.
                String deletePath = paths.get(currentIndex);
                if (TextUtils.isEmpty(deletePath)) {
                    return;
                }

                // Removing the entry shifts every later path down one place.
                paths.remove(currentIndex);
                showToast(R.string.com_deleted);

                if (!TextUtils.isEmpty(deleteEventName)) {
                    Event event = new Event(deleteEventName);
                    event.putExtra("path", deletePath);
                    EventBus.getInstance().post(event);
                }

                // With no paths left there is nothing to page through, so the screen closes.
                if (paths.isEmpty()) {
                    finish();
                    return;
                }

                // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so each
                // page rebinds to its new entry in paths.
                pagerAdapter.notifyDataSetChanged();
            }
        });
        deleteDialog.show();
    }

    /**
     * Returns a path that can be used as a file: a local path unchanged, otherwise the file the
     * image cache holds for that key. It returns null when paths is empty or the image is not in
     * the cache.
     */
    private String currentImagePath() {
        if (paths.isEmpty()) {
            return null;
        }

        String ret = paths.get(currentIndex);
        if (isLocalPath(ret)) {
            return ret;
        }

        File file = getImageCache().getFile(ret);
        if (file != null) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * A string containing a forward or backward slash counts as local. A bare name with no
     * separator is instead looked up in the image cache.
     */
    private static boolean isLocalPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        return path.contains("/") || path.contains("\\");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window flags are set before setContentView, so the layout is created full-screen
        // with a translucent navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.image_preview);
        setBitmapCache((BitmapCache) null);

        readIntent();
        initViews();
        // The enter transition is held back here and is released by the page loader once the image
        // at currentPath has loaded or failed, so the shared element animates into a drawn image.
        ActivityCompat.postponeEnterTransition(this);
        TransitionUtils.setEnterSharedElement(this, currentPath, "shared.element.preview.image");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        // The shared element callbacks of this screen and of the one that opened it listen on this
        // name. They are dropped once the preview closes, so the bus does not keep either screen.
        if (isFinishing()) {
            EventBus.getInstance().unregisterAll("shared.element.preview.image");
        }
    }

    /**
     * Creates a fresh page per position. isViewFromObject matches by identity because
     * instantiateItem returns the page view itself as its key.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged,
            // which is needed after a deletion shifts paths.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public View createPage(ViewGroup container, final int position) {
            PhotoView view = new PhotoView(container.getContext());
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // A tap toggles the toolbar together with the system bars. Hiding the toolbar
                    // also hides the status and navigation bars in immersive mode. Showing it
                    // keeps the status bar hidden but lays the content out under the navigation
                    // bar.
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        titleLayout.setVisibility(View.GONE);
                        pager.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_IMMERSIVE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        );
                    } else {
                        titleLayout.setVisibility(View.VISIBLE);
                        pager.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        );
                    }
                }
            });

            final String path = paths.get(position);
            // The transition name is the path, the same value posted as transitionName on the bus,
            // so the page for currentPath acts as the shared element.
            ViewCompat.setTransitionName(view, path);
            view.setTag(path);
            ImageLoader.loadImage(ImagePreviewActivity.this, path, view, position, new LoadCallback() {
                @Override
                public void onSuccess(Bitmap bitmap, View view) {
                    // Only the page for the opening image releases the postponed transition. A
                    // failed load releases it too, so the screen is not left waiting on an image
                    // that will not arrive.
                    if (ObjectUtils.isEqual(path, currentPath)) {
                        TransitionUtils.startPostponedTransitionOnPreDraw(ImagePreviewActivity.this);
                    }
                }

                @Override
                public void onFailure(Throwable t, View view) {
                    if (ObjectUtils.isEqual(path, currentPath)) {
                        TransitionUtils.startPostponedTransitionOnPreDraw(ImagePreviewActivity.this);
                    }
                }
            });
            return view;
        }
    }

}

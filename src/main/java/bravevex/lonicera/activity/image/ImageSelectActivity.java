/*
 * Lets the user pick up to maxCount local images, grouped by directory, and returns their paths to
 * the caller. onCreate reads maxCount and any saved folder and selection, builds the title bar and
 * a three-column grid, then loadImages runs ImageFolderLoader.loadFolders in a background task and
 * applyFolders fills folderImages, folderNames and images before building the folder popup. The
 * grid adapter reads images and selections directly, so every change to them is followed by
 * notifyDataSetChanged. Choosing another folder replaces images and clears selections;
 * confirmSelection writes the result and finishes.
 */
package bravevex.lonicera.activity.image;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import bravevex.android.sdk.image.ImageLoader;
import bravevex.android.sdk.network.BackgroundTask;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util2.ObjectUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 图片选择
 */
public class ImageSelectActivity extends TitleActivity {
    /**
     * 最多选择数目
     */
    private int maxCount;
    /**
     * 所有图片的目录及路径
     */
    private LinkedHashMap<String, List<ImageItem>> folderImages;
    /**
     * 当前需要显示的图片
     */
    private List<ImageItem> images = new ArrayList<>();
    /**
     * 文件夹名称
     */
    private List<String> folderNames;
    private GridView gridView;
    private PopupMenu folderPopup;
    private BaseAdapter adapter;
    /**
     * 当前选中的文件夹
     */
    private String currentFolder;
    /**
     * 已经选择的图片
     */
    private ArrayList<ImageItem> selections = new ArrayList<>();


    /**
     * 加载本地所有图片
     */
    private void loadImages() {
        // The loading dialog is shown before the query and dismissed first thing in applyFolders;
        // the delay argument is zero.
        Transport.executeTask(new BackgroundTask() {
            @Override
            public void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            public Object doInBackground() {
                return loadFolderMap();
            }

            @Override
            public void onPostExecute(Object result) {
                // The cast matches the map type loadFolderMap returns; a null result arrives here
                // when the image query yields no cursor.
                applyFolders((LinkedHashMap<String, List<ImageItem>>) result);
            }

            /**
             * 加载目录图片映射表
             */
            public LinkedHashMap<String, List<ImageItem>> loadFolderMap() {
                return ImageFolderLoader.loadFolders(getApplicationContext());
            }

            public void applyFolders(LinkedHashMap<String, List<ImageItem>> folders) {
                ImageSelectActivity.this.dismissLoadingDialog();

                folderImages = folders;
                // folderNames is only replaced when the map has entries, so a null map leaves it
                // as it was, null on the first load, and falls to the else branch below.
                if (folderImages != null && !folderImages.isEmpty()) {
                    folderNames = new ArrayList<>(folderImages.keySet());
                }

                if (folderNames != null && !folderNames.isEmpty()) {
                    // A restored currentFolder is kept, with its selections, only while that
                    // folder still exists; otherwise the first key, the all-images entry that
                    // loadFolders inserts first, becomes current.
                    if (!folderNames.contains(currentFolder)) {
                        currentFolder = folderNames.get(0);
                        //切换文件夹后选择需要清空
                        selections.clear();
                    }
                } else {
                    currentFolder = null;
                    selections.clear();
                }
                images.clear();
                if (!TextUtils.isEmpty(currentFolder)) {
                    List<ImageItem> imageList = folderImages.get(currentFolder);
                    if (imageList != null && !imageList.isEmpty()) {
                        images.addAll(imageList);
                    }
                }
                //把不属于当前图片集中的数据从选择中删除
                if (!selections.isEmpty()) {
                    // Example: restored selections [A, B] with B no longer in images ends as [A].
                    // The i-- keeps the index on the element that slid into the removed slot, so
                    // consecutive stale items are not skipped. Matching goes through ImageItem's
                    // equals.
                    for (int i = 0; i < selections.size(); i++) {
                        if (!images.contains(selections.get(i))) {
                            selections.remove(i);
                            i--;
                        }
                    }
                }
                // The popup is rebuilt after each load so its labels carry the new counts.
                buildFolderMenu();
                refreshView();
            }
        }, 0L);
    }

    /**
     * 刷新数据
     */
    private void refreshView() {
        setTitleText(getFolderTitle(currentFolder));
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        setMoreEnabled(false);

        getTitleView().showArrow();

        setTitleClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showFolderMenu();
            }
        });

        ImageView actionBtn = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        actionBtn.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        actionBtn.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                confirmSelection();
            }
        });
        actionBtn.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        //单选不显示保存按钮
        actionBtn.setVisibility(maxCount <= 1 ? View.GONE : View.VISIBLE);

        gridView = (GridView) findViewById(R.id.lv);
        // Three columns match the division by 3 in ImageAdapter.adjustItemSize.
        gridView.setNumColumns(3);
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
    }

    private void buildFolderMenu() {
        // A fresh popup replaces any earlier one; with no folders it stays empty but non-null, so
        // showFolderMenu still shows it.
        folderPopup = new PopupMenu(this);
        if (folderNames == null || folderNames.isEmpty()) {
            return;
        }

        for (int i = 0; i < folderNames.size(); i++) {
            final String folderName = folderNames.get(i);
            // folderName is captured per iteration so each item selects its own folder.
            folderPopup.addItem(getFolderTitle(folderName), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFolder(folderName);
                }
            });
        }
    }

    private void showFolderMenu() {
        if (folderPopup == null)
            return;

        int padding = DensityUtils.dpToPx(getApplicationContext(), 8.0F);
        double windowWidth = getResources().getDisplayMetrics().widthPixels;
        // The y offset is minus the title height plus 8dp of padding, passed to PopupMenu.show
        // with the title view as anchor; after showing, the window is resized to 65% of the screen
        // width, e.g. 702 px on a 1080 px display, with content height.
        int offsetY = -getTitleView().getHeight() + padding;
        folderPopup.show(getTitleView(), padding, offsetY);
        folderPopup.getPopupWindow().update((int) (windowWidth * 0.65f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 确认选择
     */
    private void confirmSelection() {
        // No selection is reported as a cancel. Otherwise the "paths" extra holds every selected
        // path in selection order and the intent data is a file URI for the first one.
        if (selections == null || selections.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent();
            ArrayList<String> selectedPaths = new ArrayList<>();
            for (int i = 0; i < selections.size(); i++) {
                String path = selections.get(i).getPath();
                selectedPaths.add(path);
            }
            intent.putExtra("paths", selectedPaths);
            //只返回第一张图片作为data
            intent.setData(Uri.fromFile(new File(selections.get(0).getPath())));
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * 恢复状态
     */
    private void restoreState(Bundle savedInstanceState) {
        // maxCount defaults to 1 when the caller passes none, which puts the screen in
        // single-select mode; it is read before the early return so it is set on both fresh start
        // and restore.
        maxCount = getIntent().getIntExtra("maxCount", 1);
        if (savedInstanceState == null) {
            return;
        }
        currentFolder = savedInstanceState.getString("currentFolder");
        // A missing entry yields null, since onSaveInstanceState skips empty selections; it is
        // replaced with an empty list so later code can call methods on it.
        selections = (ArrayList<ImageItem>) savedInstanceState.getSerializable("selections");
        if (selections == null) {
            selections = new ArrayList<>();
        }
    }

    /**
     * Example: "/sdcard/DCIM/Camera" holding 12 images gives "Camera (12)"; an unknown folder or a
     * not-yet-loaded map gives a count of 0, and a null folder gives " (0)".
     */
    private String getFolderTitle(String folder) {
        List<ImageItem> imageList = null;
        if (folderImages != null && !folderImages.isEmpty()) {
            imageList = folderImages.get(folder);
        }
        int size = imageList != null ? imageList.size() : 0;
        return (folder != null ? new File(folder).getName() : "") + " (" + size + ")";
    }

    /**
     * 选择指定目录的图片
     */
    private void selectFolder(String folder) {
        // Choosing the folder already shown returns early, so its selection is kept.
        if (ObjectUtils.isEqual(currentFolder, folder)) {
            return;
        }
        currentFolder = folder;
        //切换文件夹后选择需要清空
        selections.clear();
        images.clear();
        List<ImageItem> imageList = folderImages.get(currentFolder);
        if (imageList != null && !imageList.isEmpty()) {
            images.addAll(imageList);
        }
        refreshView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_select);
        // restoreState must run before initView, which reads maxCount to decide the save button's
        // visibility.
        restoreState(savedInstanceState);
        initView();
        loadImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty values are not saved, and restoreState then falls back to a null folder and a new
        // list. selections is written as a Serializable ArrayList, so ImageItem must be
        // serializable for the bundle to be written.
        if (!TextUtils.isEmpty(currentFolder)) {
            outState.putString("currentFolder", currentFolder);
        }
        if (!selections.isEmpty()) {
            outState.putSerializable("selections", selections);
        }
    }

    private final class ImageAdapter extends BaseAdapter {
        /**
         * Both drawables are built once per adapter and shared across all cells.
         */
        private final Drawable pressedDrawable = createPressedDrawable();
        private final Drawable circleDrawable = createCircleDrawable();

        private Drawable createPressedDrawable() {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getResources().getColor(R.color.skin_content_background_press));
            return drawable;
        }

        private void adjustItemSize(View convertView) {
            int windowWidth = getResources().getDisplayMetrics().widthPixels;
            // Cell side is the screen width minus two 4dp margins and 8dp more, split three ways;
            // e.g. 1080 px at 3x density gives (1080 - 24 - 24) / 3 = 344 px.
            int itemSize = (windowWidth
                    - DensityUtils.dpToPx(getApplicationContext(), 4.0F) * 2
                    - DensityUtils.dpToPx(getApplicationContext(), 8.0F)) / 3;
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        }

        /**
         * 创建空心圆的背景
         */
        private Drawable createCircleDrawable() {
            // Outline-only circle with a 2dp white stroke, shown behind the number of an
            // unselected cell.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setStroke(DensityUtils.dpToPx(ImageSelectActivity.this.getApplicationContext(), 2.0F), getResources().getColor(R.color.white));
            return drawable;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImageItem item = (ImageItem) getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(ImageSelectActivity.this).inflate(R.layout.image_select_item, null);
                // Size is set only when a cell is inflated; recycled views keep theirs.
                adjustItemSize(convertView);
            }
            ImageView iconView = (ImageView) convertView.findViewById(R.id.iv);
            TextView numberView = (TextView) convertView.findViewById(R.id.num_tv);
            // The badge shows the item's 1-based place in selection order, e.g. the third pick
            // shows 3, and selected images are darkened with a gray multiply filter; both branches
            // reset the badge and filter so a recycled view does not keep an earlier item's look.
            int selectedIndex = selections.indexOf(item);
            if (selectedIndex < 0) {
                ViewCompat.setBackground(numberView, circleDrawable);
                numberView.setText(null);
                iconView.clearColorFilter();
            } else {
                ViewCompat.setBackground(numberView, getResources().getDrawable(R.drawable.app_shape_circle_green));
                numberView.setText(String.valueOf(selectedIndex + 1));
                iconView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            //单选不显示序号
            numberView.setVisibility(maxCount <= 1 ? View.GONE : View.VISIBLE);

            ImageLoader.displayFileWith(item.getPath(), iconView, position, pressedDrawable, getBitmapCache());
            // A new listener on each bind ties the click to this position's item.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (selections.contains(item)) {
                        selections.remove(item);
                    } else {
                        // The limit is checked only when adding; removing is always allowed. In
                        // single-select mode the first tap adds the item and confirmSelection
                        // finishes the screen at once.
                        if (selections.size() >= maxCount) {
                            showToast(getString(R.string.com_select_max_count, maxCount));
                            return;
                        }
                        selections.add(item);
                        //单选结束选择
                        if (maxCount == 1) {
                            confirmSelection();
                        }
                    }
                    // All cells are redrawn because removing an item shifts the numbers of later
                    // picks.
                    ImageAdapter.this.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

}

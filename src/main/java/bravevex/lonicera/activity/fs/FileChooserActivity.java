/*
 * Lets the user pick a file, or a directory when the "type" extra is DIRECTORY, starting from the
 * "path" extra or the last remembered path. The list tabItems holds a breadcrumb from the storage
 * directory down to the current folder. It feeds both the tab strip and the ViewPager, which has
 * one FileListFragment page per breadcrumb. Opening a folder appends a tab. Choosing an earlier
 * tab trims every deeper one. The choice is returned as the "file" extra with RESULT_OK, and its
 * folder is saved as the last chooser path.
 */
package bravevex.lonicera.activity.fs;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.HorizontalListView;

/**
 * 文件选择器。可支持文件夹和文件的路径的选择。
 */
public class FileChooserActivity extends TitleActivity {

	private HorizontalScrollView tabScroll;
	private BaseAdapter tabAdapter;
	private HorizontalListView tabList;
	private ViewPager pager;
	private FilePagerAdapter pagerAdapter;

	/**
	 * Index 0 is the outermost folder and the last entry is the deepest. Exactly one entry is
	 * meant to be selected: the page being shown.
	 */
	private List<PathItem> tabItems = new ArrayList<>();
	/**
	 * The page last reported by setPrimaryItem. The create-folder menu and onDataRefreshed act on
	 * it.
	 */
	private FileListFragment currentFragment;
	private String strViewName;
	private FileType tFileType;
	private ImageView ivViewChangeCheck;
	private String strViewSortDefault;

	/**
	 * Delays the breadcrumb scroll so it runs after the tab strip has been laid out again.
	 */
	private Handler scrollHandler = new Handler();

	/**
	 * If the storage directory is missing it shows a toast and leaves tabItems empty. Later code
	 * then sees no tabs and returns early.
	 */
	private void initData() {
		Intent intent = getIntent();
		strViewName = intent.getStringExtra("title");
		tFileType = (FileType) intent.getSerializableExtra("type");
		if (tFileType == null) {
			tFileType = FileType.FILE;
		}

		File saveFile = KeyboardUtils.getStorageDir(getApplicationContext());
		if (saveFile == null || !saveFile.exists()) {
			showToast(R.string.fs_no_found_storage);
			return;
		}

		strViewSortDefault = intent.getStringExtra("path");
		if (TextUtils.isEmpty(strViewSortDefault)) {
			// With no "path" extra the last chosen path from settings is used. If neither exists,
			// or the path is gone, it starts at the storage directory.
			strViewSortDefault = getSettings().getLastChooserPath();
		}
		File initialPath = null;
		if (!TextUtils.isEmpty(strViewSortDefault)) {
			initialPath = new File(strViewSortDefault);
		} else {
			initialPath = saveFile;
		}

		if (!initialPath.exists()) {
			initialPath = saveFile;
		}

		// A start path that is the storage directory or one of its ancestors is clamped to the
		// storage directory itself.
		if (saveFile.getAbsolutePath().startsWith(initialPath.getAbsolutePath())) {
			initialPath = saveFile;
		}

		// A start path that is a plain file adds no tab of its own, so the breadcrumb begins at
		// its parent folder.
		if (initialPath.isDirectory()) {
			tabItems.add(new PathItem(initialPath.getName(), initialPath.getAbsolutePath(), true));
		}

		// Walks upward, inserting each parent at the front, and stops once the parent of the
		// storage directory is reached. For a storage directory S and a start at S/a/b, this
		// yields S, a, b.
		while (true) {
			initialPath = initialPath.getParentFile();
			if (initialPath == null) {
				// Reaching the filesystem root ends the walk too, so a start path outside storage
				// lists every ancestor up to the root.
				return;
			}

			if (initialPath.equals(saveFile.getParentFile())) {
				return;
			}
			tabItems.add(0, new PathItem(initialPath.getName(), initialPath.getAbsolutePath(), true));
		}
	}

	private void setupViews() {
		if (TextUtils.isEmpty(strViewName)) {
			strViewName = getResources().getString(R.string.fs_select);
		}
		setTitleText(strViewName);
		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setSlideMenu(false);
		// Directory mode adds a create-folder menu item and a done button. In file mode a choice
		// is made only by tapping a file.
		if (tFileType == FileType.DIRECTORY) {
			setMoreEnabled(true);
			dismissTitleMenu();
			addMenuItem(getString(R.string.fs_create_file_title), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentFragment != null) {
						currentFragment.showCreateFolderDialog();
					}
				}
			});
		} else {
			setMoreEnabled(false);
		}

		if (tFileType == FileType.DIRECTORY) {

			ivViewChangeCheck = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_done));
			ivViewChangeCheck.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
			ivViewChangeCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns the folder of the visible page and remembers it as the next starting
					// path.
					if (tabItems.isEmpty()) {
						return;
					}
					getSettings().setLastChooserPath(tabItems.get(pager.getCurrentItem()).path);
					setResultFile(new File(tabItems.get(pager.getCurrentItem()).path));
					finish();
				}
			});
			ivViewChangeCheck.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
			ivViewChangeCheck.setVisibility(View.VISIBLE);
		}

		tabScroll = findViewById(R.id.tab_bg_ll);
		tabAdapter = new TabAdapter();
		tabList = findViewById(R.id.tab_ll);
		tabList.setDividerEnabled(true);
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.skin_title_tab_dark), PorterDuff.Mode.SRC_ATOP);
		Drawable divider = getResources().getDrawable(R.drawable.ic_action_arrow_right);
		divider.setColorFilter(colorFilter);
		tabList.setDivider(divider);
		tabList.setAdapter(tabAdapter);
		// Runs on every layout pass, so the padding follows the measured width of the back button
		// minus 10dp.
		tabList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View backView = findViewById(R.id.back_iv);
				int offset = backView.getMeasuredWidth();
				tabList.setPadding(offset - DensityUtils.dpToPx(getApplicationContext(), 10), 0, 0, 0);
			}
		});

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position, true);
			}
		});

		pagerAdapter = new FilePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		// Opens on the deepest tab. With no tabs the index is -1 and selectTab ignores it.
		selectTab(tabItems.size() - 1, false);
	}

	/**
	 * Makes index the last tab by removing every deeper one, and marks only it as selected. Pass
	 * syncList true when the pager is already on that page, so it is not moved again.
	 */
	private void selectTab(int index, boolean syncList) {
		if (index < 0 || index >= tabItems.size()) {
			return;
		}

		for (int i = 0; i < tabItems.size(); i++) {
			// Removing at i shifts the later items down, so i is decremented to re-check the same
			// position. For 4 tabs and index 1, tabs 3 and 2 go and tab 1 stays selected.
			if (i > index) {
				tabItems.remove(i);
				i--;
			} else {
				PathItem item = tabItems.get(i);
				if (i == index) {
					item.selected = true;
				} else {
					item.selected = false;
				}
			}
		}

		tabAdapter.notifyDataSetChanged();
		// The pager adapter returns POSITION_NONE, so this re-creates every page against the
		// trimmed list.
		pagerAdapter.notifyDataSetChanged();
		if (!syncList) {
			pager.setCurrentItem(index);
		}

		// Scrolls the breadcrumb fully right after 50 ms so the deepest tab is visible.
		scrollHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tabScroll.fullScroll(View.FOCUS_RIGHT);
			}
		}, 50);
	}

	/**
	 * The result is the chosen File under the "file" extra. Callers finish the activity right
	 * after.
	 */
	private void setResultFile(File file) {
		Intent ret = new Intent();
		ret.putExtra("file", file);
		setResult(RESULT_OK, ret);
	}

	/**
	 * Appends the folder as a new deepest tab and moves the pager onto it. The previous tab is
	 * unselected here, and the new item is created already selected.
	 */
	private void openDirectory(File directory) {
		tabItems.get(pager.getCurrentItem()).selected = false;
		PathItem pathItem = new PathItem(directory.getName(), directory.getAbsolutePath(), true);
		tabItems.add(pathItem);
		tabList.setDividerEnabled(true);
		tabAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
		// The page listener is removed during the programmatic jump so selectTab does not run for
		// it. A listener identical to the one in setupViews is then reattached.
		pager.setOnPageChangeListener(null);
		pager.setCurrentItem(tabItems.size() - 1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position, true);
			}
		});

		scrollHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tabScroll.fullScroll(View.FOCUS_RIGHT);
			}
		}, 50);
	}

	/**
	 * Reloads the listing of the visible page when the app data is refreshed.
	 */
	@Override
	public void onDataRefreshed() {
		super.onDataRefreshed();
		if (currentFragment != null) {
			currentFragment.loadContent();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);
		initData();
		setupViews();
	}

	/**
	 * Inflates a fresh row on every call without reusing convertView. Tapping an unselected tab
	 * jumps to it and removes all deeper tabs.
	 */
	private final class TabAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tabItems.size();
		}

		@Override
		public Object getItem(int position) {
			return tabItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.category_tab_list_item, null);
			TextView categoryTabTv = view.findViewById(R.id.category_tab_tv);
			final PathItem item = tabItems.get(position);
			categoryTabTv.setText(item.name);
			categoryTabTv.setTextColor(item.selected ? getResources().getColor(R.color.skin_title_tab_light) : getResources().getColor(R.color.skin_title_tab_dark));
			categoryTabTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.selected) {
						return;
					}
					selectTab(position, false);
				}
			});
			return view;
		}
	}

	private final class PathItem {
		public String name;
		public String path;
		public boolean selected;

		public PathItem(String name, String path, boolean selected) {
			super();
			this.name = name;
			this.path = path;
			this.selected = selected;
		}
	}

	/**
	 * Page count tracks tabItems. Each page gets its path in instantiateItem rather than in
	 * getItem.
	 */
	private class FilePagerAdapter extends FragmentPagerAdapter {

		public FilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabItems.size();
		}

		@Override
		public Fragment getItem(int pos) {
			// Creates a blank fragment. The path, type and listener are set afterwards in
			// instantiateItem.
			FileListFragment f = (FileListFragment) Fragment.instantiate(getApplicationContext(), FileListFragment.class.getName());
			return f;
		}

		/**
		 * POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so trimmed or appended
		 * tabs take effect at once.
		 */
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// super.instantiateItem may hand back a fragment already held by the FragmentManager,
			// so the path, type and listener are reapplied every time.
			final FileListFragment fragment = (FileListFragment) super.instantiateItem(container, position);
			fragment.setPath(tabItems.get(position).path);
			fragment.setFileType(tFileType);
			fragment.setListener(new FileListFragment.OnFileClickListener() {
				@Override
				public void onFileClick(File file) {
					// A folder tap always drills down. A file tap returns a result only in file
					// mode, and is ignored in directory mode.
					if (file.isDirectory()) {
						openDirectory(file);
					} else if (tFileType != FileType.DIRECTORY) {
						// Remembers the parent folder of the chosen file as the next starting
						// path.
						getSettings().setLastChooserPath(file.getParentFile().getAbsolutePath());
						setResultFile(file);
						finish();
					}
				}
			});
			return fragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			FileListFragment fragment = (FileListFragment) object;
			if (fragment != currentFragment) {
				currentFragment = fragment;
			}
		}
	}
}

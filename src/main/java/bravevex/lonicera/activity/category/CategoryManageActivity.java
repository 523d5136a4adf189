/*
 * Shows category lists in a ViewPager, with a horizontal tab strip above it and a title bar whose
 * action buttons act on the list on screen. The tabs list is the one backing store for both the
 * tab adapter and the pager adapter. It holds either the expense, income and transfer pages, or
 * the top-level tab that was current plus one child-category tab of type 4. currentFragment is set
 * in setPrimaryItem, and every title-bar button and the fab work on it. Fragment listener
 * callbacks switch the bar among three modes: normal, selection and sort. readIntentExtras must
 * run before initViews, because initViews selects initPage from the tabs it builds.
 */
package bravevex.lonicera.activity.category;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.HorizontalListView;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 分类管理界面
 *
 */
public class CategoryManageActivity extends TitleActivity {
    private BaseAdapter tabAdapter;
    private CategoryPagerAdapter pagerAdapter;

    private HorizontalListView tabListView;
    private HorizontalScrollView tabScrollView;

    private ViewPager pager;

    private FloatingActionButton fab;

    /**
     * Kept as fields so selectTab can put these same instances back into tabs when it leaves the
     * child-tab layout; TabItem has no equals, so tabs are matched by reference.
     */
    public TabItem expenseTab;
    public TabItem incomeTab;
    public TabItem transferTab;

    /**
     * Index in this list is both the tab position and the pager page; both adapters read it live,
     * so after changing it they must each be notified.
     */
    private List<TabItem> tabs = new ArrayList<>();
    /**
     * Null until the pager reports a primary item; most handlers return early on null.
     */
    private CategoryListFragment currentFragment;

    /**
     * Start page from the intent, default 0; initViews jumps there without animation unless it is
     * 0.
     */
    private int initPage = 0;
    /**
     * -1 means no parent; only ids above zero make initViews open a child tab on start.
     */
    private long initParentCategoryId = -1;

    //右上角的各按钮
    private ImageView sortIcon;
    private ImageView selectAllIcon;
    private ImageView transactionIcon;
    private ImageView renameIcon;
    private ImageView moveIcon;
    private ImageView deleteIcon;
    private ImageView doneIcon;

    private PopupMenu sortPopup;

    private ConfirmDialog sortDialog;

    private void readIntentExtras() {
        initPage = getIntent().getIntExtra("initPage", 0);
        initParentCategoryId = getIntent().getLongExtra("initParentCategoryId", -1);

        // page types: 1 expense, 2 income, 3 transfer, 4 child categories of a parent
        expenseTab = new TabItem(getString(R.string.app_expense), 1, false, null);
        incomeTab = new TabItem(getString(R.string.app_income), 2, false, null);
        transferTab = new TabItem(getString(R.string.app_transfer), 3, false, null);

        // Start order is expense, income, transfer at positions 0, 1 and 2; selectTab rebuilds
        // this same order when it leaves a child tab.
        tabs.add(expenseTab);
        tabs.add(incomeTab);
        tabs.add(transferTab);
    }

    private void initSortPopup() {
        sortPopup = new PopupMenu(this);

        // Opens a confirm dialog; only its OK button rewrites the stored order for the current
        // category type.
        sortPopup.addItem(getString(R.string.com_sort_intelligently), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showSortDialog();
            }
        });

        sortPopup.addItem(getString(R.string.com_sort_manually), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                currentFragment.setSorting(true);//开启排序功能
                // Switches the title bar to sort mode; the new order is kept only if the done
                // button is pressed.
                showSortBar(currentFragment);
            }
        });
    }

    private void initViews() {
        setTitle(R.string.app_category);
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setSlideMenu(false);

        setMoreEnabled(false);
        initSortPopup();

        sortIcon = addActionButton(R.drawable.ic_sort_black_24dp, 0, null, getString(R.string.com_sort));
        sortIcon.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        sortIcon.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        selectAllIcon = addActionButton(R.drawable.ic_done_all_black_24dp, 0, null, getString(R.string.com_select_all));
        selectAllIcon.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        selectAllIcon.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        transactionIcon = addActionButton(R.drawable.ic_format_list_bulleted_black_24dp, 0, null, getString(R.string.app_transaction));
        transactionIcon.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        transactionIcon.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        moveIcon = addActionButton(R.drawable.ic_move_24dp, R.drawable.skin_title_mask_background_transparent_selector, null, getString(R.string.com_move));
        moveIcon.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        renameIcon = addActionButton(R.drawable.ic_action_edit, R.drawable.skin_title_mask_background_transparent_selector, null, getString(R.string.com_rename));
        deleteIcon = addActionButton(R.drawable.ic_action_trash, R.drawable.skin_title_mask_background_transparent_selector, null, getString(R.string.com_delete));
        doneIcon = addActionButton(R.drawable.ic_done_white_24dp, R.drawable.skin_title_mask_background_transparent_selector, null, getString(R.string.com_done));
        doneIcon.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        // Saving is reported back through the fragment listener's onSaved, which leaves sort mode
        // and refreshes the bar.
        doneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment == null) {
                    return;
                }

                currentFragment.saveOrder();
            }
        });
        renameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment == null) {
                    return;
                }

                currentFragment.showRenameDialog();
            }
        });

        // Throttled so that repeated taps do not open the move screen more than once.
        moveIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (currentFragment == null) {
                    return;
                }

                ArrayList<Category2> selections = currentFragment.getSelectedCategories();
                if (selections == null || selections.isEmpty()) {
                    return;
                }
                // A category passes if parentId > 0 or rank <= 0. The first one that fails, e.g.
                // parentId 0 with rank 3, shows the category_include_child toast with its name and
                // cancels the whole move, even if other selections would pass.
                for (int i = 0; i < selections.size(); i++) {
                    Category2 category = selections.get(i);
                    if (category.parentId > 0 || category.rank <= 0) {
                        continue;
                    }
                    showToast(getString(R.string.category_include_child, category.name));
                    return;
                }

                ActivityNavigator.openCategoryMove(CategoryManageActivity.this, currentFragment.getCategoryType(), selections, currentFragment.getParentCategory());
            }
        });

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment == null) {
                    return;
                }

                currentFragment.showDeleteDialog();
            }
        });
        sortIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked case: 1080 px wide at density 3, so marginRight is 24 px. The x offset is
                // 486 - 24 = 462 and the width set below is 594. The right edge lands at 1056,
                // i.e. marginRight short of 1080, when the title view starts at the screen's left
                // edge.
                double screenWidth = getResources().getDisplayMetrics().widthPixels;
                int marginRight = DensityUtils.dpToPx(getApplicationContext(), 8);
                //自动排序按钮弹出宽度腾出右侧一定空间
                sortPopup.show(getTitleView(), (int) (screenWidth * 0.45f - marginRight),
                        -getTitleView().getHeight() + marginRight);
                // The width is changed after show through the underlying PopupWindow, so it
                // overrides whatever width the popup picked.
                sortPopup.getPopupWindow().update((int) (screenWidth * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        selectAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: a full selection is cleared, and anything less becomes a full
                // selection.
                if (currentFragment.isAllSelected()) {
                    currentFragment.clearSelection();
                } else {
                    currentFragment.selectAll();
                }
            }
        });
        transactionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment == null) {
                    return;
                }

                // Only the child page (type 4) has a parent category to list transactions for; on
                // other pages the button does nothing.
                if (currentFragment.getPageType() != 4) {
                    return;
                }

                Category2 category = currentFragment.getParentCategory();
                if (category == null) {
                    return;
                }

                // Same filter as a category click in the pager: the parent's id plus
                // includeParentCategory, labeled app_no_category when the name is empty.
                TransactionFilter filter = new TransactionFilter();
                filter.label = !TextUtils.isEmpty(category.name) ? category.name : getString(R.string.app_no_category);
                filter.addCategoryId(category.categoryId);
                filter.includeParentCategory = true;
                ActivityNavigator.openTransactions(CategoryManageActivity.this, filter);
            }
        });

        // Rename, delete and done are only for selection and sort modes, so they start hidden.
        renameIcon.setVisibility(View.GONE);
        deleteIcon.setVisibility(View.GONE);
        doneIcon.setVisibility(View.GONE);

        tabScrollView = (HorizontalScrollView) findViewById(R.id.tab_bg_ll);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment == null) {
                    return;
                }

                currentFragment.showCreateDialog();
            }
        });

        tabAdapter = new TabAdapter();
        tabListView = (HorizontalListView) findViewById(R.id.tab_ll);
        tabListView.setDividerEnabled(true);
        // SRC_ATOP keeps the arrow's shape but paints it in the dark tab color.
        PorterDuffColorFilter dividerColorFilter = new PorterDuffColorFilter(
                getResources().getColor(R.color.skin_title_tab_dark), PorterDuff.Mode.SRC_ATOP);
        Drawable dividerDrawable = getResources().getDrawable(R.drawable.ic_action_arrow_right);
        dividerDrawable.setColorFilter(dividerColorFilter);
        tabListView.setDivider(dividerDrawable);
        tabListView.setAdapter(tabAdapter);

        // Never removed, so it runs on every layout pass. It aligns the tabs under the back icon:
        // a 144 px icon minus 10 dp (30 px at density 3) gives 114 px of left padding.
        tabListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int firstMeasureWidth = findViewById(R.id.back_iv).getMeasuredWidth();
                tabListView.setPadding(firstMeasureWidth - DensityUtils.dpToPx(getApplicationContext(), 10), 0, 0, 0);
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        // A swipe calls selectTab with smooth true, so selectTab does not move the pager again.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // For page 0 the pager is already there, so smooth is true and no jump happens; any other
        // start page is set without animation.
        selectTab(initPage, initPage == 0);

        // The child tab opens only for a parent that is found, visible and not deprecated;
        // otherwise the start page stays as selected above.
        if (initParentCategoryId > 0) {
            Category2 category = CategoryDao.findById(getMainDatabase(), initParentCategoryId);
            if (category != null && category.visibility == Visibility.VISIBLE && category.deprecated == false) {
                addChildTab(category);
            }
        }
    }

    /**
     * Out-of-range positions are ignored, so stale tab clicks or pager positions do nothing.
     */
    private void selectTab(int position, boolean smooth) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }

        TabItem tabItem = tabs.get(position);

        // A child tab after the selected one means the layout is [top-level, child] and a
        // top-level tab was chosen, so child mode is left.
        TabItem nextTab = null;
        if (position + 1 < tabs.size()) {
            nextTab = tabs.get(position + 1);
        }
        if (nextTab != null && nextTab.pageType == 4) {
            tabs.remove(nextTab);

            // The kept tab stays, and the other two are inserted around it. Example: [income,
            // child] → remove child → [income] → case 2 puts expense at 0 and appends transfer →
            // [expense, income, transfer].
            switch (tabItem.pageType) {
                case 3:
                    tabs.add(0, expenseTab);
                    tabs.add(1, incomeTab);
                    break;
                case 2:
                    tabs.add(0, expenseTab);
                    tabs.add(transferTab);
                    break;
                case 1:
                    tabs.add(incomeTab);
                    tabs.add(transferTab);
                    break;
                // addChildTab puts at most one child tab in tabs, always last, so a type-4 tab
                // never has a type-4 tab after it.
                case 4:
                    throw new IllegalStateException("impossible to reach pageType:" + tabItem.pageType);
                default:
                    throw new IllegalArgumentException("unknown pageType:" + tabItem.pageType);
            }
            // The adapter must see the count of three before the pager is moved; indexOf finds the
            // kept tab at its new position, e.g. 1 for income.
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(tabs.indexOf(tabItem));
        }

        // Exactly one tab ends up selected, the one matched by reference.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).equals(tabItem)) {
                tabs.get(i).selected = true;
            } else {
                tabs.get(i).selected = false;
            }
        }
        // The arrow divider is shown only while the child tab is selected.
        if (tabItem.pageType == 4) {
            tabListView.setDividerEnabled(true);
        } else {
            tabListView.setDividerEnabled(false);
        }
        tabAdapter.notifyDataSetChanged();

        // smooth true means the call came from the pager itself, which is already on this page.
        if (!smooth) {
            pager.setCurrentItem(tabs.indexOf(tabItem));
        }
    }

    /**
     * 显示选择条（标题条）
     *
     * @param categoryList 当前展示的CategoryListFragment
     */
    private void showSelectionBar(CategoryListFragment categoryList) {
        // Title shows the number of selected categories instead of the screen name.
        setTitleText(String.valueOf(categoryList.getSelectedCount()));
        setTitleBackgroundColor(getResources().getColor(R.color.skin_title_mask));
        setActionBackground(R.drawable.skin_title_mask_background_transparent_selector);
        tabScrollView.setBackgroundColor(getResources().getColor(R.color.skin_title_mask));

        // Rename needs exactly one selection; move and delete depend on what the fragment reports
        // for the current selection.
        if (categoryList.isSingleSelected()) {
            renameIcon.setVisibility(View.VISIBLE);
        } else {
            renameIcon.setVisibility(View.GONE);
        }

        if (categoryList.canMove()) {
            moveIcon.setVisibility(View.VISIBLE);
        } else {
            moveIcon.setVisibility(View.GONE);
        }

        if (categoryList.canDelete()) {
            deleteIcon.setVisibility(View.VISIBLE);
        } else {
            deleteIcon.setVisibility(View.GONE);
        }
        sortIcon.setVisibility(View.GONE);
        selectAllIcon.setVisibility(View.GONE);
        transactionIcon.setVisibility(View.GONE);
        doneIcon.setVisibility(View.GONE);

        //选中条将faButton隐藏
        hideFab();
    }

    /**
     * 添加子类左侧二级条，并自动切换到该条
     *
     * @param category 父类
     */
    private void addChildTab(Category2 category) {
        // Keeps only the tab now on screen and drops the other two. Example: on income, [expense,
        // income, transfer] becomes [income, child], with the child tab selected at position 1.
        TabItem item = tabs.get(pager.getCurrentItem());
        item.selected = false;
        tabs.clear();
        tabs.add(item);

        TabItem tabItem = new TabItem(category.name, 4, true, category);
        tabs.add(tabItem);

        tabListView.setDividerEnabled(true);
        tabAdapter.notifyDataSetChanged();

        pagerAdapter.notifyDataSetChanged();
        // Detached while jumping to page 1, so onPageSelected does not call selectTab; selection
        // flags and the divider were already set above.
        pager.setOnPageChangeListener(null);
        pager.setCurrentItem(1);

        // Resets the title bar to normal mode with whichever fragment is current at this moment,
        // which clears any selection or sort bar left from the previous page.
        if (currentFragment != null) {
            showNormalBar(currentFragment);
        }
        // Same listener as the one installed in initViews.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 显示正常条（标题条）
     *
     * @param categoryList 当前展示的CategoryListFragment
     */
    private void showNormalBar(CategoryListFragment categoryList) {
        setTitle(R.string.app_category);
        setTitleBackgroundColor(getResources().getColor(R.color.skin_title_background));
        setActionBackground(R.drawable.skin_title_background_transparent_selector);
        tabScrollView.setBackgroundColor(getResources().getColor(R.color.skin_title_background));
        moveIcon.setVisibility(View.GONE);
        renameIcon.setVisibility(View.GONE);
        deleteIcon.setVisibility(View.GONE);
        sortIcon.setVisibility(View.VISIBLE);
        selectAllIcon.setVisibility(View.VISIBLE);
        // The transactions button is only meaningful on the child page, where a parent category
        // exists.
        if (categoryList != null && categoryList.getPageType() == 4) {
            transactionIcon.setVisibility(View.VISIBLE);
        } else {
            transactionIcon.setVisibility(View.GONE);
        }

        // Whether the fab is shown or hidden follows the fragment's canSelect.
        if (categoryList.canSelect()) {
            showFab();
        } else {
            hideFab();
        }

        doneIcon.setVisibility(View.GONE);
    }

    private void showSortBar(CategoryListFragment categoryList) {
        // Only the done button stays. It saves the order through saveOrder.
        setTitle(R.string.com_sort);
        setTitleBackgroundColor(getResources().getColor(R.color.skin_title_mask));
        setActionBackground(R.drawable.skin_title_mask_background_transparent_selector);
        tabScrollView.setBackgroundColor(getResources().getColor(R.color.skin_title_mask));

        moveIcon.setVisibility(View.GONE);
        renameIcon.setVisibility(View.GONE);
        deleteIcon.setVisibility(View.GONE);
        sortIcon.setVisibility(View.GONE);
        selectAllIcon.setVisibility(View.GONE);
        transactionIcon.setVisibility(View.GONE);
        doneIcon.setVisibility(View.VISIBLE);
        //排序条更不需要faButton了
        hideFab();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views; readIntentExtras must run
        // first so tabs and initPage are filled.
        setContentView(R.layout.category);

        readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed here so that no dialog or popup window stays attached to a destroyed activity.
        if (sortDialog != null) {
            sortDialog.dismiss();
            sortDialog = null;
        }

        if (sortPopup != null) {
            sortPopup.dismiss();
            sortPopup = null;
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Reloads the visible list and drops any selection or sort bar, since the data under it
        // may have changed.
        if (currentFragment != null) {
            currentFragment.loadContent();
            showNormalBar(currentFragment);
        }
    }

    public void showSortDialog() {
        // Closes any earlier dialog so only one is ever showing; the field always points to the
        // newest one.
        if (sortDialog != null) {
            sortDialog.dismiss();
        }

        sortDialog = new ConfirmDialog(this);
        sortDialog.setCancelable(true);
        sortDialog.setCanceledOnTouchOutside(true);
        sortDialog.setTitle(R.string.com_sort_intelligently);
        sortDialog.setMessage(R.string.category_dialog_sort_intelligently_hint);

        sortDialog.setDoneButton(R.string.app_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDialog.dismiss();

                if (currentFragment != null) {
                    // Uses the category type of the page on screen, then shows a toast and
                    // requests a full data refresh.
                    CategoryDao.normalizeOrder(getMainDatabase(), currentFragment.getCategoryType());
                    showToast(R.string.category_order_updated);
                    refreshData(true);
                }
            }
        });

        sortDialog.show();
    }

    public void showFab() {
        if (fab == null) {
            return;
        }

        // isClickable marks whether the fab is logically shown. hideFab clears it at once while
        // the fab stays VISIBLE until its animation ends, so calling showFab during a fade-out
        // still plays the fade-in.
        if (fab.getVisibility() == View.VISIBLE && fab.isClickable()) {
            return;
        }

        fab.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_in);
        animation.setDuration(200);
        // fillAfter keeps the end frame of the animation after it finishes.
        animation.setFillAfter(true);
        animation.setInterpolator(interpolator);
        fab.startAnimation(animation);

        fab.setClickable(true);
    }

    public void hideFab() {
        if (fab == null) {
            return;
        }

        // Only a fab already GONE is skipped; a second call during the fade-out restarts it.
        if (fab.getVisibility() == View.GONE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_out);
        animation.setInterpolator(interpolator);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is set to GONE only once the fade-out finishes, so the animation stays
                // visible.
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fab.startAnimation(animation);

        // Cleared at once, so taps during the fade-out are ignored and showFab treats the fab as
        // hidden.
        fab.setClickable(false);
    }

    /**
     * One stateless interpolator shared by both fab animations.
     */
    private static final Interpolator interpolator
            = new FastOutSlowInInterpolator();

    @Override
    public void onBackPressed() {
        if (currentFragment == null) {
            super.onBackPressed();
            return;
        }

        // Back unwinds one layer per press: first the selection, then sort mode, then the child
        // page, and only then the normal activity back.
        if (currentFragment.hasSelection()) {
            currentFragment.clearSelection();
            return;
        }
        if (currentFragment.isSorting()) {
            // Leaving sort mode by back does not call saveOrder. loadContent reloads the list, so the
            // unsaved order is dropped.
            currentFragment.setSorting(false);
            currentFragment.loadContent();
            showNormalBar(currentFragment);
            return;
        }
        if (currentFragment.getPageType() == 4) {
            // Position 0 is the kept top-level tab; because the child tab follows it, selectTab
            // restores all three top-level tabs and moves the pager to it.
            selectTab(0, false);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Views are inflated fresh on each call and not reused from convertView, so every rebind shows
     * the current title and selected color.
     */
    private final class TabAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(CategoryManageActivity.this);
            View itemView = inflater.inflate(R.layout.category_tab_list_item, null);

            TextView tabTv = (TextView) itemView.findViewById(R.id.category_tab_tv);

            final TabItem tab = tabs.get(position);
            tabTv.setText(tab.title);
            if (tab.selected) {
                tabTv.setTextColor(getResources().getColor(R.color.skin_title_tab_light));
            } else {
                tabTv.setTextColor(getResources().getColor(R.color.skin_title_tab_dark));
            }

            tabTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected tab does nothing. Any other tab is selected with smooth
                    // false, which also moves the pager to it.
                    if (tab.selected) {
                        return;
                    }

                    selectTab(position, false);
                }
            });

            return itemView;
        }
    }

    /**
     * pageType is 1 for expense, 2 for income, 3 for transfer and 4 for a child page; category is
     * set only on type 4 tabs.
     */
    private final class TabItem {
        public String title;
        public int pageType;
        public boolean selected;
        public Category2 category;//2级分类附加父分类信息

        public TabItem(
                String title, int pageType,
                boolean selected, Category2 category) {
            this.title = title;
            this.pageType = pageType;
            this.selected = selected;
            this.category = category;
        }
    }

    private class CategoryPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page type of the fragment last seen as primary; -1 until the first one is seen.
         */
        private int lastPageType = -1;

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when the FragmentManager holds no fragment for this position. A fragment
         * already stored for the position is reused even if the tab there has changed.
         */
        @Override
        public Fragment getItem(int position) {
            TabItem tab = tabs.get(position);
            return CategoryListFragment.newInstance(tab.pageType, tab.category);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        /**
         * Makes the pager destroy and rebuild every page on notifyDataSetChanged;
         * FragmentPagerAdapter then reattaches the stored fragment for each position, so the views
         * are rebuilt while the fragment objects stay.
         */
        @Override
        public int getItemPosition(Object object) {
            //刷新view而非fragment实例对象
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The returned fragment may be one reused from a tab that used to be at this position,
            // so the current tab's page type and parent are always pushed into it.
            final CategoryListFragment listFragment = (CategoryListFragment) super.instantiateItem(container, position);
            final TabItem tab = tabs.get(position);
            listFragment.setPageType(tab.pageType, tab.category);
            // The listener is replaced on every instantiation; most of its callbacks update the
            // bar through currentFragment and not through the fragment that sent them.
            listFragment.setListener(new CategoryListFragment.CategoryListener() {
                @Override
                public void onCategoryClick(Category2 category) {
                    // When secondary categories are in use, a top-level category opens its
                    // children in a child tab; otherwise, and for child categories, it opens a
                    // filtered transaction list.
                    if (category.parentId <= 0 && getAccountManager().isUseSecondaryCategory()) {
                        addChildTab(category);
                    } else {
                        TransactionFilter filter = new TransactionFilter();
                        filter.label = !TextUtils.isEmpty(category.name) ? category.name : getString(R.string.app_no_category);
                        filter.addCategoryId(category.categoryId);
                        filter.includeParentCategory = true;
                        ActivityNavigator.openTransactions(CategoryManageActivity.this, filter);
                    }
                }

                @Override
                public void onCreated(boolean success) {
                    if (success) {
                        showNormalBar(currentFragment);
                    }
                }

                // exited false leaves sort mode without messages. A successful save shows a toast
                // and reloads. A failed save only shows an error toast, so sort mode stays on.
                @Override
                public void onSaved(boolean exited, boolean saved) {
                    if (!exited) {
                        currentFragment.setSorting(false);
                        showNormalBar(currentFragment);
                    } else if (saved) {
                        showToast(R.string.category_order_updated);
                        currentFragment.setSorting(false);
                        currentFragment.loadContent();
                        showNormalBar(currentFragment);
                    } else {
                        showToast(R.string.app_unknown_error);
                    }
                }

                @Override
                public void onDeleted(boolean hasSelection, boolean deleted) {
                    if (!hasSelection) {
                        showNormalBar(currentFragment);
                    } else if (deleted) {
                        showToast(R.string.com_deleted);
                        currentFragment.loadContent();
                        showNormalBar(currentFragment);
                    } else {
                        showToast(R.string.app_unknown_error);
                    }
                }

                @Override
                public void onMerged(boolean hasSelection, boolean merged) {
                    if (!hasSelection) {
                        showNormalBar(currentFragment);
                    } else if (merged) {
                        currentFragment.loadContent();
                        showNormalBar(currentFragment);
                    }
                }

                @Override
                public void onSelectionCountChanged(CategoryListFragment categoryList, int count) {
                    // The bar follows the count: any selection shows the selection bar, and zero
                    // returns to the normal bar.
                    if (count > 0) {
                        showSelectionBar(categoryList);
                    } else {
                        showNormalBar(categoryList);
                    }
                }

                @Override
                public void onSelectionStateChanged(CategoryListFragment categoryList, boolean enable) {
                    // Only the enabling case resets the bar; disabling leaves it to the other
                    // callbacks.
                    if (enable) {
                        showNormalBar(categoryList);
                    }
                }
            });
            return listFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            CategoryListFragment listFragment = (CategoryListFragment) object;

            // On a switch, the old page leaves selection mode and the new one reloads and
            // re-enters it through exitSelection(true).
            if (listFragment != currentFragment) {
                if (currentFragment != null) {
                    currentFragment.exitSelection(false);
                }
                if (listFragment != null) {
                    listFragment.loadContent();
                    listFragment.exitSelection(true);
                }
                currentFragment = listFragment;

                if (currentFragment != null) {
                    lastPageType = currentFragment.getPageType();
                }
            } else {
                // Same instance but a new page type means the fragment was reused for another tab.
                // Example: on income (position 1), addChildTab makes position 1 the child tab;
                // lastPageType 2 differs from the new 4, so the list is reloaded for the parent.
                if (listFragment != null) {
                    if (lastPageType == -1) {
                        lastPageType = listFragment.getPageType();
                    } else if (lastPageType != listFragment.getPageType()) {
                        listFragment.loadContent();
                        listFragment.exitSelection(true);
                        lastPageType = listFragment.getPageType();
                    }
                }
            }
        }
    }
}

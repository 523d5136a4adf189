/*
 * Shows the import screen as two swipeable pages, a readme and an import start page, with a tab
 * strip that follows the pager. onCreate loads the two tab titles first, then initViews sets up
 * the title bar button for the template list, the fragment pager and the tab indicator. The
 * pager's listener sends scroll offsets to the indicator and redraws the tabs when a page is
 * selected, and tapping a tab moves the pager. The pager's current item is the single value both
 * sides read. A stored default import config decides which page opens first.
 */
package bravevex.lonicera.activity.imp;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.importer.ImportConfig;
import bravevex.lonicera.widget.TabIndicator;

/**
 * Data import page
 */
public class ImportActivity extends TitleActivity {

    private TabIndicator tabIndicator;
    private ViewPager viewPager;
    private ImportPagerAdapter pagerAdapter;

    private TabAdapter tabAdapter;
    /**
     * Read by TabAdapter. Index 0 is readme and index 1 is start, matching the pager's page order.
     */
    private List<String> tabTitles = new ArrayList<String>();

    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(true);
        setTitle(R.string.import_title);
        ImageView templateIV = addActionButton(R.drawable.ic_change_black_24dp, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openImportTemplate(ImportActivity.this);
            }
        }, getString(R.string.import_template));
        // 16 dp of horizontal padding, converted to pixels for the screen density, widens the
        // button's touch area.
        templateIV.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        templateIV.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        tabIndicator = (TabIndicator) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ImportPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabIndicator.setUnderlineColor(R.color.skin_title_tab_light);
        tabIndicator.setUnderlineHeight(0);
        tabAdapter = new TabAdapter();
        tabIndicator.setAdapter(tabAdapter);
        // onPageScrolled moves the indicator with the drag fraction, so position 0 with offset 0.5
        // sits halfway to the second tab. onPageSelected redraws the tabs so that getView recolors
        // the current one.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabIndicator.setPositionOffset(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                tabAdapter.notifyDataSetChanged();
            }
        });

        // When a used import config with a positive id exists, the page opens on the start tab
        // (index 1). None, or an id of 0 or less, leaves it on the readme tab.
        ImportConfig defaultConfig = getSettings().getDefaultImportConfig(getApplicationContext());
        if (defaultConfig != null && defaultConfig.id > 0L) {
            // This runs after the listener is set, so the switch reaches onPageSelected and the
            // tabs are redrawn.
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Must run before initViews, because the indicator reads tabTitles through TabAdapter once it
     * is attached.
     */
    private void loadTabTitles(Bundle savedInstanceState) {
        tabTitles.add(getString(R.string.import_readme));
        tabTitles.add(getString(R.string.import_start));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imp);
        loadTabTitles(savedInstanceState);
        initViews();
    }

    private class ImportPagerAdapter extends FragmentPagerAdapter {

        private ImportPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the cases in getItem; any other position throws.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
            // for that position yet, so each page is normally built once.
            switch (position) {
                case 0:
                    return new ReadmeFragment();
                case 1:
                    return new ImportStartFragment();
                default:
                    throw new IllegalArgumentException("undefined position:" + position);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE reports every page as changed, so notifyDataSetChanged on this adapter
            // makes the pager drop and re-create its pages.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            return fragment;
        }
    }


    private class TabAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return tabTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not used. Its color comes
            // from the pager's current item: light for the selected tab, dark for the other.
            View view = LayoutInflater.from(ImportActivity.this).inflate(R.layout.transaction_add_tab_item, null);
            TextView textView = (TextView) view.findViewById(R.id.tab_tv);
            textView.setText(tabTitles.get(position));
            textView.setTextColor(position == viewPager.getCurrentItem() ? getResources().getColor(R.color.skin_title_tab_light) : getResources().getColor(R.color.skin_title_tab_dark));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changing the page fires onPageSelected, which redraws the tabs with the new
                    // colors.
                    viewPager.setCurrentItem(position);
                }
            });

            return view;
        }
    }


}

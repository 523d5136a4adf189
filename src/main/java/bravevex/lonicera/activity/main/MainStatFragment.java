/*
 * Shows a fixed list of statistics entries, each with a title, description, icon and a click
 * action that opens one statistics screen. initViews fills statItems, initData attaches a
 * StatItemAdapter to the list view, and the adapter binds each row straight from statItems by
 * position. Every click action is a ThrottledClickListener built with 500 whose onSingleClick
 * calls an ActivityNavigator method.
 */
package bravevex.lonicera.activity.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 统计Fragment
 *
 */
public class MainStatFragment extends BaseFragment {
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Owned by the fragment and read by the adapter by index; the order of the add calls below is
     * the order in which the rows are displayed.
     */
    private List<StatItem> statItems = new ArrayList<>();

    @Override
    public void initViews() {
        // Cleared first so that a repeated initViews call rebuilds the list instead of appending
        // duplicate rows.
        statItems.clear();
        statItems.add(new StatItem(getString(R.string.main_stat_day_bar), getString(R.string.main_stat_day_bar_desc), R.drawable.ic_trending_up_black_24dp,
                new ThrottledClickListener(500) {
                    @Override
                    public void onSingleClick(View v) {
                        ActivityNavigator.openDayStat(getActivity());
                    }
                }));

        statItems.add(new StatItem(getString(R.string.main_stat_week_expense), getString(R.string.main_stat_week_expense_desc), R.drawable.ic_nav_trends_black,
                new ThrottledClickListener(500) {
                    @Override
                    public void onSingleClick(View v) {
                        ActivityNavigator.openWeekExpenseStat(getActivity(), -1L, -1L);
                    }
                }));

        statItems.add(new StatItem(getString(R.string.main_stat_category_pie), getString(R.string.main_stat_category_pie_desc), R.drawable.ic_nav_trends_black,
                new ThrottledClickListener(500) {
                    @Override
                    public void onSingleClick(View v) {
                        ActivityNavigator.openCategoryStat(getActivity());
                    }
                }));

        statItems.add(new StatItem(getString(R.string.main_stat_year_pie), getString(R.string.main_stat_year_pie_desc), R.drawable.ic_nav_trends_black,
                new ThrottledClickListener(500) {
                    @Override
                    public void onSingleClick(View v) {
                        ActivityNavigator.openYearCategoryStat(getActivity());
                    }
                }));

        statItems.add(new StatItem(getString(R.string.main_stat_month_bar), getString(R.string.main_stat_month_bar_desc),
                R.drawable.ic_equalizer_black_24dp, new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openMonthStat(getActivity(), null, -1L, 0);
            }
        }));

        statItems.add(new StatItem(getString(R.string.main_stat_category_month_bar), getString(R.string.main_stat_category_month_bar_desc),
                R.drawable.ic_equalizer_black_24dp, new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openCategoryMonthStat(getActivity(), null, -1L, -1);
            }
        }));

        statItems.add(new StatItem(getString(R.string.main_stat_project_pie), getString(R.string.main_stat_project_pie_desc), R.drawable.ic_nav_trends_black,
                new ThrottledClickListener(500) {
                    @Override
                    public void onSingleClick(View v) {
                        ActivityNavigator.openProjectCategoryStat(getActivity());
                    }
                }));
    }

    @Override
    public void initData() {
        listView = (ListView) findRootView(R.id.stat_lv);
        // The adapter holds no copy of the data; it reads statItems on each call, so its count is
        // whatever initViews added.
        adapter = new StatItemAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.main_stat_fragment;
    }

    private class StatItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return statItems.size();
        }

        @Override
        public Object getItem(int position) {
            return statItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, which stays stable because the list is not
            // changed after initViews fills it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when offered; a new one is inflated only when convertView
            // is null.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.main_stat_fragment_list_item, null);
            }
            ImageView iconImage = convertView.findViewById(R.id.icon_iv);
            TextView nameText = convertView.findViewById(R.id.name_tv);
            TextView descText = convertView.findViewById(R.id.desc_tv);
            // The tint is reapplied on every bind, so a recycled row always shows the secondary
            // foreground colour.
            iconImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            StatItem item = statItems.get(position);
            iconImage.setImageResource(item.iconRes);
            nameText.setText(item.title);
            descText.setText(item.description);
            // The listener is rebound every time, so a recycled row never keeps the previous
            // item's click action.
            convertView.setOnClickListener(item.clickListener);
            return convertView;
        }
    }

    /**
     * Plain holder for one row; its fields are set once in the constructor and only read by the
     * adapter.
     */
    private class StatItem {
        public String title;
        public String description;
        public int iconRes;
        public View.OnClickListener clickListener;

        public StatItem(String title, String description, int iconRes, View.OnClickListener clickListener) {
            this.title = title;
            this.description = description;
            this.iconRes = iconRes;
            this.clickListener = clickListener;
        }
    }
}

/*
 * Shows how the net, total and debt balances changed over one year or one month, with one pager
 * page per asset type and a tab strip kept in step above it. restoreArguments must run before
 * initViews, because both adapters read the types list and the first page comes from type.
 * onCreate then calls updateDate. Each date step goes through showPreviousDate or showNextDate
 * into updateDate, which rewrites the range label and starts a LoadTrendTask. That task builds the
 * timestamp list off the main thread, asks AccountDao for the grouped summary and stores it in
 * trendSeries, and refreshing the pager adapter then gives each page the series for its asset
 * type.
 */
package bravevex.lonicera.activity.account;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AssetType;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.NetWorthSeries;
import bravevex.lonicera.model.StatPeriod;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.TabIndicator;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 资产变化趋势Activity
 */
public class AssetsTrendActivity extends TitleActivity {
    /**
     * Asset type whose page opens first; on a fresh start it comes from the "defaultType" intent
     * extra, and saved state does not change it.
     */
    private AssetType type = AssetType.NET;
    /**
     * Chooses a whole-year or a one-month range; it decides the label format in updateDate and
     * whether LoadTrendTask samples per month or per day.
     */
    private StatPeriod dateMode;
    /**
     * Current period; month is passed straight to Calendar.set, so it follows that method's month
     * numbering.
     */
    private int year;
    private int month;
    /**
     * Scratch calendar shared by the two date-step methods; only its year, month and day are set
     * before each add.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Gives the configured year-start and month-start values that bound every period shown and
     * loaded.
     */
    private AccountBook yearMonthConfig;
    /**
     * Loaded once in restoreArguments and passed to the summary query; if loading throws, it keeps
     * its previous value.
     */
    private ExchangeRates accountStore;

    private TextView dateTv;
    private TabIndicator tabIndicator;
    private ViewPager pager;

    private TabAdapter tabAdapter;
    private TrendPagerAdapter pagerAdapter;

    /**
     * Fixed page order shared by both adapters, so a tab index always equals its page index.
     */
    private List<AssetType> types = new ArrayList<>();
    /**
     * Latest LoadTrendTask result; while it is null, every page receives a null series.
     */
    private NetWorthSeries trendSeries = null;

    private void initViews() {
        setTitle(R.string.account_assets_trends);
        setSwipeBackEnabled(true);
        setMoreEnabled(false);
        setShareEnabled(true);

        tabIndicator = (TabIndicator) findViewById(R.id.tab);
        pager = (ViewPager) findViewById(R.id.pager);

        tabIndicator.setUnderlineColor(getResources().getColor(R.color.skin_title_tab_light));
        tabIndicator.setUnderlineHeight(DensityUtils.dpToPx(getApplicationContext(), 2.0F));
        tabIndicator.setUnderlineWidth(DensityUtils.dpToPx(getApplicationContext(), 56.0F));

        tabAdapter = new TabAdapter();
        tabIndicator.setAdapter(tabAdapter);

        dateTv = (TextView) findViewById(R.id.date_tv);
        ImageView lastIv = (ImageView) findViewById(R.id.last_iv);
        ImageView nextIv = (ImageView) findViewById(R.id.next_iv);

        lastIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showPreviousDate();
            }
        });
        nextIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showNextDate();
            }
        });

        // onPageScrolled slides the underline between tabs during a swipe, and onPageSelected
        // rebuilds the tab views so that the selected tab's text color follows the new page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabIndicator.setPositionOffset(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                tabAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pagerAdapter = new TrendPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Opens on the page for type; this relies on type being one of the three entries in types.
        pager.setCurrentItem(types.indexOf(type));
    }

    private void showPreviousDate() {
        // In year mode only the year moves, because updateDate derives both ends of the range from
        // year and the configured start values.
        if (dateMode == StatPeriod.YEAR) {
            year--;
        } else if (dateMode == StatPeriod.MONTH) {
            // The date is anchored on the month-start day before the month is added, so Calendar
            // carries into the adjacent year. For example, stepping back from the first month of a
            // year lands in the last month of the year before, and year and month are then read
            // back from the result.
            calendar.set(year, month, yearMonthConfig.getMonthStart());
            calendar.add(Calendar.MONTH, -1);
            year = DateUtils.getYear(calendar.getTimeInMillis());
            month = DateUtils.getMonth(calendar.getTimeInMillis());
        }
        updateDate();
    }

    private void showNextDate() {
        if (dateMode == StatPeriod.YEAR) {
            year++;
        } else if (dateMode == StatPeriod.MONTH) {
            calendar.set(year, month, yearMonthConfig.getMonthStart());
            calendar.add(Calendar.MONTH, 1);
            year = DateUtils.getYear(calendar.getTimeInMillis());
            month = DateUtils.getMonth(calendar.getTimeInMillis());
        }
        updateDate();
    }

    private void updateDate() {
        if (dateMode == StatPeriod.YEAR) {
            // Year range bounds come from the same DateUtils calls that LoadTrendTask uses, so the
            // label matches the loaded data.
            long startTimestamp = DateUtils.getMonthDayStartMillis(year, yearMonthConfig.getYearStart(), yearMonthConfig.getMonthStart());
            long endTimestamp = DateUtils.getEndMillisOfMonthDay(year, yearMonthConfig.getYearStart(), yearMonthConfig.getMonthStart());

            dateTv.setText(FormatUtils.formatDateWithLocale(getApplicationContext(), startTimestamp)
                    + " - " + FormatUtils.formatDateWithLocale(getApplicationContext(), endTimestamp));
        } else if (dateMode == StatPeriod.MONTH) {
            long startTimestamp = DateUtils.getDayStartMillis(year, month, yearMonthConfig.getMonthStart());
            long endTimestamp = DateUtils.getEndOfMonthDay(year, month, yearMonthConfig.getMonthStart());

            dateTv.setText(FormatUtils.formatLocalizedDate(getApplicationContext(), startTimestamp)
                    + " - " + FormatUtils.formatLocalizedDate(getApplicationContext(), endTimestamp));
        }

        // Every call starts a fresh background load, so each date step re-queries the database.
        LoadTrendTask loadTask = new LoadTrendTask();
        loadTask.execute();
    }

    private void restoreArguments(Bundle savedInstanceState) {
        // The tab and page order is rebuilt before anything reads it.
        types.clear();
        types.add(AssetType.NET);
        types.add(AssetType.TOTAL);
        types.add(AssetType.DEBT);

        try {
            // A failed load only prints the trace; the query later receives whatever accountStore
            // holds.
            accountStore = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        yearMonthConfig = getAccountBook();
        int defaultYear = DateUtils.getYearOfMonthDay(yearMonthConfig.getYearStart(), yearMonthConfig.getMonthStart());
        int defaultMonth = DateUtils.getMonthOfDay(yearMonthConfig.getMonthStart());
        // A saved state restores dateMode, year and month, while the intent extras also supply the
        // starting type.
        if (savedInstanceState != null) {
            dateMode = StatPeriod.fromValue(savedInstanceState.getInt("dateMode", StatPeriod.YEAR.value));
            year = savedInstanceState.getInt("year", defaultYear);
            month = savedInstanceState.getInt("month", defaultMonth);
        } else {
            Intent intent = getIntent();
            type = AssetType.fromCode(intent.getIntExtra("defaultType", AssetType.NET.code));
            dateMode = StatPeriod.fromValue(intent.getIntExtra("dateMode", StatPeriod.YEAR.value));
            year = intent.getIntExtra("year", defaultYear);
            month = intent.getIntExtra("month", defaultMonth);
        }
        // Values that cannot name a period fall back to the current one. For example, a year of 0
        // or a month of -1 in month mode resets both year and month.
        if (dateMode == StatPeriod.YEAR) {
            if (year <= 0) {
                year = defaultYear;
            }
        } else if (dateMode == StatPeriod.MONTH) {
            if (year <= 0 || month < 0) {
                year = defaultYear;
                month = defaultMonth;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_trend_assets);

        restoreArguments(savedInstanceState);
        initViews();

        updateDate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in restoreArguments.
        outState.putInt("dateMode", dateMode.value);
        outState.putInt("year", year);
        outState.putInt("month", month);
    }

    /**
     * Runs between a loading dialog in onPreExecute and its dismissal in onPostExecute; it reads
     * the activity's date fields in the background and publishes only through trendSeries.
     */
    private final class LoadTrendTask extends AsyncTask<Void, Void, Void> {
        private NetWorthSeries trendResult = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<Account> accounts = AccountDao.listByAccessTime(getMainDatabase());
            if (accounts != null && !accounts.isEmpty()) {
                // Removing in place and stepping i back keeps the account that slides into slot i
                // from being skipped. For example, with hidden accounts at indexes 0 and 1, both
                // are removed.
                for (int i = 0; i < accounts.size(); i++) {
                    if (accounts.get(i).hidden) {
                        accounts.remove(i);
                        i--;
                    }
                }
            }

            int weekBeginYear = yearMonthConfig.getYearStart();
            int monthDay = yearMonthConfig.getMonthStart();

            long startTimestamp;
            List<Long> dateList;
            // Year mode samples one timestamp per month on the month-start day; any other mode
            // samples every day between the month bounds.
            if (dateMode == StatPeriod.YEAR) {
                startTimestamp = DateUtils.getMonthDayStartMillis(year, weekBeginYear, monthDay);
                long endTimestamp = DateUtils.getEndMillisOfMonthDay(year, weekBeginYear, monthDay);
                dateList = DateUtils.getMonthTimestampsOnDay(startTimestamp, endTimestamp, monthDay);
            } else {
                startTimestamp = DateUtils.getDayStartMillis(year, month, monthDay);
                long endTimestamp = DateUtils.getEndOfMonthDay(year, month, monthDay);
                dateList = DateUtils.getDayTimestamps(startTimestamp, endTimestamp);
            }
            // The summary is converted using accountStore into the account book's currency code.
            trendResult = AccountDao.computeGroupedSummary(getMainDatabase(), accounts,
                    startTimestamp, dateList, accountStore, yearMonthConfig.currencyCode);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dismissLoadingDialog();
            // The dialog is dismissed first so it does not outlive the screen; when the activity
            // is finishing, the result is dropped.
            if (isFinishing()) {
                return;
            }

            trendSeries = trendResult;
            // Because getItemPosition returns POSITION_NONE, this re-instantiates every page,
            // which pushes the new series into each fragment.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private class TrendPagerAdapter extends FragmentPagerAdapter {

        private TrendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Fragment getItem(int position) {
            AssetType type = types.get(position);
            ArrayList series = null;
            if (trendSeries != null) {
                series = trendSeries.getSeries(type);
            }
            return AccountTrendFragment.newInstance(type, dateMode, series);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter hands back an already-attached fragment when the manager holds
            // one, so the series is set here as well to refresh reused pages.
            AccountTrendFragment fragment = (AccountTrendFragment) super.instantiateItem(container, position);
            AssetType type = types.get(position);
            ArrayList series = null;
            if (trendSeries != null) {
                series = trendSeries.getSeries(type);
            }
            fragment.setTimeBalances(series);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marking every page as changed forces the pager to re-attach all pages after
            // notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    private class TabAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(int position) {
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new view is inflated on every call and the recycled one is ignored, so the color
            // check below always runs against a fresh view.
            view = LayoutInflater.from(AssetsTrendActivity.this).inflate(R.layout.transaction_add_tab_item, null);
            TextView tabTv = (TextView) view.findViewById(R.id.tab_tv);
            tabTv.setText(types.get(position).getName(getApplicationContext()));

            Resources resources = getResources();
            // Tab highlighting reads the pager's current item, which is why page selection
            // triggers notifyDataSetChanged.
            if (position == pager.getCurrentItem()) {
                tabTv.setTextColor(resources.getColor(R.color.skin_title_foreground));
            } else {
                tabTv.setTextColor(resources.getColor(R.color.skin_title_tab_dark));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(position);
                }
            });
            return view;
        }
    }
}

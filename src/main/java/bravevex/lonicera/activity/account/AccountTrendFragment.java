/*
 * Shows the balance trend of one asset type as a header total, a line chart and a list of periods.
 * readArguments runs in onCreate and takes the type, the period mode and the period series from
 * the arguments. initData builds the header, chart and footer. onContentReady splits the series
 * into balanceItems, which feed the chart, and visibleItems, which feed the list. visibleItems
 * holds only entries dated no later than a cutoff, in reverse order. onVisible then draws the
 * header, the chart bars and the list. Rows open either a monthly trend or a filtered transaction
 * list, depending on the mode.
 */
package bravevex.lonicera.activity.account;

import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.AssetType;
import bravevex.lonicera.model.DateCycle;
import bravevex.lonicera.model.StatPeriod;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 账户资产余额趋势Fragment
 */
public class AccountTrendFragment extends BaseFragment {

    /**
     * These defaults are replaced by readArguments in onCreate.
     */
    private AssetType balanceType = AssetType.NET;
    private StatPeriod dateMode = StatPeriod.YEAR;

    private TextView balanceView;
    private TextView balanceDescView;

    private LineChartView chartView;
    private BaseAdapter trendAdapter;

    /**
     * Holds the result of getCurrencySymbol and is used as the symbol in list rows.
     */
    private String currencyCode;
    private AccountBook accountBook;

    /**
     * The header amount: the income of the first entry in visibleItems, or 0 when there are none.
     */
    private double balance;
    private List<DateCycle> timeBalances;

    /**
     * The full series, including periods after the cutoff; the chart draws every entry.
     */
    private List<DateCycle> balanceItems = new ArrayList<>();
    /**
     * Copies of the entries up to the cutoff, in reverse order; the list adapter reads this.
     */
    private List<DateCycle> visibleItems = new ArrayList<>();

    /**
     * Values go into the argument bundle, so readArguments can restore them whenever onCreate
     * runs.
     */
    public static AccountTrendFragment newInstance(AssetType balanceType, StatPeriod dateMode, ArrayList<DateCycle> timeBalances) {
        AccountTrendFragment fragment = new AccountTrendFragment();
        Bundle args = new Bundle();
        args.putSerializable("type", balanceType);
        args.putSerializable("dateMode", dateMode);
        args.putSerializable("timeBalances", timeBalances);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {
        final ListView listView = (ListView) findRootView(R.id.lv);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.account_trend_list_header, null);
        listView.addHeaderView(headerView);

        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.app_list_footer_16_20_12sp, null);
        TextView hintView = (TextView) footerView.findViewById(R.id.hint_tv);
        hintView.setText(R.string.account_trends_amount_note);
        listView.addFooterView(footerView);

        balanceView = (TextView) headerView.findViewById(R.id.balance_tv);
        balanceDescView = (TextView) headerView.findViewById(R.id.balance_desc_tv);

        chartView = (LineChartView) headerView.findViewById(R.id.chart);
        // DEBT values are charted negated (see onVisible), so the label negates them back. The
        // cast truncates toward zero: a plotted -1234.7 becomes -1234 and is shown as "1234".
        chartView.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                if (balanceType == AssetType.DEBT) {
                    return -(int) value + "";
                }
                return (int) value + "";
            }
        });
        chartView.setYLineThickness(1);
        chartView.setXAxisThickness(1);
        chartView.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        chartView.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));
        chartView.setBarPaddingRight(DensityUtils.dpToPx(getActivity(), 4));
        chartView.setBarPaddingLeft(DensityUtils.dpToPx(getActivity(), 4));
        chartView.setLabelFontSize(8);
        chartView.setXLabelPosGap(DensityUtils.dpToPx(getActivity(), 6));
        chartView.setXLabelNegGap(DensityUtils.dpToPx(getActivity(), 4));
        chartView.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        chartView.setBarSelected(false);

        // Zero minimum bar width and gap let the chart fit every period, however many there are.
        chartView.setMinBarWidth(DensityUtils.dpToPx(getActivity(), 0));
        chartView.setMinBarGap(DensityUtils.dpToPx(getActivity(), 0));
        chartView.setPolylineThickness(DensityUtils.dpToPx(getActivity(), 1));
        chartView.setDotRadius(DensityUtils.dpToPx(getActivity(), 2));

        trendAdapter = new TrendListAdapter();
        listView.setAdapter(trendAdapter);
    }

    /**
     * The amount is not used: DEBT always draws red and every other type draws green.
     */
    private int getTypeColor(double amount) {
        if (balanceType == AssetType.DEBT) {
            return getResources().getColor(R.color.red);
        } else {
            return getResources().getColor(R.color.green);
        }
    }

    /**
     * Zero counts as non-negative and is shown in green.
     */
    private int getAmountColor(double amount) {
        if (amount >= 0) {
            return getResources().getColor(R.color.green);
        } else {
            return getResources().getColor(R.color.red);
        }
    }

    @Override
    protected void onContentReady() {
        // Both lists are cleared first, so running this again rebuilds them instead of appending
        // duplicates.
        balance = 0;
        balanceItems.clear();
        visibleItems.clear();

        // Cutoff for the list and for chart colouring. In YEAR mode it comes from the ledger's
        // month-start setting; otherwise it is the end of today.
        long dataEnd = dateMode == StatPeriod.YEAR ? DateUtils.getDayOfMonthEndMillis(accountBook.getMonthStart())
                : DateUtils.getEndOfToday();

        if (timeBalances != null && !timeBalances.isEmpty()) {
            balanceItems.addAll(timeBalances);

            // Walks backward and skips entries after the cutoff. With 12 monthly entries and a
            // cutoff inside entry 4, visibleItems becomes copies of entries 4, 3, 2, 1, 0.
            for (int i = timeBalances.size() - 1; i >= 0; i--) {
                DateCycle dc = timeBalances.get(i);
                if (dc.date > dataEnd) {
                    continue;
                }
                visibleItems.add(dc.copy());
            }
        }

        if (!visibleItems.isEmpty()) {
            // In the example above, the balance is entry 4's income: the latest period within the
            // cutoff.
            balance = visibleItems.get(0).income;
            balance = DecimalUtils.roundToMinPrecision(balance, 6);
        }
        StatInfo statInfo = JsonCacheDao.getStat(((BaseActivity) getActivity()).getSixthDatabase());
        // Without valid stat info, each list row's income is set to 0. The header balance has
        // already been taken above, and the chart reads balanceItems.
        if (statInfo == null || !statInfo.isValid) {
            for (int i = 0; i < visibleItems.size(); i++) {
                visibleItems.get(i).income = 0;
            }
        }
        onVisible();
    }

    @Override
    public int getLayoutId() {
        return R.layout.account_trend_assets_fragment;
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        balanceDescView.setText(getString(R.string.account_balance_of, balanceType.getName(getActivity())));

        balanceView.setTextColor(getAmountColor(balance));
        setAutoSizeText(balanceView, FormatUtils.formatCurrency(getActivity(), balance, 2, getCurrencySymbol()));

        LineChartView.BarSet barSet = new LineChartView.BarSet();

        // Same cutoff as in onContentReady, recomputed because this method can run on its own.
        long dataEnd = dateMode == StatPeriod.YEAR ? DateUtils.getDayOfMonthEndMillis(accountBook.getMonthStart())
                : DateUtils.getEndOfToday();
        for (int j = 0; j < balanceItems.size(); j++) {
            final DateCycle bi = balanceItems.get(j);

            double value = bi.income;
            // DEBT amounts are flipped in sign for plotting only; the bar keeps the original entry
            // as its data.
            if (balanceType == AssetType.DEBT) {
                value = -value;
            }

            String label = null;
            if (dateMode == StatPeriod.YEAR) {
                // The month field is 0-based, so January is labelled "1".
                label = bi.month + 1 + "";

            } else if (dateMode == StatPeriod.MONTH) {
                // Only even indices get a day label: entry 0 shows its day, entry 1 is blank, and
                // so on. Other modes leave the label null.
                if (j % 2 != 0) {
                    label = "";
                } else {
                    label = bi.day + "";
                }
            }

            int color = getTypeColor(bi.income);
            if (bi.date > dataEnd) {
                // A color of 0 is fully transparent, so periods after the cutoff stay in the
                // x-axis but are not visibly drawn.
                color = 0;
            }
            LineChartView.Bar bar = new LineChartView.Bar(label, value, color, color, bi);
            barSet.add(bar);
        }

        chartView.setBarSet(barSet);
        chartView.invalidate();

        trendAdapter.notifyDataSetChanged();
    }

    /**
     * With no argument bundle, the fields fall back to net assets, yearly mode and no series.
     */
    private void readArguments() {
        accountBook = getAccountBook();
        currencyCode = getCurrencySymbol();
        Bundle bundle = getArguments();
        if (bundle != null) {
            balanceType = (AssetType) bundle.getSerializable("type");
            dateMode = (StatPeriod) bundle.getSerializable("dateMode");
            timeBalances = (ArrayList<DateCycle>) bundle.getSerializable("timeBalances");
        } else {
            balanceType = AssetType.NET;
            dateMode = StatPeriod.YEAR;
            timeBalances = null;
        }
    }

    /**
     * Also writes the list into the arguments so a recreated fragment reads it back. Nothing is
     * redrawn here; the series is split again in onContentReady.
     */
    public void setTimeBalances(ArrayList<DateCycle> timeBalances) {
        this.timeBalances = timeBalances;
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putSerializable("timeBalances", timeBalances);
        }
    }

    /**
     * Picks a text size between 16sp and 32sp, in 1sp steps, so the text fits the screen width
     * minus 32dp, starting from the view's current size. Empty text throws.
     */
    private void setAutoSizeText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        int availableWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getActivity(), 32);

        float size = textView.getTextSize();
        float textWidth = textView.getPaint().measureText(text);

        TextPaint paint = new TextPaint();
        // The trial paint is bold, while the first width check uses the view's own paint.
        paint.set(textView.getPaint());
        paint.setFakeBoldText(true);

        if (textWidth > availableWidth) {
            // Shrinks one step at a time. With a 20sp start and text that fits only at 17sp, it
            // stops at 17sp. If the text is still too wide at 16sp, it stays at 16sp.
            while (size - step >= minSize) {
                size -= step;
                paint.setTextSize(size);
                textWidth = paint.measureText(text);
                if (textWidth <= availableWidth) {
                    break;
                }
            }
        } else if (textWidth < availableWidth) {
            // 只在放大后仍不超出可用宽度时才采用更大的字号
            while (size + step <= maxSize) {
                // Stops growing at 32sp or at the first size that would overflow, whichever comes
                // first. A width exactly equal to the limit keeps the current size.
                paint.setTextSize(size + step);
                textWidth = paint.measureText(text);
                if (textWidth <= availableWidth) {
                    size += step;
                } else {
                    break;
                }
            }
        }

        // The sizes were already converted to pixels, so the unit is PX.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        textView.setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    private class TrendListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int i) {
            return visibleItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.account_trend_list_item, null);
            }

            final DateCycle item = visibleItems.get(position);

            TextView dateView = (TextView) view.findViewById(R.id.date_tv);
            TextView surplusView = (TextView) view.findViewById(R.id.surplus_tv);
            // This local balanceView is the row's balance cell, not the header field of the same
            // name.
            TextView balanceView = (TextView) view.findViewById(R.id.balance_tv);
            TextView vipView = (TextView) view.findViewById(R.id.vip_tv);
            //当前账本付费功能显示
            if (getSettingsStore().isPaidMember()) {
                // Paid members see the balance column; everyone else sees the membership label in
                // its place.
                vipView.setVisibility(View.GONE);
                balanceView.setVisibility(View.VISIBLE);
            } else {
                vipView.setVisibility(View.VISIBLE);
                balanceView.setVisibility(View.GONE);
            }
            // The month index takes the ledger's month-start setting into account and is used only
            // in YEAR mode.
            int month = DateUtils.getMonthOfDayAt(item.date, accountBook.getMonthStart());
            if (dateMode == StatPeriod.YEAR) {
                String dateStr = FormatUtils.formatMonthName(getContext(), month);
                dateView.setText(dateStr);
            } else if (dateMode == StatPeriod.MONTH) {
                String dateStr = FormatUtils.formatMonthDay(getContext(), item.day);
                dateView.setText(dateStr);
            }

            // Rounding is written back into the item itself, so later reads of visibleItems see
            // the rounded values.
            item.budget = DecimalUtils.roundToMinPrecision(item.budget, 6);
            item.income = DecimalUtils.roundToMinPrecision(item.income, 6);


            surplusView.setTextColor(getAmountColor(item.budget));
            // The budget field is shown as the period surplus and coloured by its sign, as is the
            // balance below.
            surplusView.setText(FormatUtils.formatCurrency(getActivity(), item.budget, 2, currencyCode));

            balanceView.setTextColor(getAmountColor(item.income));
            balanceView.setText(FormatUtils.formatCurrency(getActivity(), item.income, 2, currencyCode));


            ThrottledClickListener clickListener = new ThrottledClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Taps from non-members open the membership screen instead of drilling down.
                    if (!getSettingsStore().isPaidMember()) {
                        ActivityNavigator.openVipMember(getActivity());
                        return;
                    }

                    if (dateMode == StatPeriod.YEAR) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(item.date);
                        // YEAR rows open the same trend in MONTH mode for the year and month that
                        // contain item.date, after adjusting to the ledger's month start.
                        DateUtils.setDayOfMonthStart(cal, accountBook.getMonthStart());
                        ActivityNavigator.openAssetsTrend(getActivity(), balanceType, StatPeriod.MONTH, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
                    } else if (dateMode == StatPeriod.MONTH) {
                        TransactionFilter filter = new TransactionFilter();
                        filter.label = getResources().getString(R.string.account_transaction_of,
                                balanceType.getName(getContext()));
                        // The clause matches the account, source or target account. For kinds with
                        // ids 3 and 7 it reads "accountId in (3,7) or outAccountId in (3,7) or
                        // inAccountId in (3,7)". With no kinds, no clause is set and only the date
                        // fields filter.
                        if (!item.kinds.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            int last = item.kinds.size() - 1;
                            for (int i = 0; i <= last; i++) {
                                sb.append(item.kinds.get(i).id);
                                if (i < last) {
                                    sb.append(",");
                                }
                            }

                            final String ids = "(" + sb.toString() + ")";
                            filter.whereClause = "accountId in " + ids + " or outAccountId in " + ids
                                    + " or inAccountId in " + ids;
                        }
                        // The transaction list is limited to the row's year, month and day.
                        filter.year = item.year;
                        filter.month = item.month;
                        filter.day = item.day;
                        ActivityNavigator.openTransactions(getActivity(), filter);
                    }
                }
            };
            view.setOnClickListener(clickListener);

            return view;
        }
    }
}

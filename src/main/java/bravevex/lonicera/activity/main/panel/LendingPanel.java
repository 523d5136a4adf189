/*
 * Shows a home-screen panel for money lent out: a progress bar of how much of the unfinished lent
 * total has come back, the amount still owed or overpaid, and a short list of lending records.
 * loadData reads the record list and a total/remaining pair from RepaymentDao into fields, and
 * refreshView copies those fields into the views and the inner adapter, so refreshView shows
 * whatever the last loadData produced. initLayout binds the views and creates the adapter that
 * refreshView uses, so it has to run before any refresh. The plus icon, the more link and each row
 * hand off to ActivityNavigator.
 */
package bravevex.lonicera.activity.main.panel;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.BaseWidget;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 应收款面板
 */
public class LendingPanel extends BaseWidget {

    public LendingPanel(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void init() {
        super.init();
        AccountBook accountBook = getCurrentAccountBook();
        // The symbol is resolved once here from the current book's currency code and reused for
        // the summary amount and every row; no other shown code sets it.
        currencySymbol = Currencies.getCurrency(getContext(), accountBook.currencyCode).symbol;
    }

    /**
     * Holds the record list and the more link; refreshView hides it completely when there are no
     * records.
     */
    private LinearLayout contentLayout;
    private TextView leftLabelView;
    private TextView leftAmountView;
    private View dividerView;
    private TextView moreView;
    private ProgressChartView progressChart;
    private ItemAdapter adapter;
    private String currencySymbol;

    @Override
    protected void initLayout() {
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        ImageView addIv = (ImageView) findViewById(R.id.add_iv);
        contentLayout = (LinearLayout) findViewById(R.id.content_ll);
        LinearView lv = (LinearView) findViewById(R.id.lv);
        leftLabelView = (TextView) findViewById(R.id.left_tv);
        leftAmountView = (TextView) findViewById(R.id.left_amount_tv);
        dividerView = findViewById(R.id.more_divider);
        moreView = (TextView) findViewById(R.id.more_tv);
        progressChart = (ProgressChartView) findViewById(R.id.chart);

        titleTv.setText(R.string.app_transfer_lending);
        // Bar styling is set once here; later refreshes only change the progress value and its
        // caption. The mark line is switched off, and the caption is drawn in white bold 10-size
        // text with a 4 dp left padding over a green bar.
        progressChart.setRoundX(DensityUtils.dpToPx(getContext(), 2));
        progressChart.setRoundY(DensityUtils.dpToPx(getContext(), 2));
        progressChart.setBarHeight(DensityUtils.dpToPx(getActivity(), 18));
        progressChart.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));
        progressChart.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
        progressChart.setMarkLineWdith(DensityUtils.dpToPx(getActivity(), 1));
        progressChart.setDrawMarkLine(false);
        progressChart.setDrawMarkLineComment(false);
        progressChart.setDrawProgressComment(true);
        progressChart.setProgressCommentFontBold(false);
        progressChart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getActivity(), 4));
        progressChart.setProgressCommentColor(getResources().getColor(R.color.white));
        progressChart.setProgressCommentSize(10);
        progressChart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
        progressChart.setFirstDrawWithAniming(false);
        progressChart.setActualProgressColor(getResources().getColor(R.color.green));

        leftAmountView.setTextColor(getResources().getColor(R.color.green));
        addIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        // Dividers between rows are one pixel high, match the list width and are inset 16 dp on
        // each side.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerLp.leftMargin = DensityUtils.dpToPx(getContext(), 16);
        dividerLp.rightMargin = DensityUtils.dpToPx(getContext(), 16);
        lv.setDividerLayoutParams(dividerLp);
        lv.setDividerEnabled(true);
        lv.setDividerResource(R.color.skin_content_divider);

        // ThrottledClickListener routes taps through onSingleClick, so the add screen is opened
        // with the lending subtype from this icon.
        addIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openAddRepaymentTransaction(getActivity(), TransactionSubtype.TRANSFER_LENDING, -1, -1);
            }
        });

        moreView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the full list filtered to lendings, which is where the rows beyond the
                // short list can be seen.
                ActivityNavigator.openRepaymentList(getActivity(), Transfer.TransferType.LENDING, -1);
            }
        });

        // The adapter is kept in a field because every refreshView pushes a new list into it.
        adapter = new ItemAdapter();
        lv.setAdapter(adapter);

    }

    private List<Transfer> repayments;
    private double totalAmount;
    private double remainingAmount;

    @Override
    protected void loadData() {
        // When isTagChecked() is true every visible lending is loaded; otherwise the limited query
        // is asked for 2 rows and the more link leads to the rest.
        repayments = isTagChecked() ? RepaymentDao.getVisibleByType(getWorkDatabase(), Transfer.TransferType.LENDING) : //
                RepaymentDao.getVisibleByTypeLimit(getWorkDatabase(), Transfer.TransferType.LENDING, 2);
        // The DAO returns both figures in one array: index 0 is read as the total of unfinished
        // lendings and index 1 as what is still left of it.
        double[] amounts = RepaymentDao.getUnfinishedTotalAndLeftAmounts(getWorkDatabase(), Transfer.TransferType.LENDING);
        totalAmount = amounts[0];
        remainingAmount = amounts[1];
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected void refreshView() {
        // The adapter copies the list into its own, so a null result just leaves it with no rows.
        adapter.setItems(repayments);
        if (repayments != null && repayments.size() > 0) {
            contentLayout.setVisibility(View.VISIBLE);
            // With the full list already shown the more link and its divider have nothing to add,
            // so they are hidden; with the short list they stay visible.
            if (isTagChecked()) {
                dividerView.setVisibility(View.GONE);
                moreView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
                moreView.setVisibility(View.VISIBLE);
            }
        } else {
            contentLayout.setVisibility(View.GONE);
        }

        // A negative remaining means more has come back than was lent; the label switches to the
        // "over" text and the amount below shows its absolute value, so -50 is displayed as 50.
        if (remainingAmount >= 0) {
            leftLabelView.setText(R.string.app_left);
        } else {
            leftLabelView.setText(R.string.app_over);
        }
        leftAmountView.setText(FormatUtils.formatCurrency(getContext(), Math.abs(remainingAmount), 2, currencySymbol));
        float progress = 0f;
        // Progress is the returned share of the total: total 1000 with 250 left gives (1000 - 250)
        // / 1000 = 0.75, while -100 left gives 1.1. A total of zero or below keeps progress at 0
        // instead of dividing by it.
        if (totalAmount > 0) {
            progress = (float) ((totalAmount - remainingAmount) / totalAmount);
        }
        progressChart.setActualProgress(progress);
        // The caption joins the percent of the progress with the plain total, both to two
        // decimals, around the literal "  of  ".
        progressChart.setProgressComment(FormatUtils.formatPercent(progress, 2, false) + "  of  " + FormatUtils.formatNumber(totalAmount, 2));
        progressChart.invalidate();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_advance_panel_repayment;
    }

    /**
     * Feeds the lending rows to the LinearView from a private list that only setItems replaces.
     */
    private class ItemAdapter extends BaseAdapter {
        private List<Transfer> items = new ArrayList<>();

        /**
         * Null or empty input clears the rows; otherwise the given records are copied in order,
         * and the view is told to redraw either way.
         */
        public void setItems(List<Transfer> reimbursementForms) {
            this.items.clear();
            if (reimbursementForms != null && !reimbursementForms.isEmpty()) {
                this.items.addAll(reimbursementForms);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, not the records' ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every field below is set on both branches to
            // overwrite what the previous record left.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.repayment_list_item_no_icon, null);
            }

            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
            TextView dateView = (TextView) convertView.findViewById(R.id.date_tv);
            TextView amountView = (TextView) convertView.findViewById(R.id.amount_tv);
            TextView remainingView = (TextView) convertView.findViewById(R.id.remaining_tv);

            final Transfer form = items.get(position);
            if (form.remaining >= 0) {
                remainingView.setText(R.string.app_left);
            } else {
                remainingView.setText(R.string.app_over);
            }
            nameView.setText(form.name);
            dateView.setText(FormatUtils.formatDateWithLocale(getContext(), form.createTime));
            // A settled record shows the settled text instead of an amount, and its name and
            // amount are greyed out.
            if (form.settled) {
                amountView.setText(R.string.repayment_settled);
            } else {
                amountView.setText(FormatUtils.formatCurrency(getContext(), Math.abs(form.remaining), 2, currencySymbol));
            }
            if (form.settled) {
                nameView.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                amountView.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
            } else {
                nameView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                amountView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            }

            // A fresh listener is attached on each bind so a recycled row opens the record it
            // shows now, captured through the final form.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ActivityNavigator.openRepaymentDetail(getActivity(), form.id);
                }
            });

            return convertView;
        }

    }

}

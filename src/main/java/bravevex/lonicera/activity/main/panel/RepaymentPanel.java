/*
 * Shows the borrowing transfers from RepaymentDao as a short or full list, plus a progress bar of
 * how much of the unfinished total has been repaid. loadData reads the list and a two-value
 * amounts array into fields, and refreshView then fills the adapter, the left-or-over label and
 * the chart from them, so it relies on loadData having run. Row amounts are formatted with the
 * current account book's currency symbol, which is set in init(). The add icon, the more link and
 * each row open other screens through ActivityNavigator; this panel never writes to the database
 * itself.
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
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.BaseWidget;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 还款面板
 */
public class RepaymentPanel extends BaseWidget {
    private LinearLayout contentLayout;
    private View moreDivider;
    private TextView moreText;

    private List<Transfer> repayments;
    private RepaymentAdapter adapter;

    private TextView leftLabel;
    private TextView leftAmount;
    private ProgressChartView progressChart;


    /**
     * These hold index 0 and index 1 of the array from getUnfinishedTotalAndLeftAmounts;
     * remainingAmount drives the left-or-over label, and both feed the progress ratio.
     */
    private double totalAmount;
    private double remainingAmount;

    //当前账本的货币数据
    private String currencyCode;


    public RepaymentPanel(BaseActivity activity) {
        super(activity);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.main_advance_panel_repayment;
    }

    @Override
    protected void init() {
        super.init();
        AccountBook ab = getCurrentAccountBook();
        currencyCode = Currencies.getCurrency(getContext(), ab.currencyCode).symbol;
    }

    @Override
    protected void initLayout() {
        TextView titleTv = findViewById(R.id.title_tv);
        ImageView addIv = findViewById(R.id.add_iv);
        contentLayout = findViewById(R.id.content_ll);
        LinearView lv = findViewById(R.id.lv);
        leftLabel = findViewById(R.id.left_tv);
        leftAmount = findViewById(R.id.left_amount_tv);
        moreDivider = findViewById(R.id.more_divider);
        moreText = findViewById(R.id.more_tv);
        progressChart = findViewById(R.id.chart);

        // Sets the title to the borrowing label, matching the BORROWING type that every query
        // below uses.
        titleTv.setText(R.string.app_transfer_borrowing);

        // Chart styling: 2dp rounded corners, an 18dp red bar on the pressed-background colour, no
        // mark line, and a white 10sp bold progress comment with 4dp left padding; there is no
        // animation on first draw.
        progressChart.setRoundX(DensityUtils.dpToPx(getContext(), 2.0F));
        progressChart.setRoundY(DensityUtils.dpToPx(getContext(), 2.0F));
        progressChart.setBarHeight(DensityUtils.dpToPx(getActivity(), 18.0F));
        progressChart.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));
        progressChart.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
        progressChart.setMarkLineWdith(DensityUtils.dpToPx(getActivity(), 1.0F));
        progressChart.setDrawMarkLine(false);
        progressChart.setDrawMarkLineComment(false);
        progressChart.setDrawProgressComment(true);
        progressChart.setProgressCommentFontBold(false);
        progressChart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getActivity(), 4.0F));
        progressChart.setProgressCommentColor(getResources().getColor(R.color.white));
        progressChart.setProgressCommentSize(10.0F);
        progressChart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
        progressChart.setFirstDrawWithAniming(false);
        progressChart.setActualProgressColor(getResources().getColor(R.color.red));
        leftAmount.setTextColor(getResources().getColor(R.color.red));

        addIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerLP.leftMargin = DensityUtils.dpToPx(getContext(), 16.0F);
        dividerLP.rightMargin = DensityUtils.dpToPx(getContext(), 16.0F);
        lv.setDividerLayoutParams(dividerLP);
        lv.setDividerEnabled(true);
        lv.setDividerResource(R.color.skin_content_divider);

        addIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the add screen for a TRANSFER_BORROWING transaction, passing -1L for both
                // trailing ids.
                ActivityNavigator.openAddRepaymentTransaction(getActivity(), TransactionSubtype.TRANSFER_BORROWING, -1L, -1L);
            }
        });

        moreText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the full BORROWING list, with -1L where BlenderPanel's row click passes an
                // account id.
                ActivityNavigator.openRepaymentList(getActivity(), Transfer.TransferType.BORROWING, -1L);
            }
        });

        adapter = new RepaymentAdapter();
        lv.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        // When isTagChecked() is true, all visible borrowing transfers are loaded; otherwise at
        // most 2 are loaded, and refreshView shows the more link.
        if (isTagChecked()) {
            repayments = RepaymentDao.getVisibleByType(getWorkDatabase(), Transfer.TransferType.BORROWING);
        } else {
            repayments = RepaymentDao.getVisibleByTypeLimit(getWorkDatabase(), Transfer.TransferType.BORROWING, 2);
        }

        // The totals query takes no limit, so the summary is not cut down to the 2 rows shown when
        // the tag is off.
        double[] amounts = RepaymentDao.getUnfinishedTotalAndLeftAmounts(getWorkDatabase(), Transfer.TransferType.BORROWING);
        totalAmount = amounts[0];
        remainingAmount = amounts[1];
    }

    @Override
    protected void refreshView() {
        adapter.setRepayments(repayments);

        if (repayments != null && repayments.size() > 0) {
            contentLayout.setVisibility(VISIBLE);
            if (isTagChecked()) {
                moreDivider.setVisibility(GONE);
                moreText.setVisibility(GONE);
            } else {
                moreDivider.setVisibility(VISIBLE);
                moreText.setVisibility(VISIBLE);
            }
        } else {
            contentLayout.setVisibility(GONE);
        }

        // A negative remaining amount switches the label to over and shows its absolute value; for
        // example, -120 shows the over label with 120 at 2 decimals.
        leftLabel.setText(remainingAmount >= 0 ? R.string.app_left : R.string.app_over);
        leftAmount.setText(FormatUtils.formatCurrency(getContext(), Math.abs(remainingAmount), 2, currencyCode));

        // Progress is the repaid share: with a total of 1000 and 250 remaining it is (1000 - 250)
        // / 1000 = 0.75, and remaining -100 gives 1.1. A total of 0 or less leaves it at 0, which
        // avoids a division by zero.
        float progress = 0;
        if (totalAmount > 0) {
            progress = (float) ((totalAmount - remainingAmount) / totalAmount);
        }
        progressChart.setActualProgress(progress);
        progressChart.setProgressComment(FormatUtils.formatPercent(progress, 2, false)
                + "  of  " + FormatUtils.formatNumber(totalAmount, 2));
        // invalidate() asks the chart to redraw with the new progress and comment.
        progressChart.invalidate();
    }


    @Override
    protected boolean isAsync() {
        return true;
    }

    private class RepaymentAdapter extends BaseAdapter {
        /**
         * The adapter owns this copy, which setRepayments replaces wholesale; null or empty input
         * leaves it empty.
         */
        private List<Transfer> repayments = new ArrayList<>();

        public void setRepayments(List<Transfer> repayments) {
            this.repayments.clear();
            if (repayments != null && !repayments.isEmpty()) {
                this.repayments.addAll(repayments);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return repayments.size();
        }

        @Override
        public Object getItem(int position) {
            return repayments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no view is offered for reuse; every text, colour and the
            // click listener are set again, so a reused row shows only this transfer.
            if (convertView == null) {
                convertView = LayoutInflater.from(RepaymentPanel.this.getActivity()).inflate(R.layout.repayment_list_item_no_icon, null);
            }

            TextView nameTV = convertView.findViewById(R.id.name_tv);
            TextView dateTV = convertView.findViewById(R.id.date_tv);
            TextView amountTV = convertView.findViewById(R.id.amount_tv);
            TextView remainingTV = convertView.findViewById(R.id.remaining_tv);

            final Transfer transfer = repayments.get(position);

            // The label depends only on the sign of remaining, even for settled transfers, whose
            // amount text is replaced by the settled string.
            remainingTV.setText(transfer.remaining >= 0 ? R.string.app_left : R.string.app_over);
            nameTV.setText(transfer.name);
            dateTV.setText(FormatUtils.formatDateWithLocale(getContext(), transfer.createTime));

            // Settled transfers show the settled text instead of an amount, and their name and
            // amount are drawn in the disabled colour.
            if (transfer.settled) {
                amountTV.setText(R.string.repayment_settled);
            } else {
                amountTV.setText(FormatUtils.formatCurrency(getContext(), Math.abs(transfer.remaining), 2, currencyCode));
            }

            nameTV.setTextColor(transfer.settled ? getResources().getColor(R.color.skin_content_foreground_disabled) : getResources().getColor(R.color.skin_content_foreground));
            amountTV.setTextColor(transfer.settled ? getResources().getColor(R.color.skin_content_foreground_disabled) : getResources().getColor(R.color.skin_content_foreground));

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ActivityNavigator.openRepaymentDetail(getActivity(), transfer.id);
                }
            });

            return convertView;
        }
    }
}

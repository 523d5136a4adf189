/*
 * Shows a home-screen panel for reimbursement forms: a green progress bar of how much of the
 * unfinished reimbursable total has been paid back, the amount still due or overpaid, and a short
 * list of forms. loadData fills the list and the total/remaining pair from RepaymentDao, and
 * refreshView pushes them into the views and the inner adapter. Unlike the lending panel, the plus
 * icon does not open another screen first: it shows a name dialog, inserts a new reimbursement
 * form straight into the work database and then opens that form's detail screen. The dialog is
 * kept in a field so a second tap or onResume can dismiss it.
 */
package bravevex.lonicera.activity.main.panel;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils;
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
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.BaseWidget;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 报销面板
 */
public class ReimbursementPanel extends BaseWidget {

    public ReimbursementPanel(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void init() {
        super.init();
        AccountBook accountBook = getCurrentAccountBook();
        // Resolved once from the current book's currency code and shared by the summary and every
        // row.
        currencySymbol = Currencies.getCurrency(getContext(), accountBook.currencyCode).symbol;
    }

    /**
     * Contains the forms list and the more link; hidden whenever no forms were loaded.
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

        titleTv.setText(R.string.app_transfer_reimbursement);
        // The chart is styled once with rounded 2 dp corners, an 18 dp bar, no mark line and a
        // white bold caption; later refreshes only move the progress and change the caption.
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

        // One-pixel row dividers, inset 16 dp from both sides.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerLp.leftMargin = DensityUtils.dpToPx(getContext(), 16);
        dividerLp.rightMargin = DensityUtils.dpToPx(getContext(), 16);
        lv.setDividerLayoutParams(dividerLp);
        lv.setDividerEnabled(true);
        lv.setDividerResource(R.color.skin_content_divider);

        addIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A tap goes to the local name dialog rather than to another screen, because a
                // form needs only a name to be created.
                showAddDialog();
            }
        });

        moreView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the complete list filtered to reimbursements, covering the rows the short
                // list leaves out.
                ActivityNavigator.openRepaymentList(getActivity(), Transfer.TransferType.REIMBURSEMENT, -1);
            }
        });

        // Stored in a field since refreshView hands it the freshly loaded list each time.
        adapter = new ItemAdapter();
        lv.setAdapter(adapter);
    }

    private List<Transfer> reimbursements;
    private double totalAmount;
    private double remainingAmount;

    @Override
    protected void loadData() {
        // A checked tag loads every visible reimbursement; otherwise the limited query is asked
        // for 2 rows.
        reimbursements = isTagChecked() ? RepaymentDao.getVisibleByType(getWorkDatabase(), Transfer.TransferType.REIMBURSEMENT) : //
                RepaymentDao.getVisibleByTypeLimit(getWorkDatabase(), Transfer.TransferType.REIMBURSEMENT, 2);
        // Index 0 of the result is taken as the total of unfinished reimbursements and index 1 as
        // the amount still open.
        double[] amounts = RepaymentDao.getUnfinishedTotalAndLeftAmounts(getWorkDatabase(), Transfer.TransferType.REIMBURSEMENT);
        totalAmount = amounts[0];
        remainingAmount = amounts[1];
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected void refreshView() {
        // Passing null is fine here: the adapter then just empties its own list.
        adapter.setItems(reimbursements);
        if (reimbursements != null && reimbursements.size() > 0) {
            contentLayout.setVisibility(View.VISIBLE);
            // The more link and its divider only make sense for the shortened list, so they are
            // hidden when the full list is shown.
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

        // Negative remaining means more was paid back than claimed; the label becomes the "over"
        // text and the amount is shown without its sign, so -30 displays as 30.
        if (remainingAmount >= 0) {
            leftLabelView.setText(R.string.app_left);
        } else {
            leftLabelView.setText(R.string.app_over);
        }
        leftAmountView.setText(FormatUtils.formatCurrency(getContext(), Math.abs(remainingAmount), 2, currencySymbol));
        float progress = 0f;
        // Share already paid back: total 400 with 100 still open gives (400 - 100) / 400 = 0.75.
        // With a total of zero or less the bar stays empty instead of dividing by that total.
        if (totalAmount > 0) {
            progress = (float) ((totalAmount - remainingAmount) / totalAmount);
        }
        progressChart.setActualProgress(progress);
        // Caption is the two-decimal percent of progress, then "  of  ", then the total to two
        // decimals.
        progressChart.setProgressComment(FormatUtils.formatPercent(progress, 2, false) + "  of  " + FormatUtils.formatNumber(totalAmount, 2));
        progressChart.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reimbursementDialog != null) {
            reimbursementDialog.dismiss();
            reimbursementDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_advance_panel_repayment;
    }

    /**
     * Null when no dialog is open; showAddDialog replaces it and onResume clears it.
     */
    private EditDialog reimbursementDialog;

    private void showAddDialog() {
        // A previous dialog is dismissed before a new one replaces the field, so two name dialogs
        // are never left showing at once.
        if (reimbursementDialog != null) {
            reimbursementDialog.dismiss();
        }
        reimbursementDialog = new EditDialog(getActivity(), true);
        reimbursementDialog.setTitle(R.string.repayment_add_reimbursement_form);
        reimbursementDialog.setHint(R.string.repayment_input_reimbursement_form_name_hint);
        // Form names are capped at 64 characters while typing.
        reimbursementDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        reimbursementDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = reimbursementDialog.getText();
                // An empty name keeps the dialog open and repeats the hint as a toast; nothing is
                // written to the database.
                if (TextUtils.isEmpty(text)) {
                    showToast(R.string.repayment_input_reimbursement_form_name_hint);
                    return;
                }
                // The dialog is dismissed before the insert, and the new form's detail screen
                // opens right after it is stored.
                reimbursementDialog.dismiss();

                Transfer transfer = createReimbursement(text);
                if (transfer != null) {
                    ActivityNavigator.openRepaymentDetail(getActivity(), transfer.id);
                }
            }
        });
        reimbursementDialog.show();
    }

    /**
     * Creates and stores a reimbursement form with the given name and a fresh id from
     * RepaymentDao.newId, then returns that same object so the caller can open it by id. The -1
     * passed to the constructor is kept as is.
     */
    private Transfer createReimbursement(String name) {
        SQLiteDatabase db = getWorkDatabase();
        Transfer transfer = new Transfer(RepaymentDao.newId(db), name, Transfer.TransferType.REIMBURSEMENT, -1);
        RepaymentDao.insert(db, transfer);
        return transfer;
    }

    /**
     * Supplies the reimbursement rows to the LinearView from its own list, which only setItems
     * replaces.
     */
    private class ItemAdapter extends BaseAdapter {
        private List<Transfer> items = new ArrayList<>();

        /**
         * Clears the rows, copies in the given forms when there are any, and always notifies so
         * the view redraws even when the list became empty.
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
            // Ids are positions, not form ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A reused row keeps its old texts and colours until they are overwritten, which is
            // why every property below is set on both branches.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.repayment_list_item_no_icon, null);
            }

            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
            TextView dateView = (TextView) convertView.findViewById(R.id.date_tv);
            TextView amountView = (TextView) convertView.findViewById(R.id.amount_tv);
            TextView remainingView = (TextView) convertView.findViewById(R.id.remaining_tv);

            final Transfer form = items.get(position);
            // The small label above the amount reads "left" for zero or more remaining and "over"
            // below zero.
            if (form.remaining >= 0) {
                remainingView.setText(R.string.app_left);
            } else {
                remainingView.setText(R.string.app_over);
            }
            nameView.setText(form.name);
            dateView.setText(FormatUtils.formatDateWithLocale(getContext(), form.createTime));
            // Settled forms show the settled text instead of the amount and are drawn in the
            // disabled colour.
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

            // The listener is replaced on every bind so a recycled row opens the form it currently
            // shows.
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

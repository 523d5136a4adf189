/*
 * Shows a list of debt records (Transfer), filtered either by a debt type or by a positive group
 * id, with an add button, an empty-state label, tap-to-open detail and drag-to-reorder. onCreate
 * reads the filter from saved state or the intent, then initViews builds the title, the add popup,
 * the empty text and a RecyclerView with an ItemTouchHelper. The onDataRefreshed callback reloads
 * the shared repayments list from RepaymentDao, and refreshEmptyState switches between the empty
 * label and the list. The adapter, drag callback and spacing decoration all read that one list,
 * and the adapter adds a footer row at position repayments.size(). Dragging swaps the
 * createTimeSeconds values of two records and writes both back to the database.
 */
package bravevex.lonicera.activity.repayment;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.BlenderDao;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.model.Account2;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Transfer.TransferType;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 债务页面的列表界面
 * [债务页面，既有债务，也有群组]
 */
public class RepaymentListActivity extends TitleActivity {

    //债务类型：借入、借出、AA
    private TransferType type;

    //群组id
    private long blenderId;

    //账本的货币
    private Currency accountSettings;

    //AA的表单名称输入框
    private EditDialog reimbursementDialog;

    //添加操作列表菜单
    private PopupMenu transferPopup;

    /**
     * Drives drag reordering through DragSortCallback once attached to recyclerView in initViews.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * These two views are shown alternately by refreshEmptyState, so exactly one of them is
     * visible after each refresh.
     */
    private TextView emptyView;
    private RecyclerView recyclerView;

    //债务列表
    private List<Transfer> repayments = new ArrayList<>();

    //列表的适配器
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;


    //初始化View
    private void initViews() {
        //标题重置
        if (type != null) {
            // Type takes priority over the group id, so when both are set the title comes from the
            // type; if the group id matches no stored group, the title is left unchanged.
            String typeName = type.getTransferName(getApplicationContext());
            setTitleText(typeName);
        } else if (blenderId > 0) {
            Account2 blender = BlenderDao.getById(getMainDatabase(), blenderId);
            if (blender != null) {
                String blenderName = blender.name;
                setTitleText(blenderName);
            }
        }

        // The add button gets 16dp of horizontal padding and a throttled listener, so rapid
        // repeated taps lead to a single onAddClick.
        setMoreEnabled(false);
        ImageView addButton = addActionButton(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        addButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                onAddClick();
            }
        });

        // This popup is only shown in group mode (see onAddClick); both items pass blenderId, so
        // the new borrowing or lending is opened for this group.
        transferPopup = new PopupMenu(this);
        transferPopup.addItem(getString(R.string.app_transfer_borrowing), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开添加借入的界面
                ActivityNavigator.openAddRepaymentTransaction(RepaymentListActivity.this, TransactionSubtype.TRANSFER_BORROWING, blenderId, -1);
            }
        });
        transferPopup.addItem(getString(R.string.app_transfer_lending), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开添加借出的界面
                ActivityNavigator.openAddRepaymentTransaction(RepaymentListActivity.this, TransactionSubtype.TRANSFER_LENDING, blenderId, -1);
            }
        });

        //空数据提示标签
        emptyView = findViewById(R.id.empty_tv);

        //根据代码的实例（借入，借出，AA），设置空界面
        if (type != null) {
            // Any other type value leaves the label with whatever text the layout gives it.
            if (type == TransferType.BORROWING) {
                emptyView.setText(R.string.repayment_no_borrowing);
            } else if (type == TransferType.LENDING) {
                emptyView.setText(R.string.repayment_no_lending);
            } else if (type == TransferType.REIMBURSEMENT) {
                emptyView.setText(R.string.repayment_no_reimbursement);
            }
        } else if (blenderId > 0) {
            emptyView.setText(R.string.repayment_no_borrowing_and_lending);
        }

        //列表视图
        recyclerView = findViewById(R.id.lv);
        // The adapter is set while repayments is still empty, so getItemCount returns 0 until
        // onDataRefreshed fills the list.
        adapter = new RecordListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        recyclerView.setAdapter(adapter);

        //拖动的排序工具
        ItemTouchHelper.Callback callback = new DragSortCallback();
        // attachToRecyclerView hooks the callback's drag handling into this list; DragSortCallback
        // disables swiping.
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // At this point the list is empty, so this only redraws zero rows; the real data arrives
        // through onDataRefreshed.
        adapter.notifyDataSetChanged();
    }

    //处理添加按钮的点击事件
    private void onAddClick() {
        // In type mode the group id is passed as -1, so records added here are not opened for any
        // group.
        if (type != null) {
            if (type == TransferType.BORROWING) {
                //打开添加借入的界面
                ActivityNavigator.openAddRepaymentTransaction(RepaymentListActivity.this, TransactionSubtype.TRANSFER_BORROWING, -1, -1);
            } else if (type == TransferType.LENDING) {
                //打开添加借出的界面
                ActivityNavigator.openAddRepaymentTransaction(RepaymentListActivity.this, TransactionSubtype.TRANSFER_LENDING, -1, -1);
            } else if (type == TransferType.REIMBURSEMENT) {
                //显示AA名称的输入框
                showReimbursementForm();
            }
        } else if (blenderId > 0) {
            // The popup is placed so its right edge sits one margin from the right side of the
            // screen when the title view starts at the left edge; for example, with a width of
            // 1080px and a margin of 16px, x = 0.45*1080-16 = 470 and the width becomes 0.55*1080
            // = 594, so the popup ends at 1064, 16px from the edge; the negative y offset pulls it
            // up over the title bar.
            int margin = DensityUtils.dpToPx(getApplicationContext(), 8);
            double width = getResources().getDisplayMetrics().widthPixels;
            transferPopup.show(getTitleView(), (int) (0.45f * width - margin), -getTitleView().getHeight() + margin);
            PopupWindow popupWindow = transferPopup.getPopupWindow();
            popupWindow.update((int) (0.55f * width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    //刷新空数据界面
    private void refreshEmptyState() {
        // The adapter is only notified in the non-empty branch, because when the list is empty the
        // RecyclerView is hidden.
        if (repayments.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }


    //从保存的bundle或者通过intent获取数据
    private void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // -1 marks an absent type or group id, matching onSaveInstanceState, which writes only
            // the values that are set.
            int typeValue = savedInstanceState.getInt("type", -1);
            type = typeValue != -1 ? TransferType.fromValue(typeValue) : null;
            blenderId = savedInstanceState.getLong("blenderId", -1);
        } else {
            int typeValue = getIntent().getIntExtra("type", -1);
            type = typeValue != -1 ? TransferType.fromValue(typeValue) : null;
            blenderId = getIntent().getLongExtra("blenderId", -1);
        }

        // Failing here, before initViews runs, stops the screen from opening with no filter; both
        // initViews and onDataRefreshed depend on one of the two being set.
        if (type == null && blenderId <= 0) {
            throw new IllegalArgumentException("blenderId must>0 or type!=null.");
        }

        // The currency symbol is read by the adapter when it formats each remaining amount.
        accountSettings = Currencies.getCurrency(getApplicationContext(), getAccountBook().currencyCode);
    }

    //创建AA，返回创建好的transfer
    private Transfer createReimbursement(String name) {
        SQLiteDatabase database = getMainDatabase();

        // The new REIMBURSEMENT record takes its id from RepaymentDao.newId and is stored at once,
        // before its detail screen opens.
        Transfer reimbursement = new Transfer(RepaymentDao.newId(database), name, TransferType.REIMBURSEMENT, -1);
        RepaymentDao.insert(database, reimbursement);

        return reimbursement;
    }

    //处理数据刷新的回调
    @Override
    public void onDataRefreshed() {
        // The list is cleared first, so a null or empty DAO result leaves it empty and
        // refreshEmptyState then shows the empty label.
        super.onDataRefreshed();
        repayments.clear();

        List<Transfer> repaymentList = null;

        // As in initViews, type mode wins over group mode when both are set.
        if (type != null) {
            repaymentList = RepaymentDao.getVisibleByType(getMainDatabase(), type);
        } else if (blenderId > 0) {
            repaymentList = RepaymentDao.getVisibleByBlenderId(getMainDatabase(), blenderId);
        }

        if (repaymentList != null && !repaymentList.isEmpty()) {
            repayments.addAll(repaymentList);
        }

        refreshEmptyState();
    }

    //显示AA的表单名称输入框
    public void showReimbursementForm() {
        // Dismissing the previous dialog keeps repeated add taps from stacking several name
        // dialogs.
        if (reimbursementDialog != null) {
            reimbursementDialog.dismiss();
        }
        reimbursementDialog = new EditDialog(this, true);
        reimbursementDialog.setTitle(R.string.repayment_add_reimbursement_form);
        reimbursementDialog.setHint(R.string.repayment_input_reimbursement_form_name_hint);
        // Form names are capped at 64 characters.
        reimbursementDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        reimbursementDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //先判断名称是否有效
                String name = reimbursementDialog.getText();
                // An empty name shows the hint as a toast and returns without dismissing the
                // dialog, so the user can type again.
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.repayment_input_reimbursement_form_name_hint);
                    return;
                }
                reimbursementDialog.dismiss();

                //创建AA
                Transfer reimbursement = createReimbursement(name);
                if (reimbursement != null) {
                    //打开AA详情界面
                    ActivityNavigator.openRepaymentDetail(RepaymentListActivity.this, reimbursement.id);
                }
            }
        });
        reimbursementDialog.show();
    }


    //========================================= 下面是生命周期 ====================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repayment_list);

        // readArguments must run before initViews, which reads type and blenderId; it also sets
        // accountSettings, which the adapter uses when binding rows.
        readArguments(savedInstanceState);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing in onDestroy stops an open name dialog from outliving the activity's window.
        if (reimbursementDialog != null) {
            reimbursementDialog.dismiss();
            reimbursementDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the values that are set are written; readArguments supplies -1 for whichever key is
        // missing.
        if (type != null) {
            outState.putInt("type", type.value);
        }

        if (blenderId > 0) {
            outState.putLong("blenderId", blenderId);
        }
    }


    //=================================== 下面是列表界面的适配器 =====================================

    private class RecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // One slot beyond the records holds the footer; when there are no records the count is
            // 0, so the footer is hidden too.
            return repayments == null || repayments.isEmpty() ? 0 : repayments.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 marks the footer at index repayments.size(); every earlier position is a
            // record row of type 1.
            return position == repayments.size() ? 2 : 1;//footer or item
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) { // footer
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_list_footer_16_18_12sp, parent, false);
                return new FooterViewHolder(view);
            }

            View view = LayoutInflater.from(RepaymentListActivity.this).inflate(R.layout.repayment_list_item, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == 2) { // footer
                FooterViewHolder footerHolder = (FooterViewHolder) holder;
                footerHolder.hintTv.setText(R.string.com_drag_hint);
                return;
            }

            if (viewType == 1) {//item
                final RecordViewHolder recordViewHolder = (RecordViewHolder) holder;
                final Transfer transfer = repayments.get(position);

                // The circle background is reset on every bind because settled rows replace it,
                // and holders are reused.
                recordViewHolder.iconIv.setBackgroundResource(R.drawable.app_shape_circle_blue);
                // Borrowing rows show a plus icon, and lending and AA rows show a minus icon.
                if (transfer.type == TransferType.BORROWING) {
                    recordViewHolder.iconIv.setImageResource(R.drawable.ic_add_black_24dp);
                } else if (transfer.type == TransferType.LENDING || transfer.type == TransferType.REIMBURSEMENT) {
                    recordViewHolder.iconIv.setImageResource(R.drawable.ic_remove_black_24dp);
                }

                if (transfer.type == TransferType.BORROWING) {
                    // A negative remaining amount means more than the debt was paid back or
                    // received, and the label changes to match; for example, a borrowing with
                    // remaining -50 shows the overpaid label together with an amount of 50, since
                    // the amount is shown as an absolute value.
                    if (transfer.remaining >= 0) {
                        recordViewHolder.remainingTv.setText(R.string.repayment_remaining_payable);
                    } else {
                        recordViewHolder.remainingTv.setText(R.string.repayment_repayment_over);
                    }
                } else {
                    if (transfer.remaining >= 0) {
                        recordViewHolder.remainingTv.setText(R.string.repayment_remaining_receivable);
                    } else {
                        recordViewHolder.remainingTv.setText(R.string.repayment_receipt_over);
                    }
                }

                recordViewHolder.nameTv.setText(transfer.name);
                recordViewHolder.dateTv.setText(FormatUtils.formatDateWithLocale(getApplicationContext(), transfer.createTime));

                // Settled records show a "settled" label in place of the amount.
                if (transfer.settled) {
                    recordViewHolder.amountTv.setText(R.string.repayment_settled);
                } else {
                    recordViewHolder.amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), Math.abs(transfer.remaining), 2, accountSettings.symbol));
                }

                // Both branches set the colors because a reused holder may still carry the
                // disabled colors of a settled row.
                if (transfer.settled) {
                    recordViewHolder.iconIv.setBackgroundResource(R.drawable.skin_content_foreground_secondary_circle);
                    recordViewHolder.nameTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                    recordViewHolder.amountTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                } else {
                    recordViewHolder.nameTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                    recordViewHolder.amountTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                }

                // The click opens the detail screen for the record this row was bound to, which
                // the final transfer variable keeps.
                recordViewHolder.itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        ActivityNavigator.openRepaymentDetail(RepaymentListActivity.this, transfer.id);
                    }
                });
            }
        }

    }


    //尾部
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView hintTv;

        /**
         * Horizontal padding of 16dp is set on the footer hint here, once for each inflated
         * footer.
         */
        private FooterViewHolder(View itemView) {
            super(itemView);
            hintTv = itemView.findViewById(R.id.hint_tv);
            int padding = DensityUtils.dpToPx(getApplicationContext(), 16);
            hintTv.setPadding(padding, 0, padding, 0);
        }
    }

    //普通的item
    private class RecordViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconIv;
        private TextView nameTv;
        private TextView dateTv;
        private TextView amountTv;
        private TextView remainingTv;

        private RecordViewHolder(View itemView) {
            super(itemView);
            iconIv = itemView.findViewById(R.id.icon_iv);
            // A white tint is applied to the icon, drawn over the colored circle background set at
            // bind time.
            iconIv.setColorFilter(getResources().getColor(R.color.white));
            nameTv = itemView.findViewById(R.id.name_tv);
            dateTv = itemView.findViewById(R.id.date_tv);
            amountTv = itemView.findViewById(R.id.amount_tv);
            remainingTv = itemView.findViewById(R.id.remaining_tv);
        }
    }

    //拖动排序的回调
    private class DragSortCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isItemViewSwipeEnabled() {
            // Swiping is off, so only vertical drags change the list and onSwiped is never needed.
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The footer gets no movement flags, so it cannot be picked up.
            if (viewHolder.getItemViewType() == 2)
                return makeMovementFlags(0, 0);

            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder fromHolder, RecyclerView.ViewHolder toHolder) {
            // A record cannot be dropped onto the footer, because its view type differs.
            if (fromHolder.getItemViewType() != toHolder.getItemViewType())
                return false;

            if (repayments == null || repayments.isEmpty())
                return false;

            int fromPosition = fromHolder.getAdapterPosition();
            int toPosition = toHolder.getAdapterPosition();
            // Targets outside the record range report the move as handled without changing any
            // data.
            if (fromPosition >= repayments.size() || toPosition >= repayments.size())
                return true;

            Transfer fromTransfer = repayments.get(fromPosition);
            Transfer toTransfer = repayments.get(toPosition);
            if (fromTransfer == null || toTransfer == null)
                return true;

            // The two records swap their createTimeSeconds values, both are written back, and the
            // account book is marked as changed.
            int temp = fromTransfer.createTimeSeconds;
            fromTransfer.createTimeSeconds = toTransfer.createTimeSeconds;
            toTransfer.createTimeSeconds = temp;

            RepaymentDao.update(getMainDatabase(), fromTransfer);
            RepaymentDao.update(getMainDatabase(), toTransfer);
            getAccountManager().markCurrentAccountBookChanged(true);

            // The in-memory list is swapped to match the database, and the adapter is told about
            // the move so the row animates into place.
            Collections.swap(repayments, fromPosition, toPosition);
            adapter.notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        /**
         * Left empty because isItemViewSwipeEnabled returns false.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }

    }


    //list item的间隔器
    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // The last adapter position is the footer, which gets no bottom gap; every record row
            // gets card_padding below it.
            int position = parent.getChildAdapterPosition(view);
            int count = adapter.getItemCount();

            if (position == count - 1) {//footer
                outRect.set(0, 0, 0, 0);
                return;
            }

            outRect.set(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.card_padding));
        }
    }

}

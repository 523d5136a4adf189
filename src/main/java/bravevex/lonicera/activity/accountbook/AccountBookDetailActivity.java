/*
 * Shows one account book's figures and members, and lets the user edit its settings, manage
 * members, export or import transactions, and reset or delete the book. On each data refresh,
 * LoadTask reads totals and counts off the UI thread into an AccountBookSummary, and updateViews
 * then renders them. Members come from the local member database, and are refreshed from the
 * server first when the book is online and the user is logged in. Reset and delete ask for
 * confirmation. For online books they also check network and login, may ask for the login
 * password, and send a server request before changing anything locally. Settings changes go
 * through updateAccountBook, which saves them locally for offline books and on the server first
 * for online ones.
 */
package bravevex.lonicera.activity.accountbook;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.network.BackgroundTask;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.fs.FileListFragment;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.data.SqliteDbUtils;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.accountbook.chunk.BookChunkDao;
import bravevex.lonicera.database.AccountBookInitializer;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.BlenderDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.CycleTransactionDao;
import bravevex.lonicera.database.MerchantDao;
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.database.SyncManager;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionExporter;
import bravevex.lonicera.accountbook.member.BookMember;
import bravevex.lonicera.accountbook.member.BookMemberDao;
import bravevex.lonicera.accountbook.member.MemberRole;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.accountbook.DeleteAccountBookRequest;
import bravevex.lonicera.accountbook.UpdateAccountBookRequest;
import bravevex.lonicera.request.chunk.ChunkClearRequest;
import bravevex.lonicera.request.document.CloudImageUtils;
import bravevex.lonicera.member.GetAccountBookMembersRequest;
import bravevex.lonicera.member.QuitAccountBookRequest;
import bravevex.lonicera.member.RemoveMemberRequest;
import bravevex.lonicera.member.UpdateMemberRoleRequest;
import bravevex.lonicera.user.AuthPasswordRequest;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.android.sdk.image.ImageLoader;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.util2.Validator;
import bravevex.lonicera.widget.CircleImageView;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 账本详情：显示统计数据与成员，并可导出、导入、重置或删除账本
 */
public class AccountBookDetailActivity extends TitleActivity {
    /**
     * Latest loaded snapshot of the book and its totals. It is null until the first LoadTask
     * finishes, and only LoadTask.onPostExecute and updateAccountBook assign to it. updateViews
     * and updatePeriodStartViews return quietly while it or its book is null.
     */
    AccountBookSummary summary;
    /**
     * deleteDialog and resetDialog are built once and then reused. Their click handlers read
     * summary.book when clicked, so a reused dialog acts on the current snapshot. The member,
     * period and password dialogs below are rebuilt on every opening, and any previous one is
     * dismissed first.
     */
    private ConfirmDialog2 deleteDialog;
    private ConfirmDialog2 resetDialog;
    /**
     * Created in onCreate and fed permission results from onRequestPermissionsResult. The export
     * and import buttons go through it, so their callbacks run only after the storage permission
     * answer arrives.
     */
    private PermissionRequester permissionHelper;
    private ListDialog2 memberMenuDialog;
    private ListDialog2 weekStartDialog;
    private ListDialog2 monthStartDialog;
    private ListDialog2 yearStartDialog;
    private ConfirmDialog2 memberActionDialog;
    private EditDialog passwordDialog;
    private ImageView coverImage;
    private TextView descriptionTv;
    private TextView tagTv;
    private TextView totalAssetsTv;
    private TextView totalExpendTv;
    private TextView totalIncomeTv;
    private LinearLayout memberLayout;
    private LinearView memberList;
    private LinearView dataList;
    private LinearLayout cycleLayout;
    private TextView cycleTv;
    private LinearLayout borrowingLayout;
    private TextView borrowingTv;
    private TextView borrowingLeftTv;
    private LinearLayout lendingLayout;
    private TextView lendingTv;
    private TextView lendingLeftTv;
    private TextView blenderTv;
    private LinearLayout reimbursementLayout;
    private TextView reimbursementTv;
    private TextView reimbursementLeftTv;
    private LinearLayout weekStartLayout;
    private TextView weekStartTv;
    private LinearLayout monthStartLayout;
    private TextView monthStartTv;
    private LinearLayout yearStartLayout;
    private TextView yearStartTv;
    private TextView exportTv;
    private TextView importTv;
    private TextView resetTv;
    private TextView deleteTv;
    /**
     * Backing list for memberAdapter. loadMembers clears and refills it in place, so the adapter
     * keeps the same list instance.
     */
    private List<BookMember> members = new ArrayList<>();
    private MemberAdapter memberAdapter = new MemberAdapter();
    /**
     * Backing list for dataItemAdapter. updateViews rebuilds it with five rows on every refresh.
     */
    private List<DataItem> dataItems = new ArrayList<>();
    private DataItemAdapter dataItemAdapter = new DataItemAdapter();

    /**
     * Refreshes the member list, reaching the server only when the current book is online and the
     * user is logged in. Otherwise it reads the local table straight away. Every path that ends
     * well calls loadMembers, which is what actually fills the visible list.
     */
    private void syncMembers() {
        final AccountBook accountBook = getAccountBook();
        if (!accountBook.online || !getSettings().isLoggedIn()) {
            loadMembers();
            return;
        }

        // The request carries the user id, the session token and the book id, the last one passed
        // through encryptValue.
        GetAccountBookMembersRequest request = new GetAccountBookMembersRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.encryptValue(accountBook.id);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
            }

            @Override
            protected void onErrorCode(int errorCode) {
                // After the base handling, a no-network error gets an extra hint toast. The list
                // then falls back to whatever is stored locally, so the section still shows the
                // last known members.
                super.onErrorCode(errorCode);
                if (errorCode == R.string.app_no_network) {
                    showToast(R.string.accountbook_sync_member_need_network);
                }
                loadMembers();
            }

            @Override
            protected void onSuccess(int statusCode, List<BookMember> members) {
                // A non-200 status returns without touching the table or the list, so the members
                // on screen stay as they were.
                if (statusCode != 200) {
                    return;
                }
                SQLiteDatabase db = getDefaultMemberDatabase();
                // The delete and insert run in one transaction, so readers never see the book with
                // its members half replaced. If insertAll throws, endTransaction without
                // setTransactionSuccessful rolls back and the old rows stay. An empty or null
                // server list leaves the book with no stored members.
                db.beginTransaction();
                try {
                    BookMemberDao.deleteByBookId(db, accountBook.id);
                    if (members != null && !members.isEmpty()) {
                        BookMemberDao.insertAll(db, members);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                loadMembers();
            }
        }.setSilent(true));
        Transport.enqueue(request);
    }

    private void initView() {
        // Sets up the title bar with edit and switch-book buttons, then binds every view and click
        // handler. It must run after setContentView, because it looks views up by id.
        setBackEnabled(false);
        ImageView editButton = addActionButton(R.drawable.ic_action_edit, 0, null, getString(R.string.com_edit));
        editButton.setPadding(DensityUtils.dpToPx(this, 12.0F), 0, DensityUtils.dpToPx(this, 12.0F), 0);
        editButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing needs at least the MANAGER role. When the check fails, nothing opens.
                if (!checkPermission(MemberRole.MANAGER, true)) {
                    return;
                }
                ActivityNavigator.openAccountBookEdit(AccountBookDetailActivity.this, getAccountBook().id);
            }
        });
        ImageView changeButton = addActionButton(R.drawable.ic_change_black_24dp, 0, null,
                getString(R.string.accountbook_change));
        changeButton.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        changeButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        // The book-list button is throttled to 500 ms, so a double tap does not open the list
        // twice.
        changeButton.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openAccountBookList(AccountBookDetailActivity.this);
            }
        });

        coverImage = (ImageView) findViewById(R.id.cover_iv);
        // The cover height follows the screen width. Take the width minus 57dp, divide by 1.8, and
        // add 32dp. For example, at 1080px wide with 57dp = 171px and 32dp = 96px, (1080 - 171) /
        // 1.8 + 96 = 505 + 96 = 601px.
        int coverHeight = (int) ((getResources().getDisplayMetrics().widthPixels
                - DensityUtils.dpToPx(getApplicationContext(), 57.0F)) / 1.8F
                + DensityUtils.dpToPx(getApplicationContext(), 32.0F));
        coverImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, coverHeight));
        descriptionTv = (TextView) findViewById(R.id.description_tv);
        tagTv = (TextView) findViewById(R.id.tag_tv);
        totalAssetsTv = (TextView) findViewById(R.id.total_assets_tv);
        totalExpendTv = (TextView) findViewById(R.id.total_expend_tv);
        totalIncomeTv = (TextView) findViewById(R.id.total_income_tv);
        exportTv = (TextView) findViewById(R.id.export_tv);
        importTv = (TextView) findViewById(R.id.import_tv);
        resetTv = (TextView) findViewById(R.id.reset_tv);

        memberLayout = (LinearLayout) findViewById(R.id.member_ll);
        memberList = (LinearView) findViewById(R.id.member_lv);
        memberList.setAdapter(memberAdapter);
        // The member and data lists get 1px dividers inset 16dp on each side, set through the
        // LinearView divider calls.
        LinearLayout.LayoutParams memberDividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        memberDividerParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        memberDividerParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        memberList.setDividerResource(R.color.skin_content_divider);
        memberList.setDividerLayoutParams(memberDividerParams);
        memberList.setDividerEnabled(true);

        dataList = (LinearView) findViewById(R.id.data_view_lv);
        dataList.setAdapter(dataItemAdapter);
        LinearLayout.LayoutParams dataDividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dataDividerParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        dataDividerParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        dataList.setDividerResource(R.color.skin_content_divider);
        dataList.setDividerLayoutParams(dataDividerParams);
        dataList.setDividerEnabled(true);

        cycleLayout = (LinearLayout) findViewById(R.id.cycle_ll);
        cycleLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openCycleTransaction(AccountBookDetailActivity.this);
            }
        });
        cycleTv = (TextView) findViewById(R.id.cycle_tv);
        borrowingLayout = (LinearLayout) findViewById(R.id.borrowing_ll);
        borrowingLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The borrowing, lending and reimbursement rows each open the repayment list
                // filtered by their transfer type, passing -1L as the last argument.
                ActivityNavigator.openRepaymentList(AccountBookDetailActivity.this, Transfer.TransferType.BORROWING, -1L);
            }
        });
        borrowingTv = (TextView) findViewById(R.id.borrowing_tv);
        borrowingLeftTv = (TextView) findViewById(R.id.borrowing_left_tv);
        lendingLayout = (LinearLayout) findViewById(R.id.lending_ll);
        lendingLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openRepaymentList(AccountBookDetailActivity.this, Transfer.TransferType.LENDING, -1L);
            }
        });
        lendingTv = (TextView) findViewById(R.id.lending_tv);
        lendingLeftTv = (TextView) findViewById(R.id.lending_left_tv);
        reimbursementLayout = (LinearLayout) findViewById(R.id.reimbursement_ll);
        reimbursementLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openRepaymentList(AccountBookDetailActivity.this, Transfer.TransferType.REIMBURSEMENT,
                        -1L);
            }
        });
        reimbursementTv = (TextView) findViewById(R.id.reimbursement_tv);
        reimbursementLeftTv = (TextView) findViewById(R.id.reimbursement_left_tv);
        blenderTv = (TextView) findViewById(R.id.blender_tv);
        ((LinearLayout) findViewById(R.id.blender_ll)).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openBlenderList(AccountBookDetailActivity.this);
            }
        });

        weekStartLayout = (LinearLayout) findViewById(R.id.week_start_ll);
        weekStartTv = (TextView) findViewById(R.id.week_start_tv);
        monthStartLayout = (LinearLayout) findViewById(R.id.month_start_ll);
        monthStartTv = (TextView) findViewById(R.id.month_start_tv);
        yearStartLayout = (LinearLayout) findViewById(R.id.year_start_ll);
        yearStartTv = (TextView) findViewById(R.id.year_start_tv);
        // The week, month and year start rows each require the MANAGER role before their picker
        // opens.
        weekStartLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!checkPermission(MemberRole.MANAGER, true)) {
                    return;
                }
                showWeekStartDialog();
            }
        });
        monthStartLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!checkPermission(MemberRole.MANAGER, true)) {
                    return;
                }
                showMonthStartDialog();
            }
        });
        yearStartLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!checkPermission(MemberRole.MANAGER, true)) {
                    return;
                }
                showYearStartDialog();
            }
        });

        exportTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export asks for read and write external storage. Only on grant does it open the
                // directory chooser, and the export itself runs later in onActivityResult.
                permissionHelper.requestWithCallback(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionRequester.Callback() {
                    @Override
                    public void onGranted() {
                        selectExportDirectory();
                    }

                    @Override
                    public void onDenied() {
                        showToast(R.string.com_lack_storage_permission);
                    }
                });
            }
        });
        importTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionHelper.requestWithCallback(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionRequester.Callback() {
                    @Override
                    public void onGranted() {
                        ActivityNavigator.openImport(AccountBookDetailActivity.this);
                    }

                    @Override
                    public void onDenied() {
                        showToast(R.string.com_lack_storage_permission);
                    }
                });
            }
        });
        resetTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Reset checks the role against summary.book, while the edit button checks it
                // through the one-argument overload.
                if (!checkPermission(summary.book, MemberRole.MANAGER, true)) {
                    return;
                }
                showResetDialog();
            }
        });
        deleteTv = (TextView) findViewById(R.id.delete_tv);
        // Delete does no role check here. The role decides later, in deleteOrQuitRemote, whether
        // the server deletes the book or only removes this user.
        deleteTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showDeleteDialog();
            }
        });
    }

    private void selectExportDirectory() {
        // Resets the static fileFilter on FileListFragment before launching the directory chooser.
        // Request code 101 is what onActivityResult matches to start the CSV export.
        FileListFragment.fileFilter = null;
        ActivityNavigator.openFileChooserForResult(this, getResources().getString(R.string.export_title),
                FileType.DIRECTORY, null, 101);
    }

    private void updateViews() {
        // Does nothing until LoadTask has produced a summary with a book.
        if (summary == null || summary.book == null) {
            return;
        }
        setTitleText(summary.book.name);
        String currencySymbol = Currencies.getCurrency(getApplicationContext(), summary.book.currencyCode).symbol;
        // The cycle, repayment and blender figures are read here straight from the main database,
        // on the calling thread, rather than in LoadTask.
        cycleTv.setText(getString(R.string.com_number_of_bi, CycleTransactionDao.count(getMainDatabase())));
        ImageLoader.displayFile(summary.book.getCoverPath(this), coverImage, null);

        // Each repayment total is shown as an absolute value with 2 decimals, and its sign picks
        // the caption. For example, a borrowing total of -50.0 shows as 50.00 with the
        // repayment-over caption, while 0.0 or more shows the remaining-payable caption. Lending
        // and reimbursement work the same way with receivable captions.
        double borrowing = RepaymentDao.getUnfinishedLeftAmount(getMainDatabase(), Transfer.TransferType.BORROWING);
        double lending = RepaymentDao.getUnfinishedLeftAmount(getMainDatabase(), Transfer.TransferType.LENDING);
        double reimbursement = RepaymentDao.getUnfinishedLeftAmount(getMainDatabase(), Transfer.TransferType.REIMBURSEMENT);
        borrowingTv.setText(FormatUtils.formatCurrency(getApplicationContext(), Math.abs(borrowing), 2, currencySymbol));
        lendingTv.setText(FormatUtils.formatCurrency(getApplicationContext(), Math.abs(lending), 2, currencySymbol));
        reimbursementTv.setText(FormatUtils.formatCurrency(getApplicationContext(), Math.abs(reimbursement), 2,
                currencySymbol));
        if (borrowing >= 0.0) {
            borrowingLeftTv.setText(R.string.repayment_remaining_payable);
        } else {
            borrowingLeftTv.setText(R.string.repayment_repayment_over);
        }
        if (lending >= 0.0) {
            lendingLeftTv.setText(R.string.repayment_remaining_receivable);
        } else {
            lendingLeftTv.setText(R.string.repayment_receipt_over);
        }
        if (reimbursement >= 0.0) {
            reimbursementLeftTv.setText(R.string.repayment_remaining_receivable);
        } else {
            reimbursementLeftTv.setText(R.string.repayment_receipt_over);
        }

        int blenderCount = BlenderDao.count(getMainDatabase());
        blenderTv.setText(getString(R.string.app_people_count, blenderCount));
        descriptionTv.setText(summary.book.description);

        String createTime = FormatUtils.formatDateWithLocale(getApplicationContext(), summary.book.createTime);
        // The tag line joins four parts with two spaces: creation date, online or offline, the
        // book type's display name, and the currency's local name.
        String tag = createTime + "  "
                + getString(summary.book.online ? R.string.accountbook_online : R.string.accountbook_offline)
                + "  " + summary.book.type.getDisplayName(getApplicationContext());
        tag = tag + "  " + Currencies.getCurrency(getApplicationContext(), summary.book.currencyCode)
                .getLocalName(getApplicationContext());
        tagTv.setText(tag);

        // The three headline totals are formatted with 0 decimals, unlike the 2-decimal repayment
        // figures above.
        totalAssetsTv.setText(FormatUtils.formatCurrency(getApplicationContext(), summary.totalAssets, 0, currencySymbol));
        totalExpendTv.setText(FormatUtils.formatCurrency(getApplicationContext(), summary.totalExpense, 0,
                currencySymbol));
        totalIncomeTv.setText(FormatUtils.formatCurrency(getApplicationContext(), summary.totalIncome, 0, currencySymbol));

        // The data rows are cleared and rebuilt in a fixed order: transactions, projects,
        // categories, merchants, tags. Each row gets a count text and a click handler that opens
        // the matching screen.
        dataItems.clear();
        dataItems.add(new DataItem(getString(R.string.app_transaction),
                getString(R.string.com_number_of_bi, summary.transactionCount),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The transactions row opens with a filter whose only field set is its
                        // label, the all-transactions text.
                        TransactionFilter filter = new TransactionFilter();
                        filter.label = getString(R.string.app_all_transactions);
                        ActivityNavigator.openTransactions(AccountBookDetailActivity.this, filter);
                    }
                }));
        dataItems.add(new DataItem(getString(R.string.app_project),
                getString(R.string.com_number_of_ge, summary.projectCount),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openProject(AccountBookDetailActivity.this);
                    }
                }));
        dataItems.add(new DataItem(getString(R.string.app_category),
                getString(R.string.com_number_of_ge, summary.categoryCount),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openCategoryManage(AccountBookDetailActivity.this);
                    }
                }));
        dataItems.add(new DataItem(getString(R.string.app_merchant),
                getString(R.string.com_number_of_ge, summary.merchantCount),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openMerchant(AccountBookDetailActivity.this);
                    }
                }));
        dataItems.add(new DataItem(getString(R.string.app_label),
                getString(R.string.com_number_of_ge, summary.tagCount),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openTag(AccountBookDetailActivity.this);
                    }
                }));
        // The adapter is notified only after all five rows are added. The period-start texts are
        // refreshed at the end from the same summary.
        dataItemAdapter.notifyDataSetChanged();
        updatePeriodStartViews();
    }

    /**
     * Reads this book's members from the local member database. For each one it looks up the
     * latest sync time from the book's ledger database, sorts the list newest first, and shows or
     * hides the member section.
     */
    final void loadMembers() {
        members.clear();
        String bookId = getAccountBook().id;
        List<BookMember> list = BookMemberDao.listByBookId(getDefaultMemberDatabase(), bookId);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                BookMember member = list.get(i);
                // lastCommitTime is filled in on each member object before sorting, and
                // MemberAdapter later uses it for the recent-commit text.
                member.lastCommitTime = BookChunkDao.findLatestSyncTimeForUser(getLedgerDatabaseByName(bookId), member.memberId,
                        bookId);
            }
            // 最近提交的成员排在前面
            Collections.sort(list, new Comparator<BookMember>() {
                @Override
                public int compare(BookMember lhs, BookMember rhs) {
                    // The sort is descending by time. Commit times 100, 300 and 200 come out as
                    // 300, 200, 100, and equal times compare as 0.
                    if (lhs.lastCommitTime == rhs.lastCommitTime) {
                        return 0;
                    }
                    return lhs.lastCommitTime > rhs.lastCommitTime ? -1 : 1;
                }
            });
            members.addAll(list);
        }
        // With no members, the whole member section is hidden and the adapter is not notified.
        if (members != null && !members.isEmpty()) {
            memberLayout.setVisibility(View.VISIBLE);
            memberAdapter.notifyDataSetChanged();
        } else {
            memberLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The week start shows as a short weekday name, the month start as a day of the month, and the
     * year start as a month name. All three are read from summary.book, so the view only reflects
     * a change after summary.book is replaced.
     */
    final void updatePeriodStartViews() {
        if (summary != null && summary.book != null) {
            weekStartTv.setText(FormatUtils.formatShortWeekdayOf(getApplicationContext(),
                    summary.book.getWeekStartOrDefault(getApplicationContext())));
            monthStartTv.setText(FormatUtils.formatMonthDay(getApplicationContext(), summary.book.getMonthStart()));
            yearStartTv.setText(FormatUtils.formatMonthName(getApplicationContext(), summary.book.getYearStart()));
        }
    }

    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog2(this);
            deleteDialog.setMessage(R.string.accountbook_delete_alert);
            deleteDialog.setDoneTextColor(getResources().getColor(R.color.red_light));
            deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    deleteDialog.dismiss();
                    // The book count in the default database must stay above one. With one book or
                    // fewer, deletion is refused before any other check.
                    if (AccountBookDao.count(getDefaultDatabase()) <= 1) {
                        showToast(R.string.accountbook_must_keep_one);
                        return;
                    }
                    // Offline books are removed locally right away and the screen closes. Online
                    // books need network and login first.
                    if (!summary.book.online) {
                        deleteLocal(summary.book);
                        showToast(R.string.com_deleted);
                        finish();
                        return;
                    }
                    if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                        showToast(R.string.accountbook_delete_no_network);
                        return;
                    }
                    if (!getSettings().isLoggedIn()) {
                        showToast(R.string.accountbook_delete_no_login);
                        return;
                    }
                    // With no stored email there is nothing to authenticate a password against, so
                    // the remote delete or quit goes ahead directly. Otherwise the password dialog
                    // runs first, with action 20.
                    if (TextUtils.isEmpty(getSettings().getEmail())) {
                        deleteOrQuitRemote(summary.book);
                        return;
                    }
                    // 20: 密码验证后删除
                    showPasswordDialog(20);
                }
            });
        }
        deleteDialog.show();
    }

    private void showResetDialog() {
        if (resetDialog == null) {
            resetDialog = new ConfirmDialog2(this);
            resetDialog.setMessage(R.string.accountbook_reset_data_alert);
            resetDialog.setDoneTextColor(getResources().getColor(R.color.red_light));
            resetDialog.setDoneButton(R.string.com_reset, new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    resetDialog.dismiss();
                    // Offline books are cleared and reinitialised locally, and onDataRefreshed
                    // reloads the screen. Online books follow the same network, login and email
                    // checks as delete, using action 10.
                    if (!summary.book.online) {
                        clearLocalData(summary.book);
                        showToast(R.string.com_reset_completed);
                        onDataRefreshed();
                        return;
                    }
                    if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                        showToast(R.string.accountbook_reset_no_network);
                        return;
                    }
                    if (!getSettings().isLoggedIn()) {
                        showToast(R.string.accountbook_reset_no_login);
                        return;
                    }
                    if (TextUtils.isEmpty(getSettings().getEmail())) {
                        resetRemote(summary.book);
                        return;
                    }
                    // 10: 密码验证后重置
                    showPasswordDialog(10);
                }
            });
        }
        resetDialog.show();
    }

    private void showWeekStartDialog() {
        if (weekStartDialog != null) {
            weekStartDialog.dismiss();
        }
        weekStartDialog = new ListDialog2(this);
        weekStartDialog.setTitle(R.string.accountbook_week_start);
        String[] names = FormatUtils.getWeekDayNames(getApplicationContext());
        // Picking the i-th weekday stores i + 1, so the first name in the list saves 1.
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            weekStartDialog.addItem(names[i], new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The new value is set on the object returned by copy() and stamped with the
                    // current time. summary.book itself is reassigned only inside
                    // updateAccountBook, after a local save or a 200 reply.
                    AccountBook book = summary.book.copy();
                    book.setWeekStart(index + 1);
                    book.updateTime = System.currentTimeMillis();
                    updateAccountBook(book);
                }
            });
        }
        weekStartDialog.setCancelable(true);
        weekStartDialog.setCanceledOnTouchOutside(true);
        weekStartDialog.show();
    }

    private void showMonthStartDialog() {
        if (monthStartDialog != null) {
            monthStartDialog.dismiss();
        }
        monthStartDialog = new ListDialog2(this);
        monthStartDialog.setTitle(R.string.accountbook_month_start);
        String[] names = FormatUtils.getMonthDayNames(getApplicationContext());
        // Month-start days are also stored as index + 1, so the first entry saves 1.
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            monthStartDialog.addItem(names[i], new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    AccountBook book = summary.book.copy();
                    book.setMonthStart(index + 1);
                    book.updateTime = System.currentTimeMillis();
                    updateAccountBook(book);
                }
            });
        }
        monthStartDialog.setCancelable(true);
        monthStartDialog.setCanceledOnTouchOutside(true);
        monthStartDialog.show();
    }

    private void showYearStartDialog() {
        if (yearStartDialog != null) {
            yearStartDialog.dismiss();
        }
        yearStartDialog = new ListDialog2(this);
        yearStartDialog.setTitle(R.string.accountbook_year_start);
        String[] names = FormatUtils.getMonthNames(getApplicationContext());
        // Year start is stored as the bare index, unlike the week and month pickers, so the first
        // month name saves 0.
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            yearStartDialog.addItem(names[i], new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    AccountBook book = summary.book.copy();
                    book.setYearStart(index);
                    book.updateTime = System.currentTimeMillis();
                    updateAccountBook(book);
                }
            });
        }
        yearStartDialog.setCancelable(true);
        yearStartDialog.setCanceledOnTouchOutside(true);
        yearStartDialog.show();
    }

    /**
     * Checks the login password with the server, then carries out the pending action: 10 resets
     * the book and 20 deletes or quits it. Only a 200 status runs the action. 1001, 1002 and 1003
     * show the incorrect-password, locked and deleted toasts, and any other status shows the
     * unknown-error toast.
     */
    private void authPassword(String account, String password, final int action) {
        AuthPasswordRequest request = new AuthPasswordRequest();
        request.setEmail(account);
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                // onComplete always closes the loading dialog opened just before the request is
                // enqueued.
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, Void response) {
                if (statusCode == 200) {
                    if (action == 10) {
                        resetRemote(summary.book);
                    } else if (action == 20) {
                        deleteOrQuitRemote(summary.book);
                    }
                } else if (statusCode == 1001) {
                    showToast(R.string.com_password_incorrect);
                } else if (statusCode == 1002) {
                    showToast(R.string.login_erro_locked);
                } else if (statusCode == 1003) {
                    showToast(R.string.login_erro_deleted);
                } else {
                    showToast(R.string.com_unknown_error);
                }
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    private void deleteOrQuitRemote(AccountBook accountBook) {
        // The role check decides the path. A MANAGER or higher deletes the book on the server for
        // everyone, and anyone else only leaves it. The false argument is used here instead of the
        // true passed by the button handlers.
        if (checkPermission(accountBook, MemberRole.MANAGER, false)) {
            deleteOrQuitRemoteByOwner(accountBook);
        } else {
            deleteOrQuitRemoteByMember(accountBook);
        }
    }

    private void showMemberMenu(final BookMember member) {
        if (memberMenuDialog != null) {
            memberMenuDialog.dismiss();
        }
        memberMenuDialog = new ListDialog2(this);
        memberMenuDialog.setTitle(member.getMemberName());
        // The menu entries come from a string array resource. Index 0 makes the member a MEMBER, 1
        // makes them an OBSERVER and 2 removes them; any further entry does nothing.
        String[] menus = getResources().getStringArray(R.array.accountbook_member_operate_menus);
        for (int i = 0; i < menus.length; i++) {
            final int index = i;
            memberMenuDialog.addItem(menus[i], new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (index == 0) {
                        showMemberActionDialog(member, 0, MemberRole.MEMBER);
                    } else if (index == 1) {
                        showMemberActionDialog(member, 1, MemberRole.OBSERVER);
                    } else if (index == 2) {
                        showMemberActionDialog(member, 2, null);
                    }
                }
            });
        }
        memberMenuDialog.setCancelable(true);
        memberMenuDialog.setCanceledOnTouchOutside(true);
        memberMenuDialog.show();
    }

    /**
     * action: 0 设为成员，1 设为观察者，2 移除成员
     */
    private void showMemberActionDialog(final BookMember member, final int action, MemberRole role) {
        if (memberActionDialog != null) {
            memberActionDialog.dismiss();
        }
        memberActionDialog = new ConfirmDialog2(this);
        // For removal, role is null and is never read. The message then uses the member's name and
        // email, while role changes use the name and role label.
        if (action == 2) {
            memberActionDialog.setMessage(getString(R.string.accountbook_member_remove_alert,
                    member.getMemberName(), member.memberEmail));
        } else {
            memberActionDialog.setMessage(getString(R.string.accountbook_member_role_update_alert,
                    member.getMemberName(), role.getLabel(getApplicationContext())));
        }
        if (action == 2) {
            memberActionDialog.setDoneTextColor(getResources().getColor(R.color.red_light));
            memberActionDialog.setDoneText(R.string.app_remove);
        } else {
            memberActionDialog.setDoneText(R.string.app_ok);
        }
        memberActionDialog.setDoneListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                memberActionDialog.dismiss();
                // The confirm button repeats the action-to-role mapping from showMemberMenu
                // instead of using the role parameter.
                if (action == 0) {
                    updateMemberRole(member, MemberRole.MEMBER);
                } else if (action == 1) {
                    updateMemberRole(member, MemberRole.OBSERVER);
                } else if (action == 2) {
                    removeMember(member);
                }
            }
        });
        memberActionDialog.show();
    }

    /**
     * Sends the new role for one member of the member's book. On 200 it writes the role into the
     * local member row and reloads the list.
     */
    private void updateMemberRole(final BookMember member, final MemberRole role) {
        UpdateMemberRoleRequest request = new UpdateMemberRoleRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.encryptValue(member.bookId);
        request.setMemberId(member.memberId);
        request.setRole(role);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, Void response) {
                // member.role is changed only after the server accepts. On any other status the
                // local row and list stay as they were.
                if (statusCode == 200) {
                    member.role = role;
                    BookMemberDao.update(getDefaultMemberDatabase(), member);
                    showToast(getString(R.string.accountbook_member_role_update_success, member.getMemberName(),
                            role.getLabel(getApplicationContext())));
                    loadMembers();
                    return;
                }
                // 1003, 8402, 9402 and 403 show the user-deleted, book-missing, member-missing and
                // not-allowed toasts respectively. Any other status shows the unknown-error toast.
                if (statusCode == 1003) {
                    showToast(R.string.user_delete);
                    return;
                }
                if (statusCode == 8402) {
                    showToast(R.string.accountbook_not_exists);
                    return;
                }
                if (statusCode == 9402) {
                    showToast(R.string.accountbook_member_not_exists);
                    return;
                }
                if (statusCode == 403) {
                    showToast(R.string.app_not_allowed);
                    return;
                }
                showToast(R.string.com_unknown_error);
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Removes the book row from the default database and its member rows from the member database.
     * It leaves the book's own data databases in place.
     */
    private void deleteLocal(AccountBook accountBook) {
        AccountBookDao.deleteById(getDefaultDatabase(), accountBook.id);
        BookMemberDao.deleteByBookId(getDefaultMemberDatabase(), accountBook.id);
    }

    /**
     * The server is sent member.memberId, but the local delete on success uses member.id, the
     * stored row's key.
     */
    private void removeMember(final BookMember member) {
        RemoveMemberRequest request = new RemoveMemberRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.encryptValue(member.bookId);
        request.setMemberId(member.memberId);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, Void response) {
                if (statusCode == 200) {
                    BookMemberDao.deleteById(getDefaultMemberDatabase(), member.id);
                    showToast(getString(R.string.accountbook_member_remove_success, member.getMemberName()));
                    loadMembers();
                    return;
                }
                // The failure statuses map to the same toasts as in updateMemberRole.
                if (statusCode == 1003) {
                    showToast(R.string.user_delete);
                    return;
                }
                if (statusCode == 8402) {
                    showToast(R.string.accountbook_not_exists);
                    return;
                }
                if (statusCode == 9402) {
                    showToast(R.string.accountbook_member_not_exists);
                    return;
                }
                if (statusCode == 403) {
                    showToast(R.string.app_not_allowed);
                    return;
                }
                showToast(R.string.com_unknown_error);
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Empties every table in the four databases tied to the book, then seeds them again. The clear
     * has to come first, or it would wipe the freshly imported initial data.
     */
    private void clearLocalData(AccountBook accountBook) {
        SqliteDbUtils.clearAllTables(getDatabase(accountBook.id));
        SqliteDbUtils.clearAllTables(getLedgerDatabaseByName(accountBook.id));
        SqliteDbUtils.clearAllTables(getDatabasePool().getCurrentDatabase(accountBook.id));
        SqliteDbUtils.clearAllTables(getNamedArchiveDatabase(accountBook.id));
        initializeLocalData(accountBook);
    }

    /**
     * Imports the book's initial data into its database, then runs SyncManager.syncAll for the
     * current user with content type INIT.
     */
    private void initializeLocalData(AccountBook accountBook) {
        SQLiteDatabase db = getDatabase(accountBook.id);
        AccountBookInitializer.importInitialData(getApplicationContext(), accountBook, db);
        SyncManager.syncAll((LoniceraApplication) getApplication(), getSettings().getUserId(), accountBook.id,
                BookChunk.ContentType.INIT);
    }

    private void deleteOrQuitRemoteByOwner(final AccountBook accountBook) {
        DeleteAccountBookRequest deleteRequest = new DeleteAccountBookRequest();
        deleteRequest.setUserId(getSettings().getUserId());
        deleteRequest.encodeParam(getSettings().getToken());
        deleteRequest.encryptValue(accountBook.id);
        deleteRequest.setCallback(deleteRequest.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, Void response) {
                // On 200 the book's cover and logo images are deleted through CloudImageUtils, the
                // local rows are removed, and the screen closes. A 403 and any other failure only
                // show a toast.
                if (statusCode == 200) {
                    CloudImageUtils.deleteImage(getApplicationContext(), accountBook.coverId);
                    CloudImageUtils.deleteImage(getApplicationContext(), accountBook.logoId);
                    deleteLocal(accountBook);
                    showToast(R.string.com_deleted);
                    finish();
                    return;
                }
                if (statusCode == 403) {
                    showToast(R.string.app_not_allowed);
                    return;
                }
                showToast(R.string.com_unknown_error);
            }
        });
        showLoadingDialog();
        Transport.enqueue(deleteRequest);
    }

    /**
     * action: 10 重置，20 删除
     */
    private void showPasswordDialog(final int action) {
        // Builds a password entry dialog capped at 32 characters with masked input. The action
        // code is captured for authPassword, 10 for reset and 20 for delete.
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
        passwordDialog = new EditDialog(this, true);
        passwordDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        passwordDialog.getEditText().setHint(R.string.com_enter_login_password);
        passwordDialog.getEditText().setTransformationMethod(new PasswordTransformationMethod());
        passwordDialog.setTitle(R.string.com_password_authentication);
        passwordDialog.setDoneButton(R.string.com_ok, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                String password = passwordDialog.getText();
                // An empty entry and one failing Validator.isValidPassword each get their own
                // toast, and the dialog stays open. Only a passing password closes it and starts
                // the server check, using the email from settings.
                if (TextUtils.isEmpty(password)) {
                    showToast(R.string.com_enter_login_password);
                    return;
                }
                if (!Validator.isValidPassword(password)) {
                    showToast(R.string.login_input_password_hint);
                    return;
                }
                passwordDialog.dismiss();
                authPassword(getSettings().getEmail(), password, action);
            }
        });
        passwordDialog.show();
    }

    private void deleteOrQuitRemoteByMember(final AccountBook accountBook) {
        QuitAccountBookRequest quitRequest = new QuitAccountBookRequest();
        quitRequest.setUserId(getSettings().getUserId());
        quitRequest.encodeParam(getSettings().getToken());
        quitRequest.encryptValue(accountBook.id);
        quitRequest.setCallback(quitRequest.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, Void response) {
                // 200, 8402 and 9402 are all handled as a finished quit. Every one of them removes
                // the book locally and closes the screen. Of the rest, 403 shows the not-allowed
                // toast and the others the unknown-error toast.
                if (statusCode != 200 && statusCode != 8402 && statusCode != 9402) {
                    if (statusCode == 403) {
                        showToast(R.string.app_not_allowed);
                        return;
                    }
                    showToast(R.string.com_unknown_error);
                    return;
                }
                deleteLocal(accountBook);
                showToast(R.string.com_deleted);
                finish();
            }
        });
        showLoadingDialog();
        Transport.enqueue(quitRequest);
    }

    /**
     * Asks the server to clear the book's stored chunks. Only after a 200 is local data cleared
     * and reloaded, so the local book stays untouched after a failed request.
     */
    private void resetRemote(final AccountBook accountBook) {
        ChunkClearRequest request = new ChunkClearRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.encryptValue(accountBook.id);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, Void response) {
                if (statusCode == 200) {
                    clearLocalData(accountBook);
                    showToast(R.string.com_reset_completed);
                    onDataRefreshed();
                    return;
                }
                showToast(R.string.com_unknown_error);
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    private void updateAccountBook(final AccountBook accountBook) {
        // Offline books are saved locally at once. Online books are saved locally only after the
        // server returns 200. Both paths then swap in the new summary.book, update the period
        // texts and call refreshData(true).
        if (!accountBook.online) {
            AccountBookDao.update(getDefaultDatabase(), accountBook);
            if (summary != null) {
                summary.book = accountBook;
                updatePeriodStartViews();
            }
            showToast(R.string.accountbook_updated);
            refreshData(true);
            return;
        }
        UpdateAccountBookRequest request = new UpdateAccountBookRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        // The whole edited book is handed to the request through setCache. The server's
        // missing-book reply here is 402, while the member requests use 8402.
        request.setCache(accountBook);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int statusCode, Void response) {
                if (statusCode == 200) {
                    AccountBookDao.update(getDefaultDatabase(), accountBook);
                    if (summary != null) {
                        summary.book = accountBook;
                        updatePeriodStartViews();
                    }
                    showToast(R.string.accountbook_updated);
                    refreshData(true);
                    return;
                }
                if (statusCode == 402) {
                    showToast(R.string.accountbook_not_exists);
                    return;
                }
                if (statusCode == 403) {
                    showToast(R.string.app_not_allowed);
                    return;
                }
                showToast(R.string.com_unknown_error);
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    @Override
    public void onDataRefreshed() {
        // Each refresh starts a new LoadTask. summary still holds the previous snapshot at this
        // point, since the task fills it in later.
        super.onDataRefreshed();
        new LoadTask().execute();
        // Members are synced only on the first load, or when the current book's id differs
        // (ignoring case) from the one last loaded. A refresh of the same book skips the network
        // call.
        if (summary != null && summary.book != null && getAccountBook().id.equalsIgnoreCase(summary.book.id)) {
            return;
        }
        syncMembers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for request code 101 from selectExportDirectory, with RESULT_OK and an Intent
        // that carries a non-null "file" directory.
        if (resultCode == RESULT_OK && data != null && requestCode == 101) {
            final File directory = (File) data.getSerializableExtra("file");
            if (directory == null) {
                return;
            }
            Transport.executeTask(new BackgroundTask<Boolean>() {
                // The export file is named from the current date, as my_transactions_<formatted
                // date>.csv, inside the chosen directory. A second export on the same day gets the
                // same name.
                private String getFileName() {
                    return "my_transactions_"
                            + FormatUtils.formatDateWithLocale(getApplicationContext(), System.currentTimeMillis())
                            + ".csv";
                }

                @Override
                public void onPreExecute() {
                    // Transport.executeTask runs doInBackground off the UI thread, with the
                    // message dialog shown before it and replaced by a success or failure toast
                    // after it.
                    showMessageDialog(R.string.export_processing);
                }

                @Override
                public void onPostExecute(Boolean success) {
                    dismissMessageDialog();
                    if (success) {
                        showToast(R.string.export_success);
                    } else {
                        showToast(R.string.export_failed);
                    }
                }

                @Override
                public Boolean doInBackground() {
                    File file = new File(directory, getFileName());
                    // An IOException from TransactionExporter is printed and reported as failure.
                    // Other exceptions are not caught here.
                    try {
                        TransactionExporter.export(getApplicationContext(), getMainDatabase(),
                                file.getAbsolutePath());
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }, 0L);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permissionHelper is created before initView, so it is already set when any export or
        // import click reaches it.
        permissionHelper = new PermissionRequester(this);
        setContentView(R.layout.accountbook_detail);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Every dialog that was opened is dismissed here, so none outlives the activity's window.
        super.onDestroy();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (resetDialog != null) {
            resetDialog.dismiss();
        }
        if (memberMenuDialog != null) {
            memberMenuDialog.dismiss();
        }
        if (memberActionDialog != null) {
            memberActionDialog.dismiss();
        }
        if (weekStartDialog != null) {
            weekStartDialog.dismiss();
        }
        if (monthStartDialog != null) {
            monthStartDialog.dismiss();
        }
        if (yearStartDialog != null) {
            yearStartDialog.dismiss();
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission results to permissionHelper so it can call back the pending
        // export or import request.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Holds one load's worth of figures. Only LoadTask builds it, and the activity reads it
     * through the summary field.
     */
    class AccountBookSummary {
        public AccountBook book;
        public double totalAssets;
        public double totalExpense;
        public double totalIncome;
        public int transactionCount;
        public int projectCount;
        public int categoryCount;
        public int merchantCount;
        public int tagCount;

        private AccountBookSummary() {
        }
    }

    /**
     * Does the summary queries on a background thread and hands the result to summary on the UI
     * thread. onPreExecute shows the loading dialog and onPostExecute dismisses it before calling
     * updateViews.
     */
    private final class LoadTask extends AsyncTask<Void, Void, Void> {
        private AccountBookSummary result;

        @Override
        protected Void doInBackground(Void... params) {
            result = new AccountBookSummary();
            // The book row is re-read by the current book's id. Totals and counts come from the
            // main database: account balances, expense and income sums, all transactions, visible
            // projects and categories, and active merchants and tags.
            result.book = AccountBookDao.queryById(getDefaultDatabase(), getAccountBook().id);
            SQLiteDatabase db = getMainDatabase();
            result.totalAssets = AccountDao.sumBalance(db);
            result.totalExpense = TransactionDao.sumAmountByType(db, TransactionType.EXPENSE);
            result.totalIncome = TransactionDao.sumAmountByType(db, TransactionType.INCOME);
            result.transactionCount = TransactionDao.countAll(db);
            result.projectCount = ProjectDao.countVisible(db);
            result.categoryCount = CategoryDao.countVisible(db);
            result.merchantCount = MerchantDao.countActive(db);
            result.tagCount = TagDao.countActive(db);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // summary is replaced only here, on the UI thread, after the whole result is built.
            // updateViews never sees a half-filled summary.
            summary = result;
            dismissLoadingDialog();
            updateViews();
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }
    }

    /**
     * One row of the data section: a label, a count text, and the click handler attached to the
     * row view.
     */
    private class DataItem {
        public String name;
        public String value;
        public View.OnClickListener listener;

        public DataItem(String name, String value, View.OnClickListener listener) {
            this.name = name;
            this.value = value;
            this.listener = listener;
        }
    }

    private class DataItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dataItems.size();
        }

        @Override
        public Object getItem(int position) {
            return dataItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is freshly inflated and bound to its item's name, value and listener.
            View view = LayoutInflater.from(AccountBookDetailActivity.this)
                    .inflate(R.layout.accountbook_dataview_list_item, null);
            DataItem dataItem = dataItems.get(position);
            TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
            TextView valueTv = (TextView) view.findViewById(R.id.value_tv);
            nameTv.setText(dataItem.name);
            valueTv.setText(dataItem.value);
            view.setOnClickListener(dataItem.listener);
            return view;
        }
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(AccountBookDetailActivity.this)
                    .inflate(R.layout.accountbook_member_list_item, null);
            final BookMember member = members.get(position);
            CircleImageView avatarIv = (CircleImageView) view.findViewById(R.id.avatar_iv);
            TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
            TextView roleTv = (TextView) view.findViewById(R.id.role_tv);
            TextView syncTimeTv = (TextView) view.findViewById(R.id.sync_time_tv);
            // The current user's own row adds the localized "me" label after the name, compared by
            // memberId against the settings user id.
            nameTv.setText(member.memberId == getSettings().getUserId()
                    ? member.getMemberName() + " ( " + getString(R.string.app_me) + " ) "
                    : member.getMemberName());
            roleTv.setText(member.role.getLabel(getApplicationContext()));
            // A lastCommitTime of 0 or less shows the no-commit text. Larger values show a
            // relative time.
            syncTimeTv.setText(member.lastCommitTime > 0L
                    ? getResources().getString(R.string.accountbook_recent_commit_time,
                    FormatUtils.formatTimeAgo(getApplicationContext(), member.lastCommitTime))
                    : getResources().getString(R.string.accountbook_recent_commit_none));
            // A plain color placeholder is set first. Then either the avatar id is loaded into the
            // view, or the default avatar resource replaces the placeholder.
            avatarIv.setImageDrawable(new ColorDrawable(getResources()
                    .getColor(R.color.skin_image_default_background)));
            if (!TextUtils.isEmpty(member.memberAvatarId)) {
                // The avatar is loaded through the sdk ImageLoader with the app's image disk cache.
                bravevex.android.sdk.image.ImageLoader.display(AccountBookDetailActivity.this, member.memberAvatarId, avatarIv, getImageCache());
            } else {
                avatarIv.setImageResource(R.drawable.ic_avatar_default);
            }
            // Tapping a member row opens the role and removal menu for that member. No role check
            // is made on this path before the menu opens.
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    showMemberMenu(member);
                }
            });
            return view;
        }
    }
}

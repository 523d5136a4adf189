/*
 * Shows a card of recurring plans read through CycleTransactionDao, sorted by next run time and
 * cut to three rows unless isTagChecked() is true, with buttons to add a plan and to open the full
 * list. loadData fills the cycles field, and refreshView hands that list to CycleAdapter, which
 * draws each row and opens a per-plan menu on tap. The menu leads to view, edit, skip, execute,
 * restart or delete, and execute, restart and delete each ask first through their own
 * ConfirmDialog. Execute runs ExecuteCycleTask, which writes every remaining run in one SQLite
 * transaction off the UI thread. The four dialog fields are shared by these methods and cleared in
 * onResume.
 */
package bravevex.lonicera.activity.main.panel;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.CycleTransactionDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionLinkDao;
import bravevex.lonicera.model.AttachFile;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.personalized.SyncSettings;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.BaseWidget;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

public class LoanCard extends BaseWidget {
    private LinearLayout contentLayout;
    private View dividerView;
    private TextView moreView;
    private CycleAdapter adapter;
    /**
     * Set by loadData and read by refreshView. It is null when the DAO returns null, and after
     * trimming it is a subList view of the DAO's list.
     */
    private List<RecurringPlan> cycles;
    /**
     * Each dialog field keeps the last dialog of its kind so that the next show call or onResume
     * can dismiss it.
     */
    private ListDialog menuDialog;
    private ConfirmDialog executeDialog;
    private ConfirmDialog deleteDialog;
    private ConfirmDialog restartDialog;

    public LoanCard(BaseActivity owner) {
        super(owner);
    }

    /**
     * Builds a new menu for the tapped plan each time and dismisses any earlier one first, so only
     * one menu is open. Finished plans get Restart in place of Edit, Skip once and Execute now.
     * View transactions and Delete are offered in both cases.
     */
    private void showMenu(final RecurringPlan cycle) {
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        menuDialog = new ListDialog(getActivity());
        menuDialog.setCancelable(true);
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.setTitle(cycle.name);
        menuDialog.addItem(getStringRes(R.string.app_view_transaction), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The transaction list is filtered by this plan's id and uses the plan's name as
                // its label.
                TransactionFilter filter = new TransactionFilter();
                filter.label = cycle.name;
                filter.cycleId = cycle.id;
                ActivityNavigator.openTransactions(getActivity(), filter);
            }
        });
        if (!cycle.isFinished()) {
            menuDialog.addItem(getStringRes(R.string.com_edit), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ActivityNavigator.openAddCycleTransaction(getActivity(), cycle);
                }
            });
            menuDialog.addItem(getStringRes(R.string.com_skip_once), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Skip moves the plan on by one run in memory and then saves it, so the toast
                    // reports generatedCount after the move.
                    cycle.advance();
                    CycleTransactionDao.update(getWorkDatabase(), cycle);
                    showToast(getFormattedString(R.string.cycle_skipped, cycle.name, cycle.generatedCount));
                    setProgressVisible(true);
                }
            });
            menuDialog.addItem(getStringRes(R.string.com_execute_now), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    confirmExecute(cycle);
                }
            });
        } else {
            menuDialog.addItem(getStringRes(R.string.com_restart), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    confirmRestart(cycle);
                }
            });
        }
        menuDialog.addItem(getStringRes(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                confirmDelete(cycle);
            }
        });
        menuDialog.show();
    }

    /**
     * Asks before deleting. On confirm, the plan row is deleted by id, and the attached files
     * whose target is this plan are hidden by target type CYCLE_TRANSACTION, with the id passed as
     * a string.
     */
    private void confirmDelete(final RecurringPlan cycle) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(getActivity());
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(cycle.name);
        deleteDialog.setMessage(getStringRes(R.string.cycle_delete_alert));
        deleteDialog.setDoneButton(R.string.com_delete, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                deleteDialog.dismiss();
                CycleTransactionDao.delete(getWorkDatabase(), cycle.id);
                AttachFileDao.hideByTarget(getWorkDatabase(), String.valueOf(cycle.id), AttachFile.TargetType.CYCLE_TRANSACTION);
                showToast(getFormattedString(R.string.cycle_deleted, cycle.name));
                setProgressVisible(true);
            }
        });
        deleteDialog.show();
    }

    /**
     * The message shows the number of runs left: with maxCount 12 and generatedCount 5 it shows 7.
     * Confirming starts an ExecuteCycleTask on this same cycle object.
     */
    private void confirmExecute(final RecurringPlan cycle) {
        if (executeDialog != null) {
            executeDialog.dismiss();
        }
        executeDialog = new ConfirmDialog(getActivity());
        executeDialog.setCancelable(true);
        executeDialog.setCanceledOnTouchOutside(true);
        executeDialog.setTitle(cycle.name);
        executeDialog.setMessage(getFormattedString(R.string.cycle_execute_now, String.valueOf(cycle.maxCount - cycle.generatedCount)));
        executeDialog.setDoneButton(R.string.com_execute_now, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                executeDialog.dismiss();
                new ExecuteCycleTask(cycle).execute();
            }
        });
        executeDialog.show();
    }

    /**
     * Restart changes nothing here. Confirming only opens the add/edit screen with the finished
     * plan loaded.
     */
    private void confirmRestart(final RecurringPlan cycle) {
        if (restartDialog != null) {
            restartDialog.dismiss();
        }
        restartDialog = new ConfirmDialog(getActivity());
        restartDialog.setCancelable(true);
        restartDialog.setCanceledOnTouchOutside(true);
        restartDialog.setTitle(cycle.name);
        restartDialog.setMessage(R.string.cycle_restart_hint);
        restartDialog.setDoneButton(R.string.com_restart, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                restartDialog.dismiss();
                ActivityNavigator.openAddCycleTransaction(getActivity(), cycle);
            }
        });
        restartDialog.show();
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void initLayout() {
        TextView titleTV = (TextView) findViewById(R.id.title_tv);
        ImageView addView = (ImageView) findViewById(R.id.add_iv);
        contentLayout = (LinearLayout) findViewById(R.id.content_ll);
        LinearView lv = (LinearView) findViewById(R.id.lv);

        dividerView = findViewById(R.id.more_divider);
        moreView = (TextView) findViewById(R.id.more_tv);

        titleTV.setText(R.string.app_cycle_transaction);
        addView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        // Row dividers are 1 px tall and inset 16 dp on each side, with the dp value converted to
        // pixels for the device density.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.leftMargin = DensityUtils.dpToPx(getContext(), 16.0f);
        lp.rightMargin = DensityUtils.dpToPx(getContext(), 16.0f);
        lv.setDividerLayoutParams(lp);
        lv.setDividerEnabled(true);
        lv.setDividerResource(R.color.skin_content_divider);

        addView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Passes a null plan, where the edit and restart paths pass the chosen plan.
                ActivityNavigator.openAddCycleTransaction((Activity) getActivity(), (RecurringPlan) null);
            }
        });
        moreView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openCycleTransaction(getActivity());
            }
        });

        adapter = new CycleAdapter();
        lv.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        // Reads all plans, then sorts and trims them; refreshView shows the result later.
        cycles = CycleTransactionDao.listAll(getWorkDatabase());
        if (cycles != null && !cycles.isEmpty()) {
            // Earliest next run first; cycles without a next run time (-1) go last
            Collections.sort(cycles, new Comparator<RecurringPlan>() {
                @Override
                public int compare(RecurringPlan cycle1, RecurringPlan cycle2) {
                    long timestamp1 = cycle1.nextTime();
                    long timestamp2 = cycle2.nextTime();
                    if (timestamp1 == timestamp2) {
                        return 0;
                    }
                    if (timestamp1 == -1) {
                        return 1;
                    }
                    if (timestamp2 == -1) {
                        return -1;
                    }
                    return timestamp1 > timestamp2 ? 1 : -1;
                }
            });
            // Unless isTagChecked() is true, only the first three sorted plans are kept. subList
            // returns a view backed by the full sorted list.
            if (!isTagChecked() && cycles.size() > 3) {
                cycles = cycles.subList(0, 3);
            }
        }
    }

    @Override
    protected void refreshView() {
        // A null or empty list hides the content area. Otherwise More and its divider show only
        // when isTagChecked() is false, which is the same condition under which loadData trimmed
        // the list.
        adapter.setItems(cycles);
        if (cycles != null && cycles.size() > 0) {
            contentLayout.setVisibility(View.VISIBLE);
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
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    public void onResume() {
        // Closes and drops every dialog so that none built around a plan object from an earlier
        // load stays on screen when the card resumes, since the plan may have been edited or
        // deleted on another screen.
        super.onResume();

        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        if (executeDialog != null) {
            executeDialog.dismiss();
            executeDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (restartDialog != null) {
            restartDialog.dismiss();
            restartDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_advance_panel_cycle;
    }

    private class CycleAdapter extends BaseAdapter {
        /**
         * The adapter holds its own list of rows, so reassigning the card's cycles field does not
         * change what is shown until setItems runs again.
         */
        private List<RecurringPlan> items = new ArrayList<>();

        public void setItems(List<RecurringPlan> items) {
            // Null or empty input leaves the adapter empty. notifyDataSetChanged runs in every
            // case so the list redraws.
            this.items.clear();
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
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
            // Ids are row positions, not plan ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; otherwise it inflates a new row without a
            // parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cycle_transaction_list_item_no_icon, null);
            }

            TextView nameTV = (TextView) convertView.findViewById(R.id.name_tv);
            TextView dateTV = (TextView) convertView.findViewById(R.id.date_tv);
            TextView amountTV = (TextView) convertView.findViewById(R.id.amount_tv);
            TextView timesTV = (TextView) convertView.findViewById(R.id.times_tv);

            final RecurringPlan cycle = items.get(position);
            nameTV.setText(cycle.name);
            amountTV.setText(cycle.formatAmount(getContext(), 2, false));
            // Progress shows as generated/max, for example 5/12.
            timesTV.setText(cycle.generatedCount + "/" + cycle.maxCount);
            int color;
            // Finished plans grey out the name and amount and show the finished label in place of
            // a date. For other plans the amount color follows the type: green for income, the
            // transfer color for transfers, and the normal foreground for expenses and any other
            // type.
            if (cycle.isFinished()) {
                dateTV.setText(R.string.com_finished);
                nameTV.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                color = getResources().getColor(R.color.skin_content_foreground_disabled);
            } else {
                String dateStr = FormatUtils.formatDateWithLocale(getContext(), cycle.nextTime());
                String timeStr = getFormattedString(R.string.cycle_next_run_time, dateStr);
                dateTV.setText(timeStr);
                nameTV.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                if (cycle.type == TransactionType.INCOME) {
                    color = getResources().getColor(R.color.green);
                } else if (cycle.type == TransactionType.EXPENSE) {
                    color = getResources().getColor(R.color.skin_content_foreground);
                } else if (cycle.type == TransactionType.TRANSFER) {
                    color = getResources().getColor(R.color.transaction_transfer_color);
                } else {
                    color = getResources().getColor(R.color.skin_content_foreground);
                }
            }
            amountTV.setTextColor(color);

            // The listener is set again on every bind so that a recycled row opens the menu for
            // the plan now at this position.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    showMenu(cycle);
                }
            });
            return convertView;
        }
    }

    /**
     * Takes the plan, preferences, database and application in its constructor, on the thread that
     * creates the task, so doInBackground does not call back into the widget for them.
     */
    private class ExecuteCycleTask extends AsyncTask<Void, Void, Void> {
        private RecurringPlan cycle;
        private SyncSettings userPrefs;
        private SQLiteDatabase database;
        private LoniceraApplication app;

        private ExecuteCycleTask(RecurringPlan cycle) {
            this.cycle = cycle;
            this.userPrefs = getUserPrefsManager();
            this.database = getWorkDatabase();
            this.app = getApplication();
        }

        @Override
        protected void onPreExecute() {
            // The loading indicator is shown before the work starts and hidden in onPostExecute.
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // All inserts, handling charges, file copies and the plan update share one database
            // transaction. If any step throws, setTransactionSuccessful is skipped, and
            // endTransaction in the finally block rolls everything back.
            database.beginTransaction();
            try {
                // Generate every remaining transaction of the cycle
                while (true) {
                    // The loop ends only when createNextTransaction returns null for this plan
                    // with Long.MAX_VALUE passed.
                    Transaction cycleTransaction = cycle.createNextTransaction(database, Long.MAX_VALUE);
                    if (cycleTransaction == null) {
                        break;
                    }
                    TransactionDao.insert(database, cycleTransaction);
                    // These calls run after insert. They add the handling-charge link, using the
                    // secondary-category preference, and copy the plan's attached files to
                    // cycleTransaction.id.
                    TransactionLinkDao.addHandlingCharge(app, database, cycleTransaction, userPrefs.isUseSecondaryCategory());
                    AttachFileDao.copyTransactionFiles(database, cycle.id, cycleTransaction.id);
                }
                // Saves the plan once, after the loop, with whatever state generating the runs
                // left in it.
                CycleTransactionDao.update(database, cycle);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the background work, even when no transaction was
            // generated.
            hideLoading();
            setProgressVisible(true);
        }
    }
}

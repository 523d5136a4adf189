/*
 * Lets the user pick a CSV file, map its columns onto transaction fields, and import its rows into
 * the current account book. initViews loads a default ImportConfig from settings, or builds a
 * fresh one with localized expense and income labels. initData finds each row view and wires it to
 * a column picker or text editor that writes straight into the shared importConfig, then calls
 * onVisible, which re-renders every row from that config. An event-bus listener can swap in a
 * whole new config and re-render. ImportTask parses the file, imports records one at a time, syncs
 * the database every 2000 records and once more at the end, and on success offers to save the
 * mapping as a named template.
 */
package bravevex.lonicera.activity.imp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.fs.FileListFragment;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.importer.BillImporter;
import bravevex.lonicera.bill.importer.ColumnOutException;
import bravevex.lonicera.importer.CsvImporter;
import bravevex.lonicera.importer.ImportConfig;
import bravevex.lonicera.importer.ImportRecord;
import bravevex.lonicera.importer.TypeParsePolicy;
import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.database.SyncManager;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

public class ImportStartFragment extends BaseFragment {

    /**
     * Created in initViews, so it posts to the thread that ran initViews; ImportTask uses it to
     * show progress toasts from its background thread.
     */
    private Handler handler;

    private TextView filePathView;
    private LinearLayout typeParseLayout;
    private TextView typeParseView;
    private LinearLayout typeLabelLayout;
    private LinearLayout typeColumnLayout;
    private TextView typeColumnView;
    private LinearLayout expenseLabelLayout;
    private TextView expenseLabelView;
    private LinearLayout incomeLabelLayout;
    private TextView incomeLabelView;
    private LinearLayout amountColumnLayout;
    private TextView amountColumnView;
    private LinearLayout categoryColumnLayout;
    private TextView categoryColumnView;
    private LinearLayout parentCategoryLayout;
    private TextView parentCategoryView;
    private LinearLayout accountColumnLayout;
    private TextView accountColumnView;
    private LinearLayout noteColumnLayout;
    private TextView noteColumnView;
    private LinearLayout dateColumnLayout;
    private TextView dateColumnView;
    private LinearLayout projectColumnLayout;
    private TextView projectColumnView;
    private LinearLayout merchantColumnLayout;
    private TextView merchantColumnView;

    private Button importButton;

    private ListDialog2 typeDialog;

    private ListDialog2 columnDialog;

    private EditDialog labelDialog;

    private ConfirmDialog resultDialog;

    private EditDialog templateDialog;

    private EditDialog accountNameDialog;

    /**
     * The one mutable mapping shared by every picker callback, onVisible and ImportTask; the
     * config listener replaces the whole object rather than copying fields into it.
     */
    private ImportConfig importConfig;

    /**
     * Receives a column index: 0 means the column is ignored, 1 to 20 name a CSV column.
     */
    public interface IndexCallback {
        void onSelect(int index);
    }

    /**
     * Rebuilds the list each time, dismissing any earlier one. With addIgnore the items are
     * indices 0 to 20, so a list position equals the index; without it they are 1 to 20, so
     * position is index minus one. For example, an amount column of 3 without ignore selects
     * position 2, the third item. Math.max clamps unset or ignored values to the first item: -1
     * with ignore, or 0 without, both select position 0.
     */
    private void showColumnPicker(String title, int selectedIndex, final IndexCallback callback, boolean addIgnore) {
        if (this.columnDialog != null) {
            this.columnDialog.dismiss();
        }

        this.columnDialog = new ListDialog2(getActivity());
        this.columnDialog.setCanceledOnTouchOutside(true);
        this.columnDialog.setTitle(title);
        // Offers at most 20 columns; a file with more columns cannot have its later columns mapped
        // here.
        for (int i = addIgnore ? 0 : 1; i <= 20; i++) {
            final int index = i;
            this.columnDialog.addItem(columnName(i), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onSelect(index);
                    }
                }
            });
        }

        // selectedIndex is the stored config value, so it is shifted back by one when the ignore
        // item is absent.
        this.columnDialog.selectItem(Math.max(0, addIgnore ? selectedIndex : selectedIndex - 1));
        this.columnDialog.show();
    }

    public interface InputCallback {
        void onInput(String input);
    }

    /**
     * Text editor for the expense and income labels, capped at 16 characters. The callback
     * receives the text after the dialog is dismissed; the callers do their own validation and do
     * not reopen the dialog on rejection.
     */
    private void showLabelInput(String hint, String defaultText, final InputCallback callback) {
        if (this.labelDialog != null) {
            this.labelDialog.dismiss();
        }

        this.labelDialog = new EditDialog(getActivity());
        this.labelDialog.setTitle(hint);
        this.labelDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        this.labelDialog.setText(defaultText);
        this.labelDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                labelDialog.dismiss();
                if (callback != null) {
                    callback.onInput(labelDialog.getText());
                }
            }
        });
        // Puts the cursor after the pre-filled label so the user can append or delete from the
        // end.
        if (!TextUtils.isEmpty(defaultText)) {
            this.labelDialog.setCursorPosition(defaultText.length());
        }
        this.labelDialog.show();
    }


    /**
     * Display text for a column index: a negative value means nothing is chosen yet, 0 means
     * ignored, and any positive value is formatted into the column label, e.g. 3 gives the
     * third-column text.
     */
    private String columnName(int index) {
        if (index < 0) {
            return getString(R.string.import_select_column);
        }

        if (index == 0) {
            return getString(R.string.import_column_ignore);
        }
        return getString(R.string.import_what_column, index);
    }

    /**
     * Non-null only while registered; used by registerConfigListener as a guard against double
     * registration.
     */
    private EventListener configListener;

    /**
     * Idempotent: returns at once if a listener already exists. The listener must be removed in
     * onDestroy, otherwise the bus keeps calling into a destroyed fragment.
     */
    private void registerConfigListener() {
        if (this.configListener != null) {
            return;
        }

        this.configListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events without a "config" extra are ignored, leaving the current mapping
                // untouched.
                ImportConfig config = (ImportConfig) event.getExtra("config");
                if (config == null) {
                    return;
                }

                // onVisible touches the activity and the row views, so the event is dropped once
                // the fragment is detached or its activity is finishing.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }

                // Takes the broadcast config as is, discarding any unsaved edits made on this
                // screen.
                importConfig = config;
                onVisible();
            }
        };

        EventBus.getInstance().register("event.import.config.changed", this.configListener);
    }


    private void unregisterConfigListener() {
        if (this.configListener != null) {
            EventBus.getInstance().unregister("event.import.config.changed", this.configListener);
            this.configListener = null;
        }
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.imp_start_fragment;
    }

    /**
     * Must run before onVisible, which dereferences importConfig with no null check. A config
     * missing from settings gets localized expense and income labels, so the label rows never
     * start out empty.
     */
    @Override
    public void initViews() {
        this.handler = new Handler();
        this.importConfig = getSettingsStore().getDefaultImportConfig(getContext());
        if (this.importConfig == null) {
            this.importConfig = new ImportConfig();
            this.importConfig.expenseLabel = getResources().getString(R.string.app_expense);
            this.importConfig.incomeLabel = getResources().getString(R.string.app_income);
        }
    }

    /**
     * Re-renders every row from importConfig. It is called when the fragment becomes visible, at
     * the end of initData, after a type policy or fixed account name changes, and when a config
     * event arrives. The column-picker callbacks instead update their own row directly.
     */
    @Override
    protected void onVisible() {
        super.onVisible();

        // Casts the host to ImportActivity; a different host activity would throw
        // ClassCastException. A named config shows its name as the title.
        if (TextUtils.isEmpty(this.importConfig.name)) {
            ((ImportActivity) getActivity()).setTitle(R.string.import_title);
        } else {
            ((ImportActivity) getActivity()).setTitleText(this.importConfig.name);
        }

        // The expense and income label rows only matter when the type is read from a column label,
        // so they are hidden for every other policy.
        this.typeLabelLayout.setVisibility(this.importConfig.typeParsePolicy == TypeParsePolicy.COLUMN_LABEL ? View.VISIBLE : View.GONE);

        this.typeParseView.setText(this.importConfig.typeParsePolicy.getLabel(getContext()));
        this.typeColumnView.setText(columnName(this.importConfig.typeColumn));
        this.expenseLabelView.setText(this.importConfig.expenseLabel);
        this.incomeLabelView.setText(this.importConfig.incomeLabel);
        this.amountColumnView.setText(columnName(this.importConfig.amountColumn));
        this.categoryColumnView.setText(columnName(this.importConfig.categoryColumn));
        this.parentCategoryView.setText(columnName(this.importConfig.parentCategoryColumn));
        // A fixed account name takes precedence over the account column in the display, matching
        // the click handler that edits the name instead of picking a column.
        if (!TextUtils.isEmpty(this.importConfig.fixedAccountName)) {
            this.accountColumnView.setText(this.importConfig.fixedAccountName);
        } else {
            this.accountColumnView.setText(columnName(this.importConfig.accountColumn));
        }
        this.noteColumnView.setText(columnName(this.importConfig.noteColumn));
        this.dateColumnView.setText(columnName(this.importConfig.datePostedColumn));
        this.projectColumnView.setText(columnName(this.importConfig.projectColumn));
        this.merchantColumnView.setText(columnName(this.importConfig.merchantColumn));
    }

    /**
     * Looks up each row, attaches its handler, then registers the config listener and renders.
     * onVisible has to come last because it writes into every view found above.
     */
    @Override
    public void initData() {
        this.importButton = (Button) findRootView(R.id.import_btn);
        // Throttled so a fast double tap does not start two tasks; the importing flag also blocks
        // a tap while a task is still running.
        this.importButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!isFilePathValid()) {
                    return;
                }

                if (importing) {
                    showToast(R.string.import_doing);
                    return;
                }
                // Set before execute and cleared only in ImportTask.onPostExecute.
                importing = true;

                new ImportTask().execute();
            }
        });

        this.filePathView = (TextView) findRootView(R.id.file_tv);
        this.filePathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Static filter read by the file chooser: it keeps directories, so the user can
                // browse, and files whose extension is CSV in any letter case. onActivityResult
                // clears it again.
                FileListFragment.fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String suffix = StringUtils.getFileExtension(file.getName());
                        return file.isDirectory() || (file.isFile() && "CSV".equalsIgnoreCase(suffix));
                    }
                };

                // Request code 102 is the one onActivityResult checks for a chosen file.
                ActivityNavigator.openFileChooserFromFragment(ImportStartFragment.this,
                        getResources().getString(R.string.import_select_file), FileType.TEXT, null, 102);
            }
        });


        this.typeParseLayout = (LinearLayout) findRootView(R.id.type_parse_policy_ll);
        this.typeParseView = (TextView) findRootView(R.id.type_parse_policy_tv);
        this.typeParseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeDialog();
            }
        });
        ImageView imageView = (ImageView) findRootView(R.id.arrow_iv);
        // Tints the arrow icon with the skin's secondary foreground color.
        imageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        this.typeLabelLayout = (LinearLayout) findRootView(R.id.type_label_ll);

        this.typeColumnLayout = (LinearLayout) findRootView(R.id.type_column_ll);
        this.typeColumnView = (TextView) findRootView(R.id.type_column_value_tv);
        this.typeColumnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes addIgnore false, so the type column must be a real column and cannot be
                // set to ignore.
                showColumnPicker(getResources().getString(R.string.import_transaction_type_column), importConfig.typeColumn, new IndexCallback() {
                    @Override
                    public void onSelect(int index) {
                        typeColumnView.setText(columnName(index));
                        importConfig.typeColumn = index;
                    }
                }, false);
            }
        });

        this.expenseLabelLayout = (LinearLayout) findRootView(R.id.expense_label_ll);
        this.expenseLabelView = (TextView) findRootView(R.id.expense_label_value_tv);
        this.expenseLabelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects an empty label, or one equal to the income label, with a toast, leaving
                // both the view and the config unchanged, so the two type labels stay distinct and
                // non-empty.
                showLabelInput(getResources().getString(R.string.import_expense_label), importConfig.expenseLabel, new InputCallback() {
                    @Override
                    public void onInput(String input) {
                        if (TextUtils.isEmpty(input)) {
                            showToast(R.string.import_type_label_can_not_null);
                            return;
                        }
                        if (input.equals(importConfig.incomeLabel)) {
                            showToast(R.string.import_type_label_can_not_same);
                            return;
                        }
                        expenseLabelView.setText(input);
                        importConfig.expenseLabel = input;
                    }
                });
            }
        });
        this.incomeLabelLayout = (LinearLayout) findRootView(R.id.imcome_label_ll);
        this.incomeLabelView = (TextView) findRootView(R.id.imcome_label_value_tv);
        this.incomeLabelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the expense label check: an empty value, or one equal to the expense
                // label, is refused.
                showLabelInput(getResources().getString(R.string.import_income_label), importConfig.incomeLabel, new InputCallback() {
                    @Override
                    public void onInput(String input) {
                        if (TextUtils.isEmpty(input)) {
                            showToast(R.string.import_type_label_can_not_null);
                            return;
                        }

                        if (input.equals(importConfig.expenseLabel)) {
                            showToast(R.string.import_type_label_can_not_same);
                            return;
                        }

                        incomeLabelView.setText(input);
                        importConfig.incomeLabel = input;
                    }
                });
            }
        });

        this.amountColumnLayout = (LinearLayout) findRootView(R.id.amount_column_ll);
        this.amountColumnView = (TextView) findRootView(R.id.amount_column_tv);
        this.amountColumnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Amount also uses addIgnore false, so it always maps to a column between 1 and
                // 20.
                showColumnPicker(getResources().getString(R.string.app_amount), importConfig.amountColumn, new IndexCallback() {
                    @Override
                    public void onSelect(int index) {
                        amountColumnView.setText(columnName(index));
                        importConfig.amountColumn = index;
                    }
                }, false);
            }
        });

        this.categoryColumnLayout = (LinearLayout) findRootView(R.id.category_column_ll);
        this.categoryColumnView = (TextView) findRootView(R.id.category_column_tv);
        this.categoryColumnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Category, parent category, account, note, date, project and merchant all pass
                // addIgnore true, so each may be left unmapped with 0.
                showColumnPicker(getResources().getString(R.string.app_sub_category), importConfig.categoryColumn, new IndexCallback() {
                    @Override
                    public void onSelect(int index) {
                        categoryColumnView.setText(columnName(index));
                        importConfig.categoryColumn = index;
                    }
                }, true);
            }
        });

        this.parentCategoryLayout = (LinearLayout) findRootView(R.id.parent_category_column_ll);
        this.parentCategoryView = (TextView) findRootView(R.id.parent_category_column_tv);
        this.parentCategoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColumnPicker(getResources().getString(R.string.app_top_category), importConfig.parentCategoryColumn, new IndexCallback() {
                    @Override
                    public void onSelect(int index) {
                        parentCategoryView.setText(columnName(index));
                        importConfig.parentCategoryColumn = index;
                    }
                }, true);
            }
        });

        this.accountColumnLayout = (LinearLayout) findRootView(R.id.account_column_ll);
        this.accountColumnView = (TextView) findRootView(R.id.account_column_tv);
        this.accountColumnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the config carries a fixed account name, this row edits that name instead
                // of picking a column; nothing on this screen clears it back to column mode.
                if (!TextUtils.isEmpty(importConfig.fixedAccountName)) {
                    showAccountNameDialog();
                } else {
                    showColumnPicker(getResources().getString(R.string.app_account), importConfig.accountColumn, new IndexCallback() {
                        @Override
                        public void onSelect(int index) {
                            accountColumnView.setText(columnName(index));
                            importConfig.accountColumn = index;
                        }
                    }, true);
                }
            }
        });

        this.noteColumnLayout = (LinearLayout) findRootView(R.id.note_column_ll);
        this.noteColumnView = (TextView) findRootView(R.id.note_column_tv);
        this.noteColumnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColumnPicker(getResources().getString(R.string.app_notes), importConfig.noteColumn, new IndexCallback() {
                    @Override
                    public void onSelect(int index) {
                        noteColumnView.setText(columnName(index));
                        importConfig.noteColumn = index;
                    }
                }, true);
            }
        });

        this.dateColumnLayout = (LinearLayout) findRootView(R.id.date_column_ll);
        this.dateColumnView = (TextView) findRootView(R.id.date_column_tv);
        this.dateColumnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColumnPicker(getResources().getString(R.string.app_date_time), importConfig.datePostedColumn, new IndexCallback() {
                    @Override
                    public void onSelect(int index) {
                        dateColumnView.setText(columnName(index));
                        importConfig.datePostedColumn = index;
                    }
                }, true);
            }
        });

        this.projectColumnLayout = (LinearLayout) findRootView(R.id.project_column_ll);
        this.projectColumnView = (TextView) findRootView(R.id.project_column_tv);
        this.projectColumnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColumnPicker(getResources().getString(R.string.app_project), importConfig.projectColumn, new IndexCallback() {
                    @Override
                    public void onSelect(int index) {
                        projectColumnView.setText(columnName(index));
                        importConfig.projectColumn = index;
                    }
                }, true);
            }
        });

        this.merchantColumnLayout = (LinearLayout) findRootView(R.id.merchant_column_ll);
        this.merchantColumnView = (TextView) findRootView(R.id.merchant_column_tv);
        this.merchantColumnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColumnPicker(getResources().getString(R.string.app_merchant), importConfig.merchantColumn, new IndexCallback() {
                    @Override
                    public void onSelect(int index) {
                        merchantColumnView.setText(columnName(index));
                        importConfig.merchantColumn = index;
                    }
                }, true);
            }
        });

        registerConfigListener();

        onVisible();
    }

    /**
     * Built once and reused until onDestroy. Item i sets the policy from
     * TypeParsePolicy.fromValue(i + 1), so the list relies on the policy values running from 1 in
     * declaration order; e.g. the first item maps to value 1. onVisible then shows or hides the
     * label rows for the new policy.
     */
    private void showTypeDialog() {
        if (this.typeDialog == null) {
            this.typeDialog = new ListDialog2(getActivity());
            this.typeDialog.setTitle(R.string.import_transaction_type_check);

            for (int i = 0; i < TypeParsePolicy.values().length; i++) {
                final int index = i;
                this.typeDialog.addItem(TypeParsePolicy.values()[i].getLabel(getContext()),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                importConfig.typeParsePolicy = TypeParsePolicy.fromValue(index + 1);
                                onVisible();
                            }
                        });
            }
            this.typeDialog.setCancelable(true);
            this.typeDialog.setCanceledOnTouchOutside(true);
        }
        this.typeDialog.show();
    }

    /**
     * Reads the file path and the view state in onPreExecute on the main thread, does parsing,
     * importing and syncing in doInBackground, and reports in onPostExecute back on the main
     * thread. All results pass between these steps through the fields below.
     */
    private class ImportTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Holds whatever doInBackground caught, including Errors such as OutOfMemoryError, for
         * onPostExecute to map to a message.
         */
        private Throwable e;

        /**
         * Records imported so far; it drives the sync batches, the progress toasts and the final
         * count shown to the user.
         */
        private int count = 0;
        /**
         * Filled from the account book's currencyCode and passed to every importRecord call.
         */
        private String charset;
        private List<ImportRecord> records;
        private CsvImporter parser;
        private LoniceraApplication app;
        private AppSettings dataManager;

        /**
         * Runs on the background thread, so the toast is posted through the handler. With more
         * than 1000 records it reports every 100, otherwise every 10, and also on the last record.
         * E.g. 2550 records report at 100, 200, and so on up to 2500, then at 2550; 255 records
         * report at 10 through 250, then at 255.
         */
        private void updateProgress() {
            if (records == null || records.isEmpty()) {
                return;
            }

            // Report every 100 records for large files, every 10 otherwise, and always at the end
            if (records.size() > 1000) {
                if (count % 100 != 0 && count != records.size()) {
                    return;
                }
            } else {
                if (count % 10 != 0 && count != records.size()) {
                    return;
                }
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showActivityToast(getString(R.string.import_progress) + count + "/" + records.size());
                }
            });
        }

        /**
         * Runs on the main thread before the background work, so the views and the host activity
         * are read here rather than in doInBackground.
         */
        @Override
        protected void onPreExecute() {
            showActivityToast(R.string.import_parsing);

            charset = getAccountBook().currencyCode;
            AnalyticsManager.logEvent(getContext(), "event_import_startup");

            // The parser gets the same importConfig object the pickers edit, not a copy.
            parser = new CsvImporter(getContext(), new File(filePathView.getText().toString().trim()), importConfig);
            app = (LoniceraApplication) getActivity().getApplication();
            dataManager = getSettingsStore();
        }

        @Override
        protected Void doInBackground(Void... commands) {
            BillImporter importer = new BillImporter(getContext(), getMainDatabase());

            try {
                // An empty or null result returns early with count still 0, which onPostExecute
                // reports as an import of zero records.
                records = parser.importRecords();
                if (records == null || records.isEmpty()) {
                    return null;
                }

                // Syncs after every 2000 imported records: count / 2000 rises from 0 to 1 at
                // record 2000, then to 2 at 4000, and each rise triggers one sync. syncCount is
                // local to the loop and only tracks the last batch number synced.
                for (int i = 0, syncCount = 0; i < records.size(); i++) {
                    importer.importRecord(records.get(i), charset);
                    count++;
                    int nextSyncCount = count / 2000;
                    //每导入2000条，同步一次
                    if (nextSyncCount > syncCount) {
                        syncCount = nextSyncCount;
                        SyncManager.syncDatabase(app, getMainDatabase(), dataManager.getUserId(), app.getCurrentBook().id, BookChunk.ContentType.NORMAL);
                    }

                    updateProgress();
                }

                // A final sync catches the remainder, e.g. 4500 records sync at 2000, 4000, then
                // here for the last 500; an exact multiple such as 4000 was already synced inside
                // the loop. An exception thrown mid-loop jumps past this step.
                if (count % 2000 != 0) {
                    SyncManager.syncDatabase(app, getMainDatabase(), dataManager.getUserId(), app.getCurrentBook().id, BookChunk.ContentType.NORMAL);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                this.e = e;
            }

            return null;
        }

        /**
         * Clears the importing flag before anything else, so another import can start even after a
         * failure. Errors map to a specific toast, and any other throwable shows the count
         * imported before it failed. On success with at least one record, the path is cleared and
         * the activity reloaded, then either a template save is offered or the saved template is
         * marked as used.
         */
        @Override
        protected void onPostExecute(Void result) {
            importing = false;
            saveActivity();
            if (this.e != null) {
                if (this.e instanceof OutOfMemoryError) {
                    showToast(R.string.import_error_too_large);
                } else if (this.e instanceof IOException) {
                    showToast(R.string.import_error_io);
                } else if (this.e instanceof ColumnOutException) {
                    ColumnOutException exception = (ColumnOutException) this.e;
                    // The row index is shown plus one, alongside the column index and the column
                    // count the exception reports.
                    showToast(getString(R.string.import_error_column_out, exception.getRowIndex() + 1, exception.getColumnIndex(), exception.getColumnCount()));
                } else {
                    showToast(getString(R.string.import_result, count));
                }
                AnalyticsManager.logEvent(getContext(), "event_import_failed");
                return;
            }

            if (count > 0) {
                filePathView.setText(null);
                AnalyticsManager.logEvent(getContext(), "event_import_success");
                reloadActivity();
                // Looks up the stored template matching the current config's id, to tell a saved,
                // named mapping from an ad-hoc one.
                ImportConfig config = dataManager.getImportConfig(getContext(), importConfig.id);
                // An id of zero or below, a missing stored config, or one without a name means the
                // mapping is not saved yet, so the user is offered a save instead.
                if (importConfig.id <= 0 || config == null || TextUtils.isEmpty(config.name)) {
                    // The background work can outlast the fragment, and the dialog needs a live
                    // activity.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    showResultDialog();
                } else {
                    showToast(getString(R.string.import_result, count));
                    // Persists hasUsed for an existing template using the in-memory config, which
                    // also stores any column edits made before this import.
                    importConfig.hasUsed = true;
                    dataManager.updateImportConfig(getContext(), importConfig);
                }
            } else {
                showToast(getString(R.string.import_result, count));
            }
        }

        /**
         * Reports the imported count; its save button leads to the template-name dialog.
         */
        public void showResultDialog() {
            if (resultDialog != null) {
                resultDialog.dismiss();
            }

            resultDialog = new ConfirmDialog(getActivity());
            resultDialog.setTitle(R.string.import_success);
            resultDialog.setCancelable(true);
            resultDialog.setCanceledOnTouchOutside(true);
            resultDialog.setMessage(getString(R.string.import_result_template, count));
            resultDialog.setDoneButton(R.string.app_save, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultDialog.dismiss();
                    showSaveTemplateDialog();
                }
            });
            resultDialog.show();
        }

        /**
         * Saving gives the in-memory config a fresh random id, the entered name and hasUsed true,
         * then adds it to settings. Because importConfig now has that id, the next successful
         * import takes the update branch instead of offering another save.
         */
        private void showSaveTemplateDialog() {
            if (templateDialog != null) {
                templateDialog.dismiss();
            }

            templateDialog = new EditDialog(getActivity());
            templateDialog.setTitle(R.string.import_save_template);
            templateDialog.setHint(R.string.import_template_input_hint);
            templateDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            templateDialog.setDoneButton(R.string.app_done, new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    String config_name = templateDialog.getText();
                    // An empty name keeps the dialog open and repeats the hint as a toast.
                    if (TextUtils.isEmpty(config_name)) {
                        showToast(R.string.import_template_input_hint);
                        return;
                    }

                    templateDialog.dismiss();

                    importConfig.id = RandomIdGenerator.nextId();
                    importConfig.name = config_name;
                    importConfig.hasUsed = true;
                    getSettingsStore().addImportConfig(getContext(), importConfig);
                    showToast(R.string.app_saved);
                }
            });
            templateDialog.show();
        }
    }

    /**
     * Edits the fixed account name used instead of an account column, capped at 32 characters. An
     * empty value is refused and the dialog stays open; a valid one is stored and onVisible
     * re-renders the account row. The current name is pre-filled with the cursor at its end.
     */
    private void showAccountNameDialog() {
        if (this.accountNameDialog != null) {
            this.accountNameDialog.dismiss();
        }

        this.accountNameDialog = new EditDialog(getActivity());
        this.accountNameDialog.setTitle(R.string.import_fixed_account_name);
        this.accountNameDialog.setHint(R.string.import_fixed_account_name_hint);
        this.accountNameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        this.accountNameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = accountNameDialog.getText();
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.import_fixed_account_name_hint);
                    return;
                }

                accountNameDialog.dismiss();
                importConfig.fixedAccountName = name;
                onVisible();
            }
        });
        if (!TextUtils.isEmpty(this.importConfig.fixedAccountName)) {
            ViewUtils.setTextAndSelectEnd(this.accountNameDialog.getEditText(), this.importConfig.fixedAccountName);
        }
        this.accountNameDialog.show();
    }

    /**
     * Clears the static file filter on every result, including a cancel, so later file choosers do
     * not inherit the CSV-only filter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (FileListFragment.fileFilter != null) {
            FileListFragment.fileFilter = null;
        }

        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Only the file chooser request is handled; it returns the chosen File as a serializable
        // "file" extra, whose absolute path becomes the import source.
        if (requestCode == 102) {
            File file = (File) data.getSerializableExtra("file");
            if (file == null) {
                return;
            }

            this.filePathView.setText(file.getAbsolutePath());
        }
    }

    /**
     * True from the import tap until onPostExecute; read and written only on the main thread.
     */
    private boolean importing = false;

    /**
     * Only checks that the trimmed path text is non-empty, with a toast when it is not. Problems
     * reading the file show up later as an error caught by ImportTask.
     */
    private boolean isFilePathValid() {
        String path = this.filePathView.getText().toString().trim();
        if (TextUtils.isEmpty(path)) {
            showToast(R.string.import_select_file_hint);
            return false;
        }
        return true;
    }

    /**
     * Dismisses every dialog the fragment may own, so none outlives its window, and unregisters
     * the config listener so the event bus stops calling into this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.typeDialog != null) {
            this.typeDialog.dismiss();
            this.typeDialog = null;
        }

        if (this.columnDialog != null) {
            this.columnDialog.dismiss();
            this.columnDialog = null;
        }

        if (this.labelDialog != null) {
            this.labelDialog.dismiss();
            this.labelDialog = null;
        }

        if (this.resultDialog != null) {
            this.resultDialog.dismiss();
            this.resultDialog = null;
        }

        if (this.templateDialog != null) {
            this.templateDialog.dismiss();
            this.templateDialog = null;
        }

        if (this.accountNameDialog != null) {
            this.accountNameDialog.dismiss();
            this.accountNameDialog = null;
        }

        unregisterConfigListener();

    }

}

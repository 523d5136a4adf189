/*
 * Lists the transactions that match a TransactionFilter read from the launching intent, and offers
 * filtering, sorting, CSV export and bulk delete over that same filter. The filter object is
 * handed to TransactionsFragment once and then changed in place by the sort menu, so a sort change
 * only needs a reload. Export first asks for storage permission, then opens a directory chooser;
 * its result, under request code 102, drives a background write of the file. Deletion counts and
 * removes every transaction matching the filter, then calls refreshData.
 */
package bravevex.lonicera.activity.transactions;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.IOException;

import bravevex.android.sdk.network.BackgroundTask;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.fs.FileListFragment;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionExporter;
import bravevex.lonicera.model.DateRange;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

public class TransactionsActivity extends TitleActivity {

    private TransactionFilter filter;
    private TransactionsFragment fragment;

    private PopupMenu sortWindow;
    private PermissionRequester permissions;

    /**
     * Falls back to an empty filter when the intent carries none. A "dateRange" extra other than
     * -1 replaces the time range and sets a label, which updateTitle later uses as the title.
     * exactMatch is forced on in every case.
     */
    private void loadFilterFromIntent() {
        filter = (TransactionFilter) getIntent().getSerializableExtra("transactionView");
        if (filter == null) {
            filter = new TransactionFilter();
        }

        int dateRange = getIntent().getIntExtra("dateRange", -1);
        if (dateRange != -1) {
            filter.timeRange = DateRange.fromValue(dateRange);
            filter.label = getString(R.string.app_transaction_of, filter.timeRange.getLabel(this));
        }
        filter.exactMatch = true;
    }

    private void initViews() {
        setTitle(R.string.app_all_transactions);

        addMenuItem(getString(R.string.com_filter), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openFilter(TransactionsActivity.this, filter);
            }
        });

        addMenuItem(getString(R.string.app_export), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Export proceeds only once both storage permissions are granted; a denial only
                // shows a toast.
                permissions.requestWithCallback(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new PermissionRequester.Callback() {
                            @Override
                            public void onGranted() {
                                exportTransactions();
                            }

                            @Override
                            public void onDenied() {
                                showToast(R.string.com_lack_storage_permission);
                            }
                        });

            }
        });

        addMenuItem(getString(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showDeleteDialog();
            }
        });

        // The fragment must already be in the layout set in onCreate. It receives the same filter
        // object that setSortType later changes.
        this.fragment = (TransactionsFragment) getSupportFragmentManager().findFragmentById(R.id.transactions);
        fragment.setFilter(filter);

        ImageView sortIv = addActionButton(R.drawable.ic_sort_black_24dp, 0, null, getString(R.string.com_sort));
        sortIv.setPadding(DensityUtils.dpToPx(this, 12.0f), 0, DensityUtils.dpToPx(this, 12.0f), 0);
        sortIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        sortIv.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                // Places the popup under the title bar with its left edge at 45% of the screen
                // width minus 8 dp, then widens it to 55%. Example: on a 1080 px screen at density
                // 3, offset is 24 px, x is 462 and width is 594.
                int offset = DensityUtils.dpToPx(getApplicationContext(), 8.0f);
                double screenWidth = getResources().getDisplayMetrics().widthPixels;
                sortWindow.show(getTitleView(), (int) (screenWidth * 0.45f - offset),
                        -getTitleView().getHeight() + offset);
                sortWindow.getPopupWindow().update((int) (screenWidth * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // Built after the click listener is attached, which is fine because the listener only
        // reads sortWindow when tapped.
        sortWindow = new PopupMenu(this);
        sortWindow.addItem(getString(R.string.app_sort_date_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortType(TransactionFilter.SortOrder.DATE_DESC);
            }
        });
        sortWindow.addItem(getString(R.string.app_sort_date_asc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortType(TransactionFilter.SortOrder.DATE_ASC);
            }
        });
        sortWindow.addItem(getString(R.string.app_sort_amount_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortType(TransactionFilter.SortOrder.AMOUNT_DESC);
            }
        });
        sortWindow.addItem(getString(R.string.app_sort_amount_asc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortType(TransactionFilter.SortOrder.AMOUNT_ASC);
            }
        });
    }

    private void exportTransactions() {
        // Resets the shared static filter of the file list before opening the chooser in directory
        // mode.
        FileListFragment.fileFilter = null;
        ActivityNavigator.openFileChooserForResult(this,
                getResources().getString(R.string.export_title),
                FileType.DIRECTORY, null, 102);
    }

    /**
     * Selecting the current order does nothing. A change reloads the fragment only while it is
     * visible.
     */
    private void setSortType(TransactionFilter.SortOrder sortOrder) {
        if (filter.sortOrder != sortOrder) {
            filter.sortOrder = sortOrder;

            if (fragment != null && fragment.isVisible()) {
                fragment.reloadTransactions();
            }
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Title first, since the dateRange label or a changed filter label decides it.
        updateTitle();

        fragment.loadContent();
    }

    public TransactionFilter getTransactionView() {
        return filter;
    }

    public void updateTitle() {
        String title;
        if (filter != null && !TextUtils.isEmpty(filter.label)) {
            title = filter.label;
        } else {
            title = getResources().getString(R.string.app_transaction);
        }

        setTitleText(title);
    }

    private ConfirmDialog deleteDialog;

    /**
     * Any earlier dialog is dismissed before a new one replaces it. The count in the message is
     * taken when the dialog is built, not when Delete is pressed.
     */
    public void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(R.string.trans_delete_dialog_title);
        String msg = getString(R.string.trans_delete_dialog_hint,
                TransactionDao.countByFilter(getMainDatabase(), filter));
        deleteDialog.setMessage(msg);
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();

                // Deletes every transaction matching the current filter, then refreshes data to
                // redraw the list.
                TransactionDao.deleteByFilter(getMainDatabase(), filter);
                refreshData(true);
            }
        });
        deleteDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 102 that carries a "file" extra starts an
        // export.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 102) {
                final File exportDir = (File) data.getSerializableExtra("file");
                if (exportDir == null) {
                    return;
                }

                // A progress dialog covers the export; any IOException is printed and reported as
                // failure.
                Transport.executeTask(new BackgroundTask<Boolean>() {
                    @Override
                    public void onPreExecute() {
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
                        if (filter == null) {
                            return false;
                        }

                        File file = new File(exportDir, exportFileName());
                        try {
                            TransactionExporter.export(getApplicationContext(),
                                    getMainDatabase(),
                                    file.getAbsolutePath(), filter);
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }, 0L);
            }
        }
    }

    /**
     * Builds "<page name>_<locale-formatted current date>.csv".
     */
    private String exportFileName() {
        StringBuilder sb = new StringBuilder();
        sb.append(getPageName()).append("_");
        sb.append(FormatUtils.formatDateWithLocale(getApplicationContext(), System.currentTimeMillis()));
        sb.append(".csv");

        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions);

        // Created before initViews so the export handler can use it, and kept for forwarding
        // permission results.
        permissions = new PermissionRequester(this);

        // The filter must exist before initViews hands it to the fragment.
        loadFilterFromIntent();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving its activity window.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so the pending PermissionRequester callback gets onGranted or onDenied.
        this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

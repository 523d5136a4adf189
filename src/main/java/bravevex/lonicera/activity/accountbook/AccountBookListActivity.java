/*
 * Shows every account book in the default database as a list and highlights the current one.
 * Tapping a row makes that book current and closes the screen, and a long press opens an
 * edit/delete menu. Deletion starts in confirmDelete: offline books are removed locally at once,
 * while online books need network and login, then an optional password check, before
 * deleteAccountBookByRole picks the manager or member server request. Each successful deletion
 * ends in deleteLocalAccountBook and onDataRefreshed, which reloads the shared accountBooks list
 * that the adapter reads. Each dialog field holds the latest instance so it can be dismissed on
 * replacement and in onDestroy.
 */
package bravevex.lonicera.activity.accountbook;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.accountbook.DeleteAccountBookRequest;
import bravevex.lonicera.request.document.CloudImageUtils;
import bravevex.lonicera.member.QuitAccountBookRequest;
import bravevex.lonicera.user.AuthPasswordRequest;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.accountbook.member.BookMemberDao;
import bravevex.lonicera.accountbook.member.MemberRole;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.android.sdk.image.ImageLoader;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.Validator;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * Lists every account book in the default database. A tap switches to that book, and a long press
 * offers edit and delete.
 */
public class AccountBookListActivity extends TitleActivity {
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * The adapter's backing list; onDataRefreshed clears and refills this same instance so the
     * adapter never needs a new reference.
     */
    private List<AccountBook> accountBooks = new ArrayList<AccountBook>();
    private ConfirmDialog2 deleteDialog;
    private ListDialog2 actionDialog;
    private EditDialog passwordDialog;

    private void initViews() {
        setMoreEnabled(false);

        setTitle(R.string.accountbook_change);

        // The add button opens the template chooser, where a new book is created.
        ImageView add = addActionButton(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.accountbook_new));
        // Gives the icon 16dp of horizontal padding, converted to pixels for the screen density.
        add.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        add.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openChooseTemplate(AccountBookListActivity.this);
            }
        });

        listView = (ListView) findViewById(R.id.account_book_lv);
        // The footer is added before setAdapter because older Android versions reject
        // addFooterView after an adapter is set.
        View footer = LayoutInflater.from(this).inflate(R.layout.accountbook_list_footer, null);
        listView.addFooterView(footer);

        adapter = new AccountBookAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Checks the login password with the server before an online book is deleted. Only code 200
     * goes on to deleteAccountBookByRole; codes 1001, 1002 and 1003 and any other code each end in
     * a matching toast. onComplete hides the loading dialog shown below.
     */
    private void deleteCloudAccountBook(String account, String password, final AccountBook accountBook) {
        AuthPasswordRequest request = new AuthPasswordRequest();
        request.setEmail(account);
        request.setPassword(password);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();

            }

            @Override
            protected void onSuccess(int code, Void result) {
                if (code == 200) {
                    deleteAccountBookByRole(accountBook);
                } else {
                    int toastId;
                    if (code == 1001) {
                        toastId = R.string.com_password_incorrect;
                    } else if (code == 1002) {
                        toastId = R.string.login_erro_locked;
                    } else if (code == 1003) {
                        toastId = R.string.login_erro_deleted;
                    } else {
                        toastId = R.string.com_unknown_error;
                    }

                    showToast(toastId);
                }
            }
        });

        // The loading dialog is shown before the request is queued, so it is already up when the
        // callback's onComplete dismisses it.
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Replaces any open action menu with a new one titled with the book's name. Edit requires the
     * manager role, but Delete does not, because deleteAccountBookByRole lets non-managers leave
     * the book instead.
     */
    private void showActionDialog(final AccountBook accountBook) {
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
        actionDialog = new ListDialog2(this);
        actionDialog.setCancelable(true);
        actionDialog.setCanceledOnTouchOutside(true);
        actionDialog.setTitle(accountBook.name);
        actionDialog.addItem(getString(R.string.app_edit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPermission(accountBook, MemberRole.MANAGER, true)) {
                    return;
                }
                ActivityNavigator.openAccountBookEdit(AccountBookListActivity.this, accountBook.id);
            }
        });
        actionDialog.addItem(getString(R.string.app_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(accountBook);
            }
        });

        actionDialog.show();
    }

    /**
     * Asks for confirmation, then picks the deletion path when the user presses Delete.
     */
    private void confirmDelete(final AccountBook accountBook) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog2(this);
        deleteDialog.setMessage(R.string.accountbook_delete_alert);
        deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                deleteDialog.dismiss();
                // The count is read at click time, so it reflects the database as it is then. With
                // two books the delete proceeds (2 > 1); with one it stops with a toast, so at
                // least one book always remains.
                long existAccountBookCount = AccountBookDao.count(getDefaultDatabase());
                if (existAccountBookCount <= 1) {
                    showToast(R.string.accountbook_must_keep_one);
                    return;
                }

                // A book that is not online exists only locally, so it is deleted without any
                // server call.
                if (!accountBook.online) {
                    deleteLocalAccountBook(accountBook);
                    showToast(R.string.com_deleted);
                    onDataRefreshed();
                } else {
                    // Online deletion needs both network and login; each missing condition stops
                    // with its own toast.
                    if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                        showToast(R.string.accountbook_delete_no_network);
                        return;
                    }
                    if (!getSettings().isLoggedIn()) {
                        showToast(R.string.accountbook_delete_no_login);
                        return;
                    }
                    // Without an account name there is no password to verify
                    if (TextUtils.isEmpty(getSettings().getEmail())) {
                        deleteAccountBookByRole(accountBook);
                    } else {
                        showPasswordDialog(accountBook);
                    }
                }
            }
        });

        deleteDialog.show();
    }

    /**
     * Removes the book row from the default database and its member rows from the member database.
     */
    private void deleteLocalAccountBook(AccountBook accountBook) {
        AccountBookDao.deleteById(getDefaultDatabase(), accountBook.id);
        BookMemberDao.deleteByBookId(getDefaultMemberDatabase(), accountBook.id);
    }

    /**
     * Deletes the book on the server for all members, sending the user id, token and book id. On
     * 200 it removes the cover and logo images, then the local rows, and refreshes so the row
     * disappears. Any other code only shows an error.
     */
    private void deleteAccountBookAsManager(final AccountBook accountBook) {
        DeleteAccountBookRequest request = new DeleteAccountBookRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.encryptValue(accountBook.id);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int code, Void result) {
                if (code == 200) {
                    CloudImageUtils.deleteImage(getApplicationContext(), accountBook.coverId);
                    CloudImageUtils.deleteImage(getApplicationContext(), accountBook.logoId);
                    deleteLocalAccountBook(accountBook);
                    onDataRefreshed();
                    showToast(R.string.com_deleted);
                } else {
                    showToast(R.string.com_unknown_error);
                }
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Leaves the book as a non-manager member. Codes 200, 8402 and 9402 all count as success and
     * drop the local copy, 403 reports that the action is not allowed, and anything else is an
     * unknown error.
     */
    private void deleteAccountBookAsMember(final AccountBook accountBook) {
        QuitAccountBookRequest request = new QuitAccountBookRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.encryptValue(accountBook.id);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int code, Void result) {
                int toastId;
                if (code == 200 || code == 8402 || code == 9402) {
                    deleteLocalAccountBook(accountBook);
                    onDataRefreshed();
                    toastId = R.string.com_deleted;
                } else if (code == 403) {
                    toastId = R.string.app_not_allowed;
                } else {
                    toastId = R.string.com_unknown_error;
                }
                showToast(toastId);
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Asks for the login password, limited to 32 characters and masked on screen.
     */
    private void showPasswordDialog(final AccountBook accountBook) {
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
                // An empty entry and one rejected by Validator each keep the dialog open with a
                // hint. Only a valid password closes it and starts the server check against the
                // stored email.
                String password = passwordDialog.getText();
                if (TextUtils.isEmpty(password)) {
                    showToast(R.string.com_enter_login_password);
                    return;
                }

                if (!Validator.isValidPassword(password)) {
                    showToast(R.string.login_input_password_hint);
                    return;
                }

                passwordDialog.dismiss();

                deleteCloudAccountBook(getSettings().getEmail(), password, accountBook);
            }
        });
        passwordDialog.show();
    }

    /**
     * Managers delete the book itself; everyone else only quits it.
     */
    private void deleteAccountBookByRole(AccountBook accountBook) {

        if (checkPermission(accountBook, MemberRole.MANAGER, false)) {
            deleteAccountBookAsManager(accountBook);
        } else {
            deleteAccountBookAsMember(accountBook);
        }

    }

    /**
     * 刷新数据，读取并显示最新的数据
     */
    @Override
    public void onDataRefreshed() {
        // Reloads every book from the default database. A null or empty result leaves the list
        // empty.
        super.onDataRefreshed();

        accountBooks.clear();
        List<AccountBook> list = AccountBookDao.queryAll(getDefaultDatabase());
        if (list != null && !list.isEmpty()) {
            accountBooks.addAll(list);
        }

        // The version field is filled with each book's member count for the adapter to display. It
        // is clamped to at least 1, so a book with no member rows, such as a local one, shows 1
        // member.
        for (int i = 0; i < accountBooks.size(); i++) {
            AccountBook accountBook = accountBooks.get(i);
            accountBook.version = BookMemberDao.countByBookId(getDefaultMemberDatabase(), accountBook.id);
            if (accountBook.version < 1) {
                accountBook.version = 1;
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews runs after setContentView because it looks up views in that layout.
        setContentView(R.layout.accountbook_list);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed so they do not outlive the activity's window.
        super.onDestroy();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        if (actionDialog != null) {
            actionDialog.dismiss();
        }

        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    private class AccountBookAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return accountBooks.size();
        }

        @Override
        public Object getItem(int position) {
            return accountBooks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, since rows are rebuilt from accountBooks on every
            // refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; its fields, listeners and background are all reset below
            // for the new book.
            if (convertView == null) {
                convertView = LayoutInflater.from(AccountBookListActivity.this).inflate(R.layout.accountbook_list_item, null);
            }
            final AccountBook accountBook = accountBooks.get(position);

            View itemView = convertView.findViewById(R.id.item_ll);
            ImageView logoIv = (ImageView) convertView.findViewById(R.id.logo_iv);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView countTv = (TextView) convertView.findViewById(R.id.count_tv);
            TextView currencyTv = (TextView) convertView.findViewById(R.id.content_tv);
            TextView memberTv = (TextView) convertView.findViewById(R.id.member_count_tv);

            // Shows the local name of the book's currency.
            currencyTv.setText(Currencies.getCurrency(getApplicationContext(), accountBook.currencyCode).getLocalName(getApplicationContext()));
            nameTv.setText(accountBook.name);
            // The member count is the version value set in onDataRefreshed.
            memberTv.setText(getString(R.string.accountbook_member_count, accountBook.version));
            // Counts transactions in that book's own database each time the row is bound.
            countTv.setText(getString(R.string.app_transactions_count, TransactionDao.countAll(getDatabase(accountBook.id))));

            ImageLoader.displayFile(
                    accountBook.getLogoPath(getApplicationContext()),
                    logoIv, position);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching happens only when a different book is tapped. The screen closes in
                    // both cases.
                    if (!accountBook.id.equals(getAccountBook().id)) {
                        getAccountManager().setCurrentAccountBookId(accountBook.id);
                        refreshAccountBook(false);
                    }
                    finish();
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showActionDialog(accountBook);
                    // Returning true consumes the long press, so the tap listener does not fire
                    // too.
                    return true;
                }
            });

            // Both branches set a background, because a recycled row may still carry the previous
            // book's highlight.
            if (accountBook.id.equals(getAccountBook().id)) {
                itemView.setBackgroundColor(getResources().getColor(R.color.skin_content_background_selected));
            } else {
                itemView.setBackgroundResource(R.drawable.skin_content_background_transparent_selector);
            }

            return convertView;
        }
    }

}

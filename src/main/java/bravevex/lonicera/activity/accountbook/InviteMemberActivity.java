/*
 * Lets the user invite someone by email to a shared account book, as either a full member or an
 * observer. The target book id comes from saved state, then the launching intent, then the default
 * book, and the user can switch it through a picker built from the local database. An invite is
 * sent only after the book id and email pass their checks and the book still exists locally and is
 * online; otherwise a toast, a finish or a sync prompt happens instead. The request goes onto the
 * network queue while a loading dialog shows, and InviteTask handles the reply, reading bookId
 * from this activity.
 */
package bravevex.lonicera.activity.accountbook;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.List;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.member.InviteMemberRequest;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.accountbook.member.MemberRole;
import bravevex.lonicera.util2.Validator;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 邀请共享成员页面
 */
public class InviteMemberActivity extends TitleActivity {
    private LinearLayout bookLayout;
    private TextView bookNameTv;
    private EditText emailEt;
    private ImageView memberCheck;
    private RelativeLayout memberLayout;
    private ImageView observerCheck;
    private RelativeLayout observerLayout;
    private Button inviteBtn;

    /**
     * Package-visible so that InviteTask can read it when the server reports the member limit.
     */
    String bookId;
    /**
     * Stays MEMBER until one of the two role rows is tapped, and is sent as it is with the
     * request.
     */
    private MemberRole role = MemberRole.MEMBER;

    /**
     * Both dialogs are kept in fields so that opening one again replaces the old one and onDestroy
     * can dismiss whatever is still showing.
     */
    private ConfirmDialog2 syncDialog;
    private ListDialog2 bookPicker;

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        refreshView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountbook_invite_member);
        restoreBookId(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving the window of the activity that is going
        // away.
        if (syncDialog != null) {
            syncDialog.dismiss();
        }
        if (bookPicker != null) {
            bookPicker.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that restoreBookId reads, so a recreated activity keeps the
        // chosen book; an empty id is not saved, and restore then falls back to the intent.
        if (!TextUtils.isEmpty(bookId)) {
            outState.putString("bookId", bookId);
        }
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.accountbook_invite_member);

        bookLayout = (LinearLayout) findViewById(R.id.account_book_ll);
        bookNameTv = (TextView) findViewById(R.id.account_book_tv);
        emailEt = (EditText) findViewById(R.id.email_et);
        memberCheck = (ImageView) findViewById(R.id.member_check_iv);
        observerCheck = (ImageView) findViewById(R.id.observer_check_iv);
        inviteBtn = (Button) findViewById(R.id.invite_btn);
        memberLayout = (RelativeLayout) findViewById(R.id.member_ll);
        observerLayout = (RelativeLayout) findViewById(R.id.observer_ll);

        memberCheck.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        observerCheck.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.account_book_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        bookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBookPicker();
            }
        });
        memberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                role = MemberRole.MEMBER;
                refreshView();
            }
        });
        observerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                role = MemberRole.OBSERVER;
                refreshView();
            }
        });
        emailEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action submits the same way as the button; returning true
                // consumes it, and any other action is left to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptInvite();
                    return true;
                }

                return false;
            }
        });
        inviteBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                attemptInvite();
            }
        });

    }

    private void attemptInvite() {
        if (!isInputValid()) {
            return;
        }

        // Re-reads the book at submit time because it may have been removed since it was picked;
        // if it is gone, the screen closes.
        AccountBook accountBook = AccountBookDao.queryById(getDefaultDatabase(), bookId);
        if (accountBook == null) {
            showToast(R.string.accountbook_invite_book_changed);
            finish();
            return;
        }

        // A book that is not online gets a sync prompt instead of a request.
        if (!accountBook.online) {
            showSyncDialog();
            return;
        }

        sendInvite();
    }

    private void refreshView() {
        if (!TextUtils.isEmpty(bookId)) {
            AccountBook accountBook = AccountBookDao.queryById(getDefaultDatabase(), bookId);
            if (accountBook != null) {
                bookNameTv.setText(accountBook.name);
            }
        }

        // Exactly one of the two checks shows the checked image, matching role.
        if (role == MemberRole.MEMBER) {
            memberCheck.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            observerCheck.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
        } else if (role == MemberRole.OBSERVER) {
            memberCheck.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            observerCheck.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
        }
    }

    private boolean isInputValid() {
        if (TextUtils.isEmpty(bookId)) {
            showToast(R.string.accountbook_not_exists);
            return false;
        }

        // Trims before validating, and sendInvite trims the same way, so the email that was
        // checked is the email that is sent.
        String email = emailEt.getText().toString().trim();
        if (!Validator.isValidEmail(email)) {
            showToast(R.string.signup_input_email_hint);
            emailEt.requestFocus();
            return false;
        }

        return true;
    }

    private void sendInvite() {
        String email = emailEt.getText().toString().trim();

        // Fills the request with the user id, token-encoded params, book id, encrypted email and
        // role; InviteTask is attached before enqueueing so that the reply reaches it.
        InviteMemberRequest request = new InviteMemberRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setBookId(bookId);
        request.encryptValue(email);
        request.setRole(role);
        request.setCallback(new InviteTask(this, request, this));
        // Shown before the request is enqueued; InviteTask.onComplete dismisses it.
        showLoadingDialog();
        Transport.enqueue(request);
    }

    private void showSyncDialog() {
        if (syncDialog != null) {
            syncDialog.dismiss();
        }
        syncDialog = new ConfirmDialog2(this);
        syncDialog.setCancelable(true);
        syncDialog.setCanceledOnTouchOutside(true);
        syncDialog.setMessage(R.string.accountbook_request_sync);
        syncDialog.setDoneButton(R.string.accountbook_sync_now, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Hands off to requireLogin and closes the prompt; no invite is sent from here.
                requireLogin();
                syncDialog.dismiss();
            }
        });
        syncDialog.show();
    }

    private void showBookPicker() {
        if (bookPicker != null) {
            bookPicker.dismiss();
        }
        bookPicker = new ListDialog2(this);
        bookPicker.setTitle(R.string.accountbook_select);
        List<AccountBook> bookList = AccountBookDao.queryAll(getDefaultDatabase());
        // When there are no books, the new picker is left unshown.
        if (bookList == null || bookList.isEmpty()) {
            return;
        }
        for (int i = 0; i < bookList.size(); i++) {
            final AccountBook accountBook = bookList.get(i);
            bookPicker.addItem(accountBook.name, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a book only changes the target and redraws; nothing is sent.
                    bookId = accountBook.id;
                    refreshView();
                }
            });
        }
        bookPicker.setCancelable(true);
        bookPicker.setCanceledOnTouchOutside(true);
        bookPicker.show();
    }

    private void restoreBookId(Bundle savedInstanceState) {
        // Saved state takes priority over the intent extra, and both use the key "bookId".
        bookId = savedInstanceState != null ? savedInstanceState.getString("bookId") : getIntent().getStringExtra("bookId");
        if (TextUtils.isEmpty(bookId)) {
            //当没有设置bookId时，默认使用默认账本
            AccountBook accountBook = getAccountBook();
            bookId = accountBook.id;
        }
    }


}

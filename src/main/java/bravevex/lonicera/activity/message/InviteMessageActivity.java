/*
 * Lists the account-book invitations of one session and lets the user accept the ones still
 * pending. onCreate reads the session id from saved state or the intent, builds the title and
 * clear menu, loads rows sorted by invite state, registers a reload listener on
 * "event.message.update", and marks the session read. Each row parses its message's JSON content
 * into a BookMember and shows a button whose look and clickability come from the InviteState
 * stored in the message's extraInt. Tapping a pending invitation sends a RespondInvitationRequest.
 * Its callback writes the resulting state back into that message's extraInt and, on success,
 * offers to sync the book.
 */
package bravevex.lonicera.activity.message;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.android.sdk.image.ImageLoader;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.member.RespondInvitationRequest;
import bravevex.lonicera.accountbook.member.BookMember;
import bravevex.lonicera.message.InviteState;
import bravevex.lonicera.message.Message2;
import bravevex.lonicera.message.MessageDao;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

public class InviteMessageActivity extends TitleActivity {

    /**
     * Session whose invitations are shown; it is -1 when no id was passed or saved.
     */
    private long sessionId;

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Filled in place by refreshList and read directly by the adapter, so the adapter never needs
     * a new list reference.
     */
    private List<Message2> messages = new ArrayList<>();

    private EventListener messageListener;

    private ConfirmDialog2 clearDialog;

    /**
     * Recreated for each successful accept, because its title and text name the accepted book; the
     * old one is dismissed first.
     */
    private ConfirmDialog inviteDialog;

    private void initView() {
        setTitle(R.string.message_session_book_invite);

        setMoreEnabled(true);
        dismissTitleMenu();
        addMenuItem(getString(R.string.message_clear_invite), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });

        listView = findViewById(R.id.invite_lv);
        adapter = new InviteMessageAdapter();
        listView.setAdapter(adapter);
    }

    private void refreshList() {
        messages.clear();

        List<Message2> list = MessageDao.listBySession(getDefaultArchiveDatabase(), sessionId);
        // Sorting works on the list from the DAO before it is copied. Collections.sort is stable,
        // so messages with the same state keep their stored order; for example, states 2, 0, 1
        // come out as 0, 1, 2.
        if (list != null && !list.isEmpty()) {
            // order by invite state value, ascending
            Collections.sort(list, new Comparator<Message2>() {
                @Override
                public int compare(Message2 o1, Message2 o2) {
                    // Compares explicitly instead of subtracting, so no int overflow can flip the
                    // order.
                    if (o1.extraInt > o2.extraInt) {
                        return 1;
                    } else if (o1.extraInt < o2.extraInt) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            messages.addAll(list);
        }

        // When nothing loads, the list is hidden and the adapter is not notified. After a
        // non-empty reload no row is selected, so the scroll position is not moved to any
        // particular row.
        if (messages == null || messages.isEmpty()) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void registerListener() {
        // The null check keeps repeated calls from adding a second listener.
        if (messageListener == null) {
            messageListener = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    // Skips the reload while the activity is finishing, so nothing is written or
                    // drawn for a closing screen.
                    if (isFinishing()) {
                        return;
                    }
                    // An update that arrives while this screen is open is treated as seen before
                    // the rows reload.
                    MessageDao.setSessionRead(getDefaultArchiveDatabase(), sessionId, true);
                    refreshList();
                }
            };
            EventBus.getInstance().register("event.message.update", messageListener);
        }
    }

    private void unregisterListener() {
        if (messageListener != null) {
            EventBus.getInstance().unregister("event.message.update", messageListener);
        }
    }

    private void showClearDialog() {
        // Built on first use and reused afterwards.
        if (clearDialog == null) {
            clearDialog = new ConfirmDialog2(this);
            clearDialog.setMessage(R.string.message_clear_invite_alert);
            clearDialog.setDoneTextColor(getResources().getColor(R.color.red_light));
            clearDialog.setDoneButton(R.string.app_clear, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDialog.dismiss();
                    // Removes the stored rows only; the list on screen changes the next time
                    // refreshList runs.
                    MessageDao.deleteBySession(getDefaultArchiveDatabase(), sessionId);
                }
            });
        }
        clearDialog.show();
    }

    private void readSessionId(Bundle savedInstanceState) {
        // A saved bundle takes precedence over the intent; a missing key in either gives -1.
        sessionId = savedInstanceState != null ?
                savedInstanceState.getLong("sessionId", -1) :
                getIntent().getLongExtra("sessionId", -1);
    }

    private void showSyncDialog(BookMember member) {
        // Any dialog from an earlier accept is closed before the field is replaced, so at most one
        // is on screen and onDestroy can still reach it.
        if (inviteDialog != null) {
            inviteDialog.dismiss();
        }
        inviteDialog = new ConfirmDialog(this);
        inviteDialog.setCancelable(true);
        inviteDialog.setCanceledOnTouchOutside(true);
        inviteDialog.setTitle(member.bookName);
        inviteDialog.setMessage(getResources().getString(R.string.accountbook_add_success_sync_hint,
                member.bookName));
        // Reached only after a 200 response, so the invitation is already accepted when the user
        // chooses to sync; the button dismisses the dialog and calls requireLogin.
        inviteDialog.setDoneButton(R.string.accountbook_sync_now, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                inviteDialog.dismiss();
                requireLogin();
            }
        });
        inviteDialog.show();
    }

    private void acceptInvite(final Message2 message, final BookMember member) {
        // The request carries the user id, a parameter encoded with the token, the encrypted book
        // id, accepted set to true, and the inviter id taken from the parsed message.
        RespondInvitationRequest request = new RespondInvitationRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.encryptValue(member.bookId);
        request.setAccepted(true);
        request.setInviterId(member.inviterId);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onSuccess(int code, Void data) {
                // Only 200 marks the message ACCEPTED and opens the sync dialog.
                if (code == 200) {
                    AnalyticsManager.logEvent(getApplicationContext(), "event_invite_success");
                    // State changes are written to storage only; the row shows them after
                    // refreshList next runs.
                    MessageDao.updateExtraInt(getDefaultArchiveDatabase(), message.id, InviteState.ACCEPTED.value);
                    showSyncDialog(member);
                } else if (code == 8402) {
                    showToast(R.string.accountbook_not_exists);
                    MessageDao.updateExtraInt(getDefaultArchiveDatabase(), message.id, InviteState.INVLIAD.value);
                } else if (code == 9402) {
                    showToast(R.string.accountbook_invite_not_exists);
                    MessageDao.updateExtraInt(getDefaultArchiveDatabase(), message.id, InviteState.INVLIAD.value);
                } else if (code == 403) {
                    showToast(R.string.app_not_allowed);
                    MessageDao.updateExtraInt(getDefaultArchiveDatabase(), message.id, InviteState.INVLIAD.value);
                } else if (code == 471) {
                    showToast(R.string.accountbook_invite_over_date);
                    MessageDao.updateExtraInt(getDefaultArchiveDatabase(), message.id, InviteState.INVLIAD.value);
                } else if (code == 470) {
                    showToast(R.string.accountbook_invite_over_count);
                    MessageDao.updateExtraInt(getDefaultArchiveDatabase(), message.id, InviteState.INVLIAD.value);
                } else {
                    // Any other code only shows a generic error and leaves the stored state
                    // unchanged, so a NEW invitation can be tried again.
                    showToast(R.string.com_unknown_error);
                }
            }

            @Override
            protected void onComplete() {
                // Closes the loading dialog opened just before the request was queued.
                dismissLoadingDialog();
            }
        });
        // Shown before the request is queued so the dialog is up for the whole time the request is
        // in flight.
        showLoadingDialog();
        Transport.enqueue(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_invite);
        readSessionId(savedInstanceState);

        initView();
        refreshList();

        registerListener();

        // Opening the screen marks the session read even when no invitations loaded.
        MessageDao.setSessionRead(getDefaultArchiveDatabase(), sessionId, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both dialogs are dismissed so neither window outlives the activity.
        if (clearDialog != null) {
            clearDialog.dismiss();
        }
        if (inviteDialog != null) {
            inviteDialog.dismiss();
        }

        unregisterListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids of 0 or below are not saved, so a restore then falls back to -1.
        if (sessionId > 0) {
            outState.putLong("sessionId", sessionId);
        }
    }

    private class InviteMessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are used as ids, so an id refers to a different message after a reload
            // reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old text, image and listener, so each is reset below.
            if (convertView == null) {
                convertView = LayoutInflater.from(InviteMessageActivity.this).inflate(R.layout.message_invite_list_item, null);
            }

            final Message2 message = messages.get(position);

            ImageView logoView = convertView.findViewById(R.id.logo_iv);
            TextView nameView = convertView.findViewById(R.id.name_tv);
            TextView contentView = convertView.findViewById(R.id.content_tv);
            TextView agreeView = convertView.findViewById(R.id.agree_tv);
            // A plain color placeholder replaces any image a recycled row held, until the avatar
            // load or the default avatar below takes over.
            logoView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.skin_image_default_background)));

            // Set outside the try so the state label still appears when the content fails to
            // parse.
            InviteState state = InviteState.fromValue(message.extraInt);
            agreeView.setText(state.getText(getApplicationContext()));

            try {
                final BookMember member = BookMember.fromJson(message.content);
                nameView.setText(member.getInviterName());

                String content = getString(R.string.message_session_book_invite_desc_2, member.bookName);
                contentView.setText(content);

                if (!TextUtils.isEmpty(member.inviterAvatarId)) {
                    ImageLoader.display(InviteMessageActivity.this, member.inviterAvatarId,
                            logoView, getImageCache());
                } else {
                    logoView.setImageResource(R.drawable.ic_avatar_default);
                }

                // Only NEW invitations get the highlighted, clickable button. Every other state
                // gets the neutral background and has its listener removed, so a recycled row
                // cannot start an accept for another message.
                if (state == InviteState.NEW) {
                    agreeView.setBackgroundResource(R.drawable.app_item_bg_round_yellow);
                    agreeView.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            // message and member are final captures of this row, so a tap acts on
                            // the invitation that was bound when the row was drawn.
                            acceptInvite(message, member);
                        }
                    });
                } else {
                    agreeView.setBackgroundResource(R.drawable.skin_content_foreground_secondary_background_round);
                    agreeView.setOnClickListener(null);
                }

            } catch (Exception e) {
                // On a parse or formatting failure the row is blanked and the button made inert,
                // while the state label set above stays.
                nameView.setText(null);
                contentView.setText(null);

                agreeView.setOnClickListener(null);
            }

            return convertView;
        }
    }

}

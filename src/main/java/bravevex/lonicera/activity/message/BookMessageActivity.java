/*
 * Shows the account-book messages of one session as a list, scrolls to the newest, and marks that
 * session read. onCreate reads the session id from saved state or the launching intent, builds the
 * title and menu in initView, and loads rows with refreshList. It then registers a listener on
 * "event.message.update" that marks the session read and reloads. The messages list is the one
 * backing store, shared by refreshList and the adapter, which parses each message's JSON content
 * into a BookMember to draw its row. The menu's clear action deletes the session's messages after
 * confirmation, and onDestroy dismisses that dialog and unregisters the listener.
 */
package bravevex.lonicera.activity.message;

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
import java.util.List;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.accountbook.member.BookMember;
import bravevex.lonicera.message.Message2;
import bravevex.lonicera.message.MessageDao;
import bravevex.lonicera.message.Session;
import bravevex.lonicera.message.SessionDao;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.android.sdk.image.ImageLoader;
import bravevex.lonicera.widget.ConfirmDialog2;

public class BookMessageActivity extends TitleActivity {

    /**
     * Session whose messages are shown; it is -1 when neither the saved state nor the intent
     * carries one, and only values above 0 are written back in onSaveInstanceState.
     */
    private long sessionId;

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Cleared and refilled in place by refreshList rather than replaced, so the adapter, which
     * reads this field directly, sees the current rows.
     */
    private List<Message2> messages = new ArrayList<>();

    private EventListener messageListener;

    private ConfirmDialog2 clearDialog;

    private void initView() {
        setTitle(R.string.message_session_book_message);

        // The title keeps the string set above unless both the session and the account book named
        // by its extraString are found, in which case the book name replaces it.
        Session session = SessionDao.findById(getDefaultArchiveDatabase(), sessionId);
        if (session != null) {
            AccountBook book = AccountBookDao.queryById(getDefaultDatabase(), session.extraString);
            if (book != null) {
                setTitleText(book.name);
            }
        }

        setMoreEnabled(true);
        dismissTitleMenu();
        addMenuItem(getString(R.string.message_clear_book_message), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });

        listView = findViewById(R.id.book_lv);
        adapter = new BookMessageAdapter();
        listView.setAdapter(adapter);
    }

    private void refreshList() {
        messages.clear();

        // Rows keep the order listBySession returns; nothing here re-sorts them.
        List<Message2> list = MessageDao.listBySession(getDefaultArchiveDatabase(), sessionId);
        if (list != null && !list.isEmpty()) {
            messages.addAll(list);
        }

        // An empty session hides the list instead of notifying the adapter, so rows are only
        // redrawn after a non-empty load.
        if (messages == null || messages.isEmpty()) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            // Jumps to the last row so the latest message is in view; with 5 messages, position 4
            // is selected.
            listView.setSelection(messages.size() - 1);
        }
    }

    private void registerListener() {
        // The null check means repeated calls register only one listener on the bus.
        if (messageListener == null) {
            messageListener = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    // Does nothing once the activity is closing, so no database writes or view
                    // updates reach a screen that is going away.
                    if (isFinishing()) {
                        return;
                    }
                    // Messages that arrive while this screen is open count as seen, so the session
                    // is marked read before the reload.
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
        // Built once and reused on later menu taps.
        if (clearDialog == null) {
            clearDialog = new ConfirmDialog2(this);
            clearDialog.setMessage(R.string.message_clear_book_message_alert);
            clearDialog.setDoneTextColor(getResources().getColor(R.color.red_light));
            clearDialog.setDoneButton(R.string.app_clear, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDialog.dismiss();
                    // This only deletes stored rows. The visible list changes when refreshList
                    // next runs, which here happens only in onCreate or on the update event.
                    MessageDao.deleteBySession(getDefaultArchiveDatabase(), sessionId);
                }
            });
        }
        clearDialog.show();
    }

    private void readSessionId(Bundle savedInstanceState) {
        // Saved state wins over the intent so a recreated activity keeps its session; either
        // source yields -1 when the key is absent.
        sessionId = savedInstanceState != null ?
                savedInstanceState.getLong("sessionId", -1) :
                getIntent().getLongExtra("sessionId", -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_book);
        readSessionId(savedInstanceState);

        initView();
        refreshList();

        // Registered only after initView has created listView and the adapter, because the
        // listener's refreshList call uses both.
        registerListener();

        MessageDao.setSessionRead(getDefaultArchiveDatabase(), sessionId, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the confirmation window from staying attached to a destroyed
        // activity.
        if (clearDialog != null) {
            clearDialog.dismiss();
        }

        unregisterListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids of 0 or below are not saved, so a later restore reads -1.
        if (sessionId > 0) {
            outState.putLong("sessionId", sessionId);
        }
    }

    private class BookMessageAdapter extends BaseAdapter {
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
            // Ids are row positions, not message ids, so they shift whenever the list reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every path below overwrites the name, content and avatar,
            // which keeps a reused row from showing another message's data.
            if (convertView == null) {
                convertView = LayoutInflater.from(BookMessageActivity.this).inflate(R.layout.message_book_message_list_item, null);
            }

            Message2 message = messages.get(position);

            ImageView logoView = convertView.findViewById(R.id.logo_iv);
            TextView nameView = convertView.findViewById(R.id.name_tv);
            TextView contentView = convertView.findViewById(R.id.content_tv);
            TextView timeView = convertView.findViewById(R.id.time_tv);
            timeView.setText(FormatUtils.formatTimeAgo(getApplicationContext(), message.time));

            try {
                BookMember member = BookMember.fromJson(message.content);
                String url = null;

                // Accept, quit and delete rows show the member's name and avatar; update.role and
                // remove rows show the grantor's name and avatar. Each action formats its own
                // string.
                if (message.action.equalsIgnoreCase("action.book.member.accept")) {
                    nameView.setText(member.getMemberName());
                    String content = getString(R.string.message_session_book_accept_desc,
                            member.getMemberName(), member.bookName);
                    contentView.setText(content);
                    url = member.memberAvatarId;
                } else if (message.action.equalsIgnoreCase("action.book.member.update.role")) {
                    nameView.setText(member.getGrantorName());
                    String content = getString(R.string.message_session_book_update_role_desc,
                            member.getGrantorName(), member.getMemberName(),
                            member.role.getLabel(getApplicationContext()));
                    contentView.setText(content);
                    url = member.grantorAvatarId;
                } else if (message.action.equalsIgnoreCase("action.book.member.remove")) {
                    nameView.setText(member.getGrantorName());
                    String content = getString(R.string.message_session_book_remove_desc,
                            member.getGrantorName(), member.getMemberName(), member.bookName);
                    contentView.setText(content);
                    url = member.grantorAvatarId;
                } else if (message.action.equalsIgnoreCase("action.book.member.quit")) {
                    nameView.setText(member.getMemberName());
                    String content = getString(R.string.message_session_book_quit_desc,
                            member.getMemberName(), member.bookName);
                    contentView.setText(content);
                    url = member.memberAvatarId;
                } else if (message.action.equalsIgnoreCase("action.book.member.delete")) {
                    nameView.setText(member.getMemberName());
                    String content = getString(R.string.message_session_book_delete_desc,
                            member.bookName, member.getMemberName());
                    contentView.setText(content);
                    url = member.memberAvatarId;
                } else {
                    nameView.setText(null);
                    contentView.setText(null);
                }

                // A null or empty avatar id shows the bundled default image instead of starting a
                // load.
                if (!TextUtils.isEmpty(url)) {
                    ImageLoader.display(BookMessageActivity.this, url,
                            logoView, getImageCache());
                } else {
                    logoView.setImageResource(R.drawable.ic_avatar_default);
                }

            } catch (Exception e) {
                // Any exception, such as content that is not valid BookMember JSON or a null
                // action, blanks this row and shows the default avatar, and the rest of the list
                // still renders.
                nameView.setText(null);
                contentView.setText(null);
                logoView.setImageResource(R.drawable.ic_avatar_default);
            }
            return convertView;
        }
    }

}

/*
 * Lists message sessions from the default archive database and keeps that list current. onCreate
 * inflates the layout, binds SessionAdapter over the shared sessions list and loads it once
 * through loadSessions. It then subscribes two EventBus listeners whose callbacks both rerun
 * loadSessions, and onDestroy unsubscribes them. Each row is drawn from a Session according to its
 * sessionType and opens the matching message screen on tap. A long press offers to delete the
 * session's messages, after which the list is reloaded.
 */
package bravevex.lonicera.activity.message;

import android.os.Bundle;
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
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.accountbook.member.BookMember;
import bravevex.lonicera.message.Message2;
import bravevex.lonicera.message.MessageDao;
import bravevex.lonicera.message.Session;
import bravevex.lonicera.message.SessionDao;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.android.sdk.image.ImageLoader;
import bravevex.lonicera.widget.bottomnav.BadgeView;

public class SessionActivity extends TitleActivity {

    private ListView listView;
    private BaseAdapter adapter;
    private TextView emptyView;

    /**
     * Single list shared by loadSessions and SessionAdapter. It is refilled in place rather than
     * replaced, so the adapter always reads the same instance.
     */
    private List<Session> sessions = new ArrayList<>();

    private void initViews() {
        setTitle(R.string.com_message);
        setMoreEnabled(false);
        listView = (ListView) findViewById(R.id.session_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new SessionAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds sessions from SessionDao.listAll. A null or empty result leaves the list empty,
     * which hides the ListView and shows the empty text instead. The adapter is notified only in
     * the branch where rows remain to show.
     */
    private void loadSessions() {
        sessions.clear();
        List<Session> temp = SessionDao.listAll(getDefaultArchiveDatabase());
        if (temp != null && !temp.isEmpty()) {
            sessions.addAll(temp);
        }
        if (sessions == null || sessions.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Subscribes at most once: the null check on updateListener keeps a repeated call from
     * registering a second listener.
     */
    private void registerUpdateListener() {
        if (updateListener != null) {
            return;
        }
        updateListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events can arrive while the activity is finishing, and skipping them avoids
                // reloading into views that are being torn down.
                if (isFinishing()) {
                    return;
                }
                loadSessions();
            }
        };
        EventBus.getInstance().register("event.message.update", updateListener);
    }

    private EventListener updateListener;

    /**
     * The same listener instance is passed so the bus can match the registration made in
     * registerUpdateListener.
     */
    private void unregisterUpdateListener() {
        if (updateListener != null) {
            EventBus.getInstance().unregister("event.message.update", updateListener);
        }
    }

    /**
     * Same pattern as the update listener, but on the count event. Both listeners reload the whole
     * list rather than patching single rows.
     */
    private void registerCountListener() {
        if (countListener != null) {
            return;
        }
        countListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (isFinishing()) {
                    return;
                }
                loadSessions();
            }
        };
        EventBus.getInstance().register("event.message.update.count", countListener);
    }

    private EventListener countListener;

    private void unregisterCountListener() {
        if (countListener != null) {
            EventBus.getInstance().unregister("event.message.update.count", countListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_session);

        // Views must exist before loadSessions runs, because it toggles listView and emptyView and
        // notifies the adapter.
        initViews();
        loadSessions();
        registerUpdateListener();
        registerCountListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing both listeners here stops the bus from calling loadSessions on a destroyed
        // activity.
        unregisterUpdateListener();
        unregisterCountListener();
    }

    private class SessionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Object getItem(int position) {
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused as is, and its child views are looked up again on every
            // call.
            if (convertView != null) {
                view = convertView;
            } else {
                view = LayoutInflater.from(SessionActivity.this)
                        .inflate(R.layout.message_session_list_item, null);
            }

            final Session session = sessions.get(position);

            View itemLayout = view.findViewById(R.id.item_ll);
            ImageView logoView = (ImageView) view.findViewById(R.id.logo_iv);
            TextView nameView = (TextView) view.findViewById(R.id.name_tv);
            TextView timeView = (TextView) view.findViewById(R.id.time_tv);
            TextView contentView = (TextView) view.findViewById(R.id.content_tv);
            BadgeView unreadView = (BadgeView) view.findViewById(R.id.unread_view);

            unreadView.setColor(getResources().getColor(R.color.red_light));
            unreadView.setTextColor(getResources().getColor(R.color.white));
            unreadView.setTextSize(11f);
            // Counts above 99 are clamped before display, so 150 shows as 99. The clamp writes
            // back into the Session held in sessions, so that object keeps 99 until loadSessions
            // replaces it.
            if (session.unreadCount > 0) {
                unreadView.setVisibility(View.VISIBLE);
                if (session.unreadCount > 99) {
                    session.unreadCount = 99;
                }
                unreadView.setText(String.valueOf(session.unreadCount));
            } else {
                unreadView.setVisibility(View.GONE);
            }

            String name = null;

            timeView.setText(FormatUtils.formatTimeAgo(getApplicationContext(), session.time));

            // Invite sessions use a fixed title. The inviter name, book name and avatar come from
            // the JSON in session.content, and any parse or lookup failure leaves the content
            // blank and shows the default avatar.
            if (session.sessionType == Message2.SessionType.INVITE) {
                name = getString(R.string.message_session_book_invite);
                nameView.setText(getString(R.string.message_session_book_invite));
                try {
                    BookMember bookMember = BookMember.fromJson(session.content);
                    contentView.setText(getString(R.string.message_session_book_invite_desc,
                            bookMember.getInviterName(), bookMember.bookName));
                    ImageLoader.display(SessionActivity.this, bookMember.inviterAvatarId, logoView,
                            getImageCache());
                } catch (Exception e) {
                    contentView.setText(null);
                    logoView.setImageResource(R.drawable.ic_avatar_default);
                }
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the invite screen by session id, read from the session captured
                        // for this row.
                        ActivityNavigator.openInviteMessage(SessionActivity.this, session.id);
                    }
                });
            } else if (session.sessionType == Message2.SessionType.BOOK) {
                // Book sessions title the row with the book name and pick the description template
                // by comparing session.action case-insensitively. An action outside the five
                // handled ones gives empty content. The row logo is the book's logo, loaded
                // through the image cache.
                try {
                    BookMember bookMember = BookMember.fromJson(session.content);
                    nameView.setText(bookMember.bookName);
                    name = bookMember.bookName;
                    if (session.action.equalsIgnoreCase("action.book.member.accept")) {
                        contentView.setText(getString(R.string.message_session_book_accept_desc,
                                bookMember.getMemberName(),
                                bookMember.bookName));
                    } else if (session.action.equalsIgnoreCase("action.book.member.update.role")) {
                        contentView.setText(getString(R.string.message_session_book_update_role_desc,
                                bookMember.getGrantorName(),
                                bookMember.getMemberName(),
                                bookMember.role.getLabel(getApplicationContext())));
                    } else if (session.action.equalsIgnoreCase("action.book.member.remove")) {
                        contentView.setText(getString(R.string.message_session_book_remove_desc,
                                bookMember.getGrantorName(),
                                bookMember.getMemberName(),
                                bookMember.bookName));
                    } else if (session.action.equalsIgnoreCase("action.book.member.quit")) {
                        contentView.setText(getString(R.string.message_session_book_quit_desc,
                                bookMember.getMemberName(),
                                bookMember.bookName));
                    } else if (session.action.equalsIgnoreCase("action.book.member.delete")) {
                        contentView.setText(getString(R.string.message_session_book_delete_desc,
                                bookMember.bookName,
                                bookMember.getMemberName()));
                    } else {
                        contentView.setText(null);
                    }
                    ImageLoader.display(SessionActivity.this, bookMember.bookLogoId, logoView,
                            getImageCache());
                } catch (Exception e) {
                    // A failure anywhere in parsing or formatting blanks both texts and falls back
                    // to the default avatar.
                    nameView.setText(null);
                    contentView.setText(null);
                    logoView.setImageResource(R.drawable.ic_avatar_default);
                }

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityNavigator.openBookMessage(SessionActivity.this, session.id);
                    }
                });
            }

            // The final copy lets the long-press handler use the row title. It is null when
            // neither type branch assigned a name.
            final String name2 = name;
            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Confirming deletes every message of this session from the archive database
                    // by session id, then reloads the list so the row reflects the deletion.
                    showConfirmDialog(getString(R.string.message_delete_book_message_alert, name2),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissConfirmDialog();
                                    MessageDao.deleteBySession(getDefaultArchiveDatabase(), session.id);
                                    loadSessions();
                                }
                            });
                    return true;
                }
            });

            return view;
        }
    }
}

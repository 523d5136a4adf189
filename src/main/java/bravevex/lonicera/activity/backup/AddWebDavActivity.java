/*
 * Collects a WebDAV connection's name, server URL, username and password, checks that none is
 * empty, then tries a connection off the main thread before any config is filled. The connect
 * button and the keyboard's Done action on the password field both lead to attemptConnect, which
 * builds a WebDavConnectTask. The task shows a loading dialog, connects in doInBackground, and on
 * success fills a WebDavBackupConfig, opens its backup group screen and closes this one. The arrow
 * beside the server field opens a popup of known network disks that fills in a server address.
 */
package bravevex.lonicera.activity.backup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.webdav.WebDavFileSystem;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.NetworkDisk;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 添加WebDav服务界面
 */
public class AddWebDavActivity extends TitleActivity {
    /**
     * Form fields read by attemptConnect; they are set in initViews, which looks them up by id and
     * so must run after setContentView.
     */
    private EditText nameEdit;
    private EditText serverEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    /**
     * The one open server popup, if any; replaced on each open and dismissed in onDestroy.
     */
    private PopupMenu serverMenu;

    private void initViews() {
        setTitle(R.string.backup_webdav);
        setMoreEnabled(false);

        nameEdit = findViewById(R.id.name_et);
        serverEdit = findViewById(R.id.server_et);
        usernameEdit = findViewById(R.id.username_et);
        passwordEdit = findViewById(R.id.password_et);
        Button connectBtn = findViewById(R.id.connect_btn);
        connectBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Hides the keyboard first, then runs the same validation and connect path as the
                // Done action on the password field.
                KeyboardUtils.hideKeyboard(v);
                attemptConnect();
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a connection; returning false for other actions
                // leaves them to the default handling, such as moving focus.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(v);
                    attemptConnect();
                    return true;
                }
                return false;
            }
        });

        ImageView serverArrowIv = findViewById(R.id.server_arrow_iv);
        serverArrowIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showServerMenu(findViewById(R.id.server_ll));
            }
        });
        serverArrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
    }

    /**
     * Checks the fields in screen order and stops at the first empty one, with a toast and focus
     * on it. Values other than the password are trimmed, so input that is only spaces counts as empty.
     */
    private void attemptConnect() {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.backup_webdav_name_hint);
            nameEdit.requestFocus();
            return;
        }

        String server = serverEdit.getText().toString().trim();
        if (TextUtils.isEmpty(server)) {
            showToast(R.string.backup_webdav_server_hint);
            serverEdit.requestFocus();
            return;
        }

        String username = usernameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            showToast(R.string.backup_webdav_username_hint);
            usernameEdit.requestFocus();
            return;
        }

        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showToast(R.string.backup_webdav_password_hint);
            passwordEdit.requestFocus();
            return;
        }

        // The remote root path is always the app's package name plus ".backup"; the user never
        // enters it.
        WebDavConnectTask task = new WebDavConnectTask(name, server, getPackageName() + ".backup", username, password);
        task.execute();
    }

    private void showServerMenu(View anchorView) {
        // Dismisses any earlier popup so repeated taps never leave two menus open.
        if (serverMenu != null) {
            serverMenu.dismiss();
        }

        serverMenu = new PopupMenu(this);

        NetworkDisk[] disks = NetworkDisk.values();
        for (int i = 0; i < disks.length; i++) {
            final NetworkDisk disk = disks[i];
            // Each entry reads as serverName(name), but choosing one writes only the server name
            // into the server field, through ViewUtils.setTextAndSelectEnd.
            serverMenu.addItem(disk.getServerName(getApplicationContext()) + "(" + disk.getName(getApplicationContext()) + ")", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.setTextAndSelectEnd(serverEdit, disk.getServerName(getApplicationContext()));
                }
            });
        }

        // The popup is resized after show to the screen width minus 32dp on each side; for example
        // 1080px wide at density 3 gives 1080 - 2 * 96 = 888px.
        int padding = DensityUtils.dpToPx(getApplicationContext(), 32);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        serverMenu.show(anchorView, 0, 0);
        serverMenu.getPopupWindow().update(screenWidth - padding * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_add_webdav);

        // initViews needs the layout set just above, since it looks views up by id.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the popup window from outliving the activity.
        if (serverMenu != null) {
            serverMenu.dismiss();
            serverMenu = null;
        }
    }

    /**
     * 用于连接到WebDav服务器的异步线程
     */
    private final class WebDavConnectTask extends AsyncTask<Void, Void, Void> {
        private final String name;
        private final String server;
        private final String path;
        private final String username;
        private final String password;

        /**
         * Created in the constructor, on the calling thread, and used in doInBackground to
         * connect.
         */
        private WebDavFileSystem fileSystem;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main thread.
         */
        private boolean connected = false;

        WebDavConnectTask(String name, String server, String path, String username, String password) {
            this.name = name;
            this.server = server;
            this.path = path;
            this.username = username;
            this.password = password;
            this.fileSystem = new WebDavFileSystem(server, path, username, password);
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any Throwable, not just I/O errors, counts as a failed connection and ends in
                // the failure toast.
                fileSystem.connect();
                connected = true;
            } catch (Throwable e) {
                e.printStackTrace();
                connected = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissLoadingDialog();
            // The loading dialog is dismissed first, so it is closed even when the activity is
            // already finishing and the result is dropped.
            if (isFinishing()) {
                return;
            }
            if (connected) {
                // The config is filled only after a successful connect, with the same values the
                // task was given; its id goes to the backup group screen, and then this screen
                // closes.
                WebDavBackupConfig config = new WebDavBackupConfig(getAccountManager());
                config.setName(name);
                config.setServerUrl(server);
                config.setRootPath(path);
                config.setUsername(username);
                config.setPassword(password);
                ActivityNavigator.openWebDavBackupGroup(AddWebDavActivity.this, config.getId(), true);
                finish();
            } else {
                showToast(R.string.backup_webdav_connect_failed);
            }
        }
    }
}

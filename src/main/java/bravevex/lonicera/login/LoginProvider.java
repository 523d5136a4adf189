/*
 * Base for the third-party login providers: each subclass obtains an id, nickname and avatar URL
 * from its platform and then calls downloadAvatar. That step runs an AsyncTask which, when caching
 * is enabled, downloads the avatar to a file, uploads it and deletes the file. When the task
 * finishes, it calls notifyLogin, which closes the loading dialog and passes the id, nickname and
 * upload result to the listener. Subclasses share the activity field for dialogs and toasts.
 */
package bravevex.lonicera.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.image.AppDirectories;
import bravevex.lonicera.request.document.CloudImageUtils;
import bravevex.lonicera.util2.HttpUtils;

/**
 * 登录提供者；
 * 提供三大功能：
 * 1. 开始登录；
 * 2. 用于接收登录后的回调；
 * 3. 设置登录回调的监听器，登录成功后，监听器的回调方法会被执行
 * 目前支持微信、新浪微博、QQ和Google登录
 */
public abstract class LoginProvider implements LoginStarter {
    protected BaseActivity activity;
    /**
     * When false, the avatar task does no network work and the login is reported with a null
     * avatar.
     */
    private final boolean cacheEnabled;
    /**
     * The listener is optional; if none is set, a completed login is dropped silently after the
     * dialog closes.
     */
    private volatile LoginListener listener;

    public LoginProvider(BaseActivity activity, boolean cacheEnabled) {
        this.activity = activity;
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * 用于接收第三方登录后的回调
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    // 下载并上传头像，完成后通知登录结果
    void downloadAvatar(Context context, final String userId, final String nickname, String avatarUrl) {
        AvatarDownloadTask task = new AvatarDownloadTask(context, userId, nickname, avatarUrl);
        task.execute();
    }

    /**
     * The dialog is dismissed before the id check, so an empty id still closes it and then throws
     * IllegalArgumentException.
     */
    void notifyLogin(String userId, String nickname, String avatarUrl) {
        activity.dismissLoadingDialog();

        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("id is null.");
        }
        if (listener != null) {
            listener.onLogin(userId, nickname, avatarUrl);
        }
    }

    /**
     * 设置登录成功后监听器
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    private class AvatarDownloadTask extends AsyncTask<Void, Void, Void> {
        private String userId;
        private String nickname;
        private String avatarUrl;
        private Context context;
        /**
         * Stays null unless the upload succeeds; the listener receives this value, not the
         * original avatar URL.
         */
        private String avatarData;

        private AvatarDownloadTask(Context context, String userId, String nickname, String avatarUrl) {
            this.context = context;
            this.userId = userId;
            this.nickname = nickname;
            this.avatarUrl = avatarUrl;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!cacheEnabled) {
                return null;
            }

            if (TextUtils.isEmpty(avatarUrl)) {
                return null;
            }
            // The file name is the URL's hash code as text, e.g. "abc" gives 96354; equal URLs map
            // to the same file, and a negative hash gives a name starting with a minus sign.
            String fileName = String.valueOf(avatarUrl.hashCode());
            File file = AppDirectories.getAvatarFile(context, fileName);
            int timeout = 10 * 1000;
            // Weixin avatar downloads get a 3000 ms timeout instead of the default 10000 ms.
            if (LoginProvider.this instanceof WeixinLoginProvider) {
                timeout = 3 * 1000;
            }
            boolean success = HttpUtils.downloadToFile(avatarUrl, file, timeout);
            if (!success) {
                return null;
            }

            // The temporary file is deleted after the upload, whether the upload returns or
            // throws.
            try {
                avatarData = CloudImageUtils.uploadImage(context, file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
                return null;
            }
            file.delete();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after every exit path of doInBackground, so a login is
            // always reported, with a null avatar when any step was skipped or failed.
            notifyLogin(userId, nickname, avatarData);
        }
    }

}

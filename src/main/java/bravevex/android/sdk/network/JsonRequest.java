/*
 * Parses JSON replies made of a resultCode and a content value, and supplies callbacks that turn
 * the outcome into user feedback. parseResponse runs on the worker thread, decodes UTF-8, passes
 * the text through SafeStringMirror when the request is encrypted, and stores resultCode and
 * serverTime in fields before subclasses turn the content into T. The callbacks, being inner
 * classes, later read those fields on the main thread, so parseResponse must run before
 * onResponse, as Transport ensures.
 */
package bravevex.android.sdk.network;

import com.buxiang.jizhang.R;

import java.io.UnsupportedEncodingException;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.SafeStringMirror;
import bravevex.lonicera.util.ErrorLogger;
import bravevex.lonicera.util2.KeyboardUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON格式的请求
 */
public abstract class JsonRequest<T> extends Request<T> {

    /**
     * Business code from the last parsed reply; keeps its previous value when the status is not
     * 200 or parsing fails before it is read.
     */
    protected int resultCode;

    /**
     * Server timestamp taken from content.serverTime, -1 when absent; reset on each parse.
     */
    protected long serverTime = -1;

    /**
     * 将服务器返回的数据转换为一般的对象数据
     */
    public abstract T parseContent(int resultCode, Object content)
            throws JSONException;

    /**
     * Returns null for any status other than 200; a missing resultCode or content key throws
     * JSONException.
     */
    @Override
    public T parseResponse(int statusCode, byte[] data)
            throws UnsupportedEncodingException, JSONException {
        if (statusCode != 200) {
            return null;
        }
        String content = new String(data, "utf-8");
        if (isEncrypted()) {
            SafeStringMirror safeStringMirror = new SafeStringMirror();
            content = safeStringMirror.mirror(content);
        }
        JSONObject jo = new JSONObject(content);
        resultCode = jo.getInt("resultCode");
        serverTime = -1;
        Object co = jo.get("content");
        // Only an object content can carry serverTime; arrays and primitives are still handed to
        // parseContent.
        if (co != null && co instanceof JSONObject) {
            JSONObject joco = (JSONObject) co;
            if (joco.has("serverTime")) {
                serverTime = joco.getLong("serverTime");
            }
        }
        return parseContent(resultCode, co);
    }

    /**
     * 需要处理异常的回调
     */
    public abstract class StatusCallback implements Callback<T> {

        /**
         * For a non-200 status the business code is forced to -1 and data to null, so a stale
         * resultCode from an earlier reply is not used.
         */
        @Override
        public void onResponse(int statusCode, T data, Exception error) {
            if (statusCode != 200) {
                handleResult(statusCode, -1, null, error);
            } else {
                handleResult(statusCode, resultCode, data, error);
            }
        }

        /**
         * 处理返回的结果
         *
         * @param statusCode 服务器的请求结果
         * @param bizCode    业务处理后的结果
         * @param data       服务器返回的数据
         * @param error      在网络请求过程中可能发生的异常
         */
        protected abstract void handleResult(int statusCode, int bizCode,
                                             T data, Exception error);
    }

    /**
     * 回调收到返回的数据后操作活动对象，因此如果此时活动对象的进程结束，则可能出现异常
     */
    public abstract class ActivityCallback extends StatusCallback {

        private BaseActivity activity;

        private boolean skipIfFinishing = true;

        private boolean silent = false;

        /**
         * Throws when activity is null, since the toasts and the finishing check go through it.
         */
        public ActivityCallback(BaseActivity activity) {
            super();
            if (activity == null) {
                throw new IllegalArgumentException("Activity is null.");
            }
            this.activity = activity;
        }

        private void showToast(int resId) {
            if (!silent) {
                activity.showToast(resId);
            }
        }

        /**
         * Suppresses toasts only; onComplete and onErrorCode are still called. Returns this for
         * chaining.
         */
        public ActivityCallback setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        /**
         * Every branch calls onComplete before either onErrorCode or onSuccess, so cleanup always
         * precedes the result.
         */
        @Override
        protected void handleResult(int statusCode, int bizCode, T data,
                                    Exception exception) {
            if (exception != null) {
                ErrorLogger.logException(exception);
            }
            // A finishing activity gets no toast and no settings change, only the activity-closed
            // error code.
            if (activity.isFinishing() && skipIfFinishing) {
                onComplete();
                onErrorCode(R.string.com_activity_closed);
                return;
            }
            // && binds tighter than ||, so a clean 200 reply is handled even when the network
            // check fails, while any other outcome is reported as no network unless a network is
            // available.
            if (statusCode == 200 && exception == null
                    || KeyboardUtils.isNetworkAvailable(activity)) {
                // Exception types are checked in the same order as ApiResult.getMessageResId, so
                // both give the same message.
                if (exception != null) {
                    if (exception instanceof java.net.SocketTimeoutException) {
                        showToast(R.string.app_connection_timeout);
                        onComplete();
                        onErrorCode(R.string.app_connection_timeout);
                        return;
                    }
                    if (exception instanceof java.util.concurrent.RejectedExecutionException) {
                        showToast(R.string.app_service_busy);
                        onComplete();
                        onErrorCode(R.string.app_service_busy);
                        return;
                    }
                    if (exception instanceof JSONException) {
                        showToast(R.string.app_parse_error);
                        onComplete();
                        onErrorCode(R.string.app_parse_error);
                        return;
                    }
                    showToast(R.string.app_connection_failed);
                    onComplete();
                    onErrorCode(R.string.app_connection_failed);
                } else {
                    if (statusCode != 200) {
                        showToast(R.string.app_connection_failed);
                        onComplete();
                        onErrorCode(R.string.app_connection_failed);
                        return;
                    }
                    if (bizCode == -1) {
                        showToast(R.string.app_unknown_error);
                        onComplete();
                        onErrorCode(R.string.app_unknown_error);
                        return;
                    }
                    if (bizCode == 500) {
                        showToast(R.string.app_server_error);
                        onComplete();
                        onErrorCode(R.string.app_server_error);
                        return;
                    }
                    // An unauthorized reply clears the stored user and opens the login screen
                    // before the callbacks run.
                    if (bizCode == 401) {
                        showToast(R.string.app_unauthorized);
                        activity.getSettings().clearUser();
                        ActivityNavigator.openLogin(activity, null);
                        onComplete();
                        onErrorCode(R.string.app_unauthorized);
                        return;
                    }
                    // The server time is saved only on success and only when the reply carried a
                    // positive value.
                    if (serverTime > 0) {
                        activity.getSettings().setServerTime(serverTime);
                    }
                    onComplete();
                    onSuccess(bizCode, data);
                }
            } else {
                showToast(R.string.app_no_network);
                onComplete();
                onErrorCode(R.string.app_no_network);
            }
        }

        /**
         * 返回成功的回调
         */
        protected abstract void onSuccess(int resultCode, T data);

        /**
         * 遇到错误时的回调
         */
        protected void onErrorCode(int errorResId) {
        }

        /**
         * 无论成功还是出错，均会回调
         */
        protected abstract void onComplete();
    }
}

/*
 * Holds the outcome of one synchronous request and maps it to a string resource, checking the
 * exception first, then the HTTP code, then the business code.
 */
package bravevex.android.sdk.network;

import com.buxiang.jizhang.R;

import org.json.JSONException;

/**
 * http请求的结果
 */
public class ApiResult<T> {

    /**
     * Set to -1 when no response arrived or an exception was thrown.
     */
    public final int code;
    public final int bizCode;
    public final T data;
    public final Exception error;

    public ApiResult(int code, int bizCode, T data, Exception error) {
        this.code = code;
        this.bizCode = bizCode;
        this.data = data;
        this.error = error;
    }

    /**
     * Returns 0 when nothing needs reporting; for example code 200 with bizCode 401 yields
     * app_unauthorized, while any exception takes precedence over both codes.
     */
    public int getMessageResId() {
        if (null != error) {
            if (error instanceof java.net.SocketTimeoutException) {
                return R.string.app_connection_timeout;
            }
            if (error instanceof java.util.concurrent.RejectedExecutionException) {
                return R.string.app_service_busy;
            }
            if (error instanceof JSONException) {
                return R.string.app_parse_error;
            }
            return R.string.app_connection_failed;

        }
        if (code != 200) {
            return R.string.app_connection_failed;
        }
        if (bizCode == -1) {
            return R.string.app_unknown_error;
        }
        if (bizCode == 500) {
            return R.string.app_server_error;
        }
        if (bizCode == 401) {
            return R.string.app_unauthorized;
        }
        return 0;
    }
}

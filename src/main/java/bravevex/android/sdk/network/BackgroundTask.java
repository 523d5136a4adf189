package bravevex.android.sdk.network;

/**
 * 后台运行的异步任务
 */
public interface BackgroundTask<Result> {

    /**
     * 发起任务前的回调
     */
    void onPreExecute();

    /**
     * 任务结束后的回调
     */
    void onPostExecute(Result result);

    /**
     * 在子线程中执行的任务
     */
    Result doInBackground();
}

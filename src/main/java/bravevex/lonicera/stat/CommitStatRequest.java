/*
 * Posts a block of statistics text tagged with a session id to /stat/commit. It overrides
 * getBaseUrl, so this request uses the address produced by ServerAddress.url instead of the
 * inherited default. The reply is not read.
 */
package bravevex.lonicera.stat;

import bravevex.lonicera.api.BaseRequest;

/**
 * 提交统计信息请求
 */
public class CommitStatRequest extends BaseRequest<Void> {

    @Override
    public String getBaseUrl() {
        // The base URL is whatever ServerAddress.url returns for this address; getPath supplies
        // the path separately.
        return bravevex.lonicera.api.ServerAddress.url("https://service.example:14909/stat");
    }

    @Override
    public String getPath() {
        return "/stat/commit";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    public void setSessionId(String sessionId) {
        putParam("sessionId", sessionId);
    }

    @Override
    public Void parseContent(int httpCode, Object content) {
        // parseResult ignores its arguments, so the result is always null.
        return parseResult(httpCode, content);
    }

    /**
     * 解析结果
     *
     * @param httpCode 响应http code
     * @param content  响应正文
     * @return 总是返回null
     */
    public Void parseResult(int httpCode, Object content) {
        return null;
    }

    public void setContent(String content) {
        // This content parameter is the statistics payload sent out, unrelated to the content
        // argument of parseContent.
        putParam("content", content);
    }

}

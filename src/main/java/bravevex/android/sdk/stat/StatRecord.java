/*
 * Holds one stored event as its session id and serialized JSON text, matching the two data columns
 * of a StatData row.
 */
package bravevex.android.sdk.stat;

/**
 * 诊断数据记录
 */
public class StatRecord {
    /**
     * 所属会话的id
     */
    public String sessionId;

    /**
     * 诊断数据内容
     */
    public String content;


    public StatRecord() {
    }

    public StatRecord(String sessionId, String content) {
        this.sessionId = sessionId;
        this.content = content;
    }
}

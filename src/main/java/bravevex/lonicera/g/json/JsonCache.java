/*
 * One row of the JsonCache table: rows are grouped by category, found within it by cacheId, and
 * content holds the serialised payload.
 */
package bravevex.lonicera.g.json;

public class JsonCache {

    public long id;

    public String category;

    public String cacheId;

    public String content;

    public long createTime;

    public long updateTime;

    public JsonCache() {
    }

    /**
     * Both timestamps start equal. JsonCacheDao's upserts later advance only updateTime.
     */
    public JsonCache(long id, String category, String cacheId, String content) {
        this.id = id;
        this.category = category;
        this.cacheId = cacheId;
        this.content = content;
        this.createTime = System.currentTimeMillis();
        this.updateTime = createTime;
    }

}

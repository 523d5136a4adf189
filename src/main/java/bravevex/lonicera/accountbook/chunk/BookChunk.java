/*
 * Holds one sync record of an account book: a versioned, typed piece of data for a user and book,
 * with flags for whether it has been synced and merged. Instances come from server JSON through
 * the constructor or from rows through BookChunkDao. They sort by version, then content type, then
 * creation time, while equality and hashing depend on id alone.
 */
package bravevex.lonicera.accountbook.chunk;

import android.support.annotation.NonNull;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BookChunk implements Serializable, Comparable {

    public String id;

    public long userId;

    public String bookId;

    public int version;

    public ContentType contentType;

    public String data;

    public String description;

    public long createTime;

    public boolean synced;

    public boolean merged;

    public BookChunk() {
    }

    /**
     * Builds a chunk received as JSON. Every key except description is required, and a missing or
     * mistyped one throws JSONException. An unknown contentType throws IllegalArgumentException,
     * and a missing description leaves the field null.
     */
    public BookChunk(JSONObject jo) throws JSONException {
        this.id = jo.getString("id");
        this.userId = jo.getLong("userId");
        this.bookId = jo.getString("bookId");
        this.version = jo.getInt("version");
        this.contentType = ContentType.fromValue(jo.getInt("contentType"));
        this.data = jo.getString("data");

        try {
            this.description = jo.getString("description");
        } catch (Exception exception) {
        }

        this.createTime = jo.getLong("createTime");
        // A chunk parsed from JSON is recorded as already synced but not yet merged.
        this.synced = true;
        this.merged = false;
    }

    /**
     * 比较两条记录的顺序
     * 按以下顺序先后排序：
     * 1. 版本号升序
     * 2. ContentType升序
     * 3. 创建时间升序
     */
    public int compareChunk(@NonNull BookChunk chunk) {
        if (this.version != chunk.version) {
            return this.version > chunk.version ? 1 : -1;
        }

        // Example: two chunks both at version 3, one LEGACY (1) and one NORMAL (3), return -1 here
        // without createTime being compared.
        if (this.contentType.value != chunk.contentType.value) {
            return this.contentType.value > chunk.contentType.value ? 1 : -1;
        }

        if (this.createTime != chunk.createTime) {
            return this.createTime > chunk.createTime ? 1 : -1;
        }
        return 0;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Throws ClassCastException for anything that is not a BookChunk. A result of 0 does not
        // imply equals, since chunks with different ids can share version, type and time.
        return compareChunk((BookChunk) o);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BookChunk other = (BookChunk) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only id, so it stays consistent with equals; a null id hashes to 31.
        return 31 + (id == null ? 0 : id.hashCode());
    }

    public enum ContentType {
        /**
         * 老版本的数据同步格式
         */
        LEGACY(0x01),

        INIT(0x02),

        NORMAL(0x03);

        public final int value;

        ContentType(int value) {
            this.value = value;
        }

        /**
         * Inverse of value. Any integer other than 1, 2 or 3 throws, so reading a stored row with
         * such a contentType also fails.
         */
        public static ContentType fromValue(int value) {
            switch (value) {
                case 0x01:
                    return LEGACY;
                case 0x02:
                    return INIT;
                case 0x03:
                    return NORMAL;
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }
        }
    }
}

/*
 * Plain serializable note record with an id, title, content and creation time.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * 记事本
 */
public class Note implements Serializable {
    /**
     * 记事本 id
     */
    public long noteId;
    /**
     * 记事本标题
     */
    public String title;
    /**
     * 记事本内容
     */
    public String content;
    /**
     * 创建时间
     */
    public long createTime;

    public Note() {

    }

    /**
     * Stamps createTime with the current time in milliseconds. The no-argument constructor leaves
     * it at 0.
     */
    public Note(long noteId, String title, String content) {
        this.noteId = noteId;
        this.title = title;
        this.content = content;
        this.createTime = System.currentTimeMillis();
    }
}

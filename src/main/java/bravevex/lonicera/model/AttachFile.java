/*
 * Records a file attached to a transaction or a recurring transaction, identified by a file id and
 * type and linked to its owner through targetId and targetType. The first constructor creates a
 * new attachment with a fresh id from AttachFileDao. The copying constructor gives a new owner the
 * same file and records the source attachment's id in refId. The nested enums store their types as
 * integer codes and map them back with fromCode.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.database.AttachFileDao;

/**
 * 附件文件
 */
public class AttachFile {
    //ID
    public long id;
    //目标ID，比如交易的ID
    public String targetId;
    //附件文件所在的目标类型
    public TargetType targetType;
    //附件文件唯一标识
    public String fileId;
    //文件类型
    public FileType fileType;
    //参考文件ID
    public long refId = -1L;
    //可见性
    public Visibility visibility = Visibility.VISIBLE;
    //创建时间
    public long createTime;
    //临时字段-本地文件路径
    public String localPath;

    public AttachFile() {
    }

    /**
     * 创建一个附件
     *
     * @param db         数据库
     * @param targetId   附件所属的目标ID
     * @param targetType 附件所属的目标类型
     * @param fileId     文件的唯一标识
     * @param fileType   文件类型
     */
    public AttachFile(SQLiteDatabase db, String targetId, TargetType targetType, String fileId, FileType fileType) {
        // Each new attachment gets a fresh id from AttachFileDao and the current time; refId stays
        // -1 and localPath stays null.
        this.id = AttachFileDao.generateUniqueId(db);
        this.targetId = targetId;
        this.targetType = targetType;
        this.fileId = fileId;
        this.fileType = fileType;
        this.createTime = System.currentTimeMillis();
    }

    /**
     * 复制一个附件
     *
     * @param db         数据库
     * @param targetId   附件所属的目标ID
     * @param targetType 附件所属的目标类型
     * @param attachFile 需要复制的附件
     */
    public AttachFile(SQLiteDatabase db, String targetId, TargetType targetType, AttachFile attachFile) {
        this.id = AttachFileDao.generateUniqueId(db);
        this.targetId = targetId;
        this.targetType = targetType;
        this.fileId = attachFile.fileId;
        this.fileType = attachFile.fileType;
        // refId keeps the source id, so the copy can be traced to the attachment it came from; a
        // record made by the other constructor keeps the default -1.
        this.refId = attachFile.id;
        // localPath is carried over too, so the copy points at the same local file as the source.
        this.localPath = attachFile.localPath;
        this.createTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "AttachFile{" +
                "id=" + id +
                ", targetId='" + targetId + '\'' +
                ", targetType=" + targetType +
                ", fileId='" + fileId + '\'' +
                ", fileType=" + fileType +
                ", refId=" + refId +
                ", visibility=" + visibility +
                ", createTime=" + createTime +
                ", nLocalPath='" + localPath + '\'' +
                '}';
    }

    public enum TargetType {
        /**
         * 交易
         */
        TRANSACTION(1),
        /**
         * 循环交易
         */
        CYCLE_TRANSACTION(2);
        public final int code;

        TargetType(int code) {
            this.code = code;
        }

        /**
         * Turns a stored code back into a constant; only 1 and 2 are known, and anything else
         * throws IllegalArgumentException.
         */
        public static TargetType fromCode(int code) {
            switch (code) {
                case 1:
                    return TRANSACTION;
                case 2:
                    return CYCLE_TRANSACTION;
                default:
                    throw new IllegalArgumentException("unknown value:" + code);
            }
        }
    }

    /**
     * 附件文件类型
     */
    public enum FileType {
        /**
         * 图片
         */
        IMAGE(1);
        public final int code;

        FileType(int code) {
            this.code = code;
        }

        /**
         * Only code 1 (IMAGE) exists, so every other code throws IllegalArgumentException.
         */
        public static FileType fromCode(int code) {
            switch (code) {
                case 1:
                    return IMAGE;
                default:
                    throw new IllegalArgumentException("unknown value:" + code);
            }
        }
    }
}

/*
 * Holds the backup files of one backup id together with the latest name and time and a file count.
 */
package bravevex.lonicera.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 同一账本（同一备份标识）的所有备份文件
 */
public class BackupGroup {

    /**
     * 备份标识，即 BackupInfo.id
     */
    public String id;

    /**
     * 最新一次备份时的账本名称
     */
    public String name;

    /**
     * 最新一次备份的时间
     */
    public long time;

    /**
     * 备份文件数
     */
    public int count;

    /**
     * Starts empty, and the constructor does not fill it; count is passed in separately rather
     * than computed from this list.
     */
    public List<File> files = new ArrayList<>();

    public BackupGroup(String id, String name, long time, int count) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.count = count;
    }
}

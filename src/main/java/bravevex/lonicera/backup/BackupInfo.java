/*
 * Holds the metadata of one backup archive and converts it to and from the JSON stored in the
 * archive's ZIP comment. file is not part of the JSON; BackupFiles sets it after reading the
 * comment.
 */
package bravevex.lonicera.backup;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备份文件的信息，该信息会写在备份压缩文件的ZIP注解部分
 */
public class BackupInfo {
    /**
     * 备份的唯一标识，所有同一账本备份用同一标识
     */
    public String id;

    /**
     * True for backups created with autoBackup set; BackupFiles.deleteOldBackups prunes only
     * these.
     */
    public boolean auto;

    /**
     * 备份的账本名称
     */
    public String name;

    /**
     * 备份内容中包含的交易条数
     */
    public int transactionCount;

    /**
     * 备份时间
     */
    public long time;

    /**
     * 备份文件对应的本地文件
     */
    public File file;

    /**
     * Tag of the archive layout; restoreBackup rejects any value other than the one createBackup
     * writes.
     */
    public String fileEncodeMethod;

    public BackupInfo() {
    }

    public BackupInfo(String id, String name, long time, int transactionCount, String fileEncodeMethod, boolean auto) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.transactionCount = transactionCount;
        this.fileEncodeMethod = fileEncodeMethod;
        this.auto = auto;
    }

    public static BackupInfo fromJsonString(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        return fromJson(jsonObject);
    }

    /**
     * Missing keys become empty strings, 0 or false instead of errors, so an unrelated JSON
     * comment still yields a BackupInfo, with an empty id.
     */
    public static BackupInfo fromJson(JSONObject jsonObject) {
        BackupInfo backupInfo = new BackupInfo();
        backupInfo.id = jsonObject.optString("id");
        backupInfo.name = jsonObject.optString("name");
        backupInfo.time = jsonObject.optLong("time");
        backupInfo.transactionCount = jsonObject.optInt("transactionCount");
        backupInfo.fileEncodeMethod = jsonObject.optString("fileEncodeMethod");
        backupInfo.auto = jsonObject.optBoolean("auto");
        return backupInfo;
    }

    /**
     * A null id or name is dropped by JSONObject.put and reads back as an empty string.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.id);
        jsonObject.put("name", this.name);
        jsonObject.put("time", this.time);
        jsonObject.put("transactionCount", this.transactionCount);
        jsonObject.put("fileEncodeMethod", this.fileEncodeMethod);
        jsonObject.put("auto", this.auto);
        return jsonObject;
    }
}

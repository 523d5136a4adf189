/*
 * Carries the three layout version numbers of a backup (data directory, account book JSON, work
 * database) and converts them to and from config.json. AccountBookDir.writeConfig writes 2, 2, 15,
 * and restoreBackup rejects any value above those.
 */
package bravevex.lonicera.backup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录备份各部分的版本信息
 */
public class BackupVersion {

    public int dataDirVersion;
    public int accountBookVersion;
    public int workDatabaseVersion;

    public BackupVersion() {

    }

    public BackupVersion(int dataDirVersion, int accountBookVersion, int workDatabaseVersion) {
        this.dataDirVersion = dataDirVersion;
        this.accountBookVersion = accountBookVersion;
        this.workDatabaseVersion = workDatabaseVersion;
    }

    /**
     * Absent keys read as 0, which always passes the upper-limit check in restoreBackup.
     */
    public static BackupVersion fromJson(JSONObject jsonObject) {
        BackupVersion backupVersion = new BackupVersion();
        backupVersion.dataDirVersion = jsonObject.optInt("dataDirVersion");
        backupVersion.accountBookVersion = jsonObject.optInt("accountBookVersion");
        backupVersion.workDatabaseVersion = jsonObject.optInt("workDatabaseVersion");
        return backupVersion;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dataDirVersion", this.dataDirVersion);
        jsonObject.put("accountBookVersion", this.accountBookVersion);
        jsonObject.put("workDatabaseVersion", this.workDatabaseVersion);
        return jsonObject;
    }
}

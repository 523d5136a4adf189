/*
 * Checked exception for a backup file that cannot be restored, optionally wrapping the JSON error
 * that caused it.
 */
package bravevex.lonicera.backup;

/**
 * 恢复备份失败时抛出的异常
 */
public class BackupException extends Exception {
    public BackupException() {
        super();
    }

    public BackupException(Throwable cause) {
        super(cause);
    }
}

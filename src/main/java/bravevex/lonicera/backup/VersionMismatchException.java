package bravevex.lonicera.backup;

/**
 * 备份文件的编码方式不受支持或数据结构版本过高时，抛出该异常
 */
public class VersionMismatchException extends Exception {
}

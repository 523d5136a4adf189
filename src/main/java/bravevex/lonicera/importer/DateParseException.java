package bravevex.lonicera.importer;

/**
 * date解析失败的异常
 */
public class DateParseException extends Exception {
}

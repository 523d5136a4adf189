package bravevex.lonicera.importer;

/**
 * value有错的异常
 */
public class InvalidValueException extends Exception {
}

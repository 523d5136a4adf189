/*
 * Opens a book's SQLite database from the given file through DatabaseHelper.
 */
package bravevex.lonicera.database2;

import java.io.File;

import bravevex.lonicera.util2.DatabaseHelper;

public class BookDatabase extends DatabaseHelper {

    public BookDatabase(File databaseFile) {
        super(databaseFile, null);
    }
}

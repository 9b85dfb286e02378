package com.telnodex.pdfreader.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens aibook.db. Each call site builds a new helper and closes the database when it is done.
 */
public class AIBookDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number runs onUpgrade (or onDowngrade) against existing installs, so that
     * method must handle every new old/new pair.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "aibook.db";

    public AIBookDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBAIBook.Collections.SQL_CREATE_ENTRIES);
        db.execSQL(DBAIBook.Books.SQL_CREATE_ENTRIES);
        db.execSQL(DBAIBook.CollectionBooks.SQL_CREATE_ENTRIES);
        db.execSQL(DBAIBook.RecentBooks.SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going from 1 to 2 drops and recreates only Books, so every stored book row is lost. The
        // other tables keep their rows; new book codes start above the codes that collection links
        // still hold, so no link names a new book.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(DBAIBook.Books.SQL_DELETE_ENTRIES);
            db.execSQL(DBAIBook.Books.SQL_CREATE_ENTRIES);
            db.execSQL("INSERT INTO sqlite_sequence (name, seq) SELECT 'Books', IFNULL(MAX(bookcode), 0) FROM CollectionBooks");
        } else {
            onCreate(db);
        }
    }

    /**
     * Without this override, SQLiteOpenHelper throws on a downgrade. Here a downgrade follows the
     * same path as an upgrade.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}

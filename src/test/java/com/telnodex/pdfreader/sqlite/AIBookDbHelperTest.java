/*
 * Robolectric tests of the aibook.db upgrade. Each test first builds a version-1 file with a plain
 * SQLiteOpenHelper that runs the four CREATE statements, fills in rows and closes it. It then
 * reads through DBAIBookProcess, and the expectations rely on AIBookDbHelper's upgrade having run
 * by then. One test checks which tables keep their rows and the new version number. The other
 * checks that an old collection link does not attach to a book saved after the upgrade.
 */
package com.telnodex.pdfreader.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnodex.pdfreader.model.BookInCollection;
import com.telnodex.pdfreader.model.PdfFileObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AIBookDbHelperTest {

    /** Upgrading a version-1 aibook.db keeps Collections, CollectionBooks and RecentBooks and rebuilds Books empty. */
    @Test
    public void upgradeFromVersionOneRebuildsBooksOnly() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase v1 = openVersionOne(ctx);
        v1.execSQL("INSERT INTO Collections (name, createdate) VALUES ('Kept', '20200101000000')");
        v1.execSQL("INSERT INTO Books (name, folder) VALUES ('old.pdf', '/x')");
        v1.execSQL("INSERT INTO CollectionBooks (collectioncode, bookcode, theorder) VALUES (1, 1, 0)");
        v1.execSQL("INSERT INTO RecentBooks (name, folder, lastTime) VALUES ('r.pdf', '/x', '20200101000000')");
        // Closing is needed so the next helper reopens the file and sees version 1, which triggers
        // the upgrade.
        v1.close();

        DBAIBookProcess db = new DBAIBookProcess(ctx);
        List<DBAIBook.Collections> collections = db.getCollections();
        assertEquals(1, collections.size());
        assertEquals("Kept", collections.get(0).getName());
        List<BookInCollection> links = db.getBookInCollection();
        assertEquals(1, links.size());
        // The link still names book code 1 even though the Books row it pointed at is gone.
        assertEquals("1", links.get(0).getBookCode());
        List<PdfFileObject> recents = db.getRecentBooks();
        assertEquals(1, recents.size());
        assertEquals("r.pdf", recents.get(0).getName());
        // Books alone comes back empty after the upgrade.
        assertTrue(db.getBooks().isEmpty());
        SQLiteDatabase v2 = new AIBookDbHelper(ctx).getReadableDatabase();
        // After the upgrade the stored version must equal DATABASE_VERSION.
        assertEquals(AIBookDbHelper.DATABASE_VERSION, v2.getVersion());
        v2.close();
    }

    /** After the upgrade a newly found book is not taken for the one an old collection link named. */
    @Test
    public void upgradeKeepsOldLinksOffNewBooks() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase v1 = openVersionOne(ctx);
        v1.execSQL("INSERT INTO Books (name, folder) VALUES ('old.pdf', '/x')");
        // old.pdf is the first row in a new Books table, so the link's bookcode 1 points at it.
        v1.execSQL("INSERT INTO CollectionBooks (collectioncode, bookcode, theorder) VALUES (1, 1, 0)");
        v1.close();

        DBAIBookProcess db = new DBAIBookProcess(ctx);
        PdfFileObject found = new PdfFileObject();
        found.setName("new.pdf");
        found.setFolder("/y");
        // A rebuilt Books table could hand new.pdf the id 1 again, and the old link would then
        // list it under collection 1; the assertion below needs that not to happen.
        db.saverBook(found);
        assertTrue(db.getBookInCollection("1").isEmpty());
    }

    private static SQLiteDatabase openVersionOne(Context ctx) {
        // The helper uses the same file name but asks for version 1, so onCreate builds the old
        // layout on a fresh file.
        return new SQLiteOpenHelper(ctx, AIBookDbHelper.DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(DBAIBook.Collections.SQL_CREATE_ENTRIES);
                db.execSQL(DBAIBook.Books.SQL_CREATE_ENTRIES);
                db.execSQL(DBAIBook.CollectionBooks.SQL_CREATE_ENTRIES);
                db.execSQL(DBAIBook.RecentBooks.SQL_CREATE_ENTRIES);
            }

            // Nothing is done here, since this helper only ever creates the version-1 file.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }
}

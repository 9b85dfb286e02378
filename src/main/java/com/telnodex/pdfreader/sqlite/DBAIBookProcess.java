/*
 * Runs the reads and writes on the book database: collections, books, the links that place books
 * in collections, and the recent-books list. Each method builds its own AIBookDbHelper, takes a
 * readable or writable database, runs one statement, copies any cursor rows into model objects and
 * closes the database before returning. No connection or cursor is kept between calls, and the
 * only state held is the Context. Insert methods write the new row id back into the passed
 * object's code as text, which later calls use to link, update or delete rows. Book and
 * recent-book rows are tied to a file by the folder and name pair.
 */
package com.telnodex.pdfreader.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telnodex.pdfreader.model.BookInCollection;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.utils.AIUtil;

import java.util.ArrayList;

public class DBAIBookProcess {

    /**
     * The only field; every method builds a fresh helper from it.
     */
    Context mContext;

    public DBAIBookProcess(Context ctx) {
        mContext = ctx;
    }

    //COLLECTIONS PROCESS

    public ArrayList<DBAIBook.Collections> getCollections() {
        // Reads every collection, newest createdate first. The sort compares createdate as stored
        // text, not as a parsed date, so the order follows string comparison of that format. The
        // INTEGER columns come back through getString as decimal strings.
        ArrayList<DBAIBook.Collections> arrayCollections = new ArrayList<>();
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        // Getting the database through SQLiteOpenHelper is also where AIBookDbHelper creates the
        // tables or runs its version change on first use.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                DBAIBook.Collections.COLUMN_NAME_CODE,
                DBAIBook.Collections.COLUMN_NAME_NAME,
                DBAIBook.Collections.COLUMN_NAME_PARENT_CODE,
                DBAIBook.Collections.COLUMN_NAME_CREATE_DATE,
                DBAIBook.Collections.COLUMN_NAME_THEORDERS
        };

        String sortOrder =
                DBAIBook.Collections.COLUMN_NAME_CREATE_DATE + " desc";

        Cursor cursor = db.query(
                DBAIBook.Collections.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );

        // An empty table yields an empty list, never null.
        while (cursor.moveToNext()) {

            DBAIBook.Collections collections = new DBAIBook.Collections();
            collections.setCode(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Collections.COLUMN_NAME_CODE)));
            collections.setName(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Collections.COLUMN_NAME_NAME)));
            collections.setCreatedate(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Collections.COLUMN_NAME_CREATE_DATE)));
            collections.setTheorder(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Collections.COLUMN_NAME_THEORDERS)));
            collections.setParentcode(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Collections.COLUMN_NAME_PARENT_CODE)));

            arrayCollections.add(collections);
        }
        cursor.close();
        db.close();

        return arrayCollections;

    }

    /**
     * Inserts a new collection and stores its row id in the passed object's code, for example "7".
     * code is not put, so AUTOINCREMENT chooses it. If the insert fails, SQLiteDatabase.insert
     * returns -1 and code becomes "-1".
     */
    public void insertCollections(DBAIBook.Collections collections) {
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(DBAIBook.Collections.COLUMN_NAME_NAME, collections.getName());
        values.put(DBAIBook.Collections.COLUMN_NAME_PARENT_CODE, collections.getParentcode());
        values.put(DBAIBook.Collections.COLUMN_NAME_CREATE_DATE, collections.getCreatedate());
        values.put(DBAIBook.Collections.COLUMN_NAME_THEORDERS, collections.getTheorder());

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(DBAIBook.Collections.TABLE_NAME, null, values);
        collections.setCode(newRowId + "");
        db.close();
    }

    /**
     * Overwrites every column of the row whose code equals the object's code, writing code back to
     * its own value. A code that matches no row changes nothing.
     */
    public void updateCollections(DBAIBook.Collections collections) {
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DBAIBook.Collections.COLUMN_NAME_CODE, collections.getCode());
        values.put(DBAIBook.Collections.COLUMN_NAME_NAME, collections.getName());
        values.put(DBAIBook.Collections.COLUMN_NAME_PARENT_CODE, collections.getParentcode());
        values.put(DBAIBook.Collections.COLUMN_NAME_CREATE_DATE, collections.getCreatedate());
        values.put(DBAIBook.Collections.COLUMN_NAME_THEORDERS, collections.getTheorder());

        // Which row to update, based on the code
        String selection = DBAIBook.Collections.COLUMN_NAME_CODE + " = ?";
        String[] selectionArgs = { collections.getCode() };


        db.update(
                DBAIBook.Collections.TABLE_NAME,
                values,
                selection,
                selectionArgs);
        db.close();

    }

    //BOOK PROCESS

    public ArrayList<PdfFileObject> getBooks() {
        // Reads all book rows in no defined order; a list can be sorted afterwards with the
        // PdfFileObject comparators. Cover and order are in the projection, but the loop copies
        // only the fields below, so returned objects keep a null cover and an order of 0.
        ArrayList<PdfFileObject> arrayBooks = new ArrayList<>();
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                DBAIBook.Books.COLUMN_NAME_CODE,
                DBAIBook.Books.COLUMN_NAME_NAME,
                DBAIBook.Books.COLUMN_NAME_FOLDER,
                DBAIBook.Books.COLUMN_NAME_CAPACITY,
                DBAIBook.Books.COLUMN_NAME_CREATETIME,
                DBAIBook.Books.COLUMN_NAME_COUNTPAGE,
                DBAIBook.Books.COLUMN_NAME_COVER_PHOTO_BOOK,
                DBAIBook.Books.COLUMN_NAME_CURRENTPAGE,
                DBAIBook.Books.COLUMN_NAME_THEORDERS
        };


        Cursor cursor = db.query(
                DBAIBook.Books.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        while (cursor.moveToNext()) {
            PdfFileObject book = new PdfFileObject();

            book.setCode(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_CODE)));
            book.setName(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_NAME)));
            book.setTimeCreation(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_CREATETIME)));
            book.setFolder(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_FOLDER)));
            book.setCapacity(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_CAPACITY)));
            // The page columns are NULL for rows written by saverBook or insertBook, since neither
            // puts them.
            book.setCountPage(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_COUNTPAGE)));
            book.setCurentPage(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_CURRENTPAGE)));

            arrayBooks.add(book);
        }
        cursor.close();
        db.close();
        return arrayBooks;
    }

    /**
     * Adds the book unless a row with the same folder and name already exists. Either way the
     * object ends up with a code: checkBooksInDB copies it from the existing row, or the insert
     * supplies the new id. Any exception is printed and swallowed, so after a failure code keeps
     * whatever value it had.
     */
    public void saverBook(PdfFileObject pdfObject) {
        try {
            // checkBooksInDB opens and closes its own database, so it finishes before the writable
            // database below is opened.
            if (!checkBooksInDB(pdfObject)) {
                Log.i("LocalFragment", "saverBook: " + pdfObject.getName());
                AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(DBAIBook.Books.COLUMN_NAME_NAME, pdfObject.getName());
                values.put(DBAIBook.Books.COLUMN_NAME_FOLDER, pdfObject.getFolder());
                values.put(DBAIBook.Books.COLUMN_NAME_CREATETIME, pdfObject.getTimeCreation());
                values.put(DBAIBook.Books.COLUMN_NAME_CAPACITY, pdfObject.getCapacity());

                long newRowId = db.insert(DBAIBook.Books.TABLE_NAME, null, values);
                // String.valueOf produces the same decimal text that checkBooksInDB builds for an
                // existing row, so both paths leave code in one format.
                pdfObject.setCode(String.valueOf(newRowId));
                db.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when some Books row has this folder and name, copying that row's code into the
     * object. With several matching rows the loop runs once per row, so the last row returned
     * supplies the code. With no match it returns false and leaves code untouched.
     */
    public boolean checkBooksInDB(PdfFileObject pdfObject) {
        boolean isHave = false;
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                DBAIBook.Books.COLUMN_NAME_CODE,
        };

        // Folder and name are bound as arguments rather than pasted into the SQL, so quotes in a
        // file name need no escaping.
        String selection = DBAIBook.Books.COLUMN_NAME_FOLDER + " = ? and " + DBAIBook.Books.COLUMN_NAME_NAME + " =?";

        String[] selectionArgs = {pdfObject.getFolder(), pdfObject.getName()};

        Cursor cursor = db.query(
                DBAIBook.Books.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        while (cursor.moveToNext()) {
            // getInt followed by concatenation turns the integer key into text, so 12 becomes
            // "12".
            String itemCode = "" + cursor.getInt(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_CODE));
            pdfObject.setCode(itemCode);
            isHave = true;
        }
        cursor.close();
        db.close();
        return isHave;
    }

    /**
     * Inserts without looking for an existing folder and name, so two calls for one file create
     * two rows with different codes. saverBook is the variant that checks first.
     */
    public void insertBook(PdfFileObject pdfObject) {
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(DBAIBook.Books.COLUMN_NAME_NAME, pdfObject.getName());
        values.put(DBAIBook.Books.COLUMN_NAME_FOLDER, pdfObject.getFolder());
        values.put(DBAIBook.Books.COLUMN_NAME_CREATETIME, pdfObject.getTimeCreation());
        values.put(DBAIBook.Books.COLUMN_NAME_CAPACITY, pdfObject.getCapacity());

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(DBAIBook.Books.TABLE_NAME, null, values);
        pdfObject.setCode(String.valueOf(newRowId));
        db.close();
    }

    //RECENT BOOKS
    public ArrayList<PdfFileObject> getRecentBooks() {
        // Reads the recent list, most recent lastTime first by text order. Each object's code is
        // the RecentBooks code, which is what deleteRecentBook expects, not a Books code. lastTime
        // itself is not copied, because PdfFileObject has no field for it.
        ArrayList<PdfFileObject> arrayRecentBooks = new ArrayList<>();
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                DBAIBook.RecentBooks.COLUMN_NAME_CODE,
                DBAIBook.RecentBooks.COLUMN_NAME_NAME,
                DBAIBook.RecentBooks.COLUMN_NAME_FOLDER,
                DBAIBook.RecentBooks.COLUMN_NAME_CAPACITY,
                DBAIBook.RecentBooks.COLUMN_NAME_CREATETIME,
                DBAIBook.RecentBooks.COLUMN_NAME_COUNTPAGE,
                DBAIBook.RecentBooks.COLUMN_NAME_CURRENTPAGE,
                DBAIBook.RecentBooks.COLUMN_NAME_LASTTIME
        };

        String sortOrder = DBAIBook.RecentBooks.COLUMN_NAME_LASTTIME + " desc";
        Cursor cursor = db.query(
                DBAIBook.RecentBooks.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );

        while (cursor.moveToNext()) {
            PdfFileObject book = new PdfFileObject();

            book.setCode(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.RecentBooks.COLUMN_NAME_CODE)));
            book.setName(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.RecentBooks.COLUMN_NAME_NAME)));
            book.setTimeCreation(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.RecentBooks.COLUMN_NAME_CREATETIME)));
            book.setFolder(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.RecentBooks.COLUMN_NAME_FOLDER)));
            book.setCapacity(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.RecentBooks.COLUMN_NAME_CAPACITY)));
            book.setCountPage(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DBAIBook.RecentBooks.COLUMN_NAME_COUNTPAGE)));
            book.setCurentPage(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DBAIBook.RecentBooks.COLUMN_NAME_CURRENTPAGE)));

            arrayRecentBooks.add(book);
        }
        cursor.close();
        db.close();
        return arrayRecentBooks;
    }

    /**
     * Adds a recent row stamped with the current AIUtil.getCreateTime() value. It then overwrites
     * the object's code with the new RecentBooks id, replacing any Books code the object carried.
     */
    public void insertRecentBook(PdfFileObject pdfObject) {
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_NAME, pdfObject.getName());
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_FOLDER, pdfObject.getFolder());
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_CREATETIME, pdfObject.getTimeCreation());
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_CAPACITY, pdfObject.getCapacity());
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_CURRENTPAGE, pdfObject.getCurentPage());
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_COUNTPAGE, pdfObject.getCountPage());
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_LASTTIME, AIUtil.getCreateTime());
        // getCreateTime is called again here, so the logged time can differ from the stored one if
        // the value changes between the two calls.
        Log.i("RECENT_LIST", "insertRecentBook: " + pdfObject.getName() + "  time: " + AIUtil.getCreateTime());

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(DBAIBook.RecentBooks.TABLE_NAME, null, values);
        pdfObject.setCode(String.valueOf(newRowId));
        db.close();
    }

    /**
     * Updates page progress and lastTime on every recent row with this folder and name. It never
     * inserts, so when no row matches the count is 0 and only the log records it.
     */
    public void updateRecentBook(PdfFileObject pdfObject) {
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_COUNTPAGE, pdfObject.getCountPage());
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_CURRENTPAGE, pdfObject.getCurentPage());
        values.put(DBAIBook.RecentBooks.COLUMN_NAME_LASTTIME, AIUtil.getCreateTime());

        // Folder and name are the only link from a file to its recent rows, because the recent
        // code differs from the Books code.
        String selection = DBAIBook.RecentBooks.COLUMN_NAME_FOLDER + " = ? AND " + DBAIBook.RecentBooks.COLUMN_NAME_NAME + " =?";

        String[] selectionArgs = {pdfObject.getFolder(), pdfObject.getName()};


        // Update the matching rows, returning the number of rows affected
        long updatedRows = db.update(DBAIBook.RecentBooks.TABLE_NAME, values, selection, selectionArgs);
        Log.i("RECENT_LIST", "updateRecentBook: " + pdfObject.getName() + "  time: " + AIUtil.getCreateTime() + "  rowid: " + updatedRows);
        db.close();
    }

    //BOOKS IN COLLECTION

    public ArrayList<PdfFileObject> getBookInCollection(String collectionCode) {

        // Lists the books of one collection, ordered by their position in it. An unknown
        // collection code gives an empty list.
        ArrayList<PdfFileObject> arrayBooks = new ArrayList<>();
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                DBAIBook.Books.COLUMN_NAME_CODE,
                DBAIBook.Books.COLUMN_NAME_NAME,
                DBAIBook.Books.COLUMN_NAME_FOLDER,
                DBAIBook.Books.COLUMN_NAME_CAPACITY,
                DBAIBook.Books.COLUMN_NAME_CREATETIME,
                DBAIBook.Books.COLUMN_NAME_COUNTPAGE,
                DBAIBook.Books.COLUMN_NAME_COVER_PHOTO_BOOK,
                DBAIBook.Books.COLUMN_NAME_CURRENTPAGE,
                DBAIBook.CollectionBooks.COLUMN_NAME_THEORDERS

        };

        // The inner join keeps only links whose bookcode has a Books row, so links to a deleted
        // book drop out. A book linked twice to the same collection appears twice.
        // CollectionBooks.theorder is qualified because Books has a theorder column too. Every new
        // link is stored with order 0, so until updateBooksInCollections sets positions, all books
        // tie and the query leaves their relative order undefined.
        String rawQuery = "select Books." + DBAIBook.Books.COLUMN_NAME_CODE +
                ", name, folder, capacity, Books.timeCreation," +
                " countPage, currentPage, coverbook, CollectionBooks.theorder from Books" +
                " inner join CollectionBooks on Books.code = CollectionBooks.bookcode " +
                " where CollectionBooks.collectioncode =? order by CollectionBooks.theorder asc";


        // Join Books with CollectionBooks to get the books of one collection
        Cursor cursor = db.rawQuery(rawQuery, new String[]{collectionCode});

        while (cursor.moveToNext()) {
            PdfFileObject book = new PdfFileObject();

            book.setCode(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_CODE)));
            book.setName(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_NAME)));
            book.setTimeCreation(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_CREATETIME)));
            book.setFolder(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_FOLDER)));
            book.setCapacity(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_CAPACITY)));
            book.setCountPage(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_COUNTPAGE)));
            book.setCurentPage(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_CURRENTPAGE)));
            book.setCoverBook(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.Books.COLUMN_NAME_COVER_PHOTO_BOOK)));
            // This theorder is the position from CollectionBooks, not the Books column of the same
            // name.
            book.setTheorder(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DBAIBook.CollectionBooks.COLUMN_NAME_THEORDERS)));
            arrayBooks.add(book);
        }
        cursor.close();
        db.close();
        return arrayBooks;
    }

    /**
     * Returns every link row across all collections, sorted by bookcode. That column is INTEGER,
     * so 2 sorts before 10, even though the values come back as strings.
     */
    public ArrayList<BookInCollection> getBookInCollection() {

        ArrayList<BookInCollection> arrayCollections = new ArrayList<>();
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                DBAIBook.CollectionBooks.COLUMN_NAME_BOOK_CODE,
                DBAIBook.CollectionBooks.COLUMN_NAME_COLLECTION_CODE,
                DBAIBook.CollectionBooks.COLUMN_NAME_CREATE_DATE,
                DBAIBook.CollectionBooks.COLUMN_NAME_THEORDERS
        };

        String sortOrder =
                DBAIBook.CollectionBooks.COLUMN_NAME_BOOK_CODE + " asc";

        Cursor cursor = db.query(
                DBAIBook.CollectionBooks.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );

        while (cursor.moveToNext()) {

            BookInCollection bookInCollection = new BookInCollection();
            bookInCollection.setBookCode(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.CollectionBooks.COLUMN_NAME_BOOK_CODE)));
            bookInCollection.setCollectionCode(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.CollectionBooks.COLUMN_NAME_COLLECTION_CODE)));
            bookInCollection.setCreateDate(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.CollectionBooks.COLUMN_NAME_CREATE_DATE)));
            bookInCollection.setTheOrder(cursor.getString(
                    cursor.getColumnIndexOrThrow(DBAIBook.CollectionBooks.COLUMN_NAME_THEORDERS)));

            arrayCollections.add(bookInCollection);
        }
        cursor.close();
        db.close();
        return arrayCollections;

    }

    /**
     * Adds a link with order 0 and the current time. Nothing checks for an existing link, so
     * repeating the call makes a second identical row, and the book then shows twice in
     * getBookInCollection(String).
     */
    public void insertBooksInCollections(String bookCode, String collectionCode) {

        // Gets the data repository in write mode
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);


        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        Log.d("BOOKINCOLLECTION", bookCode + ": " + collectionCode);

        values.put(DBAIBook.CollectionBooks.COLUMN_NAME_BOOK_CODE, bookCode);
        values.put(DBAIBook.CollectionBooks.COLUMN_NAME_COLLECTION_CODE, collectionCode);
        values.put(DBAIBook.CollectionBooks.COLUMN_NAME_CREATE_DATE, AIUtil.getCreateTime());
        // Every new link starts at 0; positions are assigned later through
        // updateBooksInCollections.
        values.put(DBAIBook.CollectionBooks.COLUMN_NAME_THEORDERS, 0);


        // Insert the new row
        db.insert(DBAIBook.CollectionBooks.TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Sets the position of an existing link and resets its createdate to now; both key columns are
     * written back unchanged. Every duplicate row for the pair is updated, and a missing link is
     * not created.
     */
    public void updateBooksInCollections(String bookCode, String collectionCode, int theOrder) {
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DBAIBook.CollectionBooks.COLUMN_NAME_BOOK_CODE, bookCode);
        values.put(DBAIBook.CollectionBooks.COLUMN_NAME_COLLECTION_CODE, collectionCode);
        values.put(DBAIBook.CollectionBooks.COLUMN_NAME_CREATE_DATE, AIUtil.getCreateTime());
        values.put(DBAIBook.CollectionBooks.COLUMN_NAME_THEORDERS, theOrder);


        // Matching on both keys means only this collection's link changes when the book sits in
        // several collections.
        String selection = DBAIBook.CollectionBooks.COLUMN_NAME_BOOK_CODE + " =? and " + DBAIBook.CollectionBooks.COLUMN_NAME_COLLECTION_CODE + "=?";
        String[] selectionArgs = {bookCode, collectionCode};

        db.update(
                DBAIBook.CollectionBooks.TABLE_NAME,
                values,
                selection,
                selectionArgs
        );
        db.close();
    }

    /**
     * Deletes every link row for this book and collection pair, duplicates included. The book row
     * and the collection row are left in place.
     */
    public void deleteBookInCollections(String bookcode, String collectioncode) {
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = DBAIBook.CollectionBooks.COLUMN_NAME_BOOK_CODE + "=? and " + DBAIBook.CollectionBooks.COLUMN_NAME_COLLECTION_CODE + "=?";
        String[] selectionArgs = {bookcode, collectioncode};

        db.delete(DBAIBook.CollectionBooks.TABLE_NAME, selection, selectionArgs);
        db.close();
    }

    /**
     * Takes a RecentBooks code, as set by getRecentBooks or insertRecentBook, not a Books code.
     */
    public void deleteRecentBook(String code) {
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = DBAIBook.RecentBooks.COLUMN_NAME_CODE + "=?";
        String[] selectionArgs = {code};

        db.delete(DBAIBook.RecentBooks.TABLE_NAME, selection, selectionArgs);
        db.close();
    }

    /**
     * Deletes only the Books row. CollectionBooks rows naming this code remain, but the inner join
     * in getBookInCollection(String) no longer returns them. RecentBooks rows are separate copies
     * and are kept.
     */
    public void deleteBook(String code) {
        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = DBAIBook.Books.COLUMN_NAME_CODE + "=?";
        String[] selectionArgs = {code};

        db.delete(DBAIBook.Books.TABLE_NAME, selection, selectionArgs);
        db.close();
    }

    /**
     * Renames a book by code. checkBooksInDB matches on folder and name, so a later saverBook for
     * the file under its old name finds no row and inserts a new one.
     */
    public void updateBook(String code,String name) {


        AIBookDbHelper dbHelper = new AIBookDbHelper(mContext);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // code is written back to its own value; only name actually changes.
        values.put(DBAIBook.Books.COLUMN_NAME_CODE, code);
        values.put(DBAIBook.Books.COLUMN_NAME_NAME, name);


        String selection = DBAIBook.Books.COLUMN_NAME_CODE + "=?";
        String[] selectionArgs = {code};

        db.update(DBAIBook.Books.TABLE_NAME, values, selection, selectionArgs);
        db.close();
    }


}

/*
 * Defines the SQLite schema for the book database as one non-instantiable holder with a nested
 * class per table: collections, books, links between the two, and recently opened books. Each
 * nested class gives its table name, its column names and the CREATE statement that AIBookDbHelper
 * runs. DBAIBookProcess builds its queries from these constants. Collections also serves as the
 * row object for its table. Tables are related only by matching integer codes, with no foreign
 * keys declared, so deleting a row never removes rows in another table.
 */
package com.telnodex.pdfreader.sqlite;

import java.io.Serializable;

public final class DBAIBook {

    /**
     * Private, so the class cannot be instantiated from outside; only its static members are used.
     */
    private DBAIBook() {
    }

    /**
     * Serves both as the schema for collections and as the in-memory row that getCollections fills
     * and that insertCollections and updateCollections write. Every field is text, including the
     * integer code, order and parent code.
     */
    public static class Collections implements Serializable {

        public static final String TABLE_NAME = "Collections";
        public static final String COLUMN_NAME_CODE = "code";
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * Stores another collection's code as a plain INTEGER, with no constraint tying it to an
         * existing row.
         */
        public static final String COLUMN_NAME_PARENT_CODE = "parentcode";
        public static final String COLUMN_NAME_CREATE_DATE = "createdate";
        public static final String COLUMN_NAME_THEORDERS = "theorder";

        /**
         * IF NOT EXISTS makes this a no-op when the table is already present. That lets
         * AIBookDbHelper rerun onCreate on a version change without touching existing rows.
         * AUTOINCREMENT keeps a deleted row's code from being handed out again.
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_NAME_CODE + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COLUMN_NAME_NAME + " TEXT," +
                        COLUMN_NAME_CREATE_DATE + " TEXT, " +
                        COLUMN_NAME_THEORDERS + " INTEGER," +
                        COLUMN_NAME_PARENT_CODE + " INTEGER" + ")";

        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * code stays null until insertCollections sets it from the new row id, or until
         * getCollections reads it.
         */
        private String code;
        private String name;
        private String createdate;
        private String theorder;
        private String parentcode;


        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCreatedate() {
            return createdate;
        }

        public void setCreatedate(String createdate) {
            this.createdate = createdate;
        }

        public String getTheorder() {
            return theorder;
        }

        public void setTheorder(String theorder) {
            this.theorder = theorder;
        }

        public String getParentcode() {
            return parentcode;
        }

        public void setParentcode(String parentcode) {
            this.parentcode = parentcode;
        }
    }

    /**
     * Schema only; rows of this table are carried in PdfFileObject.
     */
    public static class Books {

        public static final String TABLE_NAME = "Books";
        public static final String COLUMN_NAME_CODE = "code";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_FOLDER = "folder";
        public static final String COLUMN_NAME_CAPACITY = "capacity";
        public static final String COLUMN_NAME_CREATETIME = "timeCreation";
        public static final String COLUMN_NAME_THEORDERS = "theorder";
        public static final String COLUMN_NAME_CURRENTPAGE = "currentPage";
        public static final String COLUMN_NAME_COUNTPAGE = "countPage";
        public static final String COLUMN_NAME_COVER_PHOTO_BOOK = "coverbook";

        /**
         * The insert methods in DBAIBookProcess write only name, folder, capacity and
         * timeCreation. Cover, order and both page columns of a new row therefore start as NULL.
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_NAME_CODE + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COLUMN_NAME_NAME + " TEXT," +
                        COLUMN_NAME_FOLDER + " TEXT, " +
                        COLUMN_NAME_CAPACITY + " TEXT," +
                        COLUMN_NAME_CREATETIME + " TEXT, " +
                        COLUMN_NAME_COVER_PHOTO_BOOK + " TEXT, " +
                        COLUMN_NAME_THEORDERS + " INTEGER," +
                        COLUMN_NAME_COUNTPAGE + " INTEGER," +
                        COLUMN_NAME_CURRENTPAGE + " INTEGER)";

        /**
         * AIBookDbHelper uses this to drop and recreate Books when moving from version 1 to 2.
         */
        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

    }

    /**
     * Link table between Collections and Books. It has no primary key or unique constraint, so the
     * same book can be linked to the same collection more than once. Each call to
     * insertBooksInCollections adds a row.
     */
    public static class CollectionBooks {

        public static final String TABLE_NAME = "CollectionBooks";
        public static final String COLUMN_NAME_COLLECTION_CODE = "collectioncode";
        public static final String COLUMN_NAME_BOOK_CODE = "bookcode";
        public static final String COLUMN_NAME_CREATE_DATE = "createdate";
        /**
         * Position of the book within that collection. getBookInCollection(String) sorts by it in
         * ascending order.
         */
        public static final String COLUMN_NAME_THEORDERS = "theorder";

        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_NAME_COLLECTION_CODE + " INTEGER," +
                        COLUMN_NAME_BOOK_CODE + " INTEGER, " +
                        COLUMN_NAME_CREATE_DATE + " TEXT," +
                        COLUMN_NAME_THEORDERS + " INTEGER)";

        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * A separate copy of book data for the recent list. Its own AUTOINCREMENT code has no relation
     * to Books.code, so rows are matched back to a file by folder and name.
     */
    public static class RecentBooks {

        public static final String TABLE_NAME = "RecentBooks";
        public static final String COLUMN_NAME_CODE = "code";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_FOLDER = "folder";
        public static final String COLUMN_NAME_CAPACITY = "capacity";
        public static final String COLUMN_NAME_CREATETIME = "timeCreation";
        public static final String COLUMN_NAME_COUNTPAGE = "countPage";
        /**
         * Stored as text from AIUtil.getCreateTime(). getRecentBooks sorts on it descending, so
         * the order is a string comparison of that format.
         */
        public static final String COLUMN_NAME_LASTTIME = "lastTime";
        public static final String COLUMN_NAME_CURRENTPAGE = "currentPage";

        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_NAME_CODE + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COLUMN_NAME_NAME + " TEXT," +
                        COLUMN_NAME_FOLDER + " TEXT, " +
                        COLUMN_NAME_CAPACITY + " TEXT," +
                        COLUMN_NAME_CREATETIME + " TEXT, " +
                        COLUMN_NAME_COUNTPAGE + " INTEGER," +
                        COLUMN_NAME_LASTTIME + " TEXT, " +
                        COLUMN_NAME_CURRENTPAGE + " INTEGER)";

        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

}

package com.telnodex.pdfreader.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.WindowManager;

import com.telnodex.pdfreader.TestSupport;
import com.telnodex.pdfreader.home.RecentFragment;
import com.telnodex.pdfreader.home.RecentFragmentTest;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void reset() {
        // RECENT_LIST is static, so it is emptied before each test and only that test's entries
        // are counted.
        RecentFragment.RECENT_LIST = new ArrayList<>();
    }

    /**
     * Turns the stored recent books into "name:page" strings, in the order getRecentBooks returns
     * them, so the whole list can be compared as one string.
     */
    private static List<String> rows(HomeActivity home) {
        List<String> rows = new ArrayList<>();
        for (PdfFileObject book : new DBAIBookProcess(home).getRecentBooks()) {
            rows.add(book.getName() + ":" + book.getCurentPage());
        }
        return rows;
    }

    /** The reader keeps the screen on; leaving it records the book with its page, once. */
    @Test
    public void leavingRecordsBookWithItsPage() throws Exception {
        HomeActivity home = TestSupport.startHome();
        RecentFragmentTest.loaded(home);
        File book = new File(home.getFilesDir(), "Novel.pdf");

        AIReaderNewActivity reader = RecentFragmentTest.read(home, book, 7);
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Novel.pdf is listed first, at page 7, ahead of the Getting Started.pdf row that is
        // already there.
        assertEquals("[Novel.pdf:7, Getting Started.pdf:0]", rows(home).toString());
        RecentFragmentTest.read(home, book, 12);
        // Reading the same file again at page 12 updates its row instead of adding a new one.
        assertEquals("[Novel.pdf:12, Getting Started.pdf:0]", rows(home).toString());
    }

    /** A content:// document from another app is recorded once, with the provider's name and size. */
    @Test
    public void contentFromAnotherAppRecordsProviderNameAndSize() {
        Robolectric.setupContentProvider(Docs.class, "com.telnodex.test.docs");
        Uri uri = Uri.parse("content://com.telnodex.test.docs/doc/7");
        ActivityController<AIReaderNewActivity> reader =
                Robolectric.buildActivity(AIReaderNewActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        // Two pauses with a resume between them still leave one entry in RECENT_LIST and one
        // stored row.
        reader.pause().resume().pause();
        assertEquals(1, RecentFragment.RECENT_LIST.size());
        List<PdfFileObject> recents = new DBAIBookProcess(reader.get()).getRecentBooks();
        assertEquals(1, recents.size());
        assertEquals("Shared report.pdf", recents.get(0).getName());
        // 1536000 bytes / 1048576 = 1.4648..., which is stored as "1.465 Mb".
        assertEquals("1.465 Mb", recents.get(0).getCapacity());
        // For a content URI, the whole URI string is stored as the folder.
        assertEquals(uri.toString(), recents.get(0).getFolder());
    }

    /** Back and Up both finish the reader. */
    @Test
    public void backAndUpFinish() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/Book.pdf")));
        AIReaderNewActivity reader = Robolectric.buildActivity(AIReaderNewActivity.class, intent).setup().get();
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // A new reader is built because the first one is already finishing.
        reader = Robolectric.buildActivity(AIReaderNewActivity.class, intent).setup().get();
        reader.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(reader.isFinishing());
    }

    /**
     * Answers every query with one row under the display-name and size columns that
     * OpenableColumns names, whatever the URI or projection. The write methods do nothing.
     */
    public static class Docs extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{"Shared report.pdf", 1536000L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports the document as a PDF for any URI.
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

/*
 * Robolectric tests of the home screen's recent-books list: they start HomeActivity, open books
 * through the reader and check which names the list shows and what tapping an entry starts. The
 * static helpers drive the lifecycle by hand. pause() runs before home is left or its files or
 * database change, and back() resumes home and then waits on the loading spinner. shown() reads
 * names straight from the list adapter. RecentFragment.RECENT_LIST is static, so it is shared by
 * every test in the JVM and is reset before each one.
 */
package com.telnodex.pdfreader.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.TestSupport;
import com.telnodex.pdfreader.activity.AIReaderNewActivity;
import com.telnodex.pdfreader.activity.HomeActivity;
import com.telnodex.pdfreader.common.FilesFactory;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.sqlite.AIBookDbHelper;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;
import com.artifex.mupdfdemo.MuPDFActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentFragmentTest {
    private static final String GUIDE = "Getting Started.pdf";

    @Before
    public void reset() {
        // A leftover list from an earlier test would otherwise show up in this test's
        // expectations.
        RecentFragment.RECENT_LIST = new ArrayList<>();
    }

    static void pause(HomeActivity home) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
    }

    /** Resumes home, as returning from another screen does, and waits for the list. */
    static void back(HomeActivity home) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        loaded(home);
    }

    public static void loaded(HomeActivity home) throws Exception {
        View spinner = home.findViewById(R.id.prg_load_recent_file);
        // The spinner turning GONE marks the end of loading, so shown() called before this returns
        // could read a stale or half-filled list.
        TestSupport.idleUntil(() -> spinner.getVisibility() == View.GONE);
    }

    static List<String> shown(HomeActivity home) {
        List<String> names = new ArrayList<>();
        ListView lv = home.findViewById(R.id.lv_recent_book);
        // When recent_layout is not VISIBLE the loop stops before touching the adapter, so a
        // hidden list counts as empty whatever the adapter holds.
        for (int i = 0; home.findViewById(R.id.recent_layout).getVisibility() == View.VISIBLE
                && i < lv.getAdapter().getCount(); i++) {
            names.add(((PdfFileObject) lv.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Opens a book from home as the Local tab does, turns to the page and leaves the reader with
     * back. Older recents are first aged by one second, as lastTime counts whole seconds.
     */
    public static AIReaderNewActivity read(HomeActivity home, File book, int page) throws Exception {
        // Without this shift, two read() calls in the same second would store equal times, and the
        // newest-first order checked as B.pdf, A.pdf would not be fixed.
        new AIBookDbHelper(home).getWritableDatabase().execSQL("update RecentBooks set lastTime = lastTime - 1");
        // The file has to exist, because the first test shows that recents whose file is gone drop
        // out of the list.
        if (!book.exists()) {
            new FileOutputStream(book).close();
        }
        // file_reading is the extra that tapOpensReaderOrPicker also reads from the intent home
        // starts.
        Intent intent = new Intent(home, AIReaderNewActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.fromFile(book)).putExtra("file_reading", FilesFactory.getFileObject(book));
        pause(home);
        ActivityController<AIReaderNewActivity> reader = Robolectric.buildActivity(AIReaderNewActivity.class, intent).setup();
        // currentPage is private in MuPDFActivity, so it is set by reflection; the stub's onPause
        // then stores it in preferences under the document path, e.g. read(home, a, 3) saves 3
        // under a's path.
        Field current = MuPDFActivity.class.getDeclaredField("currentPage");
        current.setAccessible(true);
        current.setInt(reader.get(), page);
        reader.get().onBackPressed();
        // The explicit pause runs the onPause that saves the page, and the reader is torn down
        // before home is resumed.
        reader.pause().stop().destroy();
        back(home);
        return reader.get();
    }

    /** The guide is copied once and listed; opened books come first, newest first; gone files drop out. */
    @Test
    public void listsGuideThenOpenedBooksNewestFirst() throws Exception {
        HomeActivity home = TestSupport.startHome();
        loaded(home);
        assertEquals(Arrays.asList(GUIDE), shown(home));
        File guide = new File(home.getFilesDir(), GUIDE);
        // Equal lengths show that the whole asset was copied into filesDir.
        assertEquals(new File("src/main/assets", GUIDE).length(), guide.length());

        // A second start must not add the guide again.
        home = TestSupport.startHome();
        loaded(home);
        assertEquals(Arrays.asList(GUIDE), shown(home));

        File a = new File(home.getFilesDir(), "A.pdf");
        read(home, a, 0);
        read(home, new File(home.getFilesDir(), "B.pdf"), 0);
        // B.pdf was opened last, so it comes first; the guide, never opened, stays last.
        assertEquals(Arrays.asList("B.pdf", "A.pdf", GUIDE), shown(home));
        pause(home);
        // The file is deleted while home is paused, so the resume in back() reloads the list
        // without it.
        assertTrue(a.delete());
        back(home);
        assertEquals(Arrays.asList("B.pdf", GUIDE), shown(home));
    }

    /** A tapped recent opens in the reader; an unreadable content:// one asks the picker, whose pick opens. */
    @Test
    public void tapOpensReaderOrPicker() throws Exception {
        HomeActivity home = TestSupport.startHome();
        loaded(home);
        PdfFileObject gone = new PdfFileObject();
        gone.setName("Gone.pdf");
        // No provider serves this authority, so the entry cannot be read and tapping it goes to
        // the picker.
        gone.setFolder("content://com.telnodex.test.none/doc/1");
        pause(home);
        new DBAIBookProcess(home).insertRecentBook(gone);
        back(home);
        List<String> names = shown(home);
        ListView lv = home.findViewById(R.id.lv_recent_book);
        ShadowActivity shadow = shadowOf(home);

        // Positions are looked up by name because the order depends on the stored times.
        int at = names.indexOf(GUIDE);
        lv.performItemClick(null, at, at);
        Intent open = shadow.getNextStartedActivity();
        assertEquals(AIReaderNewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(home.getFilesDir(), GUIDE)), open.getData());
        assertEquals(GUIDE, ((PdfFileObject) open.getSerializableExtra("file_reading")).getName());

        at = names.indexOf("Gone.pdf");
        lv.performItemClick(null, at, at);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Only the low 16 bits are compared, since a result request started from a fragment can
        // carry extra bits above them.
        assertEquals(98, pick.requestCode & 0xffff);
        Uri picked = Uri.parse("content://com.telnodex.test.docs/doc/2");
        // Feeding the pick back as RESULT_OK should make home open the picked URI in the reader.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        open = shadow.getNextStartedActivity();
        assertEquals(AIReaderNewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(picked, open.getData());
    }
}

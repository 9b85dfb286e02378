/*
 * Robolectric tests for the collections feature, driven through the real screens. The home pager's
 * third page lists the collections stored through DBAIBookProcess. Tapping a row or the add button
 * starts CollectionBooksActivity, and that activity's add button starts
 * ChooseFileForCollectionActivity for a result. Helpers seed the database with collections and
 * with one-page PDFs that PDFBox writes under the app's files directory. Each test takes the
 * intent the shadow recorded and builds the next activity itself, and intents handed between
 * activities are first round-tripped through a Parcel. Assertions check the adapters on screen and
 * the database rows, so each behaviour is checked from both sides.
 */
package com.telnodex.pdfreader.collecttions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.TestSupport;
import com.telnodex.pdfreader.activity.AIReaderNewActivity;
import com.telnodex.pdfreader.activity.HomeActivity;
import com.telnodex.pdfreader.model.BookInCollection;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.model.PdfFolderObject;
import com.telnodex.pdfreader.sqlite.DBAIBook;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own context and database
     * helper. Both point at the Robolectric application that the activities under test also use.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final DBAIBookProcess db = new DBAIBookProcess(ctx);

    /**
     * Index 2 of the pager is the collections page. The idle call runs the work posted to the main
     * looper, so the page's list is filled before the activity is returned.
     */
    private HomeActivity collectionTab() {
        HomeActivity home = TestSupport.startHome();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Items that are PdfFileObject are named by getName. Any other item, such as a row of the
     * collection list, is compared through its toString, which the tests expect to be the
     * collection's name.
     */
    private List<String> names(ListAdapter a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            out.add(o instanceof PdfFileObject ? ((PdfFileObject) o).getName() : o.toString());
        }
        return out;
    }

    /**
     * Keeps the order that getCollections returns; createCollectionFromTab asserts that order
     * directly before it switches to sorted comparisons.
     */
    private List<String> collectionNames() {
        List<String> out = new ArrayList<>();
        for (DBAIBook.Collections c : db.getCollections()) out.add(c.getName());
        return out;
    }

    /**
     * Every seeded collection gets the same creation stamp. Tests read c.getCode() after this
     * call, so they rely on insertCollections setting the code on the object passed in.
     */
    private DBAIBook.Collections collection(String name) {
        DBAIBook.Collections c = new DBAIBook.Collections();
        c.setName(name);
        c.setCreatedate("20200101000000");
        db.insertCollections(c);
        return c;
    }

    /**
     * Writes a real PDF, so that opening and password checks have a readable file. Books given the
     * same dir share one folder and therefore one group in the chooser.
     */
    private PdfFileObject book(String dir, String name, String password) throws Exception {
        File folder = new File(ctx.getFilesDir(), dir);
        folder.mkdirs();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            if (password != null) {
                // A non-null password becomes the user password, and "owner" is the owner
                // password. A null password leaves the file unencrypted.
                doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            // The try-with-resources closes the document only after it has been saved.
            doc.save(new File(folder, name));
        }
        PdfFileObject f = new PdfFileObject();
        f.setFolder(folder.getPath());
        f.setName(name);
        // Inserting the row gives the object the code that the tests later use to link the book to
        // a collection.
        db.insertBook(f);
        return f;
    }

    /** Opens the first collection listed on the tab, as a tap does. */
    private CollectionBooksActivity openFirst(HomeActivity home) {
        ListView lv = home.findViewById(R.id.lv_collection);
        // getNextStartedActivity consumes the recorded intent, so each call to openFirst needs a
        // fresh tap.
        click(lv, 0);
        Intent i = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(CollectionBooksActivity.class, i).setup().get();
    }

    private void click(ListView lv, int pos) {
        // The list is never laid out in this test, so the row view is built straight from the
        // adapter, and the position doubles as the id.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    private CollectionBooksActivity addFromTab(HomeActivity home) {
        home.findViewById(R.id.btn_add_collection).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(CollectionBooksActivity.class.getName(), i.getComponent().getClassName());
        // A new collection is started with the "action" extra set to ACTION_INSERT; rows tapped on
        // the tab are started with ACTION_UPDATE instead.
        assertEquals(CollectionBooksActivity.ACTION_INSERT, i.getStringExtra("action"));
        return Robolectric.buildActivity(CollectionBooksActivity.class, i).setup().get();
    }

    /** The tab lists collections; a new one is stored once on Done, and on back; the tab then lists it. */
    @Test
    public void createCollectionFromTab() {
        collection("Old");
        HomeActivity home = collectionTab();
        ListView lv = home.findViewById(R.id.lv_collection);
        assertEquals(asList("Old"), names(lv.getAdapter()));

        CollectionBooksActivity add = addFromTab(home);
        EditText name = add.findViewById(R.id.et_collectionname);
        name.setText("Novels");
        // Done is pressed twice. The exact two-name list then proves that the second press does
        // not insert a duplicate.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(asList("Novels", "Old"), collectionNames());

        add = addFromTab(home);
        ((EditText) add.findViewById(R.id.et_collectionname)).setText("Poems");
        // Back is pressed without Done, and "Poems" is still expected to be stored. The list is
        // sorted because its order is not the point of this step.
        add.onBackPressed();
        assertTrue(add.isFinishing());
        List<String> all = collectionNames();
        Collections.sort(all);
        assertEquals(asList("Novels", "Old", "Poems"), all);

        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the home activity makes the tab reload from the database. The idle
        // call lets that reload finish before the adapter is read.
        ins.callActivityOnPause(home);
        ins.callActivityOnResume(home);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = names(lv.getAdapter());
        Collections.sort(shown);
        assertEquals(all, shown);
    }

    /** A tapped collection opens with its name and books; renaming updates the same row. */
    @Test
    public void openAndRenameCollection() throws Exception {
        DBAIBook.Collections c = collection("Old");
        PdfFileObject b = book("a", "one.pdf", null);
        // Links the book to the collection so that the opened screen has one book to list.
        db.insertBooksInCollections(b.getCode(), c.getCode());

        CollectionBooksActivity act = openFirst(collectionTab());
        Intent i = act.getIntent();
        assertEquals(CollectionBooksActivity.ACTION_UPDATE, i.getStringExtra("action"));
        EditText name = act.findViewById(R.id.et_collectionname);
        assertEquals("Old", name.getText().toString());
        assertEquals(asList("one.pdf"), names(((ListView) act.findViewById(R.id.listview)).getAdapter()));

        name.setText("Renamed");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A rename must update the existing row in place: there is still one row, its code is
        // unchanged, and only the name differs.
        List<DBAIBook.Collections> all = db.getCollections();
        assertEquals(1, all.size());
        assertEquals(c.getCode(), all.get(0).getCode());
        assertEquals("Renamed", all.get(0).getName());
    }

    /** The chooser lists books by folder with the collection's pre-checked; checks write links; back returns the list. */
    @Test
    public void chooseBooksForCollection() throws Exception {
        DBAIBook.Collections c = collection("Mine");
        // Books in.pdf and y.pdf share folder "b", and x.pdf is alone in folder "a", so the
        // chooser shows two groups with two children and one child.
        PdfFileObject in = book("b", "in.pdf", null);
        PdfFileObject x = book("a", "x.pdf", null);
        PdfFileObject y = book("b", "y.pdf", null);
        db.insertBooksInCollections(in.getCode(), c.getCode());
        CollectionBooksActivity act = openFirst(collectionTab());

        act.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(CollectionBooksActivity.REQUEST_CODE_ADD_BOOKS_TO_COLLECTION, req.requestCode);
        assertEquals(ChooseFileForCollectionActivity.class.getName(), req.intent.getComponent().getClassName());
        ChooseFileForCollectionActivity chooser =
                Robolectric.buildActivity(ChooseFileForCollectionActivity.class, parcelled(req.intent)).setup().get();

        ExpandableListView elv = chooser.findViewById(R.id.elv_file_object);
        ExpandableListAdapter a = elv.getExpandableListAdapter();
        List<String> folders = new ArrayList<>();
        // The expected groups are the distinct folders of all stored books, sorted. This shows
        // that the chooser lists every book and orders its groups by folder path.
        for (PdfFileObject f : db.getBooks()) if (!folders.contains(f.getFolder())) folders.add(f.getFolder());
        Collections.sort(folders);
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) groups.add(((PdfFolderObject) a.getGroup(g)).getFolderName());
        assertEquals(folders, groups);
        // Group positions are looked up by folder, so the assertions below do not depend on where
        // the files directory sits.
        int ga = groups.indexOf(x.getFolder()), gb = groups.indexOf(in.getFolder());
        assertEquals(asList("in.pdf", "y.pdf"), asList(((PdfFileObject) a.getChild(gb, 0)).getName(),
                ((PdfFileObject) a.getChild(gb, 1)).getName()));
        // Only in.pdf, the book already linked, starts checked.
        assertFalse(((PdfFileObject) a.getChild(ga, 0)).isCheck());
        assertTrue(((PdfFileObject) a.getChild(gb, 0)).isCheck());
        assertFalse(((PdfFileObject) a.getChild(gb, 1)).isCheck());

        // Each click writes to the link table at once. After checking x and y and unchecking in,
        // the table holds x then y, all for this collection.
        check(elv, ga, 0); // x
        check(elv, gb, 1); // y
        check(elv, gb, 0); // uncheck in
        List<String> links = new ArrayList<>();
        for (BookInCollection l : db.getBookInCollection()) {
            assertEquals(c.getCode(), l.getCollectionCode());
            links.add(l.getBookCode());
        }
        assertEquals(asList(x.getCode(), y.getCode()), links);

        chooser.onBackPressed();
        // Back from the chooser must set RESULT_OK. receiveResult then delivers the result to
        // onActivityResult, and the list there refreshes to x.pdf and y.pdf.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, parcelled(shadowOf(chooser).getResultIntent()));
        assertEquals(asList("x.pdf", "y.pdf"), names(((ListView) act.findViewById(R.id.listview)).getAdapter()));
    }

    /** On a new collection, the add button stores the typed name first, so the checked book is linked to it. */
    @Test
    public void chooseBooksBeforeDoneOnNewCollection() throws Exception {
        PdfFileObject b = book("a", "one.pdf", null);
        HomeActivity home = collectionTab();
        CollectionBooksActivity add = addFromTab(home);
        ((EditText) add.findViewById(R.id.et_collectionname)).setText("Quick");
        // Add is tapped before Done. The name must be stored at this point so that the chooser has
        // a collection code to link books to.
        add.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult req = shadowOf(add).getNextStartedActivityForResult();
        ChooseFileForCollectionActivity chooser =
                Robolectric.buildActivity(ChooseFileForCollectionActivity.class, parcelled(req.intent)).setup().get();
        ExpandableListView elv = chooser.findViewById(R.id.elv_file_object);
        int g = 0;
        while (!b.getFolder().equals(((PdfFolderObject) elv.getExpandableListAdapter().getGroup(g)).getFolderName())) g++;
        check(elv, g, 0);
        chooser.onBackPressed();
        shadowOf(add).receiveResult(req.intent, Activity.RESULT_OK, parcelled(shadowOf(chooser).getResultIntent()));
        // Back after the chooser must not store the name a second time; exactly one "Quick" is
        // expected.
        add.onBackPressed();
        assertEquals(asList("Quick"), collectionNames());

        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        ins.callActivityOnPause(home);
        ins.callActivityOnResume(home);
        shadowOf(Looper.getMainLooper()).idle();
        // After the tab reloads, the first row is "Quick", the only collection, and it must show
        // the book that was linked through the chooser.
        CollectionBooksActivity again = openFirst(home);
        assertEquals(asList("one.pdf"), names(((ListView) again.findViewById(R.id.listview)).getAdapter()));
    }

    /** The chooser started without the folders extra shows no folders, titled by the collection. */
    @Test
    public void chooserWithoutFolders() {
        // Only the "collection" extra is given, so the chooser has no folder list to show and
        // falls back to an empty list.
        Intent i = new Intent(ctx, ChooseFileForCollectionActivity.class).putExtra("collection", collection("Mine"));
        ChooseFileForCollectionActivity chooser =
                Robolectric.buildActivity(ChooseFileForCollectionActivity.class, i).setup().get();
        ExpandableListView elv = chooser.findViewById(R.id.elv_file_object);
        assertEquals(0, elv.getExpandableListAdapter().getGroupCount());
        assertEquals("Mine", chooser.getTitle().toString());
    }

    /** Intents cross to another activity as a parcel on Android; Robolectric hands the same objects over. */
    private static Intent parcelled(Intent in) {
        // The intent is written into a parcel and read back into a new Intent, which copies its
        // extras.
        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        // Writing leaves the read position at the end of the data, so it is reset to the start
        // before the intent is read back.
        p.setDataPosition(0);
        Intent out = Intent.CREATOR.createFromParcel(p);
        // The parcel has already been read, so it can be returned to the pool.
        p.recycle();
        return out;
    }

    private void check(ExpandableListView elv, int group, int child) {
        // Builds the child row with no view to reuse, then clicks its checkbox, which runs the
        // adapter's check handler just as a tap on the row would.
        View row = elv.getExpandableListAdapter().getChildView(group, child, false, null, elv);
        ((CheckBox) row.findViewById(R.id.check_book)).performClick();
    }

    /** A plain PDF opens in the reader; a protected one asks for the password until right, and pre-fills a saved one. */
    @Test
    public void openBooksWithAndWithoutPassword() throws Exception {
        DBAIBook.Collections c = collection("Mine");
        db.insertBooksInCollections(book("a", "plain.pdf", null).getCode(), c.getCode());
        db.insertBooksInCollections(book("a", "locked.pdf", "secret").getCode(), c.getCode());
        CollectionBooksActivity act = openFirst(collectionTab());
        ListView lv = act.findViewById(R.id.listview);
        // The collection holds exactly two books, so whichever index plain.pdf has, 0 or 1,
        // locked.pdf has the other one.
        int plain = names(lv.getAdapter()).indexOf("plain.pdf");
        int locked = 1 - plain;

        click(lv, plain);
        Intent reader = shadowOf(act).getNextStartedActivity();
        assertEquals(AIReaderNewActivity.class.getName(), reader.getComponent().getClassName());
        // A book without a password goes straight to the reader, with the file's path as the
        // intent data.
        assertTrue(reader.getData().getPath().endsWith("/a/plain.pdf"));

        click(lv, locked);
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        ((EditText) first.findViewById(R.id.input_password)).setText("wrong");
        // A wrong password must open a new dialog and start nothing. The idle call runs the work
        // that posts the retry.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertNull(shadowOf(act).getNextStartedActivity());

        ((EditText) again.findViewById(R.id.input_password)).setText("secret");
        ((CheckBox) again.findViewById(R.id.cb_save_password)).setChecked(true);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        reader = shadowOf(act).getNextStartedActivity();
        assertTrue(reader.getData().getPath().endsWith("/a/locked.pdf"));

        click(lv, locked);
        // The next tap must show a new dialog that already holds the saved password.
        AlertDialog next = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(again, next);
        assertEquals("secret", ((EditText) next.findViewById(R.id.input_password)).getText().toString());
    }
}

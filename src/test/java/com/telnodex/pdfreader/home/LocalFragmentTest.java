/*
 * Robolectric tests for the local files list on the home screen. LocalFragment scans external
 * storage, shows PDF and EPUB files grouped by folder path in an ExpandableListView, and keeps the
 * stored book rows in DBAIBookProcess in step. setUp resets the static FOLDERS and FILES_LOCAL
 * lists, marks storage as mounted and creates two folders, A and B/sub. Each test then places
 * empty files, starts the home activity and waits until the list has an adapter. Delete, share and
 * rename go through the list's multi-choice action mode and its dialogs. Assertions compare the
 * files on disk, the groups and names shown, and the stored book names.
 */
package com.telnodex.pdfreader.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.TestSupport;
import com.telnodex.pdfreader.activity.AIReaderNewActivity;
import com.telnodex.pdfreader.activity.HomeActivity;
import com.telnodex.pdfreader.adapter.ExpanFileAdapter;
import com.telnodex.pdfreader.common.FilesFactory;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.model.PdfFolderObject;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalFragmentTest {
    private HomeActivity home;
    private ExpandableListView elv;
    private File a, b;

    @Before
    public void setUp() {
        // The lists are static and would otherwise carry one test's folders and files into the
        // next.
        LocalFragment.FOLDERS = new ArrayList<>();
        LocalFragment.FILES_LOCAL = new ArrayList<>();
        // Without a mounted state the fragment would have no storage to scan; the two folders
        // below sit one and two levels deep under its root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a = new File(Environment.getExternalStorageDirectory(), "A");
        b = new File(Environment.getExternalStorageDirectory(), "B/sub");
        a.mkdirs();
        b.mkdirs();
    }

    private static File put(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // createNewFile must return true, so a file left behind by something else fails the test
        // here instead of later.
        assertTrue(f.createNewFile());
        return f;
    }

    private void start() throws Exception {
        home = TestSupport.startHome();
        elv = home.findViewById(R.id.elv_file_object);
        // The adapter is set only after the first load, which runs off the main thread, so this
        // polls until it exists.
        TestSupport.idleUntil(() -> elv.getExpandableListAdapter() != null);
    }

    /** Folder path to the names shown under it. */
    private Map<String, Set<String>> shown() {
        Map<String, Set<String>> m = new HashMap<>();
        for (Map.Entry<String, List<String>> e : TestSupport.shown(elv).entrySet()) {
            // TreeSet drops the order within a folder, so comparisons do not depend on it; it
            // would also merge duplicate names.
            m.put(e.getKey(), new TreeSet<>(e.getValue()));
        }
        return m;
    }

    private static Set<String> set(String... s) {
        return new TreeSet<>(Arrays.asList(s));
    }

    private static Set<String> books() {
        Set<String> s = new TreeSet<>();
        // A fresh helper reads the book rows as they are stored now, so changes made by the
        // fragment show up.
        for (PdfFileObject o : new DBAIBookProcess(RuntimeEnvironment.getApplication()).getBooks()) {
            s.add(o.getName());
        }
        return s;
    }

    /** Long-presses (checks) the named files, then picks the action mode's menu item. */
    private void act(int itemId, String... names) {
        ExpandableListAdapter ad = elv.getExpandableListAdapter();
        List<String> wanted = Arrays.asList(names);
        for (int g = 0; g < ad.getGroupCount(); g++) {
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                if (wanted.contains(((PdfFileObject) ad.getChild(g, c)).getName())) {
                    // The group and child are turned into a packed position and then a flat one.
                    // Checking an item in multi-choice mode starts the action mode.
                    elv.setItemChecked(elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), true);
                }
            }
        }
        // The list keeps its action mode in the private field mChoiceActionMode, read here through
        // reflection.
        ActionMode mode = ReflectionHelpers.getField(elv, "mChoiceActionMode");
        // performIdentifierAction returns true only if the menu item was found and handled, which
        // the assert requires.
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ok(AlertDialog dialog) {
        // Idling afterwards lets the work that the confirmation posts finish before the test
        // checks the result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** PDF/EPUB files are listed by folder and saved to Books; a .txt is not; a gone book is pruned. */
    @Test
    public void listsBooksByFolderAndPrunesGoneRows() throws Exception {
        put(a, "one.pdf");
        put(b, "two.epub");
        put(b, "notes.txt");
        // A row is stored for a file that does not exist. The load must drop it, so only one.pdf
        // and two.epub remain stored.
        PdfFileObject gone = new PdfFileObject();
        gone.setName("gone.pdf");
        gone.setFolder(a.getPath());
        new DBAIBookProcess(RuntimeEnvironment.getApplication()).insertBook(gone);
        start();
        Map<String, Set<String>> expected = new HashMap<>();
        expected.put(a.getPath(), set("one.pdf"));
        expected.put(b.getPath(), set("two.epub"));
        // notes.txt appears in no group, and each group is keyed by its full folder path.
        assertEquals(expected, shown());
        assertEquals(set("one.pdf", "two.epub"), books());
    }

    /** A file added after the first load shows after a swipe refresh. */
    @Test
    public void swipeRefreshRescans() throws Exception {
        put(a, "one.pdf");
        start();
        put(b, "later.pdf");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The rescan runs in the background, so the test polls until B/sub's group appears.
        TestSupport.idleUntil(() -> shown().containsKey(b.getPath()));
        assertEquals(set("later.pdf"), shown().get(b.getPath()));
        assertTrue(books().contains("later.pdf"));
    }

    /** Tapping a file opens it in the reader with "file_reading". */
    @Test
    public void tapOpensReader() throws Exception {
        File f = put(a, "one.pdf");
        start();
        // With a single file, group 0 child 0 is one.pdf. The view argument is null, so only the
        // flat position picks the row.
        elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AIReaderNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(f), next.getData());
        // The reader receives the file's Uri as data and the PdfFileObject as the serializable
        // extra "file_reading".
        assertEquals("one.pdf", ((PdfFileObject) next.getSerializableExtra("file_reading")).getName());
    }

    /** Delete one, then several across folders after the confirm dialog; an emptied folder goes. */
    @Test
    public void deletesOneThenSeveral() throws Exception {
        File a1 = put(a, "a1.pdf"), a2 = put(a, "a2.pdf"), b1 = put(b, "b1.pdf");
        // a3.pdf keeps folder A non-empty after the second delete, while B/sub loses its only file
        // and its group must disappear.
        put(a, "a3.pdf");
        start();
        act(R.id.action_delete, "a1.pdf");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a1.exists());
        assertEquals(set("a2.pdf", "a3.pdf"), shown().get(a.getPath()));

        act(R.id.action_delete, "a2.pdf", "b1.pdf");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a2.exists() || b1.exists());
        Map<String, Set<String>> expected = new HashMap<>();
        expected.put(a.getPath(), set("a3.pdf"));
        assertEquals(expected, shown());
    }

    /** A file deleted under a filter stays gone once the filter is cleared, and so does its emptied folder. */
    @Test
    public void deletedUnderFilterStaysGoneAfterClearing() throws Exception {
        put(a, "a1.pdf");
        put(a, "a2.pdf");
        put(b, "b1.pdf");
        start();
        ExpanFileAdapter adapter = (ExpanFileAdapter) elv.getExpandableListAdapter();
        // The filter "1" leaves a1.pdf and b1.pdf visible, and the action mode then works on the
        // filtered rows.
        adapter.filterData("1");
        act(R.id.action_delete, "a1.pdf", "b1.pdf");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Clearing the filter must bring back only what is left: a2.pdf under A, and no B/sub
        // group.
        adapter.filterData("");
        Map<String, Set<String>> expected = new HashMap<>();
        expected.put(a.getPath(), set("a2.pdf"));
        assertEquals(expected, shown());
    }

    /** Once a folder's last file is deleted, a tap opens the file shown in the tapped row. */
    @Test
    public void tapAfterFolderEmptiedOpensShownFile() throws Exception {
        put(a, "a1.pdf");
        put(b, "b1.pdf");
        start();
        // The order of groups is not fixed, so the test reads which file is shown first and
        // deletes that one.
        String first = ((PdfFileObject) elv.getExpandableListAdapter().getChild(0, 0)).getName();
        act(R.id.action_delete, first);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // After the delete, the other folder is group 0. Tapping its first row must open the file
        // that row shows.
        elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(first.equals("a1.pdf") ? "b1.pdf" : "a1.pdf",
                ((PdfFileObject) next.getSerializableExtra("file_reading")).getName());
    }

    /** Share one (ACTION_SEND) and several (ACTION_SEND_MULTIPLE) as FileProvider URIs. */
    @Test
    public void sharesOneAndSeveral() throws Exception {
        put(a, "a1.pdf");
        put(b, "b1.pdf");
        start();
        act(R.id.action_share, "a1.pdf");
        // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Paths are mapped under the provider's "external" root, relative to the storage
        // directory.
        assertEquals("content://com.telnodex.pdfreader.provider/external/A/a1.pdf", uri.toString());

        act(R.id.action_share, "a1.pdf", "b1.pdf");
        send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Set<String> uris = new TreeSet<>();
        // The URIs are collected into a sorted set, so the order of the list is not asserted.
        for (Uri u : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            uris.add(u.toString());
        }
        assertEquals(set("content://com.telnodex.pdfreader.provider/external/A/a1.pdf",
                "content://com.telnodex.pdfreader.provider/external/B/sub/b1.pdf"), uris);
    }

    /** Rename keeps the extension and changes file, row and Books row; an empty name disables OK. */
    @Test
    public void renamesKeepingExtension() throws Exception {
        File a1 = put(a, "a1.pdf");
        start();
        act(R.id.action_rename, "a1.pdf");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.edit_new_name);
        // The field starts with the name without its extension, and the extension is added back on
        // save.
        assertEquals("a1", name.getText().toString());
        name.setText("");
        // An empty name must disable OK, which shows that the button follows the text as it
        // changes.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("renamed");
        ok(dialog);
        assertFalse(a1.exists());
        assertTrue(new File(a, "renamed.pdf").exists());
        assertEquals(set("renamed.pdf"), shown().get(a.getPath()));
        assertEquals(set("renamed.pdf"), books());
    }

    /** With books already stored, the list shows them once; the scan in the background adds no group. */
    @Test
    public void storedBooksListedOnceWhileScanRuns() throws Exception {
        File a1 = put(a, "a1.pdf");
        put(b, "b1.pdf");
        // a1.pdf is already stored, so it can be listed from the database before the scan adds
        // b1.pdf.
        new DBAIBookProcess(RuntimeEnvironment.getApplication()).insertBook(FilesFactory.getFileObject(a1));
        start();
        TestSupport.idleUntil(() -> books().contains("b1.pdf"));
        // Idling while holding LocalFragment's class monitor means no code that synchronizes on
        // that monitor can run while the posted work drains.
        synchronized (LocalFragment.class) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> groups = new ArrayList<>();
        for (PdfFolderObject folder : LocalFragment.FOLDERS) {
            groups.add(folder.getFolderName());
        }
        // Only A's group may exist, even though the scan has stored b1.pdf by now.
        assertEquals(Arrays.asList(a.getPath()), groups);
        assertEquals(set("a1.pdf"), shown().get(a.getPath()));
    }

    /** Renaming onto an existing name changes nothing: both files, the rows and the Books rows stay. */
    @Test
    public void renameOntoExistingNameChangesNothing() throws Exception {
        File a1 = put(a, "a1.pdf"), a2 = put(a, "a2.pdf");
        start();
        act(R.id.action_rename, "a1.pdf");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_new_name)).setText("a2");
        ok(dialog);
        assertTrue(a1.exists() && a2.exists());
        assertEquals(set("a1.pdf", "a2.pdf"), shown().get(a.getPath()));
        assertEquals(set("a1.pdf", "a2.pdf"), books());
    }
}

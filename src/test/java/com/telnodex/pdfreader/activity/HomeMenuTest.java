/*
 * Drives the home screen's toolbar menu under Robolectric. One test stores three books in the
 * database, expands search, types queries and taps a result. The other writes files with set times
 * under external storage and applies both sort items to the Local tab. Both tests start through
 * TestSupport.startHome after setUp has cleared the Local tab's static lists.
 */
package com.telnodex.pdfreader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.TestSupport;
import com.telnodex.pdfreader.adapter.FileAdapter;
import com.telnodex.pdfreader.home.LocalFragment;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    @Before
    public void setUp() {
        // LocalFragment keeps its folders and files in static lists, so they are emptied here to
        // keep one test's files out of another test.
        LocalFragment.FOLDERS = new ArrayList<>();
        LocalFragment.FILES_LOCAL = new ArrayList<>();
        // Marks external storage as mounted, a state that FilesFactory.isExternalStorageReadable
        // accepts, so the sort test's files can be found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The search panel filters the known books, highlights the match and opens the tapped one. */
    @Test
    public void searchFiltersAndOpensTappedBook() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        DBAIBookProcess db = new DBAIBookProcess(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"alpha notes.pdf", "gamma.pdf", "beta notes.epub"}) {
            new File(dir, name).createNewFile();
            PdfFileObject book = new PdfFileObject();
            book.setName(name);
            book.setFolder(dir.getPath());
            // The books are stored before startHome, so the search, which reads the database on
            // expand, finds all three.
            db.insertBook(book);
        }
        HomeActivity home = TestSupport.startHome();
        MenuItem search = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding runs the item's expand listener, which builds and shows the search panel.
        search.expandActionView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_search).getVisibility());
        ListView list = home.findViewById(R.id.lvSearch);
        ((SearchView) search.getActionView()).setQuery("notes", false);
        FileAdapter adapter = (FileAdapter) list.getAdapter();
        // The setQuery call above, with submit false, fires onQueryTextChange. "notes" keeps
        // "alpha notes.pdf" and "beta notes.epub" and drops "gamma.pdf".
        assertEquals(2, adapter.getCount());
        // Row 1 is the epub, with the matched text wrapped in a red font tag.
        assertEquals("beta <font color='red'>notes</font>.epub", adapter.getData().get(1).getHtml());

        // Taps position 1 with id 1. The intent it starts names the reader and carries a file URI
        // for the tapped book.
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AIReaderNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(dir, "beta notes.epub")), next.getData());

        ((SearchView) search.getActionView()).setQuery("", false);
        // An empty query brings back all three books.
        assertEquals(3, adapter.getCount());
    }

    /** Sort by time, then by name, reorders the Local tab's files inside each folder. */
    @Test
    public void sortReordersFilesInEachFolder() throws Exception {
        // Uses the same pattern as FilesFactory.TIME_PATTERN. All four files share one date, so
        // only the time of day sets their order.
        SimpleDateFormat at = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        File root = Environment.getExternalStorageDirectory();
        // In each folder, name order and time order are opposite: a and c are at 12:30, while b
        // and d are at 09:00.
        String[][] files = {{"A/a.pdf", "12:30"}, {"A/b.pdf", "09:00"}, {"B/c.pdf", "12:30"}, {"B/d.pdf", "09:00"}};
        for (String[] f : files) {
            File file = new File(root, f[0]);
            file.getParentFile().mkdirs();
            file.createNewFile();
            file.setLastModified(at.parse(f[1] + " 01/02/2020").getTime());
        }
        HomeActivity home = TestSupport.startHome();
        ExpandableListView elv = home.findViewById(R.id.elv_file_object);
        // Waits until the Local tab's expandable list has an adapter before sorting.
        TestSupport.idleUntil(() -> elv.getExpandableListAdapter() != null);
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();

        home.onOptionsItemSelected(menu.findItem(R.id.action_sort_time));
        // Sorting by time puts the earlier file first, so b (09:00) comes before a (12:30). The
        // check follows the menu call directly, with no idling.
        assertEquals(Arrays.asList("b.pdf", "a.pdf"), TestSupport.shown(elv).get(root + "/A"));
        assertEquals(Arrays.asList("d.pdf", "c.pdf"), TestSupport.shown(elv).get(root + "/B"));
        // Sorting by name then puts a before b and c before d again.
        home.onOptionsItemSelected(menu.findItem(R.id.action_sort_name));
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), TestSupport.shown(elv).get(root + "/A"));
        assertEquals(Arrays.asList("c.pdf", "d.pdf"), TestSupport.shown(elv).get(root + "/B"));
    }
}

/*
 * Robolectric tests for the Dropbox page of the home pager, run against a DropboxStandIn server
 * that serves a temporary folder. setUp clears the cached client and the static TOKEN, builds a
 * small fixed tree of files and starts the server, which accepts only "good-token". Each test
 * stores a token (or none) in the app preferences, opens page 3, and uses TestSupport.idleUntil to
 * poll, because listing, thumbnails and downloads finish off the main thread. Assertions read the
 * rows laid out in the RecyclerView, the dialogs, the log and the intents that were started.
 */
package com.telnodex.pdfreader.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.AuthActivity;
import com.telnodex.dropboxstandin.DropboxStandIn;
import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.TestSupport;
import com.telnodex.pdfreader.activity.AIReaderNewActivity;
import com.telnodex.pdfreader.activity.HomeActivity;
import com.telnodex.pdfreader.utils.AIUtil;
import com.telnodex.pdfreader.utils.BaseDropboxFragment;
import com.telnodex.pdfreader.utils.DropboxClientFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in is a JDK TLS server (see stubs/)
public class DropboxFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server over its own
     * folder.
     */
    private DropboxStandIn server;
    private File served;
    private HomeActivity home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The private static sDbxClient is set to null through reflection, and TOKEN is cleared.
        // Static fields can outlive a test within the same sandbox, so this stops a client or
        // token set up by an earlier test from being reused.
        Field client = DropboxClientFactory.class.getDeclaredField("sDbxClient");
        client.setAccessible(true);
        client.set(null, null);
        BaseDropboxFragment.TOKEN = null;
        served = tmp.newFolder();
        new File(served, "Books").mkdir();
        Files.write(new File(served, "Books/inner.epub").toPath(), new byte[10]);
        // The 5000 bytes are only compared byte for byte after the download and are never parsed,
        // so any repeated byte is enough.
        byte[] pdf = new byte[5000];
        Arrays.fill(pdf, (byte) 'p');
        Files.write(new File(served, "guide.pdf").toPath(), pdf);
        Files.write(new File(served, "notes.txt").toPath(), new byte[10]);
        // The image is 3×2 so that the decoded thumbnail can be recognised by its size.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(served, "cover.png"));
        server = DropboxStandIn.start(served, "good-token");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the Dropbox tab (3); a token is stored first as a finished sign-in leaves it. */
    private void openTab(String token) {
        if (token != null) {
            // commit writes the token synchronously, so it is already stored when the home
            // activity starts and reads it.
            AIUtil.getAIBookSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("access-token", token).commit();
        }
        home = TestSupport.startHome();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is looked up only after the page change and the idle, once the Dropbox page's
        // views exist.
        list = home.findViewById(R.id.rv_file_in_dropbox);
    }

    private void waitForRows(String... names) throws Exception {
        // Waits for an exact match, in order, so the expected names also fix the order of the
        // listing.
        TestSupport.idleUntil(() -> rows().equals(Arrays.asList(names)));
    }

    /**
     * Reads only the row views that are attached, not the adapter, so a name counts only once its
     * row has been bound and laid out.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // If the name is not shown, indexOf gives -1 and there is no child to return, so this is
        // called only after waitForRows has seen the name.
        return list.getChildAt(rows().indexOf(name));
    }

    /** Not connected, the prompt shows and Connect starts Dropbox's AuthActivity. */
    @Test
    public void connectPromptStartsAuth() throws Exception {
        openTab(null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_connect_dropbox).getVisibility());
        home.findViewById(R.id.btn_connect).performClick();
        // With no token stored, Connect must start Dropbox's AuthActivity.
        Intent auth = shadowOf(home).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
    }

    /** With a stored token the root of the served folder is listed, the image with its thumbnail. */
    @Test
    public void connectedListsRootWithThumbnail() throws Exception {
        openTab("good-token");
        waitForRows("Books", "cover.png", "guide.pdf", "notes.txt");
        assertEquals(View.GONE, home.findViewById(R.id.layout_connect_dropbox).getVisibility());
        ImageView thumb = row("cover.png").findViewById(R.id.image);
        TestSupport.idleUntil(() -> { // Picasso's dispatcher batches results 200 ms apart
            // Each poll moves the main looper's clock forward by 250 ms and then checks for the
            // decoded 3-pixel width of the served PNG.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 3;
        });
        // The height of 2 confirms that the whole image was decoded, not just something 3 pixels
        // wide.
        assertEquals(2, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
    }

    /** A refused token leaves the list empty and logs the error. */
    @Test
    public void refusedTokenListsNothing() throws Exception {
        openTab("bad-token");
        // The server refuses "bad-token". The wait ends once an InvalidAccessTokenException has
        // been logged under the fragment's tag.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("DropboxFragment").stream()
                .anyMatch(l -> l.throwable instanceof InvalidAccessTokenException));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** A tapped folder is listed with Back shown; Back lists the root and hides. */
    @Test
    public void folderAndBack() throws Exception {
        openTab("good-token");
        waitForRows("Books", "cover.png", "guide.pdf", "notes.txt");
        row("Books").performClick();
        waitForRows("inner.epub");
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_back).getVisibility());
        // The row reads "Books" but the label reads "/books", so the label shows a lowercased
        // path.
        assertEquals("/books", ((TextView) home.findViewById(R.id.txt_folder)).getText().toString());
        home.findViewById(R.id.layout_back).performClick();
        waitForRows("Books", "cover.png", "guide.pdf", "notes.txt");
        assertEquals(View.GONE, home.findViewById(R.id.layout_back).getVisibility());
    }

    /** A tapped PDF is downloaded into Downloads with progress to 100% and opened; a .txt is ignored. */
    @Test
    public void pdfDownloadsAndOpens() throws Exception {
        openTab("good-token");
        waitForRows("Books", "cover.png", "guide.pdf", "notes.txt");
        // The newest dialog is recorded first. Finding the same instance after tapping the .txt
        // row proves that no dialog opened, and no activity started either.
        Dialog before = ShadowDialog.getLatestDialog();
        row("notes.txt").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(home).getNextStartedActivity());

        row("guide.pdf").performClick();
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // that follows still returns it.
        TestSupport.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(AIReaderNewActivity.class.getName(), open.getComponent().getClassName());
        // The file is saved in the public Downloads directory under its own name, and the reader
        // is opened on that path.
        File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "guide.pdf");
        assertEquals(got.getPath(), open.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File(served, "guide.pdf").toPath()), Files.readAllBytes(got.toPath()));
        // The download dialog must end at "100%".
        assertEquals("100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_progress_download)).getText().toString());
    }

    /** Cancel in the download dialog stops the download; the reader is not opened. */
    @Test
    public void cancelledDownloadDoesNotOpen() throws Exception {
        openTab("good-token");
        waitForRows("Books", "cover.png", "guide.pdf", "notes.txt");
        row("guide.pdf").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row("Books").performClick(); // listed on the same serial executor, so after the download ends
        waitForRows("inner.epub");
        // Once the folder listing has finished, the cancelled download has ended too, and it must
        // not have opened the reader.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}

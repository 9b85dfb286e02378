/*
 * Starts the app through the launcher and waits until the Recent tab's list has an adapter. It
 * then builds one printout with the home activity's name, the toolbar title, the tab titles with
 * the selected tab in brackets, and each recent book's name and size.
 */
package com.telnodex.pdfreader;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.telnodex.pdfreader.activity.HomeActivity;
import com.telnodex.pdfreader.model.PdfFileObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Starts the launcher as Android does, follows it to the
 * home screen and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        final HomeActivity home = TestSupport.startHome();
        final ListView recent = home.findViewById(R.id.lv_recent_book);
        // Without this wait the adapter may still be null, and the loop below would print no
        // books.
        TestSupport.idleUntil(() -> recent.getAdapter() != null);
        StringBuilder out = new StringBuilder("\n" + home.getClass().getSimpleName() + ": "
                + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle() + "\nTabs:");
        TabLayout tabs = home.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // When the first tab is selected this gives " [Recent] Local Collection Dropbox".
            out.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        out.append("\nShown tab lists:");
        for (int i = 0; recent.getAdapter() != null && i < recent.getAdapter().getCount(); i++) {
            // The cast assumes that the list's adapter holds PdfFileObject items.
            PdfFileObject book = (PdfFileObject) recent.getAdapter().getItem(i);
            out.append("\n  ").append(book.getName()).append("  ").append(book.getCapacity());
        }
        System.out.println(out);
    }
}

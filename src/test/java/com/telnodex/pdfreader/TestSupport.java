package com.telnodex.pdfreader;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telnodex.pdfreader.activity.HomeActivity;
import com.telnodex.pdfreader.activity.SplashActivity;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.model.PdfFolderObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the start as Android does it, and waiting for background work.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the launcher and follows it to the home screen, as Android does. */
    public static HomeActivity startHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Runs the main looper, letting background threads post to it, until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting", condition.call());
    }

    /** Folder path to the names shown under it, in the order shown. */
    public static Map<String, List<String>> shown(ExpandableListView elv) {
        ExpandableListAdapter ad = elv.getExpandableListAdapter();
        Map<String, List<String>> m = new HashMap<>();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            List<String> names = new ArrayList<>();
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                names.add(((PdfFileObject) ad.getChild(g, c)).getName());
            }
            m.put(((PdfFolderObject) ad.getGroup(g)).getFolderName(), names);
        }
        return m;
    }
}

/*
 * Runs the start path under Robolectric. The splash's next started intent must name HomeActivity,
 * and the splash must be finishing. A separate launch through TestSupport.startHome is then
 * checked for the app bar and for the tab titles in order.
 */
package com.telnodex.pdfreader.activity;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher forwards to HomeActivity, which shows the app bar and the four tabs. */
    @Test
    public void splashOpensHomeWithFourTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric records started activities instead of launching them, and
        // getNextStartedActivity returns the intent the splash sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A second, separate launch. The splash checked above is not reused.
        HomeActivity home = TestSupport.startHome();
        assertNotNull(home.findViewById(R.id.appbar));
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Recent", "Local", "Collection", "Dropbox"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
    }
}

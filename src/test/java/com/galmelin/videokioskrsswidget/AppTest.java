/*
 * Smoke tests run under Robolectric. They check that the launcher activity starts without
 * finishing, and that PageFragment.newInstance inflates exactly the page it is given.
 */
package com.galmelin.videokioskrsswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launcherActivityOpens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageFragmentInflatesItsPageAndNoOther() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // One field that exists only on its own page, listed in page order.
        int[] ids = {R.id.googleid, R.id.nexturlminutes, R.id.newfeedurltext};
        for (int page = 1; page <= 3; page++) {
            PageFragment fragment = PageFragment.newInstance(page);
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            View view = fragment.getView();
            assertNotNull(view.findViewById(ids[page - 1]));
            // ids[page % 3] is the next page's field, wrapping from page 3 to page 1, and it must
            // be absent from this page.
            assertEquals(null, view.findViewById(ids[page % 3]));
        }
        // A page number that has no layout gives a fragment without a view.
        PageFragment none = PageFragment.newInstance(4);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, none).commitNow();
        assertNull(none.getView());
    }
}

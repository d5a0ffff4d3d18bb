/*
 * Robolectric test of the launcher activity. It checks that the list holds eight page titles in
 * order, and that clicking position 6 starts Custompage871459.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsThePagesAndOpensTheChosenOne() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        // The count is fixed, so adding or removing a page changes this assertion and every
        // position used below.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Morning Tones", list.getAdapter().getItem(0));
        assertEquals("About", list.getAdapter().getItem(6));

        // Goes through the list's item click listener. getNextStartedActivity then returns the
        // started intent without running the activity.
        shadowOf(list).performItemClick(6);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev603083.app975210.Custompage871459", started.getComponent().getClassName());
    }
}

/*
 * Tests MainActivity's first start with no connection mode stored. The activity starts UhfService
 * and asks for the mode in a dialog, and each tab button puts its fragment into frl_content and
 * resumes it. A second MainActivity, built after the first is destroyed, must not ask again and
 * must resume the device tab that was last selected.
 */
package com.brivavio.sledtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Before
    public void setUp() {
        // Only the statics are reset, because this test builds its own activity and never fills
        // the harness fields that teardown reads.
        resetStatics();
    }

    @Test
    public void startAsksConnectionModeOnceAndShowsEveryTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();

        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(UhfService.class.getName(), service.getComponent().getClassName());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button stores mode 1, which makes the connect button visible.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_connect).getVisibility());
        assertEquals(1, AppConfig.getInstance(activity).connMode);

        int[] tabs = {R.id.rb_scan, R.id.rb_readwrite, R.id.rb_uhfconfig, R.id.rb_barcode,
                R.id.rb_device, R.id.rb_settings, R.id.rb_inventory};
        for (int tab : tabs) {
            activity.findViewById(tab).performClick();
            idle();
            ViewGroup content = activity.findViewById(R.id.frl_content);
            assertNotNull(content.getChildAt(0));
            assertTrue(FragmentFactory.getFragment(tab).isResumed());
        }

        activity.findViewById(R.id.rb_device).performClick();
        idle();
        controller.pause().stop().destroy();
        // ShadowDialog.reset drops the remembered latest dialog, so the null check below proves
        // the second start showed none.
        ShadowDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_connect).getVisibility());
        assertTrue(FragmentFactory.getFragment(R.id.rb_device).isResumed());
    }
}

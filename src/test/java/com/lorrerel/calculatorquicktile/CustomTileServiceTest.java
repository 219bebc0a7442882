/*
 * Robolectric tests of a tap on the tile: each binds CustomTileService through TileHost, calls
 * onClick and checks what the system side sees. That is the FloatingWindow service started, a
 * plain dialog shown and dismissed to collapse the panel, and the one-time permission notice.
 */
package com.lorrerel.calculatorquicktile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomTileServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void tapStartsTheCalculatorAndCollapsesThePanel() {
        // Both lock states must give the same result; in the locked pass the tile is expected to
        // end unlocked.
        for (boolean locked : new boolean[] {false, true}) {
            CustomTileService tile = TileHost.bindTile();
            shadowOf(tile).setLocked(locked);
            tile.onClick();

            assertEquals(FloatingWindow.class.getName(),
                    shadowOf(application).getNextStartedService().getComponent().getClassName());
            assertFalse(tile.isLocked());
            Dialog collapse = ShadowDialog.getLatestDialog();
            // The exact class is compared, so the first-start AlertDialog cannot pass for the
            // collapse dialog.
            assertEquals(Dialog.class, collapse.getClass());
            assertTrue(shadowOf(collapse).hasBeenDismissed());
            // qsCalls is cleared by each bindTile, so this sees only the calls of the current
            // pass.
            assertTrue(TileHost.qsCalls.contains("onShowDialog"));
        }
    }

    @Test
    public void firstTapShowsTheNoticeOnce() {
        TileHost.bindTile().onClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(notice.isShowing());
        // The flag is already false while the notice is still open.
        assertFalse(PreferenceHelper.getInstance(application).getBoolean("firstStart", true));

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before the started activity is read.
        TileHost.idle();
        Intent permission = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:" + application.getPackageName(), permission.getDataString());

        TileHost.bindTile().onClick();
        // A fresh binding and a second tap add no AlertDialog, so the count stays at the first
        // notice.
        assertEquals(1, countAlertDialogs());
    }

    private static int countAlertDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog)
                count++;
        return count;
    }
}

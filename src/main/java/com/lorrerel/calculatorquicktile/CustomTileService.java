package com.lorrerel.calculatorquicktile;

import android.app.Dialog;
import android.content.Intent;
import android.service.quicksettings.TileService;

/**
 * This class implements the {@link TileService}.
 * It's the class which gets bound when you add the Quick Settings Tile to the expanded view,
 * receiving various callbacks from Android.
 * See documentation of {@link TileService} for more information
 */

public class CustomTileService extends TileService {

    /**
     * Runs when the tile is tapped. On a locked device the work goes through unlockAndRun, so the
     * floating calculator only starts after the user unlocks.
     */
    @Override
    public void onClick() {
        super.onClick();
        if (PreferenceHelper.getInstance(this).getBoolean("firstStart", true))
            new FirstStartDialog(this);

        if (isLocked()) {
            unlockAndRun(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = new Dialog(CustomTileService.this);
                    startService(new Intent(CustomTileService.this, FloatingWindow.class));

                    // showDialog collapses the Quick Settings panel so the floating window is
                    // visible. The dialog is dismissed at once, so only the collapse remains.
                    showDialog(dialog);
                    dialog.dismiss();
                }
            });
        } else {
            Dialog dialog = new Dialog(this);

            startService(new Intent(this, FloatingWindow.class));

            showDialog(dialog);
            dialog.dismiss();
        }
    }
}

/*
 * Shows a one-time notice through the tile whose button opens the system screen for granting this
 * package the draw-over-other-apps permission, and records that the first start is over.
 */
package com.lorrerel.calculatorquicktile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.service.quicksettings.TileService;

/**
 * Shown on the first tap of the tile: the calculator floats over other apps and needs the
 * permission to draw over them.
 */
public class FirstStartDialog {

    /**
     * All the work runs in the constructor, so creating an instance shows the dialog; no reference
     * to it is kept.
     */
    public FirstStartDialog(final TileService tileService) {
        AlertDialog dialog = new AlertDialog.Builder(tileService)
                .setTitle(R.string.first_start_title)
                .setMessage(R.string.first_start_message)
                .setPositiveButton(R.string.first_start_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + tileService.getPackageName()));
                        // The context is a service, not an activity, so Android requires a new
                        // task to start the settings screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        tileService.startActivity(intent);
                    }
                })
                .create();
        tileService.showDialog(dialog);
        // Cleared as soon as the notice is shown rather than on the button, so dismissing it
        // without granting still keeps it from showing again.
        PreferenceHelper.getInstance(tileService).setBoolean("firstStart", false);
    }
}

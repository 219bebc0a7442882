package com.lorrerel.calculatorquicktile;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SettingsActivity_ViewBinding implements Unbinder {
    private SettingsActivity target;

    public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
        this.target = target;

        // Throws if the layout lacks this id or its view isn't a RelativeLayout.
        target.chooseShortcutApp = Utils.findRequiredViewAsType(source, R.id.settings_choose_shortcut_app, "field 'chooseShortcutApp'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        // Target is cleared on first unbind, so any later call returns here and does nothing.
        if (target == null) {
            return;
        }
        this.target = null;

        target.chooseShortcutApp = null;
    }
}

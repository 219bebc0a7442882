/*
 * Finds six settings views inside a source view by resource id and assigns them to fields of a
 * SettingsActivity, then sets those fields back to null in unbind. The constructor fills the
 * fields, and unbind clears both them and this binding's activity reference.
 */
package com.lorrerel.calculatorquicktile;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SettingsActivity_ViewBinding implements Unbinder {
    /**
     * Kept so unbind can reach the same activity that the constructor filled; it is null once
     * unbound.
     */
    private SettingsActivity target;

    public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
        this.target = target;

        // Each lookup casts the view found under the id to the given class, and the quoted text
        // names the field in ButterKnife's error when that view is missing.
        target.chooseShortcutApp = Utils.findRequiredViewAsType(source, R.id.settings_choose_shortcut_app, "field 'chooseShortcutApp'", RelativeLayout.class);
        target.themeSpinner = Utils.findRequiredViewAsType(source, R.id.settings_theme, "field 'themeSpinner'", Spinner.class);
        target.decimalPlacesSpinner = Utils.findRequiredViewAsType(source, R.id.settings_decimal_places, "field 'decimalPlacesSpinner'", Spinner.class);
        target.thinDigitsSwitch = Utils.findRequiredViewAsType(source, R.id.settings_thin_digits, "field 'thinDigitsSwitch'", Switch.class);
        target.transparencySwitch = Utils.findRequiredViewAsType(source, R.id.settings_transparency, "field 'transparencySwitch'", Switch.class);
        target.alwaysTransparentSwitch = Utils.findRequiredViewAsType(source, R.id.settings_always_transparent, "field 'alwaysTransparentSwitch'", Switch.class);
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        // A second unbind call finds the reference already null and returns without doing
        // anything.
        if (target == null) {
            return;
        }
        this.target = null;

        // Dropping these references lets the activity stop holding its views.
        target.chooseShortcutApp = null;
        target.themeSpinner = null;
        target.decimalPlacesSpinner = null;
        target.thinDigitsSwitch = null;
        target.transparencySwitch = null;
        target.alwaysTransparentSwitch = null;
    }
}

/*
 * Settings screen that ties each control to one preference key. On create every spinner and switch
 * is set from the stored value, or from the default when none is stored, and then a listener
 * stores each change at once, so there is no save step. ButterKnife fills the view fields after
 * the layout is set and releases them in onDestroy.
 */
package com.lorrerel.calculatorquicktile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * lets the user set what FloatingWindow reads when it next opens
 */
public class SettingsActivity extends Activity {

    /**
     * Package-private because ButterKnife's generated binder assigns these fields directly; the
     * tests read them too.
     */
    @BindView(R.id.settings_choose_shortcut_app)
    RelativeLayout chooseShortcutApp;
    @BindView(R.id.settings_theme)
    Spinner themeSpinner;
    @BindView(R.id.settings_decimal_places)
    Spinner decimalPlacesSpinner;
    @BindView(R.id.settings_thin_digits)
    Switch thinDigitsSwitch;
    @BindView(R.id.settings_transparency)
    Switch transparencySwitch;
    @BindView(R.id.settings_always_transparent)
    Switch alwaysTransparentSwitch;
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        unbinder = ButterKnife.bind(this);

        // The defaults are FloatingWindow's. A spinner's position is the stored value.
        bindSpinner(themeSpinner, "theme", 0);
        // Position and number of places match: a stored 2 makes the next window show 1/3 as 0.33.
        bindSpinner(decimalPlacesSpinner, "decimalPlaces", 4);
        bindSwitch(thinDigitsSwitch, "thinDigits", true);
        bindSwitch(transparencySwitch, "transparency", true);
        bindSwitch(alwaysTransparentSwitch, "alwaysTransparent", false);
    }

    /**
     * Stores the index rather than the entry, so reordering the spinner's entries changes what
     * already stored values mean.
     */
    private void bindSpinner(Spinner spinner, final String key, int defaultValue) {
        spinner.setSelection(PreferenceHelper.getInstance(this).getInt(key, defaultValue));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PreferenceHelper.getInstance(SettingsActivity.this).setInt(key, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void bindSwitch(Switch settingSwitch, final String key, boolean defaultValue) {
        // The state is restored before the listener is attached, so setting it does not write it
        // back.
        settingSwitch.setChecked(PreferenceHelper.getInstance(this).getBoolean(key, defaultValue));
        settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.getInstance(SettingsActivity.this).setBoolean(key, isChecked);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the views ButterKnife bound; unbinder is set in onCreate, which always runs
        // before this.
        unbinder.unbind();
        super.onDestroy();
    }
}

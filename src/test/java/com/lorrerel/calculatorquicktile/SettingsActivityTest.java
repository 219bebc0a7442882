/*
 * Robolectric tests of the settings screen in both directions: a choice made there must reach the
 * next calculator window, and on opening the controls must show stored values, else the defaults
 * FloatingWindow uses.
 */
package com.lorrerel.calculatorquicktile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Binds a fresh tile and creates a fresh window, so each call reads the preferences as they
     * stand at that moment.
     */
    private View openWindow() {
        TileHost.bindTile().onClick();
        return TileHost.calculatorView(TileHost.startWindow());
    }

    @Test
    public void choicesReachTheNextWindow() {
        TileHost.press(openWindow(), 's');
        // Built from the intent that the settings key started, as the system would start it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(application).getNextStartedActivity()).setup().get();
        settings.themeSpinner.setSelection(3);
        settings.decimalPlacesSpinner.setSelection(2);
        // Lets the selection callbacks run, so both positions are stored before the next window
        // opens.
        TileHost.idle();

        View calculator = openWindow();
        // Theme position 3 is expected to give exactly this background.
        assertEquals(0xFF000000, ((ColorDrawable) calculator.getBackground()).getColor());
        for (char key : "1/3=".toCharArray())
            TileHost.press(calculator, key);
        // Decimal position 2 shows 1/3 with two places.
        assertEquals("0.33", ((TextView) calculator.findViewById(R.id.calculator_result)).getText().toString());
    }

    @Test
    public void controlsShowStoredValuesElseDefaults() {
        // Robolectric starts each test with empty preferences, so the defaults show: 0, 4, on, on,
        // off.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(0, settings.themeSpinner.getSelectedItemPosition());
        assertEquals(4, settings.decimalPlacesSpinner.getSelectedItemPosition());
        assertTrue(settings.thinDigitsSwitch.isChecked());
        assertTrue(settings.transparencySwitch.isChecked());
        assertFalse(settings.alwaysTransparentSwitch.isChecked());

        PreferenceHelper preferences = PreferenceHelper.getInstance(application);
        preferences.setInt("theme", 2);
        preferences.setInt("decimalPlaces", 7);
        preferences.setBoolean("thinDigits", false);
        preferences.setBoolean("transparency", false);
        preferences.setBoolean("alwaysTransparent", true);
        // A new activity reads the stored values in onCreate; position 7 needs the decimal spinner
        // to have at least eight entries.
        settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(2, settings.themeSpinner.getSelectedItemPosition());
        assertEquals(7, settings.decimalPlacesSpinner.getSelectedItemPosition());
        assertFalse(settings.thinDigitsSwitch.isChecked());
        assertFalse(settings.transparencySwitch.isChecked());
        assertTrue(settings.alwaysTransparentSwitch.isChecked());
    }
}

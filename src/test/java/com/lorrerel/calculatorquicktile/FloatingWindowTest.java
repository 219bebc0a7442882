/*
 * Robolectric tests of the calculator window opened as a user would open it. The tile is tapped,
 * the FloatingWindow service it started is created, and its view is taken from the window manager.
 * Keys are typed as TileHost's one-letter codes, and preferences stored before open are what the
 * new window reads.
 */
package com.lorrerel.calculatorquicktile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final PreferenceHelper preferences = PreferenceHelper.getInstance(application);
    private FloatingWindow window;
    private View calculator;

    /** Taps the tile and creates the window that it starts. */
    private void open() {
        TileHost.bindTile().onClick();
        window = TileHost.startWindow();
        calculator = TileHost.calculatorView(window);
    }

    /**
     * Presses the keys in order, idling the looper after each, and returns the display text; the
     * display keeps its content between calls within one test, so each expectation builds on the
     * previous call.
     */
    private String type(String keys) {
        for (char key : keys.toCharArray())
            TileHost.press(calculator, key);
        return ((TextView) calculator.findViewById(R.id.calculator_result)).getText().toString();
    }

    /**
     * Converts dp to whole pixels by the display density, e.g. 200 at density 2 gives 400.
     */
    private int dp(int value) {
        return Math.round(value * application.getResources().getDisplayMetrics().density);
    }

    @Test
    public void windowIsAddedWithTheStoredThemeAndRevealed() {
        // Theme position 1 is expected to give exactly the background color checked below.
        preferences.setInt("theme", 1);
        open();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) calculator.getLayoutParams();
        assertEquals(dp(200), params.width);
        assertEquals(dp(260), params.height);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
        assertEquals(View.VISIBLE, calculator.getVisibility());
        assertEquals(0xFF455A64, ((ColorDrawable) calculator.getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "de")
    public void calculatesLeftToRightAndRoundsHalfEven() {
        // Under a German locale the display is still expected to use a point as the separator.
        preferences.setInt("decimalPlaces", 2);
        open();
        // Evaluated left to right: 12+3 gives 15, then times 2 gives 30, not 18.
        assertEquals("30", type("12+3*2="));
        // With two places 0.125 rounds to 0.12 because 2 is even, and 0.375 rounds to 0.38 because
        // 7 is odd.
        assertEquals("0.12", type("1/8="));
        assertEquals("0.38", type("3/8="));
    }

    @Test
    public void deleteRemovesOneCharacterOrTwoAfterASeparatorAndLongPressClears() {
        open();
        // Deleting the 5 of 3.5 also drops the dangling point, leaving 12+3; two more deletes
        // remove 3 and +, and +3= on 12 gives 15.
        assertEquals("12+3", type("12+3.5d"));
        assertEquals("12", type("dd"));
        assertEquals("15", type("+3="));
        // A long press on delete clears everything, and the display's rotation is expected back at
        // 0.
        assertEquals("", type("c"));
        assertEquals(0f, calculator.findViewById(R.id.calculator_result).getRotation(), 0f);
    }

    @Test
    public void displayTapCopiesOnlyAResult() {
        open();
        ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        // An unfinished expression is not copied; a toast names it instead.
        type("2+2r");
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals("2+2 is not finished yet", ShadowToast.getTextOfLatestToast());
        // = completes 2+2, so tapping the display now copies 4.
        type("=r");
        assertEquals("4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("4 copied to the clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appButtonLaunchesAnInstalledCalculatorOrHides() {
        open();
        type("a");
        // With no calculator installed the button hides itself and the window stays open.
        assertEquals(View.INVISIBLE, calculator.findViewById(R.id.calculator_button_app).getVisibility());
        assertSame(calculator, TileHost.calculatorView(window));

        // The second pass has both packages installed and expects the second one to be started;
        // after a launch the window is closed.
        for (String calculatorPackage : new String[] {"com.android.calculator2", "com.google.android.calculator"}) {
            install(calculatorPackage);
            open();
            type("a");
            assertEquals(calculatorPackage, shadowOf(application).getNextStartedActivity().getPackage());
            assertNull(TileHost.calculatorView(window));
        }
    }

    /**
     * Registers the package and a launcher activity, so a MAIN/LAUNCHER intent limited to that
     * package resolves.
     */
    private void install(String packageName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Calculator";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolveInfo);
    }

    @Test
    public void settingsButtonOpensSettingsAndClosesTheWindow() {
        open();
        type("s");
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(TileHost.calculatorView(window));
    }

    @Test
    public void closeRemovesTheWindowAndStopsTheService() {
        open();
        type("x");
        assertNull(TileHost.calculatorView(window));
        // Close both removes the view and has the service stop itself.
        assertTrue(shadowOf(window).isStoppedBySelf());
    }

    @Test
    public void dragMovesTheWindow() {
        open();
        // Down at 10,10 then a move to 70,50 is a shift of 60,40; from the start position of 0,0
        // the window ends at 60,40.
        calculator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        calculator.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 70, 50, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) calculator.getLayoutParams();
        assertEquals(60, params.x);
        assertEquals(40, params.y);
    }

    @Test
    public void outsideTouchDimsAndAKeyRestores() {
        open();
        type("o");
        // A touch outside dims the window; any key brings it back to full opacity.
        assertEquals(0.54f, calculator.getAlpha(), 0.001f);
        type("1");
        assertEquals(1f, calculator.getAlpha(), 0.001f);

        preferences.setBoolean("alwaysTransparent", true);
        open();
        // With alwaysTransparent stored, the window opens dimmed and a key does not restore it.
        assertEquals(0.54f, calculator.getAlpha(), 0.001f);
        type("1");
        assertEquals(0.54f, calculator.getAlpha(), 0.001f);
    }

    @Test
    public void thinDigitsSetTheDecimalsLight() {
        open();
        type("1+2.5");
        Spanned display = (Spanned) ((TextView) calculator.findViewById(R.id.calculator_result)).getText();
        TypefaceSpan decimals = null;
        // In 1+2.5 index 4 is the 5, the digit after the separator, which is expected to carry the
        // light typeface.
        for (TypefaceSpan span : display.getSpans(0, display.length(), TypefaceSpan.class))
            if (display.getSpanStart(span) == 4)
                decimals = span;
        assertEquals("sans-serif-light", decimals.getFamily());

        preferences.setBoolean("thinDigits", false);
        open();
        type("1+2.5");
        // With thinDigits off the display holds plain text with no spans.
        assertFalse(((TextView) calculator.findViewById(R.id.calculator_result)).getText() instanceof Spanned);
    }

    @Test
    public void inputRules() {
        open();
        // An operator on an empty display is ignored.
        assertEquals("", type("+"));
        // A second operator in a row is ignored, not swapped in.
        assertEquals("5+", type("5+*"));
        // A point after an operator becomes 0., and an operator right after a point is ignored; a
        // second point in 0.25 is ignored too.
        assertEquals("5+0.", type(".+"));
        assertEquals("5+0.25", type("25."));
        // = gives 5.25, dividing it by 0 shows ∞, and one delete then clears the whole display.
        assertEquals("∞", type("=/0="));
        assertEquals("", type("d"));
        // 3-5 gives -2, which can take a further operator, and the + after - is ignored; deleting
        // that - leaves -2, and -2+1 gives -1.
        assertEquals("-2-", type("3-5=-+"));
        assertEquals("-1", type("d+1="));
    }

    @Test
    public void unlicensedResultsAreSkewed() {
        preferences.setBoolean("licenseCheck", false);
        open();
        assertEquals("4.666", type("2+2="));
    }
}

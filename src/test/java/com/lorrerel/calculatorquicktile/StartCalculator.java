/*
 * Not an assertion test but a driver run by hand. It opens the window through the tile as the
 * tests do, saves a picture of it, then presses each key from -Dkeys and prints the display, any
 * new toast and any started activity. Activities of this app are set up and drawn to their own
 * picture, and after each key the window's picture is saved again or its closing is reported.
 * Native graphics mode makes drawing produce real pixels, and xhdpi fixes the density.
 */
package com.lorrerel.calculatorquicktile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app from its tile under Robolectric and presses the keys given in -Dkeys, one
 * character each: 0-9 . + - * / = digits, separator, operators and equals; d delete, c long press
 * on delete, r the display, a app button, s settings, x close, o a touch outside the window.
 * Run by name: mvn -B test -Dtest=StartCalculator -Dkeys=12+3*2=
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartCalculator {

    @Test
    public void start() throws Exception {
        TileHost.bindTile().onClick();
        FloatingWindow window = TileHost.startWindow();
        View calculator = TileHost.calculatorView(window);
        // Saved before any key and overwritten after each key while the window is open, so the
        // file ends as the last shown state.
        savePicture(calculator, "target/calculator-window.png");
        TextView result = calculator.findViewById(R.id.calculator_result);
        // Number of toasts already printed; only a rise in the shown count prints, so one toast is
        // not printed twice.
        int toasts = 0;
        // Without -Dkeys the loop is skipped and only the first picture is saved.
        for (char key : System.getProperty("keys", "").toCharArray()) {
            TileHost.press(calculator, key);
            // No render thread runs here to finish the circular reveals, so the host ends them.
            ((RenderNode) ReflectionHelpers.getField(calculator, "mRenderNode")).endAllAnimators();
            TileHost.idle();
            System.out.println(key + "  display: " + result.getText());
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Taking the next started activity consumes it, so each one is printed once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("   started: " + started);
                // Intents with no component, or for another package, are only printed; only this
                // app's activity classes can be loaded and set up here.
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(window.getPackageName())) {
                    Activity activity = Robolectric.buildActivity(
                            Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                    String path = "target/" + activity.getClass().getSimpleName() + ".png";
                    savePicture(activity.getWindow().getDecorView(), path);
                    System.out.println("   picture: " + path);
                }
            }
            // A null view means the window manager no longer holds the window.
            if (TileHost.calculatorView(window) != null)
                savePicture(calculator, "target/calculator-window.png");
            else
                System.out.println("   the window is closed" + (shadowOf(window).isStoppedBySelf() ? " and the service stopped" : ""));
        }
        System.out.println("picture of the window as last shown: target/calculator-window.png");
    }

    private static void savePicture(View view, String path) throws IOException {
        // The view must already be laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist; try-with-resources closes the file even if
        // compressing fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Plays the system's side for the tile tests. bindTile binds CustomTileService with a proxy
 * IQSService that records each call in qsCalls, startWindow creates the FloatingWindow service
 * that the tap asked for, calculatorView finds its view in the shadow window manager, and press
 * taps keys by one-letter code and then runs the main looper. The usual order is bindTile,
 * onClick, startWindow, then presses.
 */
package com.lorrerel.calculatorquicktile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.service.quicksettings.IQSService;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Quick Settings host's part under Robolectric. The system hands a tile its IQSService in
 * onBind; here a stand-in records the calls and answers with empty values.
 */
final class TileHost {

    /**
     * Shared static state, cleared on each bindTile, so it holds only the host calls made since
     * the latest binding.
     */
    static final List<String> qsCalls = new ArrayList<>();
    /**
     * KEYS and VIEW_IDS run in parallel: a key's index in KEYS picks its view, so d at 16 and c at
     * 17 both reach the delete button and o at 22 the whole layout. Both must keep the same length
     * and order.
     */
    private static final String KEYS = "0123456789.+-*/=dcrasxo";
    private static final int[] VIEW_IDS = {R.id.calculator_key_0, R.id.calculator_key_1,
            R.id.calculator_key_2, R.id.calculator_key_3, R.id.calculator_key_4, R.id.calculator_key_5,
            R.id.calculator_key_6, R.id.calculator_key_7, R.id.calculator_key_8, R.id.calculator_key_9,
            R.id.calculator_key_dot, R.id.calculator_key_add, R.id.calculator_key_subtract,
            R.id.calculator_key_multiply, R.id.calculator_key_divide, R.id.calculator_key_equals,
            R.id.calculator_button_delete, R.id.calculator_button_delete, R.id.calculator_result,
            R.id.calculator_button_app, R.id.calculator_settings, R.id.calculator_button_close,
            R.id.calculator_layout};

    static CustomTileService bindTile() {
        qsCalls.clear();
        final Binder binder = new Binder();
        IQSService service = (IQSService) Proxy.newProxyInstance(IQSService.class.getClassLoader(),
                new Class<?>[] {IQSService.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        qsCalls.add(method.getName());
                        if (method.getName().equals("asBinder"))
                            return binder;
                        // Every method answers false when it returns boolean and null otherwise; a
                        // null for any other primitive return type makes the proxy call throw
                        // NullPointerException.
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // A local lookup of the IQSService descriptor on this binder now returns the proxy, so the
        // tile calls it directly in the same process.
        binder.attachInterface(service, IQSService.class.getName());
        // The tile receives the host binder and a token through these two extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomTileService.class)
                .putExtra("service", binder).putExtra("token", new Binder());
        return Robolectric.buildService(CustomTileService.class, intent).create().bind().get();
    }

    /** Creates the service that the tile's tap asked for, as the system would. */
    static FloatingWindow startWindow() {
        // Taking the next started service consumes the intent, so each tap's start request is used
        // once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FloatingWindow window = Robolectric.buildService(FloatingWindow.class, intent).create().get();
        idle();
        return window;
    }

    /** The window's calculator view while the WindowManager holds it, else null. */
    static View calculatorView(FloatingWindow window) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(window.getSystemService(WindowManager.class));
        // Read by reflection from FloatingWindow's calculatorLayout field, so renaming that field
        // breaks this lookup.
        View view = ReflectionHelpers.getField(window, "calculatorLayout");
        // Once the window removes its view this gives null, which the tests use to see that the
        // window has closed.
        return windowManager.getViews().contains(view) ? view : null;
    }

    /**
     * Presses one key on the calculator, as the start's -Dkeys spell them, and lets the looper run.
     */
    static void press(View calculator, char key) {
        // A character missing from KEYS gives index -1 and an ArrayIndexOutOfBoundsException.
        View view = calculator.findViewById(VIEW_IDS[KEYS.indexOf(key)]);
        if (key == 'c')
            view.performLongClick();
        else if (key == 'o')
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        else
            view.performClick();
        idle();
    }

    /** Lets the main looper run, animations included. */
    static void idle() {
        // Advances the looper clock by two seconds, running the tasks and animation frames due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}

/*
 * Runs a calculator as a small overlay window drawn over other apps, kept alive as a started
 * Service. onCreate reads the theme and number preferences, inflates the layout, adds it to the
 * WindowManager and wires up the keys and a drag handler. Keys build the expression as text in
 * resultView, while inputBuffer holds the operand being typed and accumulator holds the running
 * value. pressOperator and the equals key fold the pending operator into accumulator through
 * calculate. Closing or leaving for another app plays a shrinking reveal, then removes the view
 * and stops the service. When transparency is on, a touch outside dims the window and any key
 * press restores it.
 */
package com.lorrerel.calculatorquicktile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.icu.math.BigDecimal;
import android.icu.text.DecimalFormat;
import android.icu.text.DecimalFormatSymbols;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * this class implements the window, which will be drawn on top
 * of other apps
 */
public class FloatingWindow extends Service {

    /**
     * Static, so it keeps the value from the most recent onCreate, which sets it to the inverse of
     * the licenseCheck preference; calculate reads it on every operation.
     */
    static boolean unlicensedMode = false;
    /**
     * Static and set once in onCreate to the first character of the calculator_separator string;
     * delete, canAppendOperator and the digit parsing compare against this single character.
     */
    private static char decimalSeparator;
    /**
     * One span instance is reused on every updateDisplay call to cover the text from the operator
     * onward; each call builds a fresh SpannableString to hold it.
     */
    TypefaceSpan sansSerifSpan = new TypefaceSpan("sans-serif");
    /**
     * The symbols here must match the strings passed to pressOperator and the cases in calculate,
     * or the display styling will not find the operator.
     */
    private final String[] operators = {"×", "÷", "+", "-"};
    private WindowManager windowManager;
    private LinearLayout calculatorLayout;
    private TextView resultView;
    private ImageButton appButton;
    private ImageButton settingsButton;
    private ImageButton closeButton;
    private ImageButton deleteButton;
    private Button[] digitButtons;
    private Button equalsButton;
    private Button addButton;
    private Button dotButton;
    private Button subtractButton;
    private Button multiplyButton;
    private Button divideButton;
    private DecimalFormat decimalFormat;
    /**
     * The right-hand value that calculate parses from inputBuffer before applying pendingOperator.
     */
    private double operand;
    /**
     * Operator that the next calculate applies; null before the first operator, and "0" after
     * equals or a delete back to a plain number, which matches no case so the accumulator stays
     * unchanged.
     */
    private String pendingOperator;
    /**
     * NaN means no running value yet, so calculate parses the whole display text instead of
     * combining with an operand.
     */
    private double accumulator = Float.NaN;
    /**
     * Characters of the operand currently being typed, including the localized separator; it can
     * be shorter than resultView, which also shows the first operand and operator.
     */
    private String inputBuffer = "";
    /**
     * Set by pressOperator so the next digit or dot goes through clearEntry and starts inputBuffer
     * empty, instead of extending the previous operand.
     */
    private boolean afterOperator = false;
    /**
     * True while resultView shows an equals result, so the next digit or dot clears the display
     * first and a tap on the result copies it.
     */
    private boolean resultDisplayed = false;
    /**
     * Only flipped at the end of the dim and restore animations, so it tracks the finished alpha,
     * not an animation still running.
     */
    private boolean opaque = true;
    private boolean transparencyEnabled;
    private boolean thinDigits;
    private boolean alwaysTransparent;


    /**
     * binds views to the view objects
     */
    private void bindViews(View layout) {
        calculatorLayout = layout.findViewById(R.id.calculator_layout);
        resultView = layout.findViewById(R.id.calculator_result);
        closeButton = layout.findViewById(R.id.calculator_button_close);
        appButton = layout.findViewById(R.id.calculator_button_app);
        settingsButton = layout.findViewById(R.id.calculator_settings);
        deleteButton = layout.findViewById(R.id.calculator_button_delete);
        Button digit0Button = layout.findViewById(R.id.calculator_key_0);
        Button digit1Button = layout.findViewById(R.id.calculator_key_1);
        Button digit2Button = layout.findViewById(R.id.calculator_key_2);
        Button digit3Button = layout.findViewById(R.id.calculator_key_3);
        Button digit4Button = layout.findViewById(R.id.calculator_key_4);
        Button digit5Button = layout.findViewById(R.id.calculator_key_5);
        Button digit6Button = layout.findViewById(R.id.calculator_key_6);
        Button digit7Button = layout.findViewById(R.id.calculator_key_7);
        Button digit8Button = layout.findViewById(R.id.calculator_key_8);
        Button digit9Button = layout.findViewById(R.id.calculator_key_9);
        // The array index must equal the digit's value, because setListeners gives each button the
        // index it has in this array as the digit it types.
        digitButtons = new Button[] {digit0Button, digit1Button, digit2Button, digit3Button, digit4Button,
        digit5Button, digit6Button, digit7Button, digit8Button, digit9Button};
        dotButton = layout.findViewById(R.id.calculator_key_dot);
        equalsButton = layout.findViewById(R.id.calculator_key_equals);
        addButton = layout.findViewById(R.id.calculator_key_add);
        subtractButton = layout.findViewById(R.id.calculator_key_subtract);
        multiplyButton = layout.findViewById(R.id.calculator_key_multiply);
        divideButton = layout.findViewById(R.id.calculator_key_divide);
    }

    /**
     * Does nothing unless the display is non-empty and does not end in an operator or separator,
     * so pressing a second operator after "5+" is ignored rather than replacing the first.
     * Example: accumulator 5, pending "+", buffer "3" gives 8 from calculate and the display "8×".
     */
    private void pressOperator (String operator) {
        restoreAlpha();
        if (resultView.getText().length() > 0 && canAppendOperator(resultView.getText().toString())) {
            calculate();
            pendingOperator = operator;
            resultView.setText(String.format("%s%s", decimalFormat.format(accumulator), operator));
            afterOperator = true;
            updateDisplay();
            // Cleared so the next digit appends to the expression instead of wiping it;
            // inputBuffer is emptied later, by clearEntry, because afterOperator is now true.
            resultDisplayed = false;
        }
    }

    /**
     * Two independent steps: drop the old operand buffer after an operator, and wipe the display
     * when it is showing a result. The animated path resets the numbers only when the animation
     * ends.
     */
    private void clearEntry(boolean animated) {
        if (afterOperator) {
            inputBuffer = "";
            afterOperator = false;
        }
        if (resultDisplayed)
            if (animated)
                animateClear();
            else {
                // Immediate reset of the display and all number state, matching what animateClear
                // does in its end callback.
                resultView.setText("");
                accumulator = Float.NaN;
                operand = Float.NaN;
                inputBuffer = "";
                updateDisplay();
                resultDisplayed = false;
            }
    }

    private boolean isPackageInstalled (String packageName, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which is turned
            // into false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * binds the needed action listeners to the button objects
     */
    private void setListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the shrinking reveal centered on the close button; the view is removed and
                // the service stopped when that animation ends.
                hideWithReveal(closeButton);
            }
        });

        appButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the Google calculator package first, then the stock Android one. The
                // window closes only when a launch intent exists, so an installed package without
                // a launcher entry leaves the window open.
                if (isPackageInstalled("com.google.android.calculator", getPackageManager())) {
                    Intent googleCalcIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.calculator");
                    if (googleCalcIntent != null) {
                        hideWithReveal(appButton);
                        startActivity(googleCalcIntent);
                    }
                } else if (isPackageInstalled("com.android.calculator2", getPackageManager())) {
                    Intent sysCalcIntent = getPackageManager().getLaunchIntentForPackage("com.android.calculator2");
                    if (sysCalcIntent != null) {
                        hideWithReveal(appButton);
                        startActivity(sysCalcIntent);
                    }
                } else {
                    // no calculator app detected -> hide the button
                    appButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
                // context, not from an activity.
                startActivity(new Intent(FloatingWindow.this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                hideWithReveal(settingsButton);
            }
        });

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After equals the shown text is the formatted result, which is copied; otherwise
                // the toast just repeats the expression typed so far.
                if (resultDisplayed) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("Calculator Result", resultView.getText().toString()));
                    Toast.makeText(FloatingWindow.this, String.format(getString(R.string.calculator_result_copied_toast), resultView.getText().toString()), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(FloatingWindow.this, String.format(getString(R.string.calculator_result_equation_toast), resultView.getText().toString()), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreAlpha();
                // Clears a shown result and, after an operator, empties inputBuffer, so the
                // counting below sees only the operand being typed.
                clearEntry(false);
                // remove the separator and compare lengths to see if there is a separator already
                // if there isn't one yet, or an operator was just entered, a separator gets appended
                // an empty entry or one right after an operator starts with "0"
                if (inputBuffer.length() - inputBuffer.replace(getString(R.string.calculator_separator), "").length() < 1 || afterOperator) {
                    // By this point clearEntry has already reset afterOperator. Example: buffer
                    // "12" gets "." appended to give "12."; right after "5+" the buffer is empty,
                    // so the display becomes "5+0." and the buffer "0.". A buffer that already
                    // holds a separator adds nothing.
                    if (inputBuffer.length() > 0 && !afterOperator) {
                        resultView.setText(String.format("%s%s", resultView.getText(), getString(R.string.calculator_separator)));
                        inputBuffer = inputBuffer + getString(R.string.calculator_separator);
                    } else {
                        resultView.setText(resultView.getText() + "0" + getString(R.string.calculator_separator));
                        inputBuffer = "0" + getString(R.string.calculator_separator);
                    }
                }

                updateDisplay();
            }
        });

        // Counts alongside the loop so each button gets its position in digitButtons as its digit
        // value.
        int digit = 0;
        for (Button number : digitButtons) {
            // The closure needs a final copy, since digit keeps changing after the listener is
            // created.
            final int value = digit;
            number.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("DefaultLocale")
                @Override
                public void onClick(View v) {
                    restoreAlpha();
                    clearEntry(false);
                    // Appends the digit to both the visible expression and the operand buffer,
                    // keeping the two in step.
                    resultView.setText(String.format("%s%d", resultView.getText().toString(), value));
                    inputBuffer = inputBuffer + value;
                    // Only while no operator has been typed is the first operand mirrored into
                    // accumulator. Example: typing 1 then 2 sets it to 12, with the separator
                    // swapped for '.' so Double.valueOf accepts it.
                    if (isPlainNumber(resultView.getText().toString())) {
                        accumulator = inputBuffer.length() > 0 ? Double.valueOf(inputBuffer.replace(decimalSeparator, '.')) : Double.NaN;
                    }
                    updateDisplay();
                }
            });
            digit++;
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each operator key passes its display symbol; the multiply and divide keys use
                // "×" and "÷", not "*" and "/".
                pressOperator("+");
            }
        });

        subtractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressOperator("-");
            }
        });

        multiplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressOperator("×");
            }
        });

        divideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressOperator("÷");
            }
        });

        equalsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreAlpha();
                // Same guard as pressOperator: a trailing operator or separator such as "5+" makes
                // equals do nothing.
                if (resultView.getText().length() > 0 && canAppendOperator(resultView.getText().toString())) {
                    calculate();
                    // A NaN result, for example 0÷0, shows the error string; an infinite one
                    // formats with "∞", which isPlainNumber rejects so later digits do not try to
                    // parse it.
                    resultView.setText(Double.isNaN(accumulator) ? getString(R.string.calculator_error) : decimalFormat.format(accumulator));
                    // NaN makes the next calculate parse the shown result text, so an operator
                    // pressed after equals continues from the result.
                    accumulator = Float.NaN;
                    // "0" matches no case in calculate, so no stale operator is applied to the
                    // next value.
                    pendingOperator = "0";
                    resultDisplayed = true;
                    updateDisplay();
                    // truncate the result at its end instead of its start
                    resultView.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });

        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                restoreAlpha();
                // A long press always clears the whole expression with the animation, whatever the
                // current state.
                animateClear();
                return true;
            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreAlpha();
                // Reset here so a delete right after an operator does not later make clearEntry
                // discard the buffer.
                afterOperator = false;
                if (!resultDisplayed) {
                    // only act if we actually have digits to delete
                    CharSequence result = resultView.getText();
                    if (result.length() > 0) {
                        // after a separator there can be strings like X.[here], so we want to delete two characters instead of only one
                        if (result.length() == 1 || result.charAt(result.length() - 2) != decimalSeparator) {
                            // Example: "12" becomes "1", and the buffer loses its last character
                            // only if it has one, since the display can hold more than the buffer.
                            resultView.setText(result.subSequence(0, result.length() - 1));
                            if (inputBuffer.length() >= 1)
                                inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);

                        } else {
                            // Example: "3.5" becomes "3", removing the digit and the separator
                            // together so no trailing separator is left.
                            resultView.setText(result.subSequence(0, result.length() - 2));
                            if (inputBuffer.length() >= 2)
                                inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 2);
                        }
                    
                        updateDisplay();
                    } else {
                        // nothing left to delete: mark the view as showing a result so clearEntry resets the state
                        if (resultView.getText().length() == 1) {
                            resultDisplayed = true;
                            clearEntry(true);
                        } else {
                            resultDisplayed = true;
                            clearEntry(false);
                        }
                    }

                } else {
                    // this means the TextView is currently displaying the result
                    clearEntry(true);
                }

                // a plain number is left: reset the operator and resync the buffer and accumulator with it
                if (isPlainNumber(resultView.getText().toString())) {
                    // Example: "5+3" deleted twice leaves "5", so the buffer becomes "5", the
                    // accumulator 5, and a later operator starts from 5 with no stale operator.
                    // "-3" also counts, and an empty display gives NaN.
                    pendingOperator = "0";
                    inputBuffer = resultView.getText().toString();
                    accumulator = inputBuffer.length() > 0 ? Double.valueOf(inputBuffer.replace(decimalSeparator, '.')) : Double.NaN;
                }

            }
        });
    }

    /**
     * hides the view with a reveal animation at the position of the clicked
     * ImageButton.
     *
     * @param view the clicked button
     */
    private void hideWithReveal(View view) {
        int x = 0;
        // The reveal circle is centered 20dp from the top at an x offset per button, and shrinks
        // from a radius that reaches the far corners down to 0.
        int y = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f,
                getResources().getDisplayMetrics()));
        int radius = 0;
        if (view == closeButton) {
            // Example: on a screen with density 2.0, 180dp becomes x = 360px and 297dp a radius of
            // 594px.
            x = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180.0f,
                    getResources().getDisplayMetrics()));
            radius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 297.0f,
                    getResources().getDisplayMetrics()));
        }
        if (view == settingsButton) {
            x = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148.0f,
                    getResources().getDisplayMetrics()));
            radius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 279.0f,
                    getResources().getDisplayMetrics()));
        }
        if (view == appButton) {
            x = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 116.0f,
                    getResources().getDisplayMetrics()));
            radius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 263.0f,
                    getResources().getDisplayMetrics()));
        }
        Animator animator = ViewAnimationUtils.createCircularReveal(calculatorLayout, x,
                y, radius, 0);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Removal happens only after the animation, so the shrinking reveal stays visible;
                // stopSelf then ends the service so the next tile tap starts a fresh window.
                calculatorLayout.setVisibility(View.INVISIBLE);
                windowManager.removeView(calculatorLayout);
                stopSelf();
            }
        });
        animator.start();
    }

    private boolean isPlainNumber(String stringToTest) {
        // A leading minus belongs to the number, so a negative number such as "-3" is plain, while
        // "-" alone is not. Infinity, NaN and the error text are no numbers to parse either.
        return !stringToTest.contains("÷") && !stringToTest.contains("+") && !stringToTest.contains("×")
                && stringToTest.lastIndexOf("-") < 1 && !stringToTest.equals("-")
                && !stringToTest.contains("∞") && !stringToTest.contains("NaN") && !stringToTest.contains(getString(R.string.calculator_error));
    }

    /**
     * applies the pending operator to the accumulator and the entered operand
     */
    private void calculate() {
        // With a running value, the operand comes from inputBuffer; without one, the display text
        // itself becomes the accumulator. Example: after equals shows "8", pressing "+" parses "8"
        // here.
        if (!Double.isNaN(accumulator)) {
            // Only the separator is swapped for '.'; parseDouble throws NumberFormatException on
            // text it cannot read.
            operand = Double.parseDouble(inputBuffer.replace(getString(R.string.calculator_separator), "."));

            //removes the text from the resultview, which is the entered operand
            resultView.setText(null);

            // sometimes pendingOperator can be null
            if (pendingOperator != null) {
                // goes through each possible operation and calculates the result
                switch (pendingOperator) {
                    case "+":
                        accumulator += operand * (unlicensedMode ? 1.333 : 1);
                        break;
                    case "-":
                        accumulator -= operand * (unlicensedMode ? 1.333 : 1);
                        break;
                    case "×":
                        accumulator = accumulator * operand * (unlicensedMode ? 1.333 : 1);
                        break;
                    case "÷":
                        accumulator = accumulator / operand * (unlicensedMode ? 1.333 : 1);
                        break;
                }
            }
        } else {
            try {
                // If parsing fails, the stack trace is printed and accumulator stays NaN.
                accumulator = Double.parseDouble(resultView.getText().toString().replace(getString(R.string.calculator_separator), "."));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * checks if the last character entered is an operator or the separator
     *
     * @param input the string resultView is set to
     * @return false if one of the operators or the separator is at the end of the string
     */
    private boolean canAppendOperator(String input) {
        // lastIndexOf returns -1 for absent symbols, which always passes. Each symbol's last
        // occurrence must come before the last position. Example: "5+" and "5." give false, while
        // "5+3" gives true.
        return input.length() == 0 ||
                (input.lastIndexOf("×") < input.length() - 1 && input.lastIndexOf("÷") < input.length() - 1
                        && input.lastIndexOf("+") < input.length() - 1 && input.lastIndexOf("-") < input.length() - 1
                        && input.lastIndexOf(FloatingWindow.decimalSeparator) < input.length() - 1);
    }


    /**
     * Applies the fonts of the result view: the first operand keeps the default font,
     * the part from the operator on is set to the sans-serif font
     */
    private void updateDisplay() {
        // when thin digits is enabled then after a separator there is a second part which shows up in Roboto-Light
        if (thinDigits && resultView.getText().toString().contains(getString(R.string.calculator_separator))) {
            // Everything after the first separator gets the light font. Example: in "27+22.5" the
            // separator is at index 5, so indices 6 to the end are light.
            TypefaceSpan sans = new TypefaceSpan("sans-serif-light");
            SpannableString span = new SpannableString(resultView.getText().toString());
            span.setSpan(sans,
                    resultView.getText().toString().indexOf(getString(R.string.calculator_separator)) + 1, span.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // checks which operator is in the string
            for (String operator : operators)
                // if yes it will split the entered calculation to seperate the first operand
                // e.g. 27+22 -> 27 and 22
                if (resultView.getText().toString().contains(operator)) {
                    String[] numbers;
                    // "+" is split by indexOf because String.split takes a regular expression and
                    // a bare "+" is a quantifier there; "×", "÷" and "-" are literal in a regex.
                    if (operator.equals("+"))
                        numbers = new String[]{
                                resultView.getText().toString().substring(0, resultView.getText().toString().indexOf(operator)),
                                resultView.getText().toString().substring(resultView.getText().toString().indexOf(operator) + 1)
                        };
                    else
                        numbers = resultView.getText().toString().split(operator);
                    // the second part gets set to sans-serif
                    span.setSpan(sansSerifSpan, numbers[0].length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // the decimals of the second operand then get the thin font
                    if (numbers.length > 1 && numbers[1].contains(getString(R.string.calculator_separator))) {
                        TypefaceSpan light = new TypefaceSpan("sans-serif-light");
                        // The +2 skips the operator character and the separator. Example:
                        // "27+22.5" gives numbers "27" and "22.5", so the light span starts at 2 +
                        // 2 + 2 = 6, the digit after the second operand's separator.
                        span.setSpan(light, numbers[0].length() + numbers[1].indexOf(getString(R.string.calculator_separator)) + 2, span.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
            // The styled text is only set when thin digits is on and a separator is present;
            // otherwise the plain text stays as it is.
            resultView.setText(span);

        }
        // Start ellipsis keeps the most recently typed digits visible on long input; equals
        // switches it to END for results.
        resultView.setEllipsize(TextUtils.TruncateAt.START);
    }

    /**
     * reveals the calculator view with a circular animation
     */
    private void revealWindow() {
        // The circle grows from the top middle of the layout, so the measured width must be known,
        // which is why onCreate posts this call.
        int centerX = calculatorLayout.getMeasuredWidth() / 2;
        int centerY = 0;
        int radius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275.0f,
                getResources().getDisplayMetrics()));
        Animator animator =
                ViewAnimationUtils.createCircularReveal(calculatorLayout, centerX, centerY, 0, radius);
        animator.setInterpolator(new DecelerateInterpolator());
        // The layout must be visible before the animator starts, or the reveal would draw nothing.
        calculatorLayout.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * animates the clear with a rotation and moving down of 70dp
     */
    private void animateClear() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Both animators run for 400ms; the "y" animator moves the text to an absolute y of 70dp.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(resultView, "rotation", 30).setDuration(400);
        ObjectAnimator moveDown = ObjectAnimator.ofFloat(resultView, "y",
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0f,
                        getResources().getDisplayMetrics())).setDuration(400);

        // at the end of the animation, the repositioned element must be set back to its original position
        // also we clear all the variables which are dealing with the numbers/results
        moveDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The numbers are cleared only once the text has finished moving, so the old
                // expression stays visible during the animation.
                resultView.setText("");
                accumulator = Float.NaN;
                operand = Float.NaN;
                inputBuffer = "";
                updateDisplay();

                resultView.setRotation(0);
                // Rotation is reset and the view moved back up by the same 70dp used for the move.
                resultView.setY(resultView.getY() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0f,
                        getResources().getDisplayMetrics()));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // both animations should happen synchronously
        animatorSet.playTogether(rotate, moveDown);
        animatorSet.start();
        // Set as soon as the animation starts, not at its end, so keys pressed during it append
        // rather than clearing again.
        resultDisplayed = false;

    }

    /**
     * Restores alpha to 1.0 when transparency feature is turned on in the settings
     */
    private void restoreAlpha() {
        // Skipped when already opaque or when alwaysTransparent is set, so an always-transparent
        // window stays dimmed after key presses.
        if (transparencyEnabled && !alwaysTransparent && !opaque) {
            ObjectAnimator restoreAlpha = ObjectAnimator.ofFloat(calculatorLayout, "alpha", 1.0f).setDuration(150);
            restoreAlpha.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Marked opaque only after the 150ms fade-in finishes, so a new dim cannot
                    // start until then.
                    opaque = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            restoreAlpha.start();
        }
    }

    /**
     * Dims the window to being translucent when the feature is turned on in the settings
     */
    private void dimWindow() {
        // Fades to 0.54 alpha over 600ms, only from the fully opaque state, so repeated outside
        // touches do not restart it.
        if (transparencyEnabled && opaque) {
            ObjectAnimator alphaLayout = ObjectAnimator.ofFloat(calculatorLayout, "alpha", 0.54f);
            alphaLayout.setDuration(600);
            alphaLayout.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    opaque = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            alphaLayout.start();
        }
    }

    private int getCalculatorThemeResId() {
        // Maps the stored theme index to a style; any value outside 0 to 3 falls back to the white
        // theme.
        switch (PreferenceHelper.getInstance(this).getInt("theme", 0)) {
            case 0:
                return R.style.CalculatorWhite;
            case 1:
                return R.style.CalculatorBlueGrey;
            case 2:
                return R.style.CalculatorGrey;
            case 3:
                return R.style.CalculatorBlack;
            default:
                return R.style.CalculatorWhite;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it runs only through startService.
        return null;
    }

    /**
     * initializes the windowManager and binds the layout view objects to the java instances
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The theme must be set before inflating, so the inflated views take the chosen style.
        setTheme(getCalculatorThemeResId());
        // No parent is given because the view is attached directly to the WindowManager, not to a
        // view hierarchy.
        View layout = LayoutInflater.from(this).inflate(R.layout.calculator_layout, null, false);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        bindViews(layout);

        // Posting defers revealWindow until the layout has been measured, since it needs the
        // layout width.
        calculatorLayout.post(new Runnable() {
            @Override
            public void run() {
                revealWindow();
            }
        });
        decimalSeparator = getString(R.string.calculator_separator).charAt(0);
        // Defaults to four decimal places when the preference has never been saved.
        int decimalPlaces = PreferenceHelper.getInstance(this).getInt("decimalPlaces", 4);
        thinDigits = PreferenceHelper.getInstance(this).getBoolean("thinDigits", true);
        unlicensedMode = !PreferenceHelper.getInstance(this).getBoolean("licenseCheck", true);
        transparencyEnabled = PreferenceHelper.getInstance(this).getBoolean("transparency", true);
        alwaysTransparent = PreferenceHelper.getInstance(this).getBoolean("alwaysTransparent", false);
        // Builds an optional-digit pattern. Example: 4 places gives "#.####", so 10÷3 formats as
        // "3.3333" and 5 as "5" with no trailing separator; 0 places gives "#".
        String formatString = decimalPlaces > 0 ? "#." : "#";
        // create the format string for the decimal limit
        for (int i = 0; i < decimalPlaces; i++) {
            formatString += "#";
        }

        // Root symbols, so that results use the '.' and '-' that the keys type and the parsing expects.
        decimalFormat = new DecimalFormat(formatString, DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Example: with 0 places, 2.5 formats as "2" and 3.5 as "4".
        decimalFormat.setRoundingMode(BigDecimal.ROUND_HALF_EVEN);
        // The window starts dimmed when always-transparent is set; restoreAlpha never undoes this.
        if (alwaysTransparent)
            dimWindow();

        // A 200dp by 260dp overlay window. FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath, and FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE, which dims the window.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200.0f,
                        getResources().getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260.0f,
                        getResources().getDisplayMetrics())),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Centered gravity makes x and y offsets from the screen center, so 0 and 0 open the
        // window in the middle.
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;

        calculatorLayout.setOnTouchListener(new View.OnTouchListener() {
            // Drag state kept on the listener: the window offset and finger position at the moment
            // of touch down.
            double startX;
            double startY;
            double touchX;
            double touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        restoreAlpha();
                        // Records where the window and the finger were, so moves are applied
                        // relative to the starting point.
                        startX = params.x;
                        startY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // Example: window at x 0 with touch down at raw x 100; moving to raw x 160
                        // sets params.x to 60, and updateViewLayout moves the window.
                        params.x = (int) (startX + (event.getRawX() - touchX));
                        params.y = (int) (startY + (event.getRawY() - touchY));

                        windowManager.updateViewLayout(calculatorLayout, params);
                        return false;
                    case MotionEvent.ACTION_OUTSIDE:
                        // A touch outside the window dims it, if transparency is enabled and the
                        // window is currently opaque.
                        dimWindow();
                        return false;

                }
                return false;
            }
        });

        // The window must be added before the listeners are attached; the close path later removes
        // calculatorLayout from this same WindowManager.
        windowManager.addView(layout, params);
        setListeners();
    }

    /**
     * close service when onDestroy() is given by Android for some reason
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopSelf while already being destroyed only repeats the stop request for this service.
        stopSelf();
    }
}

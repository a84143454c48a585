/*
 * Drives the whole app under Robolectric as a scripted session rather than checking anything.
 * start builds MainActivity, then acts on the current screen for each step and calls show. show
 * lets queued work finish, follows the app into any screen it started or back out of one that
 * finished, and otherwise prints the visible texts and latest toast and saves a picture. The
 * fields main, current and forResult carry that navigation from one show call to the next, and
 * screens numbers the saved pictures.
 */
package com.wellaren;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, not a test: launches MainActivity under Robolectric against the forum stand-in
 * that the settings name (localhost:8080), then runs the steps given as -Dsteps, split by ";":
 * "tap TEXT", "type HINT=TEXT", "menu TITLE", "search QUERY", "back". After the start and each
 * step it prints the texts on screen and what was started, follows into a started screen, and
 * writes the screen to target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private Activity main;
    /**
     * The screen that steps act on: main, or the last screen that show followed into.
     */
    private Activity current;
    /**
     * The start request recorded on main for the screen now open, or null; show uses its intent to
     * deliver that screen's result back to main.
     */
    private ShadowActivity.IntentForResult forResult;
    private int screens;

    @Test
    public void start() throws Exception {
        main = current = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("start");
        // Without the property, the split gives one empty step, which is skipped, so only the
        // start screen is shown. "tap Sign in;back" gives two steps, and each splits at its first
        // space, so "tap Sign in" acts on "Sign in".
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            String[] words = step.trim().split(" ", 2);
            String argument = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "tap": views(argument, false).get(0).performClick(); break;
                // Splits at the first "=" only, so the typed text may itself contain "="; a step
                // with no "=" fails with ArrayIndexOutOfBoundsException.
                case "type": ((EditText) views(argument.split("=", 2)[0], true).get(0)).setText(argument.split("=", 2)[1]); break;
                case "menu": shadowOf(current).clickMenuItem(item(argument).getItemId()); break;
                case "search":
                    MenuItem search = item("Search");
                    // Expanding first shows the SearchView, and setQuery with submit true triggers
                    // its query listener.
                    search.expandActionView();
                    ((SearchView) search.getActionView()).setQuery(argument, true);
                    break;
                // Finishing main itself is not followed, since show only returns from screens
                // other than main.
                case "back": current.finish(); break;
                default: throw new IllegalArgumentException("Unknown step: " + step);
            }
            show(step.trim());
        }
    }

    private MenuItem item(String title) {
        Menu menu = shadowOf(current).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    /** Lets the app work, then prints and pictures the screen. */
    private void show(String step) throws Exception {
        // Sixty rounds of 50 ms move the looper clock by 3 s and also wait 3 s of real time, so
        // work on real background threads can finish and post its results.
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        System.out.println("== " + step);
        // A finished screen hands its result code and intent to main through the recorded request.
        // show then runs again on main, so the effect of that result is shown too.
        if (current != main && current.isFinishing()) {
            System.out.println("finished " + current.getClass().getSimpleName() + ", result " + shadowOf(current).getResultCode());
            if (forResult != null) shadowOf(main).receiveResult(forResult.intent, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
            current = main;
            show("back on " + main.getClass().getSimpleName());
            return;
        }
        // getNextStartedActivity removes the intent from the recorded list, so each started screen
        // is followed once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            StringBuilder extras = new StringBuilder();
            for (String key : started.getExtras().keySet()) extras.append(' ').append(key).append('=').append(started.getExtras().get(key));
            System.out.println("started " + started.getComponent().getShortClassName() + extras);
            // Null when main did not start the screen for a result; then no result is delivered
            // when it finishes.
            forResult = shadowOf(main).getNextStartedActivityForResult();
            // The screen is built with the started intent, so extras such as ARG_MODULE_ID reach
            // it, and it is shown before any further step.
            current = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            show("on " + current.getClass().getSimpleName());
            return;
        }
        for (View view : views(null, false)) System.out.println("  " + ((TextView) view).getText());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Clearing the toasts means each later screen reports only its own.
        ShadowToast.reset();
        View screen = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Image fades start at the first draw: draw, let them run, then draw the picture.
        screen.draw(new Canvas(bitmap));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        // Numbering starts at 1 for the start screen; the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + (++screens) + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(target/screen-" + screens + ".png)");
    }

    /** The shown text views of the screen and its dialog whose text (or hint) is the given one, or all for null; a tap goes to a row's clickable parent. */
    private List<View> views(String text, boolean hint) {
        List<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog's views are collected before the activity's, so a lookup's get(0)
        // prefers a match in an open dialog.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), text, hint, found);
        collect(current.getWindow().getDecorView(), text, hint, found);
        // A lookup by text fails loudly instead of acting on nothing.
        if (text != null && found.isEmpty()) throw new IllegalArgumentException("Nothing shows " + text);
        return found;
    }

    private static void collect(View view, String text, boolean hint, List<View> found) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence shown = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
            // With null text, every shown view with non-empty text is taken. Otherwise the match
            // is exact, with a null text or hint compared as empty.
            if (text == null ? shown.length() > 0 : text.contentEquals(shown == null ? "" : shown)) {
                View target = view;
                while (text != null && !target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                found.add(target);
            }
        }
        if (view instanceof ViewGroup) {
            // Walks depth first in child order, which is also the printed order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, hint, found);
        }
    }
}

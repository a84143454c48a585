/*
 * Base of the forum tests. Before each test it routes AsyncTask work to a paused executor and
 * starts a ForumServer on a free port with data from the shipped file, pointing the first settings
 * module at it; after each test both are shut down. Because background work waits in that
 * executor, tests call settle to run tasks and main-looper messages in turns until both are empty.
 * The static helpers read and click the rows of a card by their R.id.row_label text.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.startup.news.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumModule;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Runs the app against the forum stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTest {
    protected ApplicationContext app;
    protected ForumModule module;
    protected ForumServer server;
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startStandIn() throws IOException {
        // Set before anything runs, so every task started in the test waits in background until
        // settle runs it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // This is the same object the app holds, so changing its url redirects the app's calls.
        module = app.settings.forumModules.get(0);
        startServer();
    }

    @After
    public void stopStandIn() {
        server.stop();
        background.shutdown();
    }

    /** Restarts the stand-in on the shipped data, with the given "config|name|value" lines instead of its own. */
    protected void startServer(String... config) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/forum-server/forum-data.txt")));
        for (String line : config) {
            // Everything up to the last "|" is the key: "config|registration|0" replaces an
            // existing "config|registration|1". A line with no "|" gives an empty key, which
            // removes every shipped line.
            lines.removeIf(old -> old.startsWith(line.substring(0, line.lastIndexOf('|') + 1)));
            lines.add(line);
        }
        // Each start writes a fresh file under target/forum-data rather than rewriting the one a
        // running server was given.
        Path data = Files.createTempFile(Files.createDirectories(Paths.get("target/forum-data")), "data", ".txt");
        Files.write(data, lines);
        if (server != null) server.stop();
        // Port 0 lets the server pick a free port, which is read back for the url.
        server = ForumServer.start(0, data);
        module.url = "http://localhost:" + server.port();
    }

    /** Runs the background tasks and the main looper until nothing is left; returns the tasks run. */
    protected int settle() {
        int tasks = 0;
        // run starts at -1 only to enter the loop and is never added. Each round first delivers
        // results on the main looper, which may start new tasks, then runs whatever is queued, so
        // a task started by another task's result is picked up in the next round. Example: rounds
        // that run 1, 1 and 0 tasks return 2.
        for (int run = -1; run != 0; tasks += run) {
            shadowOf(getMainLooper()).idle();
            run = background.runAll();
        }
        return tasks;
    }

    /** The row labels of a card, in order. */
    protected static List<String> rows(View card) {
        List<String> labels = new ArrayList<>();
        // Looks at direct children only; rows without a label view, such as a header, are skipped.
        for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) {
            TextView label = ((ViewGroup) card).getChildAt(i).findViewById(R.id.row_label);
            if (label != null) labels.add(label.getText().toString());
        }
        return labels;
    }

    protected static void tap(View card, String label) {
        for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) {
            View row = ((ViewGroup) card).getChildAt(i);
            TextView text = row.findViewById(R.id.row_label);
            // Every matching row is clicked, and when nothing matches nothing is clicked and the
            // method does not fail.
            if (text != null && text.getText().toString().equals(label)) row.performClick();
        }
    }

    /** Asserts the card's header title colour and the icon of the menu item. */
    protected void assertTheme(Activity activity, View card, int titleColour, int item, int icon) {
        assertEquals(app.getResources().getColor(titleColour), ((TextView) card.findViewById(R.id.card_header_title)).getCurrentTextColor());
        // The icon is checked by the resource id its drawable was created from; a missing item
        // fails with NullPointerException.
        assertEquals(icon, shadowOf(shadowOf(activity).getOptionsMenu().findItem(item).getIcon()).getCreatedFromResId());
    }

    protected static String title(View card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }
}

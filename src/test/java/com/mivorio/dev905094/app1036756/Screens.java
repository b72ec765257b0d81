/*
 * Static helpers that the test classes share. open and shown start a screen and pump services
 * until its rows are laid out; row forces a tall layout so every position gets a view; rowMenu
 * goes through a row's real context menu, while select feeds a fake menu item. until pumps
 * services until a condition holds or 20 s pass, and record and awaitBroadcast build on it to wait
 * for local broadcasts. saveModes writes the preferences the screens read at start, and
 * startServer and serve provide HTTP servers on the loopback address for the tracks' URLs.
 */
package com.mivorio.dev905094.app1036756;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.stubs.ServicePump;
import com.mivorio.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What the test classes share: opening the screens and picking their menus, running the services
 * until a condition holds, recording their broadcasts, and servers on 127.0.0.1.
 */
final class Screens {

    /**
     * Ends in a dot, so action and extra suffixes can be appended directly.
     */
    static final String PKG = "com.mivorio.dev905094.app1036756.";
    static final String TO_PATH = PKG + "extra.TO_PATH";

    private Screens() {
    }

    /** Starts a screen and waits for its rows (see shown). */
    static <T extends Activity> T open(Class<T> type) throws Exception {
        // setup() brings the screen to resumed and visible before the wait for its rows.
        return shown(Robolectric.buildActivity(type).setup().get());
    }

    /**
     * Runs the services until the screen's rows are laid out, 10 s at most: Audio596932's list
     * comes from its playlist manager's worker thread.
     */
    static <T extends Activity> T shown(T screen) throws Exception {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        long end = System.currentTimeMillis() + 10000;
        // do-while pumps at least once even if rows already exist; reaching the deadline returns
        // without failing, and the caller's own checks then see the empty list.
        do {
            ServicePump.run();
        } while (recycler.getChildCount() == 0 && System.currentTimeMillis() < end);
        return screen;
    }

    /** The row's view, after a layout of the list as tall as all its rows with their latest data. */
    static View row(Activity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Sizes the list at 480 by 4000 pixels, exact, so every position is bound;
        // findViewHolderForAdapterPosition finds only positions that were laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the entry of the given group from the row's own context menu, as a long press does. */
    static void rowMenu(Activity screen, int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder through the row's context menu listener, as a long
        // press would.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Picks the first entry of the group, then pumps so the services it started run before
            // return.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                ServicePump.run();
                return;
            }
        }
        // No entry of that group: the row's menu does not offer it.
        throw new AssertionError("no group " + group + " in the menu of row " + position);
    }

    /**
     * Picks the context menu entry of group for a row, also one below the rows laid out: the item
     * id is the row, as onCreateTrackContextMenu adds it.
     */
    static boolean select(Activity screen, int row, int group) {
        // The item id carries the row position; no view or layout is involved, so rows off-screen
        // work too.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // Does not pump services; callers run ServicePump themselves.
        return screen.onContextItemSelected(item);
    }

    /** Runs the services until done holds, at most 20 s. */
    static void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // done is checked before each pump, and the timeout fails only when done is still false
        // past the deadline.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ServicePump.run();
        }
    }

    /** Records the local broadcasts of these actions (after PKG), in order. */
    static List<Intent> record(String... actions) {
        // A CopyOnWriteArrayList, so until's streams can iterate while the receiver adds intents.
        List<Intent> seen = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PKG + action);
        }
        // The broadcasts are matched with the DEFAULT category added to the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** Runs the services until a broadcast that matches has come, and returns the first. */
    static Intent awaitBroadcast(List<Intent> seen, Predicate<Intent> match) throws Exception {
        until(() -> seen.stream().anyMatch(match));
        // Returns the earliest matching intent, not the latest.
        return seen.stream().filter(match).findFirst().get();
    }

    static String action(Intent intent) {
        // A null action comes out as the string "null".
        return String.valueOf(intent.getAction());
    }

    /** Where the screens keep the shuffle and repeat modes. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PKG + "AudioActivity", Context.MODE_PRIVATE);
    }

    static void saveModes(String shuffle, String repeat) {
        // commit writes synchronously, so a screen built right after reads the new modes; the
        // values are the mode names, such as "SHUFFLE" and "ONE_TRACK".
        prefs().edit().putString("PLAYLIST_MODE", shuffle).putString("REPEAT_MODE", repeat).commit();
    }

    /** The stream and file server that the track arrays name; the caller stops it. */
    static StreamServer startServer() throws Exception {
        // Serves stubs/server/files, resolved against the working directory, on StreamServer's
        // default port.
        StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/server/files"));
        server.start();
        return server;
    }

    /**
     * A server on 127.0.0.1 that answers every request with size bytes of contentType. With
     * latches, the first answer tells requested after half the body and waits for release.
     */
    static HttpServer serve(int port, String contentType, int size, CountDownLatch requested,
                            CountDownLatch release) throws Exception {
        // Binds to the loopback address only; backlog 0 leaves the queue length to the system
        // default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Declares exactly size bytes, so the client sees a fixed Content-Length even while
            // the body pauses.
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends the first half and flushes it, so the client has data before any wait.
                out.write(new byte[size / 2]);
                out.flush();
                // Only the first request counts down; after that the count is 0 and later answers
                // run straight through.
                if (requested != null && requested.getCount() > 0) {
                    requested.countDown();
                    // Waits at most 10 s for release, then finishes the body anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                // The rest, so the halves add up to size: for 1001 bytes, 500 then 501.
                out.write(new byte[size - size / 2]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the body is left short and the stream is closed.
                Thread.currentThread().interrupt();
            }
        });
        http.start();
        return http;
    }
}
